package com.emc.storageos.data.object.repgroup;

import com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupUpdate;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ZoneCosInfo;

import java.net.URI;
import java.util.List;

/**
 * A replication group update record; its id names the replication group it belongs to
 * (RepGroupHelper.extractRGId).
 */
public class ReplicationGroupUpdateEx {

    private final ReplicationGroupUpdate update;
    private final URI id;

    public ReplicationGroupUpdateEx(ReplicationGroupUpdate update) {
        this.update = update;
        this.id = URI.create(update.getId());
    }

    public URI getId() {
        return id;
    }

    /**
     * The zone-cos pairs the update adds or removes.
     */
    public List<ZoneCosInfo> getZoneCosList() {
        return update.getZoneCosList();
    }

    @Override
    public String toString() {
        return "[update] " + id + ", [zones] " + update.getZoneCosCount();
    }
}
