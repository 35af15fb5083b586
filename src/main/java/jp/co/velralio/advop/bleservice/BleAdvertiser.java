/*
 * Wraps a GATT server proxy that arrives asynchronously and publishes advertise information as
 * GATT services. The constructor requests the proxy, and mProfileServiceListener stores it and
 * registers mGattCallbacks. onAppRegistered then registers any stored advertise info and starts
 * listening. startAdvertise builds the info, rebuilds the server's service table (root services
 * after their included children, plus a cancellation service) and calls listen(true), which
 * broadcasts the listen state. Direct client writes go straight to processWriteEvent, while
 * prepared writes are cached per device until execute-write combines them. A write to the
 * cancellation characteristic schedules a forced disconnect; other writes are broadcast to the
 * service's target plugin packages.
 */
package jp.co.velralio.advop.bleservice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elberen.bt.gatt.BluetoothGattAdapter;
import com.elberen.bt.gatt.BluetoothGattCharacteristic;
import com.elberen.bt.gatt.BluetoothGattDescriptor;
import com.elberen.bt.gatt.BluetoothGattServer;
import com.elberen.bt.gatt.BluetoothGattServerCallback;
import com.elberen.bt.gatt.BluetoothGattService;
import com.elberen.bt.gatt.MutableBluetoothGattCharacteristic;
import com.elberen.bt.gatt.MutableBluetoothGattService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.co.velralio.advop.bleservice.util.BleLogger;

/**
 * BLE Service Wrapper<br/>
 *
 * {@link #onDestroy} MUST be called when deleting
 *
 */
public final class BleAdvertiser {
    private static final String LOG_TAG = "BLE:Advertiser";
    private static final String ACTION_NOTIFY_LISTEN_EVENT = "jp.co.velralio.advop.bleservice.NOTIFY_LISTEN_EVENT";
    private static final String ACTION_NOTIFY_WRITE_EVENT = "jp.co.velralio.advop.bleservice.NOTIFY_WRITE_REQUEST_EVENT";
    private static final String EXTRA_START = "START";
    private static final String EXTRA_ID = "ID";
    private static final String EXTRA_UUID = "UUID";
    private static final String EXTRA_VALUE = "VALUE";
    /**
     * Retry budget for service registration: 60 retries, each preceded by a 500 ms sleep, so a
     * failing registration can block the calling thread for about 30 s.
     */
    private static final int SERVICE_REGISTER_MAX_COUNT = 60;
    private static final int SERVICE_REGISTER_RETRY_INTERVAL = 500;
    /**
     * Pause in milliseconds after each addService, so N services take at least N × 50 ms to
     * register.
     */
    private static final int SERVICE_REGISTER_INTERVAL = 50;

    /**
     * Advertise Cancellation Support Service UUID
     */
    public static final UUID UUID_CANCEL_SERVICE =
            UUID.fromString("025B08E0-9149-4E8F-8A30-AAD99375605F");

