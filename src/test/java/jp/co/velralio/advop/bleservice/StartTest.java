/*
 * Robolectric tests of how the service gets started, of the first start's recording of installed
 * BLE apps and request for profiles, and of what an answered profile puts on the GATT server.
 * Starts come from the launcher broadcast or from RUN_SERVICES and depend on the Bluetooth state
 * set on the host. The last test reads the service table and the listen event after one valid
 * answer.
 */
package jp.co.velralio.advop.bleservice;

import static jp.co.velralio.advop.bleservice.BleServiceHost.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elberen.bt.gatt.BluetoothGattService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** Starting, collecting profiles at the first start, advertising. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final BleServiceHost host = new BleServiceHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void launcherWithBluetoothOnStartsServiceAndAlarm() {
        host.bluetooth(true);
        // The launcher's icon-registered broadcast starts the service when Bluetooth is on.
        host.send(new Intent("com.android.launcher.action.TOP_MFPICON_REGISTED"));
        assertNotNull(host.createStartedService());
        assertEquals(1, host.broadcasts(PREFIX + "START_ALARM").size());
    }

    @Test
    public void runServicesWithBluetoothOffStartsNothing() {
        host.bluetooth(false);
        // With Bluetooth off, RUN_SERVICES must start neither the service nor the alarm.
        host.send(new Intent(PREFIX + "RUN_SERVICES"));
        assertNull(host.createStartedService());
        assertTrue(host.broadcasts(PREFIX + "START_ALARM").isEmpty());
    }

    /** The only test here that lets the once-a-process reconciliation run. */
    @Test
    public void firstStartSavesInstalledBleAppsAndAsksForProfiles() {
        host.bluetooth(true);
        // The flags are combined as PLUGIN 1 and CENTRAL 2, so "PLUGIN|CENTRAL" is saved as 1 | 2
        // = 3.
        host.install("com.example.plugin", "PLUGIN");
        host.install("com.example.central", "CENTRAL");
        host.install("com.example.both", "PLUGIN|CENTRAL");
        // The test expects the reversed form "CENTRAL|PLUGIN" not to be saved, which is why only 3
        // entries are kept.
        host.install("com.example.other", "CENTRAL|PLUGIN");
        host.send(new Intent(PREFIX + "RUN_SERVICES"));
        host.createStartedService();
        // No profile request is sent after idleFor(9); only once the total reaches 10, after
        // idleFor(1), is the request sent.
        host.idleFor(9);
        assertTrue(host.broadcasts(PREFIX + "REQUEST_GATT_PROFILE").isEmpty());

        host.idleFor(1);
        SharedPreferences saved = host.app.getSharedPreferences("bleapp", Context.MODE_PRIVATE);
        // The apps are saved under the name "bleapp", one int per package.
        assertEquals(3, saved.getAll().size());
        assertEquals(1, saved.getInt("com.example.plugin", 0));
        assertEquals(2, saved.getInt("com.example.central", 0));
        assertEquals(3, saved.getInt("com.example.both", 0));
        // One request broadcast for all the apps.
        assertEquals(1, host.broadcasts(PREFIX + "REQUEST_GATT_PROFILE").size());
    }

    @Test
    public void answeredProfileIsAdvertisedWithIncludedAndCancelService() {
        host.startService();
        assertEquals(0, host.answer(BleServiceHost.PROFILE));

        BluetoothGattService parent = host.server().getService(UUID.fromString(BleServiceHost.SERVICE_UUID));
        // The child service of the profile is included in the parent service, not listed on its
        // own.
        assertEquals(UUID.fromString(BleServiceHost.CHILD_UUID), parent.getIncludedServices().get(0).getUuid());
        assertNotNull(host.server().getService(BleAdvertiser.UUID_CANCEL_SERVICE));
        Intent listen = host.broadcasts(PREFIX + "NOTIFY_LISTEN_EVENT").get(0);
        assertTrue(listen.getBooleanExtra("START", false));
        // The listen event carries the id of the request that was answered.
        assertEquals(host.requestId(), listen.getIntExtra("ID", 0));
        // Listening is the last thing the server logs once everything is set up.
        assertEquals("listen true", host.lastLog("GattServer"));
    }
}
