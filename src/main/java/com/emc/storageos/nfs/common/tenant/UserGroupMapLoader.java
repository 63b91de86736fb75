package com.emc.storageos.nfs.common.tenant;

import com.google.common.cache.CacheLoader;

/**
 * An interface to load user, group to id map and vice versa.
 */
public interface UserGroupMapLoader {
    /**
     * One loader per lookup direction; each is wrapped in its own LoadingCache.
     */
    CacheLoader<String, String> getIdToNameLoader();

    CacheLoader<String, Integer> getNameToIdLoader();
}
