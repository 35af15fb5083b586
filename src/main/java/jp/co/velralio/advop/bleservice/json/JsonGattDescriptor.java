/*
 * Turns one descriptor entry of the parsed JSON profile into a MutableBluetoothGattDescriptor,
 * checking the uuid text and the required permission and copying the optional value as bytes.
 * JsonGattCharacteristic calls it for each nested descriptor, so a bad field here aborts that
 * characteristic's conversion as well.
 */
package jp.co.velralio.advop.bleservice.json;

import android.util.Log;

import com.elberen.bt.gatt.MutableBluetoothGattDescriptor;

import java.util.UUID;

import jp.co.velralio.advop.bleservice.util.BleLogger;

class JsonGattDescriptor {
    private static final String LOG_TAG = "BLE:JsonDesc";
    private String uuid;
    private Integer permission;
    private String value;

    MutableBluetoothGattDescriptor convertBTGattDescriptor() {
        UUID uuid;
        try {
            uuid = UUID.fromString(this.uuid);
        } catch(Exception e) {
            Log.e(LOG_TAG, "illegal uuid [" + this.uuid + "]", e);
            throw new IllegalStateException("illegal uuid");
        }
        // Permission is a boxed Integer, so an unset field is null and is rejected here instead of
        // silently becoming 0.
        if(permission == null) {
            Log.e(LOG_TAG, "illegal permission");
            throw new IllegalStateException("illegal permission");
        }
        MutableBluetoothGattDescriptor result =
            new MutableBluetoothGattDescriptor(uuid, permission);
        if(value != null) {
            result.setValue(value.getBytes());
        }
        BleLogger.printDebugLog(LOG_TAG, "convert descriptor[" + this.uuid + "]");
        return result;
    }
}
