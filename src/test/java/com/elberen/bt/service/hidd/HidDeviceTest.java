package com.elberen.bt.service.hidd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.elberen.bt.common.BluetoothConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** H1 binding, H2 binding again after a drop, H3 following the adapter. */
@RunWith(RobolectricTestRunner.class)
public class HidDeviceTest {
    private static final String STACK = "com.android.bluetooth";
    private static final ComponentName HID_SERVICE = new ComponentName(STACK, STACK + ".hid.HidDeviceService");
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
    private final List<String> events = new ArrayList<String>();
    private HidDevice proxy;

    /** The HID Device service of the Bluetooth stack. */
    private final IBluetoothHidDevice.Stub service = new IBluetoothHidDevice.Stub() {
        @Override
        public List<BluetoothDevice> getConnectedDevices() {
            return Collections.singletonList(device);
        }

        @Override
        public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
            return getConnectedDevices();
        }

        @Override
        public int getConnectionState(BluetoothDevice d) {
            return BluetoothProfile.STATE_CONNECTED;
        }
    };

    /** Resolves the implicit intent to the HID Device service, as Android below target 21 does. */
    private final Context context = new ContextWrapper(app) {
        @Override
        public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            return super.bindService(new Intent(intent).setPackage(STACK), connection, flags);
        }
    };

    @Before
    public void setUp() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        host.setUnbindServiceCallsOnServiceDisconnected(false);
        host.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IBluetoothHidDevice.class.getName()).setPackage(STACK), HID_SERVICE, service);
        proxy = new HidDevice(context, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceConnected(int profile, BluetoothProfile p) {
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

    private void adapterState(int state) {
        shadowOf(adapter).setState(state);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    private void serviceDrops() {
        host.getBoundServiceConnections().get(0).onServiceDisconnected(HID_SERVICE);
        idle();
    }

    @Test
    public void creatingTheProxyBindsTheService() {
        assertEquals(Collections.singletonList("connected " + BluetoothConstants.PROFILE_ID_HID_DEVICE), events);
        assertEquals(Collections.singletonList(device), proxy.getConnectedDevices());
    }

    @Test
    public void droppedServiceIsBoundAgainOnlyWhileTheAdapterIsOn() {
        serviceDrops();
        assertEquals("disconnected 1005", events.get(1));
        assertEquals("connected 1005", events.get(2));

        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        serviceDrops();
        assertEquals(4, events.size());
        assertTrue(proxy.getConnectedDevices().isEmpty());
    }

    @Test
    public void adapterOffUnbindsAndOnBindsAgain() {
        adapterState(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals(1, host.getUnboundServiceConnections().size());
        assertTrue(proxy.getConnectedDevices().isEmpty());

        adapterState(BluetoothAdapter.STATE_ON);
        assertEquals(2, events.size());
        assertEquals("connected 1005", events.get(1));
        assertEquals(Collections.singletonList(device), proxy.getConnectedDevices());
    }
}
