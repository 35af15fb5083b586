/*
 * Turns one service entry of the parsed JSON profile into a MutableBluetoothGattService of the
 * given type, converting and adding each characteristic entry in list order. It also resolves,
 * separately, the optional parent service UUID that JsonGattProfile stores beside the converted
 * service. Malformed uuid or parent text surfaces as IllegalStateException.
 */
package jp.co.velralio.advop.bleservice.json;

import android.util.Log;

import com.elberen.bt.gatt.MutableBluetoothGattService;

import java.util.List;
import java.util.UUID;

import jp.co.velralio.advop.bleservice.util.BleLogger;

class JsonGattService {
    private static final String LOG_TAG = "BLE:JsonServ";
    private String uuid;
    /**
     * type is a primitive int, so an absent field reads as 0 and is passed to the service
     * constructor unchecked.
     */
    private int type;
    private String parent;
    private List<JsonGattCharacteristic> characteristic;

    MutableBluetoothGattService convertBTGattService() throws IllegalStateException {
        MutableBluetoothGattService result =
            new MutableBluetoothGattService(getUuid(), type);
        // A missing characteristic list yields a service with no characteristics, not an error.
        if(characteristic != null) {
            for(JsonGattCharacteristic chara : characteristic) {
                result.addCharacteristic(chara.convertBTGattCharacteristic());
            }
        }
        BleLogger.printDebugLog(LOG_TAG, "convert service[" + uuid + "]");
        return result;
    }
    
    UUID getUuid() throws IllegalStateException {
        try {
            return UUID.fromString(uuid);
        } catch(Exception e) {
            Log.e(LOG_TAG, "illegal uuid [" + uuid + "]", e);
            throw new IllegalStateException("illegal uuid");
        }
    }

    UUID getParentService() throws IllegalStateException {
        // A missing parent is not an error; null is returned and handed on to GattServiceInfo as
        // is.
        if(parent == null) {
            return null;
        } else {
            try {
                return UUID.fromString(parent);
            } catch(Exception e) {
                Log.e(LOG_TAG, "illegal parent [" + uuid + "]", e);
                throw new IllegalStateException("illegal parent");
            }
        }
    }
}
