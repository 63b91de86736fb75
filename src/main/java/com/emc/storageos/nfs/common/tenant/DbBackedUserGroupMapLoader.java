/*
 * Builds two cache loaders over the same key-value table, TenantUserGroupMap, and hands them out
 * through the UserGroupMapLoader accessors. Both take string keys: one reads stored values back as
 * strings (id to name), the other as integers (name to id). Instances come only from create, and
 * the loaders never change after construction.
 */
package com.emc.storageos.nfs.common.tenant;

import com.emc.storageos.kv.KeyValueCacheLoader;
import com.emc.storageos.kv.KeyValueSerializers;
import com.emc.storageos.kv.KeyValueStore;
import com.google.common.cache.CacheLoader;

/**
 *  DB backed user group map loader.
 */
public class DbBackedUserGroupMapLoader implements UserGroupMapLoader {

    private final CacheLoader<String, String> _idToNameLoader;
    private final CacheLoader<String, Integer> _nameToIdLoader;

    /**
     * Both loaders read the same table and differ only in the value deserializer. The key a caller
     * builds picks which entry is read.
     */
    public static DbBackedUserGroupMapLoader create(KeyValueStore keyValueStore) {
        return new DbBackedUserGroupMapLoader(
                new KeyValueCacheLoader(keyValueStore,
                        KeyValueStore.DbType.TenantUserGroupMap,
                        KeyValueSerializers.StringSer,
                        KeyValueSerializers.StringDeser), new KeyValueCacheLoader(keyValueStore,
                KeyValueStore.DbType.TenantUserGroupMap,
                KeyValueSerializers.StringSer,
                KeyValueSerializers.IntegerDeser)
        );
    }

    private DbBackedUserGroupMapLoader(CacheLoader<String, String> idToNameLoader,
                                       CacheLoader<String, Integer> nameToIdLoader) {
        _idToNameLoader = idToNameLoader;
        _nameToIdLoader = nameToIdLoader;
    }

    @Override
    public CacheLoader<String, String> getIdToNameLoader() {
        return _idToNameLoader;
    }

    @Override
    public CacheLoader<String, Integer> getNameToIdLoader() {
        return _nameToIdLoader;
    }
}
