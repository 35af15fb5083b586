/*
 * Pairs a mutable GATT service with an optional parent UUID and a list of child UUIDs, forming one
 * node of the service tree that AdvertiseInfo.Builder assembles. The child list only grows, holds
 * no duplicates and reaches callers only as a copy.
 */
package jp.co.velralio.advop.bleservice;

import com.elberen.bt.gatt.MutableBluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GattServiceInfo {
    private final MutableBluetoothGattService mService;
    private final UUID mParentUuid;
    private List<UUID> mChildList;

    public GattServiceInfo(MutableBluetoothGattService service, UUID parent) {
        this.mService = service;
        this.mParentUuid = parent;
        this.mChildList = new ArrayList<UUID>();
    }

    public void addChild(UUID uuid) {
        // Null and a child already listed are ignored.
        if (uuid != null && !this.mChildList.contains(uuid)) {
            this.mChildList.add(uuid);
        }
    }

    public MutableBluetoothGattService getService() {
        return this.mService;
    }

    /**
     * The UUID comes from the wrapped service, so it is the key under which this info is stored in
     * the AdvertiseInfo maps.
     */
    public UUID getUuid() {
        return this.mService.getUuid();
    }

    public UUID getParentUuid() {
        return this.mParentUuid;
    }

    public boolean hasParent() {
        return this.mParentUuid != null;
    }

    public boolean hasChild() {
        return !this.mChildList.isEmpty();
    }

    public List<UUID> getChildList() {
        return new ArrayList<UUID>(this.mChildList);
    }
}
