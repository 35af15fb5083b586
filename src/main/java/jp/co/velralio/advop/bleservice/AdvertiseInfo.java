/*
 * Collects GATT service definitions from JSON profiles, one call per package, and turns them into
 * an immutable snapshot. Builder.addProfile parses a profile and records each service by UUID,
 * along with the packages that declared it. build() links child services to their parents,
 * creating any missing parent as an empty primary service, and wraps copies of both maps. The
 * Builder methods are synchronized, so profiles from several packages can be added while another
 * thread builds.
 */
package jp.co.velralio.advop.bleservice;

import android.util.Log;

import com.elberen.bt.gatt.MutableBluetoothGattService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.velralio.advop.bleservice.json.JsonGattProfile;

final class AdvertiseInfo {
    private static final String LOG_TAG = "BLE:AdvInfo";
    /**
     * Maps a service UUID to its service info, including any parents created by build().
     */
    private final Map<UUID, GattServiceInfo> mServiceInfos;
    /**
     * Maps a service UUID to the package names that declared it, in the order their profiles were
     * added.
     */
    private final Map<UUID, List<String>> mTargetPlugins;

    private AdvertiseInfo(final Map<UUID, GattServiceInfo> serviceInfos,
            final Map<UUID, List<String>> targetPlugins) {
        // The maps and package lists are copied, so profiles added to the Builder after build()
        // do not show up here.
        this.mServiceInfos = Collections.unmodifiableMap(
                new HashMap<UUID, GattServiceInfo>(serviceInfos));
        Map<UUID, List<String>> plugins = new HashMap<UUID, List<String>>();
        for (Map.Entry<UUID, List<String>> entry : targetPlugins.entrySet()) {
            plugins.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
        }
        this.mTargetPlugins = Collections.unmodifiableMap(plugins);
    }

    Map<UUID, GattServiceInfo> getServiceInfos() {
        return this.mServiceInfos;
    }

    /**
     * Returns a fresh copy, empty for an unknown UUID, so callers can change the list without
     * touching this snapshot.
     */
    List<String> getTargetPlugins(UUID uuid) {
        List<String> plugins = this.mTargetPlugins.get(uuid);
        return plugins == null ? new ArrayList<String>()
                : new ArrayList<String>(plugins);
    }

    static final class Builder {
        private Map<UUID, GattServiceInfo> mServiceInfos;
        private Map<UUID, List<String>> mTargetPlugins;

        Builder() {
            this.mServiceInfos = new HashMap<UUID, GattServiceInfo>();
            this.mTargetPlugins = new HashMap<UUID, List<String>>();
        }

        /**
         * Parses the JSON with Gson into a JsonGattProfile and merges its services. Any exception
         * along the way, such as malformed JSON, is logged and the method returns false.
         */
        synchronized boolean addProfile(String packageName, String jsonGattProf) {
            try {
                JsonGattProfile prof = new Gson().fromJson(jsonGattProf,
                        JsonGattProfile.class);
                List<GattServiceInfo> targetServiceInfos = prof
                        .getBTGattServiceInfos();

                // The first declaration of a UUID wins. If package A and then package B both
                // declare service X, X keeps A's definition, but the second loop still lists both
                // packages, giving X -> [A, B].
                for (GattServiceInfo service : targetServiceInfos) {
                    if (this.mServiceInfos.get(service.getUuid()) != null) {
                        Log.i(LOG_TAG, "exist " + service.getUuid());
                        continue;
                    }
                    this.mServiceInfos.put(service.getUuid(), service);
                }

                for (GattServiceInfo service : targetServiceInfos) {
                    if (this.mTargetPlugins.get(service.getUuid()) == null) {
                        List<String> packageList = new ArrayList<String>();
                        packageList.add(packageName);
                        this.mTargetPlugins.put(service.getUuid(), packageList);
                    } else {
                        this.mTargetPlugins.get(service.getUuid()).add(
                                packageName);
                    }
                }
                return true;
            } catch (Exception e) {
                Log.e(LOG_TAG, "addService failed: illegal json");
                return false;
            }

        }

        synchronized AdvertiseInfo build() {
            Map<UUID, GattServiceInfo> serviceInfos = new HashMap<UUID, GattServiceInfo>(
                    this.mServiceInfos);
            // Iterates the builder's own map while writing into the copy, so the map being
            // iterated never changes and parents created here are not visited themselves.
            for (GattServiceInfo serviceInfo : this.mServiceInfos.values()) {
                UUID parentUuid = serviceInfo.getParentUuid();
                if (parentUuid == null) {
                    continue;
                }

                // When a parent is not found, create a parent.
                if (serviceInfos.get(parentUuid) == null) {
                    int type = 0; // primary service
                    MutableBluetoothGattService parent = new MutableBluetoothGattService(
                            parentUuid, type);
                    serviceInfos.put(parentUuid, new GattServiceInfo(parent,
                            null));
                    Log.i(LOG_TAG, "create parent " + parentUuid);
                }

                // Example: service C names parent P, and no profile declared P. P is created as a
                // primary service with no parent, then C is added as its child. addChild skips
                // duplicates, so calling build() again does not list C twice.
                serviceInfos.get(parentUuid).addChild(serviceInfo.getUuid());
            }
            // Keeping the created parents in the builder means a later profile that declares P is
            // skipped, because P already exists.
            this.mServiceInfos = serviceInfos;
            return new AdvertiseInfo(serviceInfos, this.mTargetPlugins);
        }
    }
}
