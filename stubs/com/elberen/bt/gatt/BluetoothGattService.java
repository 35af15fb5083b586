/*
 * Keeps UUID, type and live lists of its characteristics and included services.
 */
package com.elberen.bt.gatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the vendor GATT API (stubs/): a GATT service with its characteristics and included services.
 */
public class BluetoothGattService {
    protected final UUID mUuid;
    protected final int mType;
    protected final List<BluetoothGattCharacteristic> mCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
    protected final List<BluetoothGattService> mIncludedServices = new ArrayList<BluetoothGattService>();

    BluetoothGattService(UUID uuid, int type) {
        mUuid = uuid;
        mType = type;
    }

    public UUID getUuid() {
        return mUuid;
    }

    public List<BluetoothGattCharacteristic> getCharacteristics() {
        return mCharacteristics;
    }

    public List<BluetoothGattService> getIncludedServices() {
        return mIncludedServices;
    }
}