    /**
     * Advertise Cancellation Characteristic UUID
     */
    public static final UUID UUID_CANCEL_CHARACTERISTIC =
            UUID.fromString("54C99C0F-A07B-4127-92C5-0A5637C31EB8");

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902), whose writes turn
     * notifications and indications on or off in checkForNotification.
     */
    private static final UUID UUID_CLIENT_CONFIG_DESCR =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Context mContext;
    private Handler mHandler;
    /**
     * Replaced on every cancellation write; cancelled on disconnect.
     */
    private Timer mForceCancelTimer;
    
    /**
     * Counts registration retries; startAdvertise and resumeAdvertise reset it before registering,
     * onAppRegistered does not.
     */
    private int mServiceRegisterCount;
    /**
     * First error status seen during a prepared-write sequence, reported in the execute-write
     * response and then reset to success.
     */
    private int mPreparedStatus = BluetoothGatt.GATT_SUCCESS;

    /**
     * Null until mProfileServiceListener connects, and again after it disconnects;
     * registerAdvertiseInfo and listen return early while it is null.
     */
    private BluetoothGattServer mBluetoothGattServer = null;
    /**
     * Last device seen in connection, characteristic read or characteristic write callbacks;
     * target of notifications and of the forced disconnect.
     */
    private BluetoothDevice mDevice = null;
    private AdvertiseInfo mAdvertiseInfo = null;
    private boolean mAdvertising = false;
    /**
     * Set only after every service was added without an exception; listen(true) refuses to start
     * while false.
     */
    private boolean mAdvertiseInfoRegistered = false;
    /**
     * Set and cleared by client configuration descriptor writes, cleared on disconnect; gates
     * notifyCharacteristicChanged.
     */
    private boolean mNotificationFlag = false;
    private boolean mNotificationConfirm = false;
    /**
     * One-shot: called and cleared by the first listen(true) that actually starts.
     */
    private OnAdvertiseStartListener mAdvertiseStartListener = null;
    /**
     * Prepared-write fragments per device in arrival order; every access synchronizes on the map
     * itself.
     */
    private Map<BluetoothDevice, List<FragmentWriteData>> mCachedFragmentData = new HashMap<>();
    /**
     * Id carried in the listen broadcasts.
     */
    private int mRequestedGattProfileId = 0;

    /**
     * The proxy is delivered later through mProfileServiceListener, so advertising requested
     * before then is completed by onAppRegistered.
     */
    BleAdvertiser(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        if (mBluetoothGattServer == null) {
            boolean result = BluetoothGattAdapter.getProfileProxy(
                    mContext, mProfileServiceListener,
                    BluetoothProfile.GATT_SERVER);
            if (!result) {
                Log.e(LOG_TAG, "getProfileProxy failed");
            }
        }
    }

    void onDestroy() {
        Log.i(LOG_TAG, "onDestroy");
        // Stopping first sends the stop broadcast while mContext is still set.
        if (isAdvertising()) {
            listen(false);
        }
        if (mBluetoothGattServer != null) {
            BluetoothGattAdapter.closeProfileProxy(
                    BluetoothProfile.GATT_SERVER,
                    mBluetoothGattServer);
        }
        mContext = null;
        mHandler = null;
    }

    /**
     * Start Advertising<br />
     *
     * @param builder
     *            BLE Information<br/>
     *            See {@link AdvertiseInfo}
     * @param id
     *            Identification Unique Number
     * @param listener
     *            Callback method executed after Advertising started
     */
    void startAdvertise(AdvertiseInfo.Builder builder, int id,
                        OnAdvertiseStartListener listener) {
        // A null builder leaves all stored state untouched.
        if (builder == null) {
            Log.e(LOG_TAG, "startAdvertise failed: builder is null");
            return;
        }
        // Listener is stored before listen(true); if registration fails, listen returns early and
        // the listener stays pending until a later successful listen(true), such as from
        // onAppRegistered.
        mRequestedGattProfileId = id;
        mAdvertiseStartListener = listener;
        mAdvertiseInfo = builder.build();
        mServiceRegisterCount = 0;
        registerAdvertiseInfo(mAdvertiseInfo);
        listen(true);
    }

    /**
     * Register the services of the advertise information to the GATT server,
     * retrying on failure<br />
     *
     * @param info
     *            BLE Information<br/>
     *            See {@link AdvertiseInfo}
     */
    private void registerAdvertiseInfo(AdvertiseInfo info) {
        // Cleared up front so a failed or interrupted attempt leaves listen(true) refusing to
        // start.
        mAdvertiseInfoRegistered = false;
        if (info.getServiceInfos().isEmpty()) {
            Log.e(LOG_TAG, "startAdvertise failed: service not found");
            return;
        } else if (mBluetoothGattServer == null) {
            Log.e(LOG_TAG, "BluetoothGattServer not initialized");
            return;
        }
        // The current connection is dropped before its service table is rebuilt.
        if (mDevice != null) {
            mBluetoothGattServer.cancelConnection(mDevice);
            mDevice = null;
        }
        if (isAdvertising()) {
            listen(false);
        }
        // Every attempt, including each retry, starts from an empty service table.
        mBluetoothGattServer.clearServices();
        Map<UUID, GattServiceInfo> serviceInfos = info.getServiceInfos();
        try {
            for (GattServiceInfo serviceInfo : serviceInfos.values()) {
                // Only root services are registered here; services with a parent are registered
                // recursively as includes of that parent.
                if (!serviceInfo.hasParent()) {
                    includeAndRegisterService(serviceInfos, serviceInfo);
                }
            }
            // The cancellation service is added after all services of the advertise info.
            registerDefaultGattService();
        } catch (Exception e) {
            try {
                Thread.sleep(SERVICE_REGISTER_RETRY_INTERVAL);
            } catch(InterruptedException e2) {
                e2.printStackTrace();
            }
            if (mServiceRegisterCount++ < SERVICE_REGISTER_MAX_COUNT) {
                Log.e(LOG_TAG, "registerAdvertiseInfo retry");
                registerAdvertiseInfo(info);
            } else {
                Log.e(LOG_TAG, "registerAdvertiseInfo failed");
                mBluetoothGattServer.clearServices();
            }
            return;
        }
        mAdvertiseInfoRegistered = true;
        BleLogger.printGattProfile(mBluetoothGattServer.getServices());
    }

    /**
     * Depth-first: each child, with its own children, is added to the server first, then fetched
     * back from the server and attached as an included service of its parent, and only then is the
     * parent added. A child UUID with no entry in serviceInfos fails inside the recursive call,
     * and a child the server does not return raises the explicit NullPointerException; both end up
     * in the retry of registerAdvertiseInfo.
     */
    private void includeAndRegisterService(
            Map<UUID, GattServiceInfo> serviceInfos, GattServiceInfo targetServiceInfo) {
        for (UUID childUuid : targetServiceInfo.getChildList()) {
            includeAndRegisterService(serviceInfos, serviceInfos.get(childUuid));
            BluetoothGattService child = mBluetoothGattServer.getService(childUuid);
            if (child == null) {
                Log.e(LOG_TAG, "includeAndRegisterService: child is null");
                throw new NullPointerException();
            }
            // The same service objects are reused across retries, so this check keeps a retry from
            // including a child twice.
            if (!targetServiceInfo.getService().getIncludedServices().contains(child)) {
                targetServiceInfo.getService().addService(child);
            }
            Log.i(LOG_TAG, targetServiceInfo.getUuid() + " include " + childUuid);
        }
        mBluetoothGattServer.addService(targetServiceInfo.getService());
        Log.i(LOG_TAG, "addService " + targetServiceInfo.getUuid());
        try {
            Thread.sleep(SERVICE_REGISTER_INTERVAL);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clients write to this characteristic to schedule a forced disconnect, which
     * processWriteEvent recognises by the two cancellation UUIDs.
     */
    private void registerDefaultGattService() {
        // primary service with a writable characteristic
        MutableBluetoothGattService service = new MutableBluetoothGattService(
                UUID_CANCEL_SERVICE, 0);
        service.addCharacteristic(
                new MutableBluetoothGattCharacteristic(
                        UUID_CANCEL_CHARACTERISTIC,
                        8,
                        16));
        mBluetoothGattServer.addService(service);
    }

    /**
     * Restart Advertising<br/>
     *
     * call after {@link #stopAdvertise} called
     */
    void resumeAdvertise() {
        // No-op while advertising; needs advertise info from an earlier startAdvertise.
        if (mAdvertising) {
            return;
        } else if (mAdvertiseInfo == null) {
            Log.e(LOG_TAG, "resumeAdvertise failed");
            return;
        }
        // Re-registers only after clearServices or a failed attempt, with a fresh retry budget.
        if (mAdvertiseInfoRegistered == false) {
            mServiceRegisterCount = 0;
            registerAdvertiseInfo(mAdvertiseInfo);
        }
        listen(true);
    }

    /**
     * Stop Advertising<br/>
     */
    void stopAdvertise() {
        // Registered services and advertise info are kept, so resumeAdvertise can restart without
        // re-registering.
        listen(false);
    }

    /**
     * clear GattServer
     */
    void clearServices() {
        Log.i(LOG_TAG, "clearService");
        // Forces the next resumeAdvertise to register the services again.
        mAdvertiseInfoRegistered = false;
        mBluetoothGattServer.clearServices();
    }

    /**
     * Check Advertising Status
     *
     * @return State - true: Advertising false: Advertising Stop
     */
    boolean isAdvertising() {
        return mAdvertising;
    }

    /**
     * Function to update the GATT_Service
     *
     * @param packageName
     *            self Package Name.
     * @param serviceUuid
     *            Service UUID to update
     * @param uuid
     *            Characteristic/Descriptor UUID to update
     * @param value
     *            Value
     * @param notification
     *            Decide whether to notify the connected device
     * @param confirm
     *            Decide whether the notification requests confirmation
     * @return Result - true : Success false: Failed
     */
    boolean updateValue(String packageName, UUID serviceUuid, UUID uuid,
                               byte[] value, boolean notification, boolean confirm) {
        Log.i(LOG_TAG, "updateValue: " + packageName);
        // Only packages listed as target plugins of the service may update it.
        if (mAdvertiseInfo == null
                || !mAdvertiseInfo.getTargetPlugins(serviceUuid).contains(packageName)) {
            Log.e(LOG_TAG, "updateValue failed: illegal package");
            return false;
        }
        BluetoothGattService service = mBluetoothGattServer.getService(serviceUuid);
        if (service == null) {
            Log.e(LOG_TAG, "updateValue failed: service not found");
            return false;
        }
        // Characteristics are scanned in order, each checked by its own UUID before its
        // descriptors, and the first match wins. A descriptor match notifies its owning
        // characteristic. true means the value was stored, even when no notification is sent.
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if (characteristic.getUuid().equals(uuid)) {
                characteristic.setValue(value);
                notifyCharacteristicChanged(characteristic, notification, confirm);
                return true;
            }
            for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                if (descriptor.getUuid().equals(uuid)) {
                    descriptor.setValue(value);
                    notifyCharacteristicChanged(characteristic, notification, confirm);
                    return true;
                }
            }
        }
        Log.e(LOG_TAG, "updateValue failed: target not found");
        return false;
    }

    /**
     * Function to switch Advertise
     *
     * @param start
     *            State - true : Start, false : Stop
     */
    private void listen(boolean start) {
        Log.i(LOG_TAG, "listen [" + start + "] id[" + mRequestedGattProfileId + "]");

        // Guards: the server must exist, and starting also needs non-empty and registered
        // advertise info.
        if (mBluetoothGattServer == null) {
            Log.e(LOG_TAG, "listen canceled: mBluetoothGattServer is null");
            return;
        }
        else if (start && mAdvertiseInfo.getServiceInfos().isEmpty()) {
            Log.e(LOG_TAG, "listen canceled: service is empty");
            return;
        }
        else if (start && mAdvertiseInfoRegistered == false) {
            Log.e(LOG_TAG, "listen canceled: mAdvertiseInfo is not registered");
            return;
        }
        Intent intent = new Intent(ACTION_NOTIFY_LISTEN_EVENT);
        intent.putExtra(EXTRA_ID, mRequestedGattProfileId);
        intent.putExtra(EXTRA_START, start);
        // The stop broadcast goes out before the server stops listening, and the start broadcast
        // only after it has started, so receivers never see start before listening is on.
        if (!start) {
            mContext.sendBroadcast(intent);
        }
        mAdvertising = start;
        mBluetoothGattServer.listen(start);
        if (start) {
            mContext.sendBroadcast(intent);
        }
        if(start && mAdvertiseStartListener != null) {
            mAdvertiseStartListener.onAdvertiseStart();
            mAdvertiseStartListener = null;
        }
    }
    /**
     * Only two-byte writes to the configuration descriptor count, and the second byte is ignored.
     * A first byte of 0 disables; bit 0x01 or 0x02 enables, with 0x02 (indication) setting
     * mNotificationConfirm. For example {0x02, 0x00} enables with confirm, {0x01, 0x00} without,
     * and {0x04, 0x00} changes nothing. This runs after the response, whatever the write status or
     * prepare flag.
     */
    private void checkForNotification(BluetoothDevice device, BluetoothGattDescriptor descriptor, byte[] value) {
        if (UUID_CLIENT_CONFIG_DESCR.equals(descriptor.getUuid())) {
            Log.i(LOG_TAG, "client configuration written");
            if (value.length == 2) {
                if (value[0] == 0) {
                    // disable
                    mNotificationFlag = false;
                    mNotificationConfirm = false;
                    Log.i(LOG_TAG, "notification disable");
                } else if ((value[0] & 0x03) != 0) {
                    // enable
                    mNotificationConfirm = (value[0] & 0x02) != 0;
                    descriptor.getCharacteristic().setValue(0x0a, 0x12, 0);
                    mNotificationFlag = true;
                    Log.i(LOG_TAG, "notification enable: confirm[" + mNotificationConfirm + "]");
                }
            }
        }
    }

    /**
     * Handle a write event: a write to the cancellation characteristic starts
     * the force disconnect timer, any other write is forwarded to the plugins
     *
     * @param serviceUuid
     *            Service UUID
     * @param uuid
     *            Characteristic UUID
     * @param value
     *            Value
     */
    private void processWriteEvent(UUID serviceUuid, UUID uuid, final byte[] value) {
        // The first byte is the delay in seconds, and an empty value means 0. The byte is signed:
        // {0x05} waits 5 s, while {(byte) 0xF0} is -16 and is clamped to 0, so delays range from 0
        // to 127 s.
        if (UUID_CANCEL_SERVICE.equals(serviceUuid)
                && UUID_CANCEL_CHARACTERISTIC.equals(uuid)) {
            if (value.length < 1) {
                startForceDisconnectTimer(0);
            } else {
                startForceDisconnectTimer(value[0]);
            }
        } else {
            notifyWriteEvent(serviceUuid, uuid, value);
        }
    }

    /**
     * Starting Force Disconnect Timer
     *
     * @param time
     *            delay in seconds
     */
    private void startForceDisconnectTimer(int time) {
        // Only the newest request counts: a pending timer is cancelled and replaced by a new Timer
        // thread. The task disconnects whatever mDevice holds when it fires.
        if (time < 0) {
            time = 0;
        }
        BleLogger.printDebugLog(LOG_TAG, "startForceDisconnectTimer time:" + time);
        if (mForceCancelTimer != null) {
            mForceCancelTimer.cancel();
        }
        mForceCancelTimer = new Timer();
        mForceCancelTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mBluetoothGattServer != null && mDevice != null) {
                    mBluetoothGattServer.cancelConnection(mDevice);
                    Log.i(LOG_TAG, "force disconnect");
                }
            }
        }, time * 1000);
    }

    /**
     * Broadcast a write event to the target plugins of the service
     *
     * @param serviceUuid
     *            Service UUID
     * @param uuid
     *            Characteristic UUID
     * @param value
     *            Value
     */
    private void notifyWriteEvent(UUID serviceUuid, UUID uuid, final byte[] value) {
        // Sends one package-targeted broadcast per target plugin with the characteristic or
        // descriptor UUID and the raw value; the service UUID is not included. A service with no
        // plugins sends nothing.
        if (mAdvertiseInfo == null) {
            Log.e(LOG_TAG, "notifyWriteEvent failed");
            return;
        }
        for (String packageName : mAdvertiseInfo.getTargetPlugins(serviceUuid)) {
            Intent intent = new Intent(ACTION_NOTIFY_WRITE_EVENT);
            intent.putExtra(EXTRA_UUID, uuid.toString());
            intent.putExtra(EXTRA_VALUE, value);
            intent.setPackage(packageName);
            mContext.sendBroadcast(intent);
            Log.i(LOG_TAG, "notifyWriteEvent - " + packageName + " - " + uuid);
        }
    }

    /**
     * GATTServer Value Notification
     *
     * @param characteristic
     *            Applicable Characteristic
     * @param notification
     *            Decide whether to notify the connected device
     * @param confirm
     *            true : Indication, false : Ordinary Notification
     */
    private void notifyCharacteristicChanged(BluetoothGattCharacteristic characteristic,
                                                    boolean notification, boolean confirm) {
        // Sent only when the caller asks and a client enabled notifications through the
        // configuration descriptor, and only to mDevice. Otherwise the update just changes the
        // stored value.
        if (notification && mNotificationFlag) {
            if (mDevice == null) {
                Log.e(LOG_TAG, "notifyCharacteristicChanged failed: device not found");
            } else {
                boolean result =
                        mBluetoothGattServer.notifyCharacteristicChanged(
                                mDevice, characteristic, confirm);
                Log.i(LOG_TAG, "notifyCharacteristicChanged result[" + result + "]");
            }
        }
    }

    /**
     * receive offset buffer
     *
     * @param value
     *            source buffer
     * @param offset
     *            start position
     * @return part of the buffer from the offset, empty if the offset is past its end
     */
    private byte[] offsetBuffer(byte[] value, int offset) {
        // Copies the tail from offset. For a 5-byte value, offset 2 gives bytes 2 to 4 and offset
        // 5 gives an empty array.
        byte[] res;
        if (offset >= value.length) {
            res = new byte[0];
        } else {
            res = new byte[value.length - offset];
            for (int i = offset; i != value.length; i++) {
                res[i - offset] = value[i];
            }
        }
        return res;
    }

    /**
     * add fragment data of a prepared write
     */
    private void addCachedFragmentData(
            BluetoothDevice device, UUID serviceUuid, UUID uuid, int offset, byte[] value) {

        synchronized (mCachedFragmentData) {
            Log.i(LOG_TAG, "addCachedFragmentData: " + device + "," + uuid + "," + offset);
            BleLogger.printByteArray(LOG_TAG,"addCachedFragmentData",value);
            // The list is created on the device's first fragment.
            if (!mCachedFragmentData.containsKey(device)) {
                mCachedFragmentData.put(device, new ArrayList<FragmentWriteData>());
            }
            List<FragmentWriteData> fragList = mCachedFragmentData.get(device);
            fragList.add(new FragmentWriteData(serviceUuid, uuid, offset, value));
        }
    }

    /**
     * remove cached fragment data of the device
     *
     * @param device
     *            target device
     */
    private void removeCachedFragmentData(BluetoothDevice device) {
        Log.i(LOG_TAG, "clearFragmentData: " + device);
        synchronized (mCachedFragmentData) {
            mCachedFragmentData.remove(device);
        }
    }

    /**
     * Works on a copy. Takes the (service, uuid) pair of the first pending fragment, combines
     * every fragment with that pair, dispatches the result and removes the group, repeating until
     * empty. Each attribute is thus delivered once, in order of its first fragment, while the lock
     * is held. Fragments with a null UUID are dropped. The device's cache is removed whether the
     * write was executed or cancelled.
     */
    private void processExecuteWrite(BluetoothDevice device, boolean executeWrite) {
        synchronized (mCachedFragmentData) {
            if (executeWrite && mCachedFragmentData.containsKey(device)) {
                List<FragmentWriteData> fragList = new ArrayList<>(mCachedFragmentData.get(device));
                while (!fragList.isEmpty()) {
                    UUID serviceUuid = fragList.get(0).serviceUuid;
                    UUID uuid = fragList.get(0).uuid;
                    if (serviceUuid == null || uuid == null) {
                        Log.e(LOG_TAG, "processExecuteWrite: uuid is null");
                        fragList.remove(0);
                        continue;
                    }
                    List<FragmentWriteData> targetList = new ArrayList<>();
                    for (FragmentWriteData fragData : fragList) {
                        if (serviceUuid.equals(fragData.serviceUuid)
                                && uuid.equals(fragData.uuid)) {
                            targetList.add(fragData);
                        }
                    }
                    processWriteEvent(serviceUuid, uuid, combineFragmentData(targetList));
                    fragList.removeAll(targetList);
                }
            } else {
                Log.w(LOG_TAG, "executeWrite cancel: " + executeWrite);
            }
        }
        removeCachedFragmentData(device);
    }

    /**
     * Size is the largest offset + length over fragments with non-negative offsets. Fragments are
     * copied in list order, so later ones overwrite overlaps and gaps stay zero. For example, 3
     * bytes at 0 and 2 bytes at 5 give 7 bytes with indices 3 and 4 zero.
     */
    private byte[] combineFragmentData(List<FragmentWriteData> fragList) {
        int arrSize = 0;
        for (FragmentWriteData fragData : fragList) {
            if (fragData.offset < 0) {
                continue;
            }
            arrSize = Math.max(arrSize, fragData.offset + fragData.value.length);
        }
        byte [] value = new byte[arrSize];
        for (FragmentWriteData fragData : fragList) {
            if (fragData.offset < 0) {
                continue;
            }
            System.arraycopy(fragData.value, 0, value, fragData.offset, fragData.value.length);
        }
        BleLogger.printByteArray(LOG_TAG,"combineFragmentData",value);
        return value;
    }

    /**
     * Class for Fragment Packet Cache Save
     */
    private static class FragmentWriteData {
        final UUID serviceUuid;
        final UUID uuid;
        final int offset;
        final byte[] value;

        FragmentWriteData(UUID serviceUuid, UUID uuid, int offset, byte[] value) {
            this.serviceUuid = serviceUuid;
            this.uuid = uuid;
            this.offset = offset;
            this.value = value;
        }
    }

    /**
     * Callback for GATT Server Information
     */
    private final BluetoothProfile.ServiceListener mProfileServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.i(LOG_TAG, "onServiceConnected");
            // Registering the callbacks leads to onAppRegistered, which completes any advertising
            // requested earlier.
            mBluetoothGattServer = (BluetoothGattServer) proxy;
            mBluetoothGattServer.registerApp(mGattCallbacks);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            Log.i(LOG_TAG, "onServiceDisconnected");
            // Afterwards registerAdvertiseInfo and listen return early until a new proxy connects.
            if (mBluetoothGattServer != null) {
                mBluetoothGattServer.unregisterApp();
                mBluetoothGattServer = null;
            }
        }
    };

    private final BluetoothGattServerCallback mGattCallbacks = new BluetoothGattServerCallback() {
        @Override
        public void onAppRegistered(int status) {
            BleLogger.printDebugLog(LOG_TAG, "onAppRegistered");
            if (mAdvertiseInfo != null) {
                registerAdvertiseInfo(mAdvertiseInfo);
                listen(true);
            }
        }

        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BleLogger.printDebugLog(LOG_TAG, "onScanResult");
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device,
                                            int status, int newState) {
            Log.i(LOG_TAG, "onConnectionStateChange newState[" + newState + "]");
            // Set even on disconnect, so mDevice keeps the device that just left.
            mDevice = device;
            // States other than connected and disconnected are posted with what 0.
            int msgState = 0;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                msgState = BleService.MESSAGE_CONNECTED;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On disconnect a pending forced disconnect is cancelled, notification state is
                // reset and the device's prepared fragments are dropped.
                if (mForceCancelTimer != null) {
                    mForceCancelTimer.cancel();
                }
                msgState = BleService.MESSAGE_DISCONNECTED;
                mNotificationFlag = false;
                mNotificationConfirm = false;
                removeCachedFragmentData(device);
            }

            Message msg = mHandler.obtainMessage();
            msg.what = msgState;
            msg.setData(new Bundle());
            mHandler.sendMessage(msg);
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device,
                                                final int requestId, final int offset,
                                                BluetoothGattCharacteristic characteristic) {
            mDevice = device;
            int status = BluetoothGatt.GATT_SUCCESS;
            // An offset equal to the length succeeds with an empty buffer; one past it answers
            // GATT_INVALID_OFFSET, also with an empty buffer. For a 4-byte value, offset 4
            // succeeds and offset 5 fails.
            if (offset > characteristic.getValue().length) {
                status = BluetoothGatt.GATT_INVALID_OFFSET;
            }
            UUID uuid = characteristic.getUuid();
            Log.i(LOG_TAG, "onCharacteristicReadRequest [" + status + "] " + uuid);
            mBluetoothGattServer.sendResponse(device, requestId, status, offset,
                    offsetBuffer(characteristic.getValue(), offset));
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device,
                                                 final int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean prepareRequest, boolean responseNeeded,
                                                 int offset, final byte[] value) {
            mDevice = device;
            int status = BluetoothGatt.GATT_SUCCESS;
            // 512 bytes is the largest attribute value. Offset 500 with 20 bytes gives 520, so
            // GATT_INVALID_ATTRIBUTE_LENGTH; offset 512 with an empty value passes.
            if (offset > 512) {
                status = BluetoothGatt.GATT_INVALID_OFFSET;
            } else if (offset + value.length > 512) {
                status = BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
            }
            UUID uuid = characteristic.getUuid();
            Log.i(LOG_TAG, "onCharacteristicWriteRequest [" + status + "] " + uuid);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (prepareRequest) {
                    addCachedFragmentData(device,
                            characteristic.getService().getUuid(),
                            characteristic.getUuid(),
                            offset,
                            value);
                } else {
                    BleLogger.printByteArray(LOG_TAG,"writeData",value);
                    UUID serviceUuid = characteristic.getService().getUuid();
                    processWriteEvent(serviceUuid, uuid, value);
                }
            } else {
                // A failing prepared write is still cached, and its error is kept in
                // mPreparedStatus so onExecuteWrite cancels the whole sequence; the immediate
                // response reports success.
                if (prepareRequest) {
                    addCachedFragmentData(device,
                            characteristic.getService().getUuid(),
                            characteristic.getUuid(),
                            offset,
                            value);
                }
                // service errors always take precedence when getting an error on
                // prepareRequest
                if (prepareRequest && mPreparedStatus == BluetoothGatt.GATT_SUCCESS) {
                    mPreparedStatus = status;
                }
                // only return an error if this is not a prepareRequest as this defers
                // processing until ExecuteWrite.
                if (prepareRequest) {
                    status = BluetoothGatt.GATT_SUCCESS;
                }
            }
            if (responseNeeded) {
                // The response echoes the received value and offset.
                mBluetoothGattServer.sendResponse(device, requestId, status,
                        offset, value);
            }
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, final int requestId,
                                            final int offset, BluetoothGattDescriptor descriptor) {
            int status = BluetoothGatt.GATT_SUCCESS;
            if (offset > descriptor.getValue().length) {
                status = BluetoothGatt.GATT_INVALID_OFFSET;
            }
            UUID uuid = descriptor.getUuid();
            Log.i(LOG_TAG, "onDescriptorReadRequest [" + status + "] " + uuid);
            mBluetoothGattServer.sendResponse(device, requestId, status,
                    offset, offsetBuffer(descriptor.getValue(), offset));
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, final int requestId,
                                             BluetoothGattDescriptor descriptor,
                                             boolean prepareRequest, boolean responseNeeded,
                                             int offset, final byte[] value) {
            // Unlike the characteristic write, this callback does not update mDevice; the limits
            // and prepared-write handling are the same.
            int status = BluetoothGatt.GATT_SUCCESS;
            if (offset > 512) {
                status = BluetoothGatt.GATT_INVALID_OFFSET;
            } else if (offset + value.length > 512) {
                status = BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
            }
            UUID uuid = descriptor.getUuid();
            Log.i(LOG_TAG, "onDescriptorWriteRequest [" + status + "] " + uuid);

            if(status == BluetoothGatt.GATT_SUCCESS) {
                if(prepareRequest) {
                    addCachedFragmentData(device,
                            descriptor.getCharacteristic().getService().getUuid(),
                            descriptor.getUuid(),
                            offset,
                            value);
                } else {
                    UUID serviceUuid = descriptor.getCharacteristic().getService().getUuid();
                    processWriteEvent(serviceUuid, uuid, value);
                }
            }
            else {

                if(prepareRequest) {
                    addCachedFragmentData(device,
                            descriptor.getCharacteristic().getService().getUuid(),
                            descriptor.getUuid(),
                            offset,
                            value);
                }
                // service errors always take precedence when getting an error on
                // prepareRequest
                if (prepareRequest && mPreparedStatus == BluetoothGatt.GATT_SUCCESS) {
                    mPreparedStatus = status;
                }
                // only return an error if this is not a prepareRequest as this defers
                // processing until ExecuteWrite.
                if(prepareRequest) {
                    status = BluetoothGatt.GATT_SUCCESS;
                }
            }

            if (responseNeeded) {
                mBluetoothGattServer.sendResponse(device, requestId, status,
                        offset, value);
            }
            // Runs for every descriptor write, so configuration writes update notification state
            // even when rejected or only prepared.
            checkForNotification(device, descriptor, value);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, final int requestId,
                                   boolean executeWrite) {
            Log.i(LOG_TAG, "onExecuteWrite: " + executeWrite);
            // Fragments are applied only if the client executes and no prepared write failed.
            // Either way the device's cache is dropped, the recorded status is returned and then
            // reset for the next sequence.
            processExecuteWrite(device, executeWrite && mPreparedStatus == BluetoothGatt.GATT_SUCCESS);
            mBluetoothGattServer.sendResponse(device, requestId,
                    mPreparedStatus, 0, new byte[0]);
            mPreparedStatus = BluetoothGatt.GATT_SUCCESS;
        }
    };

    /**
     * Called once per startAdvertise, on the thread where listen(true) first succeeds.
     */
    interface OnAdvertiseStartListener {
        void onAdvertiseStart();
    }
}
