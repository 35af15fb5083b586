package com.elberen.bt.gatt;

import java.util.UUID;

/**
 * Stand-in for the vendor GATT API (stubs/): a descriptor that the app builds.
 */
public class MutableBluetoothGattDescriptor extends BluetoothGattDescriptor {
    public MutableBluetoothGattDescriptor(UUID uuid, int permissions) {
        super(uuid, permissions);
    }
}
