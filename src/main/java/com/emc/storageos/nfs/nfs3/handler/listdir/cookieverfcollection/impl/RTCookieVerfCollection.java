package com.emc.storageos.nfs.nfs3.handler.listdir.cookieverfcollection.impl;

import com.emc.storageos.kv.KeyValueCacheLoader;
import com.emc.storageos.kv.KeyValueCachePersister;
import com.emc.storageos.kv.KeyValueSerializers;
import com.emc.storageos.kv.KeyValueStore;
import com.emc.storageos.kv.LoadingPersistingCache;
import com.emc.storageos.nfs.nfs3.handler.listdir.cookielist.CookieList;
import com.emc.storageos.nfs.nfs3.handler.listdir.cookielist.impl.PersistentCookieList;
import com.emc.storageos.nfs.nfs3.handler.listdir.cookieverfcollection.CookieVerfCollection;

import java.util.concurrent.ExecutionException;

/**
 * Key-value store based implementation of {@link com.emc.storageos.nfs.nfs3.handler.listdir.cookieverfcollection.CookieVerfCollection}
 * Caches the cookie list (@see CookieList), along with persisting to the key-value store.
 */
public class RTCookieVerfCollection implements CookieVerfCollection {
    private static final String COOKIE_DBTYPE = "ListDirCookie";
    /**
     * Static, and reassigned by every constructor, so all instances share the cache built most
     * recently.
     */
    private static LoadingPersistingCache<Long, CookieList> _nfsCookieListCache;

    /**
     * Constructor for the cache
     * @param maxSize the max number of cookies that can be cached.
     * @param cookieExpiryTimeSeconds then number of seconds after which a
     * cookie will get cleared. (from when it was put into the cache)
     * @param kvStore the storage layer the cookie lists are persisted to
     */
    public RTCookieVerfCollection(KeyValueStore kvStore, int maxSize, int cookieExpiryTimeSeconds) {
        // Only a PersistentCookieList has a byte form; any other CookieList serializes to null.
        KeyValueSerializers.Serializer<CookieList> cookieSerializer = new KeyValueSerializers.Serializer<CookieList>() {

            @Override
            public byte[] serialize(CookieList obj) {
                if (obj instanceof PersistentCookieList) {
                    return ((PersistentCookieList) obj).serialize();
                }
                return null;
            }
        };
        // Every stored value is read back as a PersistentCookieList.
        KeyValueSerializers.Deserializer<CookieList> cookieDeserializer = new KeyValueSerializers.Deserializer<CookieList>() {

            @Override
            public CookieList deserialize(byte[] bytes) {
                return PersistentCookieList.deSerialize(bytes);
            }
        };
        _nfsCookieListCache = new LoadingPersistingCache<Long, CookieList>(
                new KeyValueCacheLoader<Long, CookieList>(kvStore, COOKIE_DBTYPE, KeyValueSerializers.LongSer, cookieDeserializer),
                new KeyValueCachePersister<Long, CookieList>(kvStore, COOKIE_DBTYPE, KeyValueSerializers.LongSer, cookieSerializer),
                maxSize,
                true,
                cookieExpiryTimeSeconds);
    }

    @Override
    public void addCookieList(long cookieVerf, CookieList cl) {
        try {
            ((PersistentCookieList) cl).incrementPosition();
            _nfsCookieListCache.put(cookieVerf, cl);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void removeCookieList(long cookieVerf) {
        try {
            _nfsCookieListCache.remove(cookieVerf);
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    @Override
    public CookieList getCookieList(long cookieVerf) {
        try {
            return _nfsCookieListCache.get(cookieVerf);
        } catch (ExecutionException e) {
            // A failed load returns null, the same as a verifier with no list.
            e.printStackTrace();
            return null;
        }
    }
}
