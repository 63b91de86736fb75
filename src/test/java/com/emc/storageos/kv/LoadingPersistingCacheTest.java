/*
 * Exercises a cache that loads misses through a CacheLoader and writes puts and removals through a
 * CachePersister, both backed by one HashMap. The tests show when the cache answers from memory,
 * when it reloads, and when an eviction or expiry also deletes the stored entry.
 */
package com.emc.storageos.kv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.common.cache.CacheLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

public class LoadingPersistingCacheTest {

    /** The backing store: the loader reads it, the persister writes it. */
    private final Map<String, String> _store = new HashMap<>();
    /**
     * Counts loader calls, to show which gets were answered from the cache.
     */
    private int _loads;

    private final CacheLoader<String, String> _loader = new CacheLoader<String, String>() {
        @Override
        public String load(String key) throws Exception {
            _loads++;
            String value = _store.get(key);
            if (value == null) {
                // A missing key fails the load, which the cache's get surfaces as
                // ExecutionException.
                throw new Exception("no entry " + key);
            }
            return value;
        }
    };

    private final CachePersister<String, String> _persister = new CachePersister<String, String>() {
        @Override
        public void persist(String key, String value) {
            _store.put(key, value);
        }

        @Override
        public void remove(String key) {
            _store.remove(key);
        }
    };

    @Test
    public void putWritesThroughAndKeepsTheValueCachedWhileRemoveDeletesFromBoth() throws Exception {
        LoadingPersistingCache<String, String> cache = new LoadingPersistingCache<>(_loader, _persister, false, 600);

        cache.put("k", "v1");
        assertEquals("v1", _store.get("k"));
        // A change made directly in the store is not seen: the put left v1 cached and no load
        // happens.
        _store.put("k", "changed in store");
        assertEquals("v1", cache.get("k"));

        _store.put("k", "later");
        assertEquals("v1", cache.get("k"));
        assertEquals(0, _loads);

        // Remove clears both places, so the next get loads, finds nothing and throws.
        cache.remove("k");
        assertFalse(_store.containsKey("k"));
        assertThrows(ExecutionException.class, () -> cache.get("k"));
    }

    @Test
    public void evictionDeletesTheStoredEntryOnlyWhenDeleteAfterExpiryIsSet() throws Exception {
        _store.put("a", "1");
        _store.put("b", "2");
        // A cache holding one entry, as the evictions below show, that deletes from the store any
        // loaded entry it evicts.
        LoadingPersistingCache<String, String> deleting = new LoadingPersistingCache<>(_loader, _persister, 1, true, 600);
        deleting.put("c", "3");
        assertTrue("explicit put is not an eviction", _store.containsKey("c"));
        // Loading a evicts c, and loading b evicts a, which is then deleted from the store; b
        // stays stored.
        deleting.get("a");
        deleting.get("b");
        assertFalse(_store.containsKey("a"));
        assertTrue(_store.containsKey("b"));

        // Same size without the flag: the put of c evicts b, but b stays in the store.
        LoadingPersistingCache<String, String> keeping = new LoadingPersistingCache<>(_loader, _persister, 1, false, 600);
        keeping.get("b");
        keeping.put("c", "3");
        assertTrue(_store.containsKey("b"));
    }

    @Test
    public void anEntryPutWithDeleteAfterExpiryIsDeletedFromTheStoreWhenItExpires() throws Exception {
        // Entries expire after one second here; the 1.2 second sleep relies on that.
        LoadingPersistingCache<String, String> cache = new LoadingPersistingCache<>(_loader, _persister, true, 1);
        cache.put("k", "v");
        Thread.sleep(1200);
        // The expiry also removed the entry from the store, so the reload finds nothing and get
        // throws.
        assertThrows(ExecutionException.class, () -> cache.get("k"));
        assertFalse(_store.containsKey("k"));
    }
}
