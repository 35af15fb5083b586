/*
 * Robolectric tests of the receiver's reaction to Bluetooth adapter state changes and to the
 * keep-alive alarm broadcasts. Adapter changes are sent as ACTION_STATE_CHANGED broadcasts, and
 * the checks read the started and stopped services and the alarm broadcasts from the host. The
 * alarm tests read the scheduled alarms through Robolectric's shadow AlarmManager.
 */
package jp.co.velralio.advop.bleservice;

import static jp.co.velralio.advop.bleservice.BleServiceHost.PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Following the adapter, the keep-alive alarm. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private final BleServiceHost host = new BleServiceHost();

    @After
    public void tearDown() {
        host.stop();
    }

    private void adapterState(int state) {
        host.send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    @Test
    public void adapterOnStartsServiceAndTurningOffStopsIt() {
        host.bluetooth(true);
        adapterState(BluetoothAdapter.STATE_ON);
        // With Bluetooth enabled, STATE_ON must start the service and send one START_ALARM.
        assertNotNull(host.createStartedService());
        assertEquals(1, host.broadcasts(PREFIX + "START_ALARM").size());

        // TURNING_OFF, not OFF, is the state that sends STOP_ALARM and stops BleService.
        adapterState(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals(1, host.broadcasts(PREFIX + "STOP_ALARM").size());
        assertEquals(BleService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());

        adapterState(BluetoothAdapter.STATE_OFF);
        // STATE_OFF must neither start the service again nor stop it a second time.
        assertNull(host.createStartedService());
        assertNull(shadowOf(host.app).getNextStoppedService());
    }

    @Test
    public void startAlarmSetsOneRepeatingRunServicesAlarmAndStopCancelsIt() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        host.send(new Intent(PREFIX + "START_ALARM"));
        // START_ALARM is sent twice; exactly one alarm must be scheduled after both.
        host.send(new Intent(PREFIX + "START_ALARM"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // ELAPSED_REALTIME does not wake the device, and the alarm repeats every 30000 ms (30 s).
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(30000, alarm.getIntervalMs());
        // Each firing sends RUN_SERVICES, the same broadcast StartTest uses to start the service.
        assertEquals(PREFIX + "RUN_SERVICES", shadowOf(alarm.operation).getSavedIntent().getAction());

        host.send(new Intent(PREFIX + "STOP_ALARM"));
        // STOP_ALARM must leave no scheduled alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
