package jp.co.velralio.advop.bleservice;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Example: starts the app as the device does and answers as one plugin; prints the app's log. Run it
 * with mvn -q test -Dtest=BleServiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class BleServiceExample {
    /** Two services, the second included in the first, each with a characteristic. */
    private static final String PROFILE = "{\"version\": 1.0, \"service\": ["
            + "{\"uuid\": \"0000180a-0000-1000-8000-00805f9b34fb\", \"characteristic\": ["
            + "  {\"uuid\": \"00002a29-0000-1000-8000-00805f9b34fb\", \"property\": 2, \"permission\": 1,"
            + "   \"value\": \"Velralio\"}]},"
            + "{\"uuid\": \"0000180f-0000-1000-8000-00805f9b34fb\","
            + " \"parent\": \"0000180a-0000-1000-8000-00805f9b34fb\", \"characteristic\": ["
            + "  {\"uuid\": \"00002a19-0000-1000-8000-00805f9b34fb\", \"property\": 18, \"permission\": 1,"
            + "   \"value\": \"d\"}]}]}";

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        BleServiceHost host = new BleServiceHost();
        host.bluetooth(true);
        host.install("com.example.plugin", "PLUGIN");
        host.send(new Intent("jp.co.velralio.advop.bleservice.RUN_SERVICES"));
        host.createStartedService();
        host.idleFor(10);

        int result = host.answer(PROFILE);
        Intent listen = host.broadcasts("jp.co.velralio.advop.bleservice.NOTIFY_LISTEN_EVENT").get(0);
        System.out.println("plugin's answer: result code " + result);
        System.out.println("NOTIFY_LISTEN_EVENT ID=" + listen.getIntExtra("ID", 0)
                + " START=" + listen.getBooleanExtra("START", false));
    }
}
