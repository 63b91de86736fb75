package com.emc.storageos.nfs.nfs3.handler.listdir.cookieverfcollection.impl;

import com.emc.storageos.nfs.nfs3.handler.listdir.cookielist.CookieList;
import com.emc.storageos.nfs.nfs3.handler.listdir.cookieverfcollection.CookieVerfCollection;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

/**
 * Google Guava based ({@link com.google.common.cache}) implementation of
 * {@link com.emc.storageos.nfs.nfs3.handler.listdir.cookieverfcollection.CookieVerfCollection}
 * Caches the cookie list (@see CookieList)
 */
public class GCacheCookieVerfCollection implements CookieVerfCollection {
    private Cache<Long, CookieList> list;

    /**
     * Constructor for the cache
     * @param maxSize the max number of cookies that can be cached.
     * @param cookieExpiryTimeSeconds then number of seconds after which a
     * cookie will get cleared. (from when it was put into the cache
     */
    public GCacheCookieVerfCollection(int maxSize, int cookieExpiryTimeSeconds) {
        // An entry is dropped once maxSize is exceeded or cookieExpiryTimeSeconds after its last
        // put, whichever comes first. Calling addCookieList again restarts its timer. After that,
        // getCookieList returns null for the verifier.
        list = CacheBuilder.newBuilder().maximumSize(maxSize).
                expireAfterWrite(cookieExpiryTimeSeconds, TimeUnit.SECONDS).build();
    }

    @Override
    public void addCookieList(long cookieVerf, CookieList cl) {
        // The cache holds the same object, so tokens added to cl later are seen through
        // getCookieList without another put.
        list.put(cookieVerf, cl);
    }

    @Override
    public void removeCookieList(long cookieVerf) {
        list.invalidate(cookieVerf);
    }

    @Override
    public CookieList getCookieList(long cookieVerf) {
        return list.getIfPresent(cookieVerf);
    }
}
