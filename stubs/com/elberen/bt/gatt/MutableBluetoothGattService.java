package com.elberen.bt.gatt;

import java.util.UUID;

/**
 * Stand-in for the vendor GATT API (stubs/): a service that the app builds before it adds it to the server.
 */
public class MutableBluetoothGattService extends BluetoothGattService {
    public MutableBluetoothGattService(UUID uuid, int type) {
        super(uuid, type);
    }

    public boolean addService(BluetoothGattService service) {
        return mIncludedServices.add(service);
    }

    public boolean addCharacteristic(BluetoothGattCharacteristic characteristic) {
        characteristic.mService = this;
        return mCharacteristics.add(characteristic);
    }
}
