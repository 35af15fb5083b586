/*
 * Tracks which installed packages use the BLE service and in what role, saving each package name
 * with a role bitmask in the private SharedPreferences file "bleapp". The role comes from the
 * application meta-data value stored under METADATA_NAME: PLUGIN gives 1, CENTRAL gives 2 and
 * PLUGIN|CENTRAL gives 3. modifyBleApps reconciles the saved map with the installed packages once
 * per process. addPackage and removeUninstalledPackage handle single changes and send broadcasts
 * to BleService receivers. getBlePluginList and isBleCentralApp read only the saved map.
 */
package jp.co.velralio.advop.bleservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.velralio.advop.bleservice.util.BleLogger;

public final class BleAppManager {
    private static final String LOG_TAG = "BLE:AppMng";
    private static final String METADATA_NAME = "jp.co.velralio.advop.bleservice.USE_BLE_SERVICE";
    private static final String METADATA_VALUE_PLUGIN = "PLUGIN";
    private static final String METADATA_VALUE_CENTRAL = "CENTRAL";
    private static final String METADATA_VALUE_BOTH = "PLUGIN|CENTRAL";
    private static final String KEY_BLE_APP = "bleapp";
    /**
     * Bit flags for the saved role. The value 0 means the package is not a BLE app, and it is
     * never written to the file.
     */
    private static final int NUM_NOT_BLEAPP = 0;
    private static final int NUM_PLUGIN = 1 << 0;
    private static final int NUM_CENTRAL = 1 << 1;
    private static final BleAppManager INSTANCE = new BleAppManager();
    /**
     * Set by the first modifyBleApps call with a non-null context; later calls then return false
     * without doing anything. The flag lives in the single instance, so it resets only when the
     * process restarts.
     */
    private boolean mIsBleAppsModified = false;

    public static BleAppManager getInstance() {
        return INSTANCE;
    }

    private BleAppManager() {
    }

