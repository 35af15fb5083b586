/*
 * Ties the BLE service and its alarm to the local Bluetooth adapter state. On STATE_ON it starts
 * BleService and then broadcasts AlarmRegistReceiver's start-alarm action. On STATE_TURNING_OFF it
 * works in the opposite order: it broadcasts the stop-alarm action first and then stops the
 * service. All other states and actions are ignored.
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

public class BluetoothEventReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "BLE:BTEventRecv";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BleLogger.printDebugLog(LOG_TAG, "onReceive [" + action + "]");

        if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // -1 matches no adapter state, so a missing extra falls to the default branch and does
            // nothing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            Log.i(LOG_TAG, "BT state changed [" + state + "]");
            
            switch(state) {
                // Local adapter is on
                case BluetoothAdapter.STATE_ON:
                    Intent startIntent = new Intent(context,
                        BleService.class);
                    context.startService(startIntent);
                    Intent startAlarmIntent = new Intent(
                        AlarmRegistReceiver.ACTION_START_ALARM);
                    context.sendBroadcast(startAlarmIntent);
                    break;
                // Local adapter is turning off
                case BluetoothAdapter.STATE_TURNING_OFF:
                    // The stop happens at TURNING_OFF, while the adapter is still shutting down;
                    // STATE_OFF itself reaches the default branch and does nothing.
                    Intent stopAlarmIntent = new Intent(
                        AlarmRegistReceiver.ACTION_STOP_ALARM);
                    context.sendBroadcast(stopAlarmIntent);
                    Intent stopIntent = new Intent(context,
                        BleService.class);
                    context.stopService(stopIntent);
                    break;
                default:
                    break;
            }
        }
    }
}
