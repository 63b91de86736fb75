/*
 * A process-wide facade that forwards tenant-scoped user and group name/id lookups to a single
 * UserGroupMappingCache. setUgMapLoader must run before the first getInstance call. The holder
 * class creates the singleton on that first call, and its constructor builds the cache from
 * whatever loader is set at that moment.
 */
package com.emc.storageos.nfs.common.tenant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TenantUserGroupMapper {
    private static final Logger _log = LoggerFactory.getLogger(TenantUserGroupMapper.class);

    /**
     * Assigned only in the constructor, which runs once when the holder class initializes.
     */
    private static UserGroupMappingCache _ugMapCache;

    private static UserGroupMapLoader _ugMapLoader;

    /**
     * A loader set after the singleton exists is never used, because the cache was already built
     * from the earlier one.
     */
    public static void setUgMapLoader(UserGroupMapLoader ugMapLoader) {
        _ugMapLoader = ugMapLoader;
    }

    public String getUsernameById(String tenant, int id) {
        return _ugMapCache.getUsernameById(tenant, id);
    }

    public String getGroupnameById(String tenant, int id) {
        return _ugMapCache.getGroupnameById(tenant, id);
    }

    /**
     * Unboxes the cache's Integer, so Integer.MAX_VALUE comes back when no mapping is found.
     */
    public int getUserIdByName(String tenant, String name) {
        return _ugMapCache.getUserIdByName(tenant, name);
    }

    public int getGroupIdByName(String tenant, String name) {
        return _ugMapCache.getGroupIdByName(tenant, name);
    }

    private static class TenantUserGroupMapHolder {
        private static final TenantUserGroupMapper instance = new TenantUserGroupMapper();
    }

    public static TenantUserGroupMapper getInstance() {
        return TenantUserGroupMapHolder.instance;
    }

    private TenantUserGroupMapper() {
        // If this throws, the holder's class initialization fails, and later getInstance calls
        // keep failing even after a loader is set.
        if (_ugMapLoader == null) {
            _log.error("_ugMapLoader cannot be null, set it first.");
            throw new IllegalStateException("setUgMapLoader must be called before calling getInstance.");
        }
        _ugMapCache = new UserGroupMappingCache(_ugMapLoader);
    }
}
