/*
 * Turns one characteristic entry of the parsed JSON profile into a
 * MutableBluetoothGattCharacteristic. The uuid text is parsed and property and permission must be
 * present. The optional value becomes bytes, and each nested descriptor entry is converted in list
 * order and attached. Any bad field, here or in a descriptor, stops the whole conversion with an
 * IllegalStateException.
 */
package jp.co.velralio.advop.bleservice.json;

import android.util.Log;

import com.elberen.bt.gatt.MutableBluetoothGattCharacteristic;

import java.util.List;
import java.util.UUID;

import jp.co.velralio.advop.bleservice.util.BleLogger;

class JsonGattCharacteristic {
    private static final String LOG_TAG = "BLE:JsonChar";
    private String uuid;
    private Integer property;
    private Integer permission;
    private String value;
    private List<JsonGattDescriptor> descriptor;
    
    MutableBluetoothGattCharacteristic convertBTGattCharacteristic() {
        UUID uuid;
        try {
            // Any parse failure, including a null uuid field, is caught and rethrown as
            // IllegalStateException, so callers see one exception type.
            uuid = UUID.fromString(this.uuid);
        } catch(Exception e) {
            Log.e(LOG_TAG, "illegal uuid [" + this.uuid + "]", e);
            throw new IllegalStateException("illegal uuid");
        }
        if(property == null) {
            Log.e(LOG_TAG, "illegal property");
            throw new IllegalStateException("illegal property");
        }
        if(permission == null) {
            Log.e(LOG_TAG, "illegal permission");
            throw new IllegalStateException("illegal permission");
        }
        MutableBluetoothGattCharacteristic result =
            new MutableBluetoothGattCharacteristic(uuid, property, permission);
        if(value != null) {
            // getBytes() uses the platform default charset, so the stored value is the encoded
            // characters of the string, not a parsed number or hex dump.
            result.setValue(value.getBytes());
        }
        if(descriptor != null) {
            for(JsonGattDescriptor desc : descriptor) {
                result.addDescriptor(desc.convertBTGattDescriptor());
            }
        }
        BleLogger.printDebugLog(LOG_TAG, "convert characteristic[" + this.uuid + "]");
        return result;
    }
}