    public boolean modifyBleApps(Context cont) {
        Log.i(LOG_TAG, "modifyBleApps");
        if (cont == null) {
            Log.e(LOG_TAG, "modifyBleApps: context is null");
            return false;
        }

        if (this.mIsBleAppsModified) {
            Log.w(LOG_TAG, "modifyBleApps: already modified");
            return false;
        }

        this.mIsBleAppsModified = true;

        boolean isModified = false;
        Map<String, Integer> savedApps = getSavedBleApps(cont);
        Map<String, Integer> installedApps = getInstalledBleApps(cont);
        SharedPreferences sharedApps = cont.getSharedPreferences(KEY_BLE_APP,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedApps.edit();
        List<String> removeList = new ArrayList<String>();

        // step.1 remove packages what is uninstalled
        for (Map.Entry<String, Integer> app : savedApps.entrySet()) {
            // A saved entry is kept only when its package is still installed with the same role.
            // For example, saved {a:1, b:2} checked against installed {a:3} removes both a and b.
            if (installedApps.containsKey(app.getKey())
                    && (installedApps.get(app.getKey()).equals(app.getValue())))
                continue;

            // target of removal
            removeList.add(app.getKey());
        }

        // The key is removed from savedApps as well because step 2 relies on it. A package whose
        // role changed is then treated as new and written with its new role, so a from the example
        // is saved as 3.
        for (String packageName : removeList) {
            Log.i(LOG_TAG, "modifyBleApps remove[" + packageName + "]");
            // remove from saved list
            editor.remove(packageName);
            savedApps.remove(packageName);
            isModified = true;
        }

        // step.2 add packages what is newly installed
        for (Map.Entry<String, Integer> app : installedApps.entrySet()) {
            // check if already added
            if (!savedApps.containsKey(app.getKey())) {
                Log.i(LOG_TAG, "modifyBleApps add[" + app.getKey() + "]");
                // append a package to saved list
                editor.putInt(app.getKey(), app.getValue());
                isModified = true;
            }
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // isModified is true when any key was removed or added.
        editor.apply();
        return isModified;
    }

    /**
     * Returns the saved packages that have the plugin bit set, so both 1 and 3 count. The order
     * follows the map and is not defined.
     */
    public List<String> getBlePluginList(Context cont) {
        if (cont == null) {
            Log.e(LOG_TAG, "getBlePluginList: context is null");
            return Collections.emptyList();
        }
        Map<String, Integer> savedList = getSavedBleApps(cont);
        List<String> blePlugins = new ArrayList<String>();
        for (Map.Entry<String, Integer> ele : savedList.entrySet()) {
            if ((ele.getValue() & NUM_PLUGIN) != 0) {
                blePlugins.add(ele.getKey());
            }
        }
        return blePlugins;
    }

    public boolean isBleCentralApp(Context cont, String packageName) {
        if (cont == null || packageName == null) {
            Log.e(LOG_TAG, "isBleCentralApp: illegal argument");
            return false;
        }
        boolean isCentral = false;
        SharedPreferences sharePlugin = cont.getSharedPreferences(KEY_BLE_APP,
                Context.MODE_PRIVATE);
        // A package that is not in the file reads as 0, so it is not central.
        int appType = sharePlugin.getInt(packageName, NUM_NOT_BLEAPP);

        if ((appType & NUM_CENTRAL) != 0) {
            isCentral = true;
        }
        return isCentral;
    }

    /**
     * This method is called if BLEApp is newly installed.
     */
    public void addPackage(Context cont, String packageName) {
        if (cont == null || packageName == null) {
            Log.e(LOG_TAG, "addPackage: illegal argument");
            return;
        }
        // Reads the role from the package's meta-data. A package with no value or an unknown value
        // is not stored and sends no broadcast.
        int appType = checkBleAppType(cont, packageName);
        if (appType == NUM_NOT_BLEAPP) {
            Log.i(LOG_TAG, "addPackage: not ble app");
            return;
        }

        SharedPreferences sharedApps = cont.getSharedPreferences(KEY_BLE_APP,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedApps.edit();

        editor.putInt(packageName, appType);
        editor.apply();

        // The update broadcast goes out only after the entry is written, so a receiver that reads
        // the saved apps sees the new package.
        requestStartAdvertise(cont);
        Log.i(LOG_TAG, "addPackage [" + packageName + "] type[" + appType + "]");
    }

    public void removeUninstalledPackage(Context cont) {
        if (cont == null) {
            Log.e(LOG_TAG, "removeUninstalledPackage: context is null");
            return;
        }
        // Only the first saved package the system no longer knows is removed per call. If two
        // packages were uninstalled, a second call is needed for the other one.
        String packageName = uninstalledPackage(cont);
        if (packageName != null)
            removePackage(cont, packageName);
    }

    public boolean isSavedAppsEmpty(Context cont) {
        if (cont == null) {
            Log.e(LOG_TAG, "isSavedAppsEmpty: context is null");
            return true;
        }
        // A null context counts as empty.
        return getSavedBleApps(cont).isEmpty();
    }

    private Map<String, Integer> getInstalledBleApps(Context cont) {
        Map<String, Integer> installedList = new HashMap<String, Integer>();
        List<ApplicationInfo> appInfos = cont.getPackageManager()
                .getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo appInfo : appInfos) {
            // Only packages with a valid role enter the map, so it can be compared directly with
            // the saved one.
            int appType = checkBleAppType(cont, appInfo.packageName);
            if (appType != NUM_NOT_BLEAPP)
                installedList.put(appInfo.packageName, appType);
        }
        return installedList;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Integer> getSavedBleApps(Context cont) {
        SharedPreferences sharedApps = cont.getSharedPreferences(KEY_BLE_APP,
                Context.MODE_PRIVATE);
        // The cast assumes every value in the file is an Integer; this class writes values only
        // with putInt.
        return (Map<String, Integer>) sharedApps.getAll();
    }

    private String uninstalledPackage(Context cont) {
        Set<String> packageList = getSavedBleApps(cont).keySet();
        String target = null;
        PackageManager packageManager = cont.getPackageManager();
        for (String savedPackage : packageList) {
            try {
                // Only whether the lookup fails matters here: NameNotFoundException marks the
                // package as uninstalled.
                packageManager.getApplicationInfo(savedPackage, 0);
            } catch (PackageManager.NameNotFoundException e) {
                target = savedPackage;
                break;
            }
        }
        return target;
    }

    private void removePackage(Context cont, String packageName) {
        SharedPreferences sharedApps = cont.getSharedPreferences(KEY_BLE_APP,
                Context.MODE_PRIVATE);
        // The stop broadcast goes out before the entry is removed and the start broadcast after
        // it, so a receiver that reads the saved apps on start no longer finds the package.
        requestStopAdvertise(cont);
        SharedPreferences.Editor editor = sharedApps.edit();
        editor.remove(packageName);
        editor.apply();
        requestStartAdvertise(cont);
        Log.i(LOG_TAG, "removePackage [" + packageName + "]");
    }

    private int checkBleAppType(Context cont, String packageName) {
        int appType = NUM_NOT_BLEAPP;
        ApplicationInfo appInfo = null;
        try {
            appInfo = cont.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "checkBleAppType failed", e);
            return appType;
        }

        Bundle metaData = appInfo.metaData;
        if (metaData == null) {
            BleLogger.printDebugLog(LOG_TAG, "metaData is undefined");
            return appType;
        }

        String appMetaData = metaData.getString(METADATA_NAME);
        if (appMetaData == null) {
            BleLogger.printDebugLog(LOG_TAG, "metaData is null");
            return appType;
        }

        // Matching is exact and case-sensitive, so "CENTRAL|PLUGIN" or "plugin" gives 0 and an
        // error log.
        if (METADATA_VALUE_PLUGIN.equals(appMetaData)) {
            appType = NUM_PLUGIN;
        } else if (METADATA_VALUE_CENTRAL.equals(appMetaData)) {
            appType = NUM_CENTRAL;
        } else if (METADATA_VALUE_BOTH.equals(appMetaData)) {
            appType = NUM_PLUGIN | NUM_CENTRAL;
        } else {
            appType = NUM_NOT_BLEAPP;
            Log.e(LOG_TAG, "invalid metaData [" + appMetaData + "]");
        }

        Log.i(LOG_TAG, "appType[" + appMetaData + "]");
        return appType;
    }

    private void requestStartAdvertise(Context context) {
        Intent intentAdv = new Intent(
                BleService.BlePluginReceiver.ACTION_GATT_PROFILE_ALL_UPDATE);
        // Both broadcasts carry this app's own package name in EXTRA_PACKAGE, not the name of the
        // package that was added or removed.
        intentAdv.putExtra(BleService.BlePluginReceiver.EXTRA_PACKAGE, context.getPackageName());
        context.sendBroadcast(intentAdv);
    }

    private void requestStopAdvertise(Context context) {
        Intent intent = new Intent(BleService.ReqStopAdvertiseReceiver.ACTION_STOP_ADVERTISE);
        intent.putExtra(BleService.ReqStopAdvertiseReceiver.EXTRA_PACKAGE, context.getPackageName());
        context.sendBroadcast(intent);
    }
}
