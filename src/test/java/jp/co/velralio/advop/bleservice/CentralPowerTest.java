/*
 * Tests central-mode requests, panel power events and Bluetooth discovery against a started
 * BleService, using the answers from ordered broadcasts and GattServer's last "listen" log line.
 * Several tests record serviceTable before an interruption and compare it afterwards. That checks
 * that services and the included child come back in the same order. tearDown destroys the service
 * after each test.
 */
package jp.co.velralio.advop.bleservice;

import static jp.co.velralio.advop.bleservice.BleServiceHost.PREFIX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

/** Central mode, power events, discovery. */
@RunWith(RobolectricTestRunner.class)
public class CentralPowerTest {
    private static final String CENTRAL = "com.example.central";
    private static final String MONITOR = "jp.co.velralio.advop.monitorservice.";
    private final BleServiceHost host = new BleServiceHost();

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Index 1 of sendOrdered is the result extras that reached the final receiver, where the
     * service puts RESPONSE and REASON.
     */
    private Bundle askCentralMode(String packageName) {
        return (Bundle) host.sendOrdered(new Intent(PREFIX + "REQUEST_CENTRAL_MODE_STARTING")
                .putExtra("PACKAGE", packageName))[1];
    }

    private void finishCentralMode(String packageName) {
        host.send(new Intent(PREFIX + "NOTIFY_CENTRAL_MODE_FINISHING").putExtra("PACKAGE", packageName));
    }

    @Test
    public void centralAppsBorrowTheRadioUntilTheLastFinishes() {
        host.installAndAnnounce(CENTRAL, "CENTRAL");
        host.installAndAnnounce("com.example.central2", "CENTRAL");
        host.advertise();
        List<UUID> table = host.serviceTable();

        assertTrue(askCentralMode(CENTRAL).getBoolean("RESPONSE"));
        assertEquals("listen false", host.lastLog("GattServer"));
        // The second app is also granted while the first still holds the radio, so grants are not
        // exclusive.
        assertTrue(askCentralMode("com.example.central2").getBoolean("RESPONSE"));
        finishCentralMode(CENTRAL);
        assertEquals("listen false", host.lastLog("GattServer"));
        finishCentralMode("com.example.central2");
        assertEquals("listen true", host.lastLog("GattServer"));
        assertEquals(table, host.serviceTable());
    }

    @Test
    public void centralModeIsRefusedWithItsReason() {
        host.installAndAnnounce(CENTRAL, "CENTRAL");
        host.startService();
        // Before the plugin has answered with a profile, a central app is refused with REASON 2;
        // the default true in getBoolean makes the check fail if RESPONSE is missing.
        Bundle stopped = askCentralMode(CENTRAL);
        assertFalse(stopped.getBoolean("RESPONSE", true));
        assertEquals(2, stopped.getInt("REASON"));

        host.answer(BleServiceHost.PROFILE);
        // The plugin package, installed without CENTRAL, gets REASON 1 once advertising runs.
        assertEquals(1, askCentralMode(BleServiceHost.PLUGIN).getInt("REASON"));
        // After a remote central connects, a registered central app is refused with REASON 0.
        host.remote().onConnectionStateChange(host.remote, 0, BluetoothProfile.STATE_CONNECTED);
        host.idle();
        Bundle connected = askCentralMode(CENTRAL);
        assertFalse(connected.getBoolean("RESPONSE", true));
        assertEquals(0, connected.getInt("REASON"));
    }

    @Test
    public void powerEventsStopAndResumeAdvertising() {
        host.advertise();
        List<UUID> table = host.serviceTable();
        host.remote().onConnectionStateChange(host.remote, 0, BluetoothProfile.STATE_CONNECTED);
        host.idle();
        // A connected central does not stop the panel ask from passing every receiver for state 1.
        assertTrue(host.panelMay(1));

        // A pending network disconnect stops listening and clears all services from the server,
        // and the panel wake-up rebuilds the same table.
        host.send(new Intent(MONITOR + "PREPARE_NETWORK_DISCONNECT"));
        assertEquals("listen false", host.lastLog("GattServer"));
        assertTrue(host.server().getServices().isEmpty());
        host.send(new Intent(MONITOR + "PANEL_WAKEUP_INFO"));
        assertEquals("listen true", host.lastLog("GattServer"));
        assertEquals(table, host.serviceTable());
    }

    @Test
    public void discoveryStopsAdvertisingAndValueUpdatesWaitUntilItFinishes() {
        host.advertise();
        host.send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertEquals("listen false", host.lastLog("GattServer"));
        // Sent while discovery runs; the value is checked only after discovery finishes and
        // listening has resumed, when the first characteristic holds the new byte 7.
        host.send(new Intent(PREFIX + "GATT_PROFILE_VALUE_UPDATE").putExtra("PACKAGE", BleServiceHost.PLUGIN)
                .putExtra("SERVICE_UUID", BleServiceHost.SERVICE_UUID).putExtra("UUID", BleServiceHost.CHAR_UUID)
                .putExtra("VALUE", new byte[] {7}));
        host.send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("listen true", host.lastLog("GattServer"));
        assertArrayEquals(new byte[] {7}, host.server().getService(UUID.fromString(BleServiceHost.SERVICE_UUID))
                .getCharacteristics().get(0).getValue());
    }
}
