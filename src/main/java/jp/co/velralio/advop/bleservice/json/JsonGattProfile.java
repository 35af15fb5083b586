/*
 * Root of the parsed JSON profile. getBTGattServiceInfos checks that a service list is present and
 * that the version is exactly 1.0. It then converts each service entry in list order and pairs it
 * with its parent-service UUID, which is null when none is given, as a GattServiceInfo.
 */
package jp.co.velralio.advop.bleservice.json;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.bleservice.GattServiceInfo;
import jp.co.velralio.advop.bleservice.util.BleLogger;

public class JsonGattProfile {
    private static final String LOG_TAG = "BLE:JsonProf";
    private double version;
    private List<JsonGattService> service;

    JsonGattProfile() {
    }
    
    public List<GattServiceInfo> getBTGattServiceInfos() throws IllegalStateException {
        if(service == null) {
            Log.e(LOG_TAG, "service is null");
            throw new IllegalStateException("service is null");
        }
        // This is an exact double comparison, so only 1.0 (or 1) passes; 1.1 is rejected, and so
        // is a version that was never set and stays 0.0.
        if(version != 1.0) {
            Log.e(LOG_TAG, "illegal version");
            throw new IllegalStateException("illegal version");
        }
        List<GattServiceInfo> result = new ArrayList<GattServiceInfo>();
        for(JsonGattService serv : service) {
            result.add(new GattServiceInfo(serv.convertBTGattService(),
                serv.getParentService()));
        }
        BleLogger.printDebugLog(LOG_TAG, "convert profile");
        return result;
    }
}
