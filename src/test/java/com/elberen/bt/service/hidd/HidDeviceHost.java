/*
 * Test fixture that stands in for the platform: the adapter is switched on, and the Robolectric
 * application binds the HID Device intent to an in-process Stub that reports one fixed device. Its
 * context adds the stack's package to every bind intent, so the proxy's action-only intent matches
 * the registered one. Tests read adapter, device, android and HID_SERVICE to drive and check the
 * proxy.
 */
package com.elberen.bt.service.hidd;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;
import java.util.List;

/**
 * Plays the host's part for the HID Device proxy: the adapter, and the Bluetooth stack's HID Device
 * service with one connected device.
 */
class HidDeviceHost {
    static final String STACK = "com.android.bluetooth";
    /**
     * The component name Robolectric reports to the connection's callbacks, and the one
     * HidDeviceTest passes when it fakes a drop.
     */
    static final ComponentName HID_SERVICE = new ComponentName(STACK, STACK + ".hid.HidDeviceService");
    final ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");

    /** Resolves the implicit intent to the HID Device service, as Android below target 21 does. */
    final Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
        @Override
        public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            // Copies the intent before setting the package, so the caller's intent object is left
            // unchanged while the bound one equals the registered intent below.
            return super.bindService(new Intent(intent).setPackage(STACK), connection, flags);
        }
    };

    HidDeviceHost() {
        // The adapter starts on so that the tests begin from a powered adapter.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // As on Android, unbinding does not report a disconnection.
        android.setUnbindServiceCallsOnServiceDisconnected(false);
        // Registered for the action plus package, which is exactly what the wrapped context's
        // bindService produces.
        android.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IBluetoothHidDevice.class.getName()).setPackage(STACK), HID_SERVICE,
                new IBluetoothHidDevice.Stub() {
                    @Override
                    public List<BluetoothDevice> getConnectedDevices() {
                        return Collections.singletonList(device);
                    }

                    @Override
                    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
                        // Ignores the requested states and always returns the single connected
                        // device.
                        return getConnectedDevices();
                    }

                    @Override
                    public int getConnectionState(BluetoothDevice d) {
                        // BluetoothDevice equality compares addresses, so any device object built
                        // for the same address counts as connected.
                        return d.equals(device) ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
                    }
                });
    }
}
