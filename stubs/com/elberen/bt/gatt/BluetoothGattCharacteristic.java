package com.elberen.bt.gatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the vendor GATT API (stubs/): a characteristic with its value, descriptors and owning service.
 */
public class BluetoothGattCharacteristic {
    protected final UUID mUuid;
    protected final int mProperties;
    protected final int mPermissions;
    protected final List<BluetoothGattDescriptor> mDescriptors = new ArrayList<BluetoothGattDescriptor>();
    BluetoothGattService mService;
    private byte[] mValue = new byte[0];

    BluetoothGattCharacteristic(UUID uuid, int properties, int permissions) {
        mUuid = uuid;
        mProperties = properties;
        mPermissions = permissions;
    }

    public UUID getUuid() {
        return mUuid;
    }

    public BluetoothGattService getService() {
        return mService;
    }

    public List<BluetoothGattDescriptor> getDescriptors() {
        return mDescriptors;
    }

    public byte[] getValue() {
        return mValue;
    }

    public boolean setValue(byte[] value) {
        mValue = value;
        return true;
    }

    /**
     * Writes an integer little-endian at offset; the low four bits of formatType give its length in
     * bytes (0x12: uint16). The value grows to hold it.
     */
    public boolean setValue(int value, int formatType, int offset) {
        int length = formatType & 0x0F;
        if (mValue == null || mValue.length < offset + length) {
            byte[] grown = new byte[offset + length];
            if (mValue != null) {
                System.arraycopy(mValue, 0, grown, 0, mValue.length);
            }
            mValue = grown;
        }
        for (int i = 0; i < length; i++) {
            mValue[offset + i] = (byte) (value >> (8 * i));
        }
        return true;
    }
}
