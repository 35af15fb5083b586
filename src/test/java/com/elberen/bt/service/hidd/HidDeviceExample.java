package com.elberen.bt.service.hidd;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: a caller creates the HID Device proxy and is told when it is connected. Run it with
 * mvn -q test -Dtest=HidDeviceExample
 */
@RunWith(RobolectricTestRunner.class)
public class HidDeviceExample {
    @Test
    public void connect() {
        HidDeviceHost host = new HidDeviceHost();

        new HidDevice(host.context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                System.out.println("HID Device proxy connected, profile " + profile
                        + ", devices " + proxy.getConnectedDevices());
            }

            @Override
            public void onServiceDisconnected(int profile) {
                System.out.println("HID Device proxy disconnected");
            }
        });

        shadowOf(Looper.getMainLooper()).idle();
    }
}
