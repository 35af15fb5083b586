package com.elberen.bt.gatt;

import java.util.UUID;

/**
 * Stand-in for the vendor GATT API (stubs/): a descriptor with its value and owning characteristic.
 */
public class BluetoothGattDescriptor {
    protected final UUID mUuid;
    protected final int mPermissions;
    BluetoothGattCharacteristic mCharacteristic;
    private byte[] mValue = new byte[0];

    BluetoothGattDescriptor(UUID uuid, int permissions) {
        mUuid = uuid;
        mPermissions = permissions;
    }

    public UUID getUuid() {
        return mUuid;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return mCharacteristic;
    }

    public byte[] getValue() {
        return mValue;
    }

    public boolean setValue(byte[] value) {
        mValue = value;
        return true;
    }
}
