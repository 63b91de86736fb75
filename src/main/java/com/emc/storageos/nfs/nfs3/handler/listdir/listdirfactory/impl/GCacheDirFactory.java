package com.emc.storageos.nfs.nfs3.handler.listdir.listdirfactory.impl;

import com.emc.storageos.nfs.nfs3.handler.listdir.cookielist.CookieList;
import com.emc.storageos.nfs.nfs3.handler.listdir.cookielist.impl.GCacheCookieList;
import com.emc.storageos.nfs.nfs3.handler.listdir.cookieverfcollection.CookieVerfCollection;
import com.emc.storageos.nfs.nfs3.handler.listdir.cookieverfcollection.impl.GCacheCookieVerfCollection;
import com.emc.storageos.nfs.nfs3.handler.listdir.listdirfactory.ListDirFactory;

/**
 * The <code>GCacheDirFactory</code> implements the <code>ListDirFactory</code> interface, creating
 * <code>GCacheCookieVerfCollection</code> and <code>GCacheCookieList</code> instances.
 */
public class GCacheDirFactory implements ListDirFactory {

    // the maximum number of cookieverifier supported.
    int _cookieCacheMaxSize;
    // cookies are stored for limited number of operations
    int _maxCookies;
    // cookies cannot outlive this number of seconds
    int _cookieExpiryTimeSeconds;

    /**
     * Settings are fixed here, so every collection and list created later gets the same limits.
     */
    public GCacheDirFactory(int cookieCacheMaxSize,
            int maxCookies,
            int cookieExpiryTimeSeconds) {
        _cookieCacheMaxSize = cookieCacheMaxSize;
        _maxCookies = maxCookies;
        _cookieExpiryTimeSeconds = cookieExpiryTimeSeconds;
    }

    @Override
    public CookieVerfCollection createCookieVerfCollection() {
        // Each call returns a new collection, so callers that must see the same verifiers have to
        // share one instance.
        return new GCacheCookieVerfCollection(_cookieCacheMaxSize, _cookieExpiryTimeSeconds);
    }

    @Override
    public CookieList createCookieList() {
        // The list is bounded by _maxCookies only; the expiry applies to the verifier collection
        // alone.
        return new GCacheCookieList(_maxCookies);
    }
}
