/*
 * Starts BleService and broadcasts the start-alarm action when either the launcher's
 * icon-registered action or AlarmRegistReceiver's run-services action arrives. It does so only if
 * the device has a Bluetooth adapter and that adapter is enabled; otherwise it just logs.
 * BluetoothEventReceiver sends this same start pair on STATE_ON, so a run that arrives while
 * Bluetooth is on repeats that start.
 */
package jp.co.velralio.advop.bleservice.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.velralio.advop.bleservice.AlarmRegistReceiver;
import jp.co.velralio.advop.bleservice.BleService;
import jp.co.velralio.advop.bleservice.util.BleLogger;

public class ServiceBootReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "BLE:ServBootRecv";
    private static final String ACTION_TOP_MFPICON_REGISTED =
        "com.android.launcher.action.TOP_MFPICON_REGISTED";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BleLogger.printDebugLog(LOG_TAG, "onReceive [" + action + "]");

        if(ACTION_TOP_MFPICON_REGISTED.equals(action) ||
            AlarmRegistReceiver.ACTION_RUN_SERVICES.equals(action)) {
            
            BluetoothAdapter btAdapter
                = BluetoothAdapter.getDefaultAdapter();
            
            // getDefaultAdapter returns null on hardware without Bluetooth, so this is checked
            // before isEnabled is called.
            if(btAdapter == null) {
                Log.e(LOG_TAG, "BT is unsupported");
            }else if(btAdapter.isEnabled()) {
                Intent serviceIntent = new Intent(context,
                    BleService.class);
                context.startService(serviceIntent);
                Intent intentAlarm = new Intent(
                    AlarmRegistReceiver.ACTION_START_ALARM);
                context.sendBroadcast(intentAlarm);
            }else {
                Log.i(LOG_TAG, "BT is off");
            }
        } 
    }
}
