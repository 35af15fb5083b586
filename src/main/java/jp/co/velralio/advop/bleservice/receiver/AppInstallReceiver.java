/*
 * Keeps BleAppManager's package set in step with installs and removals. On a package-added
 * broadcast it resolves the UID to a package name and registers it. On a removal it asks the
 * manager to drop every package that is no longer installed, rather than naming the removed one.
 * Other actions are ignored.
 */
package jp.co.velralio.advop.bleservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.velralio.advop.bleservice.BleAppManager;
import jp.co.velralio.advop.bleservice.util.BleLogger;

public class AppInstallReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "BLE:InstallRecv";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BleLogger.printDebugLog(LOG_TAG, "onReceive [" + action + "]");
        
        if(Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // A missing EXTRA_UID gives -1; any UID that resolves to no package name ends the call
            // at the null check below.
            int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
            String packageName = context.getPackageManager().getNameForUid(uid);
            if(packageName == null) {
                Log.e(LOG_TAG, "package not found");
                return;
            }
            BleLogger.printDebugLog(LOG_TAG, "installed [" + packageName + "]");
            BleAppManager appManager = BleAppManager.getInstance();
            appManager.addPackage(context, packageName);
        }else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)){
            BleLogger.printDebugLog(LOG_TAG, "uninstalled");
            BleAppManager appManager = BleAppManager.getInstance();
            appManager.removeUninstalledPackage(context);
        }
    }
}
