/*
 * Debug logging helpers for the BLE service: plain messages, byte arrays as signed decimal lists,
 * and a recursive dump of GATT services with their characteristics, descriptors and included
 * services. Every output is gated by the compile-time DEBUG flag, and the profile dump is also
 * gated by PRINT_GATT.
 */
package jp.co.velralio.advop.bleservice.util;

import android.util.Log;

import com.elberen.bt.gatt.BluetoothGattCharacteristic;
import com.elberen.bt.gatt.BluetoothGattDescriptor;
import com.elberen.bt.gatt.BluetoothGattService;

import java.util.List;

/**
 * log out for developer use.
 */
public final class BleLogger {

    // debug mode
    private static final boolean DEBUG = true;
    
    // print GATT profile
    private static final boolean PRINT_GATT = true;
    
    // tag
    public static final String TAG = "BLE";
	
	/**
	 * print debug log
	 * @param tag A String
	 * @param msg	A String to log
	 */
	public static void printDebugLog(String tag, String msg) {
		if(DEBUG) {
			Log.d(tag, msg);
		}
	}
    
	public static void printByteArray(String tag, String msg, byte[] array) {
	    if(DEBUG) {
	        // array must be non-null, since its length is read first. Each byte prints as a signed
	        // value followed by ", ", so a byte of 0xFF shows as "-1, " and the line ends with a
	        // trailing separator.
	        Log.d(tag, "size:" + array.length);
	        StringBuilder sb = new StringBuilder();
	        sb.append(msg + ": ");
	        for(byte b : array) {
	            sb.append(b);
	            sb.append(", ");
	        }
	        Log.d(tag, sb.toString());
	    }
	}
	
    public static void printGattProfile(List<BluetoothGattService> services) {
        // The services list is iterated directly, so it must be non-null, while single null
        // entries are logged by printGattService.
        if(DEBUG && PRINT_GATT) {
            for(BluetoothGattService service : services) {
                printGattService(service);
            }
        }
    }
    
    private static void printGattService(BluetoothGattService service) {
        String tag = BleLogger.TAG + ":Profile";
        if(service != null) {
            Log.d(tag, "service:" + service.getUuid());
            for(BluetoothGattCharacteristic chara : service.getCharacteristics()) {
                Log.d(tag, " characteristic:" + chara.getUuid());
                for(BluetoothGattDescriptor desc : chara.getDescriptors()) {
                    Log.d(tag, "  descriptor:" + desc.getUuid());
                }
            }
            // Included services are printed by calling this same method recursively, and
            // "included:" and "included end" lines bracket each one so the nesting can be read in
            // the flat log.
            for(BluetoothGattService serv : service.getIncludedServices()) {
                Log.d(tag, "included:");
                BleLogger.printGattService(serv);
                Log.d(tag, "included end");
            }
        }else {
            // A null service is logged rather than skipped, so a gap in the list stays visible in
            // the dump.
            Log.d(tag, "service: null");
        }
    }
}
