/*
 * Checks that LightWeightCache evicts the entry with the earliest expiration when it grows past
 * its size limit, and that it hides expired entries. Item is the entry type: equality and hash use
 * the key alone, so a fresh Item with the same key works as a lookup key. Item also stores the
 * next link and the expiration time that the cache sets on it.
 */
package com.emc.storageos.nfs.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LightWeightCacheTest {

    private static class Item implements LightWeightCache.Entry {
        private final String key;
        private LightWeightGSet.LinkedElement next;
        private long expirationTime;

        Item(String key) {
            this.key = key;
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Item && ((Item) o).key.equals(key);
        }

        @Override
        public void setNext(LightWeightGSet.LinkedElement next) {
            this.next = next;
        }

        @Override
        public LightWeightGSet.LinkedElement getNext() {
            return next;
        }

        @Override
        public void setExpirationTime(long timeNano) {
            expirationTime = timeNano;
        }

        @Override
        public long getExpirationTime() {
            return expirationTime;
        }
    }

    @Test
    public void sizeLimitEvictsTheEntryThatExpiresFirst() {
        LightWeightCache<Item, Item> cache = new LightWeightCache<>(2, 2, TimeUnit.HOURS.toNanos(1), 0);
        Item a = new Item("a");
        cache.put(a);
        cache.put(new Item("b"));
        // a2 equals a but is a distinct object, so assertSame shows which of the two the cache
        // holds.
        Item a2 = new Item("a");
        assertSame(a, cache.put(a2));   // replaces, and a2 now expires last
        cache.put(new Item("c"));       // over the limit: b goes
        assertEquals(2, cache.size());
        assertNull(cache.get(new Item("b")));
        assertSame(a2, cache.get(new Item("a")));
    }

    @Test
    public void expiredEntryIsNotReturned() throws Exception {
        // With the 1 ms value given at construction, the 5 ms sleep outlives the entry; get
        // returns null and size no longer counts it.
        LightWeightCache<Item, Item> cache = new LightWeightCache<>(4, 4, TimeUnit.MILLISECONDS.toNanos(1), 0);
        cache.put(new Item("a"));
        Thread.sleep(5);
        assertNull(cache.get(new Item("a")));
        assertEquals(0, cache.size());
    }
}
