/*
 * Checks binding, rebinding after the service drops, and unbinding and rebinding with the adapter,
 * all through the listener's events and getConnectedDevices. JUnit creates a new instance for each
 * test, so each test gets a fresh host, event list and proxy. setUp builds the proxy and idles the
 * main looper, after which the first event, "connected 1005", has already arrived.
 */
package com.elberen.bt.service.hidd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.elberen.bt.common.BluetoothConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Binding, binding again after a drop, following the adapter. */
@RunWith(RobolectricTestRunner.class)
public class HidDeviceTest {
    private final HidDeviceHost host = new HidDeviceHost();
    private final List<String> events = new ArrayList<String>();
    private HidDevice proxy;

    @Before
    public void setUp() {
        proxy = new HidDevice(host.context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile p) {
                // Works because the connection callback runs only during idle, after the
                // constructor has returned and proxy has been assigned.
                assertSame(proxy, p);
                events.add("connected " + profile);
            }

            @Override
            public void onServiceDisconnected(int profile) {
                events.add("disconnected " + profile);
            }
        });
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the shadow's state before broadcasting, so code that reads the adapter during the
     * broadcast sees the new state.
     */
    private void adapterState(int state) {
        shadowOf(host.adapter).setState(state);
        host.context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    private void serviceDrops() {
        // Takes the first bound connection and calls its onServiceDisconnected directly, as
        // Android would if the service process died.
        host.android.getBoundServiceConnections().get(0).onServiceDisconnected(HidDeviceHost.HID_SERVICE);
        idle();
    }

    @Test
    public void creatingTheProxyBindsTheService() {
        assertEquals(Collections.singletonList("connected " + BluetoothConstants.PROFILE_ID_HID_DEVICE), events);
        assertEquals(Collections.singletonList(host.device), proxy.getConnectedDevices());
    }

    @Test
    public void droppedServiceIsBoundAgainOnlyWhileTheAdapterIsOn() {
        serviceDrops();
        assertEquals("disconnected 1005", events.get(1));
        assertEquals("connected 1005", events.get(2));

        // Only the shadow state changes and no broadcast is sent. The second drop then adds just
        // "disconnected", giving four events (connected, disconnected, connected, disconnected)
        // and no rebind.
        shadowOf(host.adapter).setState(BluetoothAdapter.STATE_OFF);
        serviceDrops();
        assertEquals(4, events.size());
        assertTrue(proxy.getConnectedDevices().isEmpty());
    }

    @Test
    public void adapterOffUnbindsAndOnBindsAgain() {
        // Because unbinding does not report a disconnection, turning off adds no event, and the
        // later STATE_ON makes the second event a plain "connected".
        adapterState(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals(1, host.android.getUnboundServiceConnections().size());
        assertTrue(proxy.getConnectedDevices().isEmpty());

        adapterState(BluetoothAdapter.STATE_ON);
        assertEquals(2, events.size());
        assertEquals("connected 1005", events.get(1));
        assertEquals(Collections.singletonList(host.device), proxy.getConnectedDevices());
    }
}
