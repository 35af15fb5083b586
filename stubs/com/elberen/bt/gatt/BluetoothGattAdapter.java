package com.elberen.bt.gatt;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the vendor GATT API (stubs/): hands out proxies of the device's one GATT server.
 */
public final class BluetoothGattAdapter {
    private static final String LOG_TAG = "GattServer";
    private static final BluetoothGattServer sServer = new BluetoothGattServer();

    private BluetoothGattAdapter() {
    }

    public static boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener,
            int profile) {
        if (profile != BluetoothProfile.GATT_SERVER) {
            return false;
        }
        listener.onServiceConnected(profile, sServer);
        return true;
    }

    /**
     * Closing the proxy ends the app's registration.
     */
    public static void closeProfileProxy(int profile, BluetoothProfile proxy) {
        Log.i(LOG_TAG, "closeProfileProxy " + profile);
        ((BluetoothGattServer) proxy).unregisterApp();
    }
}
