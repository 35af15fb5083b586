/*
 * Forwards three Bluetooth HID Device queries from an app to a bound service while following the
 * adapter's on and off broadcasts. The constructor stores the context, listener, adapter and a
 * connection object before it registers the broadcast receiver and binds, so both callbacks find
 * these fields set. Each query calls mService only when it is non-null. When mService is null, or
 * the remote call throws RemoteException, a query returns an empty list or STATE_DISCONNECTED
 * instead of failing.
 */
package com.elberen.bt.service.hidd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Proxy of the Bluetooth HID Device profile: binds the HID Device service and follows the adapter's state.
 */
public final class HidDevice implements BluetoothProfile {
    private static final String LOG_TAG = "HIDDevice";

    Context mContext;
    /**
     * Null until the binding delivers a service, so every query checks it before use.
     */
    IBluetoothHidDevice mService;
    final BluetoothProfile.ServiceListener mServiceListener;
    final BluetoothAdapter mAdapter;
    final HidDeviceServiceConnection mConnection;

    /**
     * Binds the HID Device service; the listener is told when it is connected.
     */
    public HidDevice(Context context, BluetoothProfile.ServiceListener listener) {
        mContext = context;
        mServiceListener = listener;
        // Taken once here; getAdapter returns this same object, which is null on a device without
        // Bluetooth.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mConnection = new HidDeviceServiceConnection(this);

        // The adapter's STATE_ON brings the proxy up and STATE_TURNING_OFF takes it down.
        final HidDeviceStateChangeCallback stateChangeCallback = new HidDeviceStateChangeCallback(this);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // ERROR is the fallback when the extra is missing, so such an intent matches
                // neither branch and is ignored, as are STATE_OFF and STATE_TURNING_ON.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    stateChangeCallback.onBluetoothStateChange(true);
                } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                    stateChangeCallback.onBluetoothStateChange(false);
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // Flags 0 leave out BIND_AUTO_CREATE, so this binding does not create the service itself.
        // The intent names only an action, the interface's class name, with no package or
        // component.
        if (!context.bindService(new Intent(IBluetoothHidDevice.class.getName()), mConnection, 0)) {
            Log.e(LOG_TAG, "Could not bind to Bluetooth HID Device Service");
        }
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        // Each call builds a new empty list on failure, so a caller that changes the returned list
        // affects no later result.
        if (mService != null) {
            try {
                return mService.getConnectedDevices();
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "", e);
            }
        }
        return new ArrayList<BluetoothDevice>();
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        if (mService != null) {
            try {
                return mService.getDevicesMatchingConnectionStates(states);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "", e);
            }
        }
        return new ArrayList<BluetoothDevice>();
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        if (mService != null) {
            try {
                return mService.getConnectionState(device);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "", e);
            }
        }
        // Reported both while unbound and when the call fails, so a caller cannot tell these cases
        // from a device that really is disconnected.
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    // Hidden members of the platform's BluetoothProfile, called only for the platform's own profiles.

    public void onServiceConnected(IBinder service) {
        throw new UnsupportedOperationException();
    }

    public void onServiceDisconnected() {
        throw new UnsupportedOperationException();
    }

    public BluetoothAdapter getAdapter() {
        return mAdapter;
    }
}
