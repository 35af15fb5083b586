package com.elberen.bt.gatt;

import java.util.UUID;

/**
 * Stand-in for the vendor GATT API (stubs/): a characteristic that the app builds.
 */
public class MutableBluetoothGattCharacteristic extends BluetoothGattCharacteristic {
    public MutableBluetoothGattCharacteristic(UUID uuid, int properties, int permissions) {
        super(uuid, properties, permissions);
    }

    public boolean addDescriptor(MutableBluetoothGattDescriptor descriptor) {
        descriptor.mCharacteristic = this;
        return mDescriptors.add(descriptor);
    }
}
