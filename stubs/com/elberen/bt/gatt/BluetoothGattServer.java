/*
 * Keeps the service table as a list and the callback of the one registered app; registering or
 * unregistering empties the table, and getService returns the first service with that UUID, or
 * null. listen, sendResponse and notifyCharacteristicChanged only log under "GattServer" and
 * return true, while cancelConnection logs and then reports a disconnect to the callback at once.
 */
package com.elberen.bt.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the vendor GATT API (stubs/): the device's GATT server. It keeps the service table and
 * the registered app's callback; what would go over the air is logged under "GattServer".
 */
public class BluetoothGattServer implements BluetoothProfile {
    private static final String LOG_TAG = "GattServer";
    private final List<BluetoothGattService> mServices = new ArrayList<BluetoothGattService>();
    private BluetoothGattServerCallback mCallback;

    BluetoothGattServer() {
    }

    /**
     * The callback of the registered app, null when none is: the remote central calls it.
     */
    public BluetoothGattServerCallback getRegisteredCallback() {
        return mCallback;
    }

    /**
     * A new registration starts with an empty service table.
     */
    public boolean registerApp(BluetoothGattServerCallback callback) {
        mCallback = callback;
        mServices.clear();
        callback.onAppRegistered(0);
        return true;
    }

    public void unregisterApp() {
        mCallback = null;
        mServices.clear();
    }

    public boolean addService(BluetoothGattService service) {
        return mServices.add(service);
    }

    public BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : mServices) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    public List<BluetoothGattService> getServices() {
        return new ArrayList<BluetoothGattService>(mServices);
    }

    public void clearServices() {
        mServices.clear();
    }

    public boolean listen(boolean start) {
        Log.i(LOG_TAG, "listen " + start);
        return true;
    }

    public void cancelConnection(BluetoothDevice device) {
        Log.i(LOG_TAG, "cancelConnection " + device);
        if (mCallback != null) {
            mCallback.onConnectionStateChange(device, 0, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    public boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
        Log.i(LOG_TAG, "sendResponse id=" + requestId + " status=" + status + " offset=" + offset
                + " value=" + Arrays.toString(value));
        return true;
    }

    public boolean notifyCharacteristicChanged(BluetoothDevice device,
            BluetoothGattCharacteristic characteristic, boolean confirm) {
        Log.i(LOG_TAG, (confirm ? "indicate " : "notify ") + characteristic.getUuid() + " value="
                + Arrays.toString(characteristic.getValue()));
        return true;
    }

    // The BluetoothProfile members below are not called by the app.

    public List<BluetoothDevice> getConnectedDevices() {
        throw new UnsupportedOperationException();
    }

    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        throw new UnsupportedOperationException();
    }

    public int getConnectionState(BluetoothDevice device) {
        throw new UnsupportedOperationException();
    }

    public void onServiceConnected(IBinder service) {
        throw new UnsupportedOperationException();
    }

    public void onServiceDisconnected() {
        throw new UnsupportedOperationException();
    }

    public BluetoothAdapter getAdapter() {
        throw new UnsupportedOperationException();
    }
}
