package com.emc.storageos.data.object.common;

import com.emc.storageos.data.object.devicescanner.RepGroupObserver;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Ids of replication groups and of virtual coses.
 * <p>
 * A replication group id is "urn:storageos:ReplicationGroup:&lt;id&gt;:global". A virtual cos joins a
 * virtual array (cos) and a replication group as "&lt;cos&gt;:rg:&lt;rg id&gt;"; a plain cos carries no
 * replication group. A replication group update id is "&lt;rg id&gt;:update:&lt;suffix&gt;".
 */
public class RepGroupHelper {

    private static final String RG_ID_PREFIX = "urn:storageos:ReplicationGroup:";
    private static final String RG_ID_SUFFIX = ":global";
    private static final String VIRTUAL_COS_RG_SEPARATOR = ":rg:";
    private static final String RG_UPDATE_SEPARATOR = ":update:";

    public static final String SYSTEM_RG_ID_STR = RG_ID_PREFIX + "SYSTEM" + RG_ID_SUFFIX;
    public static final URI SYSTEM_RG_ID = URI.create(SYSTEM_RG_ID_STR);

    @Autowired
    private RepGroupObserver repGroupObserver;

    /**
     * The replication groups the observer knows that hold the given cos.
     */
    public List<URI> getRepGroupsForCos(URI cos) {
        return repGroupObserver.getRgsForCos(cos);
    }

    /**
     * An id that is already a replication group id is returned as it is.
     */
    public static URI createRGId(String id) {
        if (id.startsWith(RG_ID_PREFIX)) {
            return URI.create(id);
        }
        return URI.create(RG_ID_PREFIX + id + RG_ID_SUFFIX);
    }

    public static boolean isSystemRg(String rgId) {
        return SYSTEM_RG_ID_STR.equals(rgId);
    }

    public static URI createRGUpdateId(URI rgId, String suffix) {
        return URI.create(rgId.toString() + RG_UPDATE_SEPARATOR + suffix);
    }

    /**
     * The replication group an update id belongs to; an id without an update part is taken as the
     * replication group id itself.
     */
    public static URI extractRGId(String updateId) {
        int index = updateId.indexOf(RG_UPDATE_SEPARATOR);
        return URI.create(index < 0 ? updateId : updateId.substring(0, index));
    }

    public static URI createVirtualCosId(URI cos, URI rgId) {
        return URI.create(extractRealCos(cos).toString() + VIRTUAL_COS_RG_SEPARATOR + rgId.toString());
    }

    /**
     * The replication group id of a virtual cos, or null for a cos without one.
     */
    public static String extractRepGroup(URI cos) {
        if (cos == null) {
            return null;
        }
        String id = cos.toString();
        int index = id.indexOf(VIRTUAL_COS_RG_SEPARATOR);
        return index < 0 ? null : id.substring(index + VIRTUAL_COS_RG_SEPARATOR.length());
    }

    /**
     * The virtual array of a virtual cos; a cos without a replication group is returned as it is.
     */
    public static URI extractRealCos(URI cos) {
        if (cos == null) {
            return null;
        }
        String id = cos.toString();
        int index = id.indexOf(VIRTUAL_COS_RG_SEPARATOR);
        return index < 0 ? cos : URI.create(id.substring(0, index));
    }
}
