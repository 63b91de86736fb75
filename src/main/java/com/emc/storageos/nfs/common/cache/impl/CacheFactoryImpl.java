/*
 * Concrete CacheFactory that holds the lookup and attribute caches passed to its constructor and
 * returns them from its getters, while the setters can swap either cache later. The singleton and
 * the statistics handling come from the CacheFactory base class.
 */
package com.emc.storageos.nfs.common.cache.impl;

import com.emc.storageos.nfs.common.cache.CacheFactory;
import com.emc.storageos.nfs.common.cache.LookupCache;
import com.emc.storageos.nfs.common.cache.ObjectAttributeCache;

public class CacheFactoryImpl extends CacheFactory {
    public LookupCache _lookupCache = null;
    public ObjectAttributeCache _objectAttributeCache = null;

    public LookupCache getLookupCache() {
        return _lookupCache;
    }

    public void setLookupCache(LookupCache lookupCache) {
        _lookupCache = lookupCache;
    }

    public ObjectAttributeCache getObjectAttributeCache() {
        return _objectAttributeCache;
    }

    public void setObjectAttributeCache(ObjectAttributeCache objectAttributeCache) {
        _objectAttributeCache = objectAttributeCache;
    }

    public CacheFactoryImpl(LookupCache lookupCache, ObjectAttributeCache objectAttributeCache) {
        _lookupCache = lookupCache;
        _objectAttributeCache = objectAttributeCache;
    }

}
