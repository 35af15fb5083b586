/*
 * Receives bind and unbind events for the HID device service and keeps the given HidDevice's
 * mService binder interface in step with them. On connect it wraps the binder and reports the
 * profile as PROFILE_ID_HID_DEVICE to the device's mServiceListener, if one is set. On disconnect
 * it clears mService and tells the listener. While the adapter is still on, it then binds again
 * with the device's own mConnection so the proxy can come back after the service is lost.
 */
package com.elberen.bt.service.hidd;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.elberen.bt.common.BluetoothConstants;

class HidDeviceServiceConnection implements ServiceConnection {
    HidDeviceServiceConnection(HidDevice hidDevice) {
        this.hidDevice = hidDevice;
    }
    private final HidDevice hidDevice;

    /** @see ServiceConnection#onServiceConnected(ComponentName, IBinder) */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.d("HIDDevice", "Proxy object connected");
        // mService is set before the listener is called, so a listener that uses the device at
        // once sees a live binder.
        hidDevice.mService = IBluetoothHidDevice.Stub.asInterface(service);
        if (hidDevice.mServiceListener != null) {
            hidDevice.mServiceListener.onServiceConnected(BluetoothConstants.PROFILE_ID_HID_DEVICE, hidDevice);
        }
    }

    /** @see ServiceConnection#onServiceDisconnected(ComponentName) */
    @Override
    public void onServiceDisconnected(ComponentName className) {
        Log.d("HIDDevice", "Proxy object disconnected");
        hidDevice.mService = null;

        if (hidDevice.mServiceListener != null) {
            hidDevice.mServiceListener.onServiceDisconnected(BluetoothConstants.PROFILE_ID_HID_DEVICE);
        }

        if (hidDevice.mAdapter.getState() == BluetoothAdapter.STATE_ON) {
            Log.d("HIDDevice", "HidDevice Try Rebinding back to HID Device service");

            Intent i = new Intent(IBluetoothHidDevice.class.getName());
            if (!hidDevice.mContext.bindService(i, hidDevice.mConnection, 0)) {
                Log.e("HIDDevice", "Could not bind to Bluetooth HID Device Service");
            }
        }
    }
}
