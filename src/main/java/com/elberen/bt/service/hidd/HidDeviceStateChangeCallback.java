/*
 * Follows Bluetooth on/off changes and binds or unbinds the HID device service to match. Going
 * down clears mService and unbinds mConnection. Coming up binds only while mService is still null,
 * so an existing binding is not repeated. Both branches lock on mConnection, and any exception is
 * logged rather than passed back to the caller.
 */
package com.elberen.bt.service.hidd;

import android.bluetooth.IBluetoothStateChangeCallback;
import android.content.Intent;
import android.util.Log;

class HidDeviceStateChangeCallback extends IBluetoothStateChangeCallback.Stub {
    HidDeviceStateChangeCallback(HidDevice hidDevice) {
        this.hidDevice = hidDevice;
    }
    private final HidDevice hidDevice;

    /* New Bluetooth state value indicates whether the proxy
     * is started or terminated.
     */
    public void onBluetoothStateChange(boolean up) {
        Log.d("HIDDevice", "onBluetoothStateChange: up=" + up);
        if (!up) {
            Log.d("HIDDevice", "Unbinding service...");
            synchronized (hidDevice.mConnection) {
                try {
                    // mService is cleared before unbinding so that it is null even when
                    // unbindService throws, for example when the connection was never bound.
                    hidDevice.mService = null;
                    if (hidDevice.mContext != null) {
                        hidDevice.mContext.unbindService(hidDevice.mConnection);
                    }

                } catch (Exception re) {
                    Log.e("HIDDevice", "", re);
                }
            }
        } else {
            synchronized (hidDevice.mConnection) {
                try {
                    if (hidDevice.mService == null) {
                        Log.d("HIDDevice", "Binding service...");
                        Intent i = new Intent(IBluetoothHidDevice.class.getName());
                        if (! hidDevice.mContext.bindService(i, hidDevice.mConnection, 0)) {
                            Log.e("HIDDevice", "Could not bind to Bluetooth HID Device Service");
                        }
                    }
                } catch (Exception re) {
                    Log.e("HIDDevice", "", re);
                }
            }
        }
    }
}
