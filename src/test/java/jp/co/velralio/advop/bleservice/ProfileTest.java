/*
 * Robolectric tests of how the BLE service treats plugin profile answers, value updates, repeated
 * profile requests and stop requests, all driven through one BleServiceHost per test. Each test
 * sends broadcasts into the host, then checks the replies, the "NOTIFY_LISTEN_EVENT" broadcasts,
 * the services on the GATT server and the "GattServer" log. Answering a profile is what makes the
 * service build its services and listen, so most checks come after host.answer or host.advertise.
 */
package jp.co.velralio.advop.bleservice;

import static jp.co.velralio.advop.bleservice.BleServiceHost.PLUGIN;
import static jp.co.velralio.advop.bleservice.BleServiceHost.PREFIX;
import static jp.co.velralio.advop.bleservice.BleServiceHost.PROFILE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elberen.bt.gatt.BluetoothGattCharacteristic;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** Refused profile answers, value updates, asking again, stop requests. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own host.
     */
    private final BleServiceHost host = new BleServiceHost();

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the host is stopped either way.
        host.stop();
    }

    private void allUpdate(String packageName) {
        // The tests expect an all-update from the plugin to stop advertising and ask again, and
        // one from an unrelated package to change nothing.
        host.send(new Intent(PREFIX + "GATT_PROFILE_ALL_UPDATE").putExtra("PACKAGE", packageName));
    }

    private Intent valueUpdate(String packageName, String uuid, String value) {
        // The value is sent as the string's bytes in the platform charset, and it is aimed at the
        // host's own service UUID.
        return new Intent(PREFIX + "GATT_PROFILE_VALUE_UPDATE").putExtra("PACKAGE", packageName)
                .putExtra("SERVICE_UUID", BleServiceHost.SERVICE_UUID).putExtra("UUID", uuid)
                .putExtra("VALUE", value.getBytes());
    }

    private BluetoothGattCharacteristic characteristic() {
        // getService returns null until a profile has been answered, so call this only after that
        // or it throws a NullPointerException.
        return host.server().getService(UUID.fromString(BleServiceHost.SERVICE_UUID)).getCharacteristics().get(0);
    }

    private List<Intent> listenEvents() {
        return host.broadcasts(PREFIX + "NOTIFY_LISTEN_EVENT");
    }

    @Test
    public void badProfilesAreRefusedAndNothingIsAdvertised() {
        host.startService();
        // Each entry breaks one thing in the valid PROFILE: truncated JSON, version 2.0, a
        // characteristic UUID that is not a UUID, a changed service uuid, and a permission and
        // value pair removed.
        String[] bad = {
            "{version:1.0,service:[",
            PROFILE.replace("\"version\":1.0", "\"version\":2.0"),
            PROFILE.replace(BleServiceHost.CHAR_UUID, "not-a-uuid"),
            PROFILE.replace("\"uuid\":\"" + BleServiceHost.SERVICE_UUID, "\"uuid\":\"x"),
            PROFILE.replace(",\"permission\":17,\"value\":\"d\"", ""),
        };
        for (String profile : bad) {
            // An all-update from this app's own package moves to a new request (in the stale-id
            // test the old id then gets -2), so each bad profile answers a fresh request.
            allUpdate(host.app.getPackageName());
            // The profile is the assertion message, so a failure names the entry that was
            // accepted.
            assertEquals(profile, -1, host.answer(profile));
        }
        assertNull(host.server().getService(UUID.fromString(BleServiceHost.SERVICE_UUID)));
        // With every answer refused, the server must never have logged "listen true".
        assertFalse(host.logs("GattServer").contains("listen true"));
    }

    @Test
    public void profilesAddedAfterBuildStayOutOfTheBuiltInfo() {
        // One profile yields two service infos, the service and its included child service.
        AdvertiseInfo.Builder builder = new AdvertiseInfo.Builder();
        builder.addProfile(PLUGIN, PROFILE);
        AdvertiseInfo info = builder.build();
        // This profile is added after build(): the built info must still hold 2 infos, not 4, and
        // only PLUGIN as the target.
        builder.addProfile("com.example.other", PROFILE.replace(BleServiceHost.CHILD_UUID, "0000cccc-0000-1000-8000-00805f9b34fb"));
        assertEquals(2, info.getServiceInfos().size());
        assertEquals(Arrays.asList(PLUGIN), info.getTargetPlugins(UUID.fromString(BleServiceHost.SERVICE_UUID)));
    }

    @Test
    public void staleIdIsRefusedAndUnaskedPackageFails() {
        host.startService();
        // The id is taken before the all-update, so by the time it is used it is one request old.
        int stale = host.requestId();
        allUpdate(host.app.getPackageName());
        assertEquals(-2, host.sendOrdered(host.response(PLUGIN, stale, PROFILE))[0]);
        // The current id still fails with -1 when the package was never asked.
        assertEquals(-1, host.sendOrdered(host.response("com.example.other", host.requestId(), PROFILE))[0]);
        // Neither refused answer may start advertising.
        assertEquals(0, listenEvents().size());

        assertEquals(0, host.answer(PROFILE));
        assertEquals(1, listenEvents().size());
    }

    @Test
    public void sixtySecondsOnWhatWasAnsweredIsAdvertisedAndLateAnswersFail() throws InterruptedException {
        // A second plugin that never answers makes the service wait for it after the first answer.
        host.installAndAnnounce("com.example.silent", "PLUGIN");
        host.startService();
        assertEquals(0, host.answer(PROFILE));
        assertEquals(0, listenEvents().size());
        // This polls once a second for up to 70 seconds of real time, waiting for the timeout of
        // about sixty seconds that the test name states.
        for (int i = 0; i < 70 && listenEvents().isEmpty(); i++) {
            Thread.sleep(1000);
        }
        // The listen event carries START true, so advertising went ahead with the one profile that
        // did answer.
        assertTrue(listenEvents().get(0).getBooleanExtra("START", false));
        // After the timeout the silent plugin's answer is refused with -1.
        assertEquals(-1, host.sendOrdered(host.response("com.example.silent", host.requestId(), PROFILE))[0]);
    }

    @Test
    public void valueUpdatesAreCachedBeforeAdvertisingAndRefusedForOtherPackages() {
        host.startService();
        // This update arrives before any profile is answered; the test expects it to be held and
        // applied once the characteristic exists.
        host.send(valueUpdate(PLUGIN, BleServiceHost.CHAR_UUID, "cached"));
        host.answer(PROFILE);
        assertArrayEquals("cached".getBytes(), characteristic().getValue());

        // The descriptor UUID targets the first descriptor of the characteristic.
        host.send(valueUpdate(PLUGIN, BleServiceHost.DESC_UUID, "desc"));
        assertArrayEquals("desc".getBytes(), characteristic().getDescriptors().get(0).getValue());
        // An update from another package must leave the value at "cached".
        host.send(valueUpdate("com.example.other", BleServiceHost.CHAR_UUID, "other"));
        assertArrayEquals("cached".getBytes(), characteristic().getValue());
    }

    @Test
    public void allUpdateFromPluginStopsAdvertisingAndAsksAgain() {
        // advertise() leaves one listen event at index 0.
        host.advertise();
        int id = host.requestId();
        // An all-update from another package must not start a new request, so the id stays the
        // same.
        allUpdate("com.example.other");
        assertEquals(id, host.requestId());

        allUpdate(PLUGIN);
        // The second listen event carries START false: advertising stopped.
        assertFalse(listenEvents().get(1).getBooleanExtra("START", true));
        assertEquals(id + 1, host.requestId());
        assertEquals(0, host.answer(PROFILE));
        // Three events: the first start, the stop, and the start after the new answer.
        assertEquals(3, listenEvents().size());
    }

    @Test
    public void stopRequestOfThisAppStopsAdvertising() {
        host.advertise();
        // The same Intent is sent twice; the second putExtra replaces the PACKAGE extra.
        Intent stop = new Intent(PREFIX + "REQUEST_STOP_ADVERTISE");
        host.send(stop.putExtra("PACKAGE", "com.example.other"));
        assertEquals(1, listenEvents().size());

        host.send(stop.putExtra("PACKAGE", host.app.getPackageName()));
        assertEquals(2, listenEvents().size());
        assertEquals("listen false", host.lastLog("GattServer"));
    }
}
