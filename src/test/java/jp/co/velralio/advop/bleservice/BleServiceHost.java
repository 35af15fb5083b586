package jp.co.velralio.advop.bleservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.elberen.bt.gatt.BluetoothGattAdapter;
import com.elberen.bt.gatt.BluetoothGattServer;
import com.elberen.bt.gatt.BluetoothGattServerCallback;
import com.elberen.bt.gatt.BluetoothGattService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays the host's part in tests: Android starting components, the other apps and the remote central.
 */
class BleServiceHost {
    static final String PREFIX = "jp.co.velralio.advop.bleservice.";
    static final String PLUGIN = "com.example.plugin";
    static final String SERVICE_UUID = "0000aaaa-0000-1000-8000-00805f9b34fb";
    static final String CHAR_UUID = "0000aaa1-0000-1000-8000-00805f9b34fb";
    static final String DESC_UUID = "0000aaa2-0000-1000-8000-00805f9b34fb";
    static final String CHILD_UUID = "0000bbbb-0000-1000-8000-00805f9b34fb";
    static final String CHILD_CHAR_UUID = "0000bbb1-0000-1000-8000-00805f9b34fb";
    /** A profile of two services, the second included in the first, each with a characteristic. */
    static final String PROFILE = "{\"version\":1.0,\"service\":["
            + "{\"uuid\":\"" + SERVICE_UUID + "\",\"characteristic\":[{\"uuid\":\"" + CHAR_UUID
            + "\",\"property\":26,\"permission\":17,\"value\":\"abc\",\"descriptor\":["
            + "{\"uuid\":\"" + DESC_UUID + "\",\"permission\":17,\"value\":\"d\"},"
            + "{\"uuid\":\"00002902-0000-1000-8000-00805f9b34fb\",\"permission\":17}]}]},"
            + "{\"uuid\":\"" + CHILD_UUID + "\",\"parent\":\"" + SERVICE_UUID + "\",\"characteristic\":"
            + "[{\"uuid\":\"" + CHILD_CHAR_UUID + "\",\"property\":2,\"permission\":1,\"value\":\"x\"}]}]}";

    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    ServiceController<BleService> service;
    private int mNextUid = 10001;

    void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** Installs an app whose meta-data USE_BLE_SERVICE is the given value (null: no meta-data). */
    void install(String packageName, String useBle) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        if (useBle != null) {
            info.applicationInfo.metaData = new Bundle();
            info.applicationInfo.metaData.putString(PREFIX + "USE_BLE_SERVICE", useBle);
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Installs the app, then tells this app as Android does: PACKAGE_ADDED with its uid. */
    void installAndAnnounce(String packageName, String useBle) {
        install(packageName, useBle);
        int uid = mNextUid++;
        shadowOf(app.getPackageManager()).setNameForUid(uid, packageName);
        // Android adds the data package:NAME; Robolectric registers manifest receivers by action
        // alone, so an intent with data would not reach AppInstallReceiver.
        send(new Intent(Intent.ACTION_PACKAGE_ADDED).putExtra(Intent.EXTRA_UID, uid));
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    void send(Intent intent) {
        app.sendBroadcast(intent);
        idle();
    }

    /** Sends an ordered broadcast and returns what reached its final receiver: code and extras. */
    Object[] sendOrdered(Intent intent) {
        final Object[] result = new Object[2];
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                result[0] = getResultCode();
                result[1] = getResultExtras(true);
            }
        }, null, 99, null, null);
        idle();
        return result;
    }

    /**
     * Asks, as the power monitor, whether the panel may go to the given state: true when the ask
     * passed every receiver (Robolectric calls no final receiver after an abort).
     */
    boolean panelMay(int state) {
        final boolean[] passed = new boolean[1];
        IntentFilter filter = new IntentFilter("jp.co.velralio.advop.monitorservice.PANEL_STATE_ASK");
        filter.setPriority(-1);
        BroadcastReceiver last = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passed[0] = true;
            }
        };
        app.registerReceiver(last, filter);
        sendOrdered(new Intent(filter.getAction(0)).putExtra("PANEL_STATE", state));
        app.unregisterReceiver(last);
        return passed[0];
    }

    /** Creates the BleService that a receiver asked Android to start; null if none was asked for. */
    ServiceController<BleService> createStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        service = Robolectric.buildService(BleService.class, intent).create();
        return service;
    }

    /** Bluetooth on, the plugin installed and announced, RUN_SERVICES, the service created and 10 s passed. */
    void startService() {
        bluetooth(true);
        installAndAnnounce(PLUGIN, "PLUGIN");
        send(new Intent(PREFIX + "RUN_SERVICES"));
        createStartedService();
        idleFor(10);
    }

    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The ID of the last REQUEST_GATT_PROFILE. */
    int requestId() {
        List<Intent> requests = broadcasts(PREFIX + "REQUEST_GATT_PROFILE");
        return requests.get(requests.size() - 1).getIntExtra("ID", 0);
    }

    Intent response(String packageName, int id, String profile) {
        return new Intent(PREFIX + "RESPONSE_GATT_PROFILE").putExtra("PACKAGE", packageName)
                .putExtra("ID", id).putExtra("USE_BLE", true).putExtra("GATT", profile);
    }

    /** Answers the last request as the plugin; returns the result code. */
    int answer(String profile) {
        return (Integer) sendOrdered(response(PLUGIN, requestId(), profile))[0];
    }

    /** startService, then the plugin answers with PROFILE: advertising. */
    void advertise() {
        startService();
        answer(PROFILE);
    }

    BluetoothGattServer server() {
        final BluetoothGattServer[] server = new BluetoothGattServer[1];
        BluetoothGattAdapter.getProfileProxy(app, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                server[0] = (BluetoothGattServer) proxy;
            }

            @Override
            public void onServiceDisconnected(int profile) {
            }
        }, 8);
        return server[0];
    }

    /** The UUIDs of the server's services, then null, then those that PROFILE's parent service includes. */
    List<UUID> serviceTable() {
        List<UUID> table = new ArrayList<UUID>();
        for (BluetoothGattService service : server().getServices()) {
            table.add(service.getUuid());
        }
        table.add(null);
        for (BluetoothGattService child : server().getService(UUID.fromString(SERVICE_UUID)).getIncludedServices()) {
            table.add(child.getUuid());
        }
        return table;
    }

    BluetoothGattServerCallback remote() {
        return server().getRegisteredCallback();
    }

    /** The messages logged under the tag, in order. */
    List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    String lastLog(String tag) {
        List<String> messages = logs(tag);
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Destroys the service, as Android does when it stops it. */
    void stop() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }
}
