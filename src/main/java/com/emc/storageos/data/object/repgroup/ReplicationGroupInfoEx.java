package com.emc.storageos.data.object.repgroup;

import com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupInfo;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ZoneCosInfo;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ZoneMapping;

import java.net.URI;
import java.util.List;

/**
 * A replication group record with lookups by zone and by virtual array.
 */
public class ReplicationGroupInfoEx {

    private final ReplicationGroupInfo info;
    private final URI id;

    public ReplicationGroupInfoEx(ReplicationGroupInfo info) {
        this.info = info;
        this.id = URI.create(info.getId());
    }

    public URI getId() {
        return id;
    }

    public ReplicationGroupInfo getInfo() {
        return info;
    }

    public List<ZoneCosInfo> getCosList() {
        return info.getZoneCosList();
    }

    /**
     * The first zone-cos pair of the zone, or null when the group does not span it.
     */
    public ZoneCosInfo getZone(URI zone) {
        for (ZoneCosInfo zoneCos : info.getZoneCosList()) {
            if (URI.create(zoneCos.getZoneId()).equals(zone)) {
                return zoneCos;
            }
        }
        return null;
    }

    /**
     * Whether the group holds the given virtual array in any zone.
     */
    public boolean contains(URI cos) {
        for (ZoneCosInfo zoneCos : info.getZoneCosList()) {
            if (zoneCos.hasVArray() && !zoneCos.getVArray().isEmpty() && URI.create(zoneCos.getVArray()).equals(cos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The zone mapping of the group, which names its failed zones; null when it has none.
     */
    public ZoneMapping getFailedZoneMapping() {
        return info.hasZoneMapping() ? info.getZoneMapping() : null;
    }

    public static boolean containZone(List<ZoneCosInfo> zoneCosList, URI zone) {
        for (ZoneCosInfo zoneCos : zoneCosList) {
            if (URI.create(zoneCos.getZoneId()).equals(zone)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[id] ").append(id).append(", [name] ").append(info.getName()).append(", [zones]");
        for (ZoneCosInfo zoneCos : info.getZoneCosList()) {
            sb.append(' ').append(zoneCos.getZoneId()).append('=').append(zoneCos.getVArray());
        }
        return sb.toString();
    }
}
