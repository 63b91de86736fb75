package com.emc.storageos.nfs.nfs3.handler.listdir.listdirfactory.impl;

import com.emc.storageos.kv.KeyValueStore;
import com.emc.storageos.nfs.nfs3.handler.listdir.cookielist.CookieList;
import com.emc.storageos.nfs.nfs3.handler.listdir.cookielist.impl.PersistentCookieList;
import com.emc.storageos.nfs.nfs3.handler.listdir.cookieverfcollection.CookieVerfCollection;
import com.emc.storageos.nfs.nfs3.handler.listdir.cookieverfcollection.impl.RTCookieVerfCollection;
import com.emc.storageos.nfs.nfs3.handler.listdir.listdirfactory.ListDirFactory;

/**
 * The <code>PersistentRTDirFactory</code> implements the <code>ListDirFactory</code> interface. This implementation uses a
 * <code>KeyValueStore</code> for the cookie verifiers, limited to <code>cookieCacheMaxSize</code> entries. The
 * <code>cookieExpiryTimeSeconds</code> specifies the life of the cookie.
 */
public class PersistentRTDirFactory implements ListDirFactory {

    // the storage layer used to persist cookie verifiers
    KeyValueStore _kvStore;
    // the maximum number of cookieverifier supported.
    int _cookieCacheMaxSize;
    // the number of previously used cookies does the directory listing operation remember
    int _lookBackSize;
    // cookies cannot outlive this number of seconds
    int _cookieExpiryTimeSeconds;

    /**
     * Every collection created by this factory receives this same store instance.
     */
    public PersistentRTDirFactory(KeyValueStore kvStore,
            int cookieCacheMaxSize,
            int cookieListLookBackSize,
            int cookieExpiryTimeSeconds) {
        _kvStore = kvStore;
        _lookBackSize = cookieListLookBackSize;
        _cookieCacheMaxSize = cookieCacheMaxSize;
        _cookieExpiryTimeSeconds = cookieExpiryTimeSeconds;
    }

    @Override
    public CookieVerfCollection createCookieVerfCollection() {
        // Each call builds a new collection over the shared store, limited to _cookieCacheMaxSize
        // entries that expire after _cookieExpiryTimeSeconds.
        return new RTCookieVerfCollection(_kvStore, _cookieCacheMaxSize, _cookieExpiryTimeSeconds);
    }

    @Override
    public CookieList createCookieList() {
        // The cookie list gets only the look-back size; it does not see the store or the expiry.
        return new PersistentCookieList(_lookBackSize);
    }
}
