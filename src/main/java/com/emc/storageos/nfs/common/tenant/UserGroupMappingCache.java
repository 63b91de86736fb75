/*
 * Keeps two bounded, time-expiring Guava caches, one mapping names to ids and one mapping ids to
 * names, filled on a miss by the loaders of a UserGroupMapLoader. User and group lookups share the
 * cache for each direction. The tenant and the user/group flag inside each TenantUserGroupKey keep
 * their keys apart. Load failures are caught and turned into a fallback: null for names and
 * Integer.MAX_VALUE for ids.
 */
package com.emc.storageos.nfs.common.tenant;

import com.emc.storageos.file.service.FileServiceProperties;
import com.emc.storageos.kv.KeyValueStore;
import com.emc.storageos.utils.TenantUserGroupKey;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserGroupMappingCache {
    private static final Logger _log = LoggerFactory.getLogger(UserGroupMappingCache.class);

    private final LoadingCache<String, Integer> _nameToIdCache;
    private final LoadingCache<String, String> _idToNameCache;
    /**
     * Field initializers run before the constructor body, so both limits are already set when the
     * caches are built.
     */
    private final int _maxCacheSize = FileServiceProperties.getUGMapCacheMaxSize();
    private final int _cacheExpirationSec = FileServiceProperties.getUGMapCacheExpirationSec();

    public UserGroupMappingCache(UserGroupMapLoader ugLoader) {
        // The cache calls the loader on a miss. Guava does not cache a failed load, so an absent
        // key goes back to the store on every lookup.
        _nameToIdCache =
                CacheBuilder.newBuilder().maximumSize(_maxCacheSize).expireAfterWrite(_cacheExpirationSec, TimeUnit.SECONDS).build(ugLoader.getNameToIdLoader());

        _idToNameCache =
                CacheBuilder.newBuilder().maximumSize(_maxCacheSize).expireAfterWrite(_cacheExpirationSec, TimeUnit.SECONDS).build(ugLoader.getIdToNameLoader());
    }

    public String getUsernameById(String tenant, int id) {
        String key = getIdKey(true, tenant, id);
        try {
            return _idToNameCache.get(key);
        } catch (ExecutionException e) {
            // ExecutionException wraps checked exceptions from the loader, and its cause tells a
            // missing key apart from a real store error. Unchecked loader exceptions arrive as
            // UncheckedExecutionException, which this catch does not handle, so they reach the
            // caller.
            if (e.getCause() instanceof KeyValueStore.KeyNotFoundException) {
                _log.debug("Id mapping not found for userId: {}", key);
            } else {
                _log.error("Exception while mapping userId " + key, e);
            }
            return null;
        }
    }

    public String getGroupnameById(String tenant, int id) {
        String key = getIdKey(false, tenant, id);
        try {
            return _idToNameCache.get(key);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof KeyValueStore.KeyNotFoundException) {
                _log.debug("Id mapping not found for groupId: {}", key);
            } else {
                _log.error("Exception while mapping groupId " + key, e);
            }
            return null;
        }
    }

    public Integer getUserIdByName(String tenant, String name) {
        String key = getNameKey(true, tenant, name);
        try {
            return _nameToIdCache.get(key);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof KeyValueStore.KeyNotFoundException) {
                _log.debug("Name mapping not found for username: {}", key);
            } else {
                _log.error("Exception while mapping userName " + key, e);
            }
            // Integer.MAX_VALUE is returned both for a missing name and for any other checked load
            // failure.
            return Integer.MAX_VALUE;
        }
    }

    public Integer getGroupIdByName(String tenant, String name) {
        String key = getNameKey(false, tenant, name);
        try {
            return _nameToIdCache.get(key);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof KeyValueStore.KeyNotFoundException) {
                _log.debug("Name mapping not found for groupname: {}", key);
            } else {
                _log.error("Exception while mapping groupName " + key, e);
            }
            return Integer.MAX_VALUE;
        }
    }

    private String getNameKey(boolean isUserOrGroup, String tenant, String key) {
        // Only getNameKey is read, with -1 filling the unused id argument.
        return new TenantUserGroupKey(tenant, key, -1, isUserOrGroup).getNameKey();
    }

    private String getIdKey(boolean isUserOrGroup, String tenant, int id) {
        // Only getIdKey is read, with an empty string filling the name argument.
        return new TenantUserGroupKey(tenant, "", id, isUserOrGroup).getIdKey();
    }
}
