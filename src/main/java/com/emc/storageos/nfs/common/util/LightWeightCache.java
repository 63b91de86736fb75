package com.emc.storageos.nfs.common.util;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * A LightWeightGSet whose entries expire and whose size is bounded. An entry expires a creation
 * period after it is put; with a positive access period, each get pushes its expiration that far
 * from now. An expired entry is not returned and is evicted. When the size limit is passed, the
 * entry that expires first is evicted. Thread-safe.
 */
public class LightWeightCache<K, E extends K> extends LightWeightGSet<K, E> {

    /**
     * An entry of the cache: it holds its own expiration time (System.nanoTime based).
     */
    public static interface Entry extends LinkedElement {
        void setExpirationTime(long timeNano);

        long getExpirationTime();
    }

    private static final Comparator<Entry> EXPIRATION_TIME_COMPARATOR = new Comparator<Entry>() {
        @Override
        public int compare(Entry left, Entry right) {
            return Long.compare(left.getExpirationTime(), right.getExpirationTime());
        }
    };

    private final PriorityQueue<Entry> queue;
    private final int sizeLimit;
    private final long creationExpirationPeriod;
    private final long accessExpirationPeriod;

    /**
     * @param recommendedLength length of the hash table
     * @param sizeLimit the most entries kept; 0 or less for no limit
     * @param creationExpirationPeriod nanoseconds an entry lives after put; must be positive
     * @param accessExpirationPeriod nanoseconds an entry lives after get; 0 for no change on get
     */
    public LightWeightCache(int recommendedLength, int sizeLimit, long creationExpirationPeriod, long accessExpirationPeriod) {
        super(recommendedLength);
        if (creationExpirationPeriod <= 0) {
            throw new IllegalArgumentException("creationExpirationPeriod = " + creationExpirationPeriod + " <= 0");
        }
        if (accessExpirationPeriod < 0) {
            throw new IllegalArgumentException("accessExpirationPeriod = " + accessExpirationPeriod + " < 0");
        }
        this.sizeLimit = sizeLimit;
        this.creationExpirationPeriod = creationExpirationPeriod;
        this.accessExpirationPeriod = accessExpirationPeriod;
        this.queue = new PriorityQueue<Entry>(Math.max(1, Math.min(Math.max(sizeLimit, 1), 1 << 16)), EXPIRATION_TIME_COMPARATOR);
    }

    private boolean isExpired(Entry e, long now) {
        return now > e.getExpirationTime();
    }

    private E evict() {
        Entry polled = queue.poll();
        return super.remove(convert(polled));
    }

    @SuppressWarnings("unchecked")
    private K convert(Entry e) {
        return (K) e;
    }

    private void evictExpiredEntries(long now) {
        for (Entry peeked = queue.peek(); peeked != null && isExpired(peeked, now); peeked = queue.peek()) {
            evict();
        }
    }

    @Override
    public synchronized E get(K key) {
        E entry = super.get(key);
        if (entry != null) {
            long now = System.nanoTime();
            Entry existing = (Entry) entry;
            if (isExpired(existing, now)) {
                queue.remove(existing);
                super.remove(key);
                return null;
            }
            if (accessExpirationPeriod > 0) {
                queue.remove(existing);
                existing.setExpirationTime(now + accessExpirationPeriod);
                queue.offer(existing);
            }
        }
        return entry;
    }

    @Override
    public synchronized E put(E entry) {
        if (!(entry instanceof Entry)) {
            throw new IllegalArgumentException("!(entry instanceof Entry), entry.getClass()=" + entry.getClass());
        }
        long now = System.nanoTime();
        evictExpiredEntries(now);

        E existing = super.put(entry);
        if (existing != null) {
            queue.remove((Entry) existing);
        }
        Entry e = (Entry) entry;
        e.setExpirationTime(now + creationExpirationPeriod);
        queue.offer(e);

        while (sizeLimit > 0 && size() > sizeLimit) {
            evict();
        }
        return existing;
    }

    @Override
    public synchronized E remove(K key) {
        E removed = super.remove(key);
        if (removed != null) {
            queue.remove((Entry) removed);
        }
        return removed;
    }

    @Override
    public synchronized boolean contains(K key) {
        return get(key) != null;
    }

    @Override
    public synchronized int size() {
        return super.size();
    }

    @Override
    public synchronized void clear() {
        super.clear();
        queue.clear();
    }
}
