/*
 * Starts or stops a repeating broadcast of ACTION_RUN_SERVICES every 30 seconds. Every received
 * intent first cancels the pending alarm. Only ACTION_START_ALARM sets it again, so a stop or any
 * other action leaves no alarm.
 */
package jp.co.velralio.advop.bleservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import jp.co.velralio.advop.bleservice.util.BleLogger;

/**
 * Register alarm receiver
 */
public class AlarmRegistReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "BLE:AlarmRegRecv";
    public static final String ACTION_START_ALARM = "jp.co.velralio.advop.bleservice.START_ALARM";
    public static final String ACTION_STOP_ALARM = "jp.co.velralio.advop.bleservice.STOP_ALARM";
    public static final String ACTION_RUN_SERVICES = "jp.co.velralio.advop.bleservice.RUN_SERVICES";

    /**
     * The alarm's period and its first delay, in milliseconds: 30000 ms is 30 seconds.
     */
    private static final int TIME_INTERVAL = 30000;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BleLogger.printDebugLog(LOG_TAG, "onReceive [" + action + "]");
        AlarmManager alarm = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intentRun = new Intent(ACTION_RUN_SERVICES);
        // Request code 0 and the same action make this PendingIntent match the one scheduled
        // earlier, which is what lets cancel() remove it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(), 0, intentRun,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarm.cancel(pendingIntent);

        if (ACTION_START_ALARM.equals(action)) {
            // ELAPSED_REALTIME counts time since boot, including sleep, but does not wake the
            // device, so a run that falls due during sleep waits until the device next wakes.
            alarm.setRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + TIME_INTERVAL,
                    TIME_INTERVAL, pendingIntent);
        }
    }
}
