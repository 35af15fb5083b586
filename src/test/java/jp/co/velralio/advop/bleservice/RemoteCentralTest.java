/*
 * Robolectric tests that act as a remote central against the advertised GATT server: connecting,
 * reading, writing, prepared writes, notifications and the cancel service. The setup advertises
 * the valid profile, takes the callback the service registered on the server, and calls its
 * request methods directly with host.remote as the device. The results are read from the server's
 * "GattServer" log, from the "NOTIFY_WRITE_REQUEST_EVENT" broadcasts to the plugin and from
 * host.panelMay.
 */
package jp.co.velralio.advop.bleservice;

import static jp.co.velralio.advop.bleservice.BleServiceHost.PLUGIN;
import static jp.co.velralio.advop.bleservice.BleServiceHost.PREFIX;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.elberen.bt.gatt.BluetoothGattCharacteristic;
import com.elberen.bt.gatt.BluetoothGattDescriptor;
import com.elberen.bt.gatt.BluetoothGattServerCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

/** The remote central: connecting, reads, writes, notifications, cancelling. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCentralTest {
    private final BleServiceHost host = new BleServiceHost();
    /**
     * The callback the service registered; each test calls it as if the central had sent a
     * request.
     */
    private BluetoothGattServerCallback remote;
    /**
     * The first characteristic of the advertised service; its second descriptor is the client
     * configuration descriptor.
     */
    private BluetoothGattCharacteristic characteristic;

    @Before
    public void setUp() {
        host.advertise();
        remote = host.remote();
        characteristic = host.server().getService(UUID.fromString(BleServiceHost.SERVICE_UUID))
                .getCharacteristics().get(0);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void connection(int state) {
        // The status is always 0 (success); the host is idled after each change before its effect
        // is checked.
        remote.onConnectionStateChange(host.remote, 0, state);
        host.idle();
    }

    private List<Intent> writeEvents() {
        return host.broadcasts(PREFIX + "NOTIFY_WRITE_REQUEST_EVENT");
    }

    private void update(boolean notification, boolean confirm) {
        // The value is always the single byte 7; NOTIFICATION and CONFIRM let a test choose
        // between notifying and indicating.
        host.send(new Intent(PREFIX + "GATT_PROFILE_VALUE_UPDATE").putExtra("PACKAGE", PLUGIN)
                .putExtra("SERVICE_UUID", BleServiceHost.SERVICE_UUID).putExtra("UUID", BleServiceHost.CHAR_UUID)
                .putExtra("VALUE", new byte[] {7}).putExtra("NOTIFICATION", notification)
                .putExtra("CONFIRM", confirm));
    }

    @Test
    public void connectingAndDisconnectingMoveTheState() {
        connection(BluetoothProfile.STATE_CONNECTED);
        // panelMay(2) is expected to be false while a central is connected and true again after it
        // disconnects.
        assertFalse(host.panelMay(2));
        connection(BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(host.panelMay(2));
    }

    @Test
    public void readsAnswerFromTheOffsetAndPastTheEndGiveStatus7() {
        // The reply holds the bytes from the offset to the end: offset 1 gives two bytes, so the
        // value is three bytes long and offset 4 lies past its end.
        remote.onCharacteristicReadRequest(host.remote, 1, 1, characteristic);
        assertEquals("sendResponse id=1 status=0 offset=1 value=[98, 99]", host.lastLog("GattServer"));
        remote.onCharacteristicReadRequest(host.remote, 2, 4, characteristic);
        // Status 7 is the Bluetooth GATT "invalid offset" error, sent with an empty value.
        assertEquals("sendResponse id=2 status=7 offset=4 value=[]", host.lastLog("GattServer"));

        BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
        remote.onDescriptorReadRequest(host.remote, 3, 0, descriptor);
        assertEquals("sendResponse id=3 status=0 offset=0 value=[100]", host.lastLog("GattServer"));
        // The descriptor value is one byte, so offset 2 is past its end.
        remote.onDescriptorReadRequest(host.remote, 4, 2, descriptor);
        assertEquals("sendResponse id=4 status=7 offset=2 value=[]", host.lastLog("GattServer"));
        // The client configuration descriptor is declared without a value: it reads as empty.
        remote.onDescriptorReadRequest(host.remote, 5, 0, characteristic.getDescriptors().get(1));
        assertEquals("sendResponse id=5 status=0 offset=0 value=[]", host.lastLog("GattServer"));
    }

    @Test
    public void writesGoToThePluginAndOversizedOnesAreRefused() {
        // A plain write (not prepared, response needed) at offset 0 must give one write event,
        // addressed to the plugin's package, and a status 0 response.
        remote.onCharacteristicWriteRequest(host.remote, 1, characteristic, false, true, 0, new byte[] {5});
        assertEquals(1, writeEvents().size());
        Intent event = writeEvents().get(0);
        assertEquals(PLUGIN, event.getPackage());
        assertEquals(BleServiceHost.CHAR_UUID, event.getStringExtra("UUID"));
        assertArrayEquals(new byte[] {5}, event.getByteArrayExtra("VALUE"));
        assertTrue(host.lastLog("GattServer").startsWith("sendResponse id=1 status=0"));

        // Offset 513 lies past 512 bytes, the largest attribute value Bluetooth allows, and is
        // refused with status 7.
        remote.onCharacteristicWriteRequest(host.remote, 2, characteristic, false, true, 513, new byte[] {5});
        assertTrue(host.lastLog("GattServer").startsWith("sendResponse id=2 status=7"));
        BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
        // Offset 500 plus 13 bytes ends at 513; this is refused with status 13, the GATT "invalid
        // attribute value length" error.
        remote.onDescriptorWriteRequest(host.remote, 3, descriptor, false, true, 500, new byte[13]);
        assertTrue(host.lastLog("GattServer").startsWith("sendResponse id=3 status=13"));
        // Neither refused write may reach the plugin.
        assertEquals(1, writeEvents().size());
    }

    @Test
    public void preparedWritesAreJoinedAtExecuteAndDroppedOnCancelOrError() {
        // Prepared writes are held: two bytes at offset 0 and one at offset 2, with no event until
        // the execute.
        remote.onCharacteristicWriteRequest(host.remote, 1, characteristic, true, true, 0, new byte[] {1, 2});
        remote.onCharacteristicWriteRequest(host.remote, 2, characteristic, true, true, 2, new byte[] {3});
        assertEquals(0, writeEvents().size());
        // Executing with true joins the held parts by offset into one value, [1, 2, 3], sent as
        // one event.
        remote.onExecuteWrite(host.remote, 3, true);
        assertEquals(1, writeEvents().size());
        assertArrayEquals(new byte[] {1, 2, 3}, writeEvents().get(0).getByteArrayExtra("VALUE"));

        remote.onCharacteristicWriteRequest(host.remote, 4, characteristic, true, true, 0, new byte[] {9});
        // Executing with false drops the held part, so the next execute with true has nothing to
        // deliver.
        remote.onExecuteWrite(host.remote, 5, false);
        remote.onExecuteWrite(host.remote, 6, true);
        assertEquals(1, writeEvents().size());

        remote.onCharacteristicWriteRequest(host.remote, 7, characteristic, true, true, 0, new byte[] {1});
        // One held part at offset 513 makes the whole execute fail with status 7, and the valid
        // part is dropped too.
        remote.onCharacteristicWriteRequest(host.remote, 8, characteristic, true, true, 513, new byte[] {2});
        remote.onExecuteWrite(host.remote, 9, true);
        assertEquals("sendResponse id=9 status=7 offset=0 value=[]", host.lastLog("GattServer"));
        assertEquals(1, writeEvents().size());
    }

    @Test
    public void clientConfigurationTurnsNotificationsOnAndOff() {
        connection(BluetoothProfile.STATE_CONNECTED);
        BluetoothGattDescriptor config = characteristic.getDescriptors().get(1);
        // Before the configuration is written, an update must not notify.
        update(true, false);
        assertFalse(host.lastLog("GattServer").startsWith("notify"));

        // The bytes [1, 0] are 0x0001 little-endian, the value that turns notifications on in a
        // client configuration descriptor.
        remote.onDescriptorWriteRequest(host.remote, 1, config, false, true, 0, new byte[] {1, 0});
        update(true, false);
        assertEquals("notify " + BleServiceHost.CHAR_UUID + " value=[7]", host.lastLog("GattServer"));
        // With CONFIRM true the same update is sent as an indication.
        update(true, true);
        assertEquals("indicate " + BleServiceHost.CHAR_UUID + " value=[7]", host.lastLog("GattServer"));

        remote.onDescriptorWriteRequest(host.remote, 2, config, false, true, 0, new byte[] {0, 0});
        update(true, false);
        // After [0, 0] the update logs nothing, so the last log line is still the response to this
        // descriptor write.
        assertTrue(host.lastLog("GattServer").startsWith("sendResponse id=2"));
    }

    @Test
    public void writingTheCancelCharacteristicCancelsTheConnection() throws InterruptedException {
        connection(BluetoothProfile.STATE_CONNECTED);
        // The cancel service is added by the service itself, next to the plugin's service.
        BluetoothGattCharacteristic cancel = host.server().getService(BleAdvertiser.UUID_CANCEL_SERVICE)
                .getCharacteristics().get(0);
        // A write to the cancel characteristic, with no response needed.
        remote.onCharacteristicWriteRequest(host.remote, 1, cancel, false, false, 0, new byte[] {0});
        // cancelConnection is not logged right away, so this polls up to 50 times 20 ms, about one
        // second.
        for (int i = 0; i < 50 && !host.logs("GattServer").contains("cancelConnection " + host.remote); i++) {
            Thread.sleep(20);
        }
        host.idle();
        // The server's cancelConnection reports a disconnect, so the connection state is back to
        // unconnected.
        assertTrue(host.panelMay(2));
        // A write to the cancel characteristic is never passed on to the plugin.
        assertEquals(0, writeEvents().size());
    }
}
