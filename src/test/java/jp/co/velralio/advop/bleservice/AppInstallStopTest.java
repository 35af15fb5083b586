/*
 * Tests how BleService reacts to apps being installed or removed and to being destroyed, observed
 * through saved preferences, GattServer log lines and broadcasts. Each test starts advertising
 * with host.advertise. That call already sends one REQUEST_GATT_PROFILE, so a count of 2 means
 * exactly one more request.
 */
package jp.co.velralio.advop.bleservice;

import static jp.co.velralio.advop.bleservice.BleServiceHost.PLUGIN;
import static jp.co.velralio.advop.bleservice.BleServiceHost.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Installs and uninstalls, stopping the service. */
@RunWith(RobolectricTestRunner.class)
public class AppInstallStopTest {
    private final BleServiceHost host = new BleServiceHost();

    @After
    public void tearDown() {
        // stop nulls the controller, so calling it again here after a test already stopped the
        // service does nothing.
        host.stop();
    }

    private SharedPreferences saved() {
        // The store maps each accepted package name to an int built from its USE_BLE_SERVICE
        // value.
        return host.app.getSharedPreferences("bleapp", Context.MODE_PRIVATE);
    }

    @Test
    public void installedBleAppIsSavedAndProfilesAreAskedAgain() {
        host.advertise();
        host.installAndAnnounce("com.example.both", "PLUGIN|CENTRAL");
        assertEquals(3, saved().getInt("com.example.both", 0));
        assertEquals("listen false", host.lastLog("GattServer"));
        assertEquals(2, host.broadcasts(PREFIX + "REQUEST_GATT_PROFILE").size());

        // Reversing the order of the value, or leaving out the meta-data, keeps the package out of
        // the store and sends no new request, so the total stays at two entries and two requests.
        host.installAndAnnounce("com.example.bad", "CENTRAL|PLUGIN");
        host.installAndAnnounce("com.example.none", null);
        assertEquals(2, saved().getAll().size());
        assertEquals(2, host.broadcasts(PREFIX + "REQUEST_GATT_PROFILE").size());
    }

    @Test
    public void uninstalledPluginIsDroppedAndProfilesAreAskedAgain() {
        host.advertise();
        // A removal broadcast while the plugin is still installed leaves its entry, so removal is
        // judged by what the package manager still lists.
        host.send(new Intent(Intent.ACTION_PACKAGE_REMOVED));
        assertTrue(saved().contains(PLUGIN));

        shadowOf(host.app.getPackageManager()).removePackage(PLUGIN);
        host.send(new Intent(Intent.ACTION_PACKAGE_REMOVED));
        assertFalse(saved().contains(PLUGIN));
        assertEquals("listen false", host.lastLog("GattServer"));
        assertEquals(2, host.broadcasts(PREFIX + "REQUEST_GATT_PROFILE").size());
    }

    @Test
    public void destroyingStopsAdvertisingClosesTheProxyAndUnregistersReceivers() {
        host.advertise();
        host.stop();
        // Destroying the service logs something after "listen false", so the check looks at the
        // second-to-last GattServer line.
        assertEquals("listen false", host.logs("GattServer").get(host.logs("GattServer").size() - 2));
        assertNull(host.remote());
        // A destroyed service answers no central-mode request, so the final extras lack RESPONSE.
        Bundle answer = (Bundle) host.sendOrdered(new Intent(PREFIX + "REQUEST_CENTRAL_MODE_STARTING")
                .putExtra("PACKAGE", PLUGIN))[1];
        assertFalse(answer.containsKey("RESPONSE"));
    }
}
