/*
 * Keeps one process-wide factory for the lookup and attribute caches and for the shared cache
 * statistics. On its first call, getInstance creates a CacheFactoryImpl backed by new
 * LookupCacheImpl and ObjectAttributeCacheImpl instances, then returns that same one afterwards.
 * getCacheStats returns null until initializeStats has run.
 */
package com.emc.storageos.nfs.common.cache;

import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.nfs.common.cache.impl.CacheFactoryImpl;
import com.emc.storageos.nfs.common.cache.impl.LookupCacheImpl;
import com.emc.storageos.nfs.common.cache.impl.ObjectAttributeCacheImpl;
import com.emc.storageos.nfs.stats.CacheStats;

public abstract class CacheFactory {
    static volatile CacheFactory _cacheFactory;

    private CacheStats cacheStats;

    public abstract LookupCache getLookupCache();

    public abstract ObjectAttributeCache getObjectAttributeCache();

    public CacheStats getCacheStats() {
        return cacheStats;
    }

    public static CacheFactory getInstance() {
        if (_cacheFactory == null) {
            _cacheFactory = new CacheFactoryImpl(new LookupCacheImpl(), new ObjectAttributeCacheImpl());
        }
        return _cacheFactory;
    }

    public void initializeStats(StatisticClient sc) {
        cacheStats = new CacheStats(sc);
    }
}
