/*
 * Every event method has an empty body, so a subclass overrides only the events it handles and the
 * rest are ignored.
 */
package com.elberen.bt.gatt;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the vendor GATT API (stubs/): what the GATT server reports to the app that registered.
 */
public abstract class BluetoothGattServerCallback {
    public void onAppRegistered(int status) {
    }

    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }

    public void onServiceAdded(int status, BluetoothGattService service) {
    }

    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
    }

    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
            BluetoothGattCharacteristic characteristic) {
    }

    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
            BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded,
            int offset, byte[] value) {
    }

    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
            BluetoothGattDescriptor descriptor) {
    }

    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
            BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded,
            int offset, byte[] value) {
    }

    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
    }
}
