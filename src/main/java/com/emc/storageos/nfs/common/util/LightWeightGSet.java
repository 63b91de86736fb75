/*
 * Keeps a set of elements in a fixed table of hash chains, where each element stores the link to
 * the next one, so no separate node is allocated. get, put and remove hash the key to one bucket
 * and walk only its chain, comparing with the element's equals; put first removes any equal
 * element. The table never grows, so chains lengthen once size passes the length. A modification
 * counter shared with the iterators makes an iterator fail after the set changes.
 */
package com.emc.storageos.nfs.common.util;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A hash set whose elements are their own hash chain links, so an entry costs no node object.
 * Elements must implement LinkedElement; lookups go by a key equal to the element. Not
 * thread-safe.
 */
public class LightWeightGSet<K, E extends K> implements GSet<K, E> {

    /**
     * An element of the set: it holds the link to the next element of its hash chain.
     */
    public static interface LinkedElement {
        void setNext(LinkedElement next);

        LinkedElement getNext();
    }

    /**
     * Bucket heads, each a singly linked chain through the elements' own links; the length is
     * fixed at construction and is a power of two.
     */
    private final LinkedElement[] entries;
    /**
     * Equal to length - 1, so masking a hash gives the same as taking it modulo the length.
     */
    private final int hashMask;
    private int size = 0;
    /**
     * Raised by every put, every remove that finds a match, and clear; iterators compare it with
     * the value they started with.
     */
    private int modification = 0;

    /**
     * The table length is the smallest power of two not below recommendedLength.
     */
    public LightWeightGSet(int recommendedLength) {
        // Rounds up to a power of two: 100 gives 99, highestOneBit 64, shifted 128; 64 gives 63,
        // then 32, then 64; 1, 0 or a negative value gives 0 here, and the check below makes it 1.
        int length = Integer.highestOneBit(Math.max(recommendedLength, 1) - 1) << 1;
        if (length <= 0) {
            length = 1;
        }
        entries = new LinkedElement[length];
        hashMask = length - 1;
    }

    private int getIndex(K key) {
        int h = key.hashCode();
        // Folds the high half of the hash into the low bits the mask keeps: hashCode 0x00010000
        // with mask 15 gives 0x00010001 & 15 = 1, where plain masking would give 0.
        return (h ^ (h >>> 16)) & hashMask;
    }

    /**
     * The cast holds only because every element in the table entered through put as an E.
     */
    @SuppressWarnings("unchecked")
    private E convert(LinkedElement e) {
        return (E) e;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean contains(K key) {
        return get(key) != null;
    }

    @Override
    public E get(K key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        // The element's equals is called with the key, so element equality has to accept a plain
        // key, not only another element.
        for (LinkedElement e = entries[getIndex(key)]; e != null; e = e.getNext()) {
            if (e.equals(key)) {
                return convert(e);
            }
        }
        return null;
    }

    /**
     * Adds the element, replacing (and returning) an equal one.
     */
    @Override
    public E put(E element) {
        if (element == null) {
            throw new NullPointerException("Null element is not supported.");
        }
        if (!(element instanceof LinkedElement)) {
            throw new IllegalArgumentException("!(element instanceof LinkedElement), element.getClass()=" + element.getClass());
        }
        LinkedElement e = (LinkedElement) element;
        // Removing an equal element first keeps at most one per key; that remove lowers size and
        // raises modification, so a replacement leaves size unchanged and returns the old element,
        // while a fresh add returns null.
        int index = getIndex(element);
        E existing = remove(index, element);
        modification++;
        size++;
        // New elements go to the head of the chain, which costs the same whatever the chain
        // length.
        e.setNext(entries[index]);
        entries[index] = e;
        return existing;
    }

    private E remove(int index, K key) {
        LinkedElement prev = null;
        // prev trails curr by one link so a match can be unlinked either from the bucket slot or
        // from its predecessor.
        for (LinkedElement curr = entries[index]; curr != null; prev = curr, curr = curr.getNext()) {
            if (curr.equals(key)) {
                if (prev == null) {
                    entries[index] = curr.getNext();
                } else {
                    prev.setNext(curr.getNext());
                }
                // Detaches the removed element so it no longer points into this table's chain.
                curr.setNext(null);
                modification++;
                size--;
                return convert(curr);
            }
        }
        return null;
    }

    @Override
    public E remove(K key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }
        return remove(getIndex(key), key);
    }

    @Override
    public void clear() {
        // Only the bucket heads are nulled; elements keep their old links, which a later put
        // overwrites.
        for (int i = 0; i < entries.length; i++) {
            entries[i] = null;
        }
        modification++;
        size = 0;
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            // Snapshot of the counter: any put, matching remove or clear after this makes next()
            // throw.
            private final int expectedModification = modification;
            private int index = -1;
            // Primes the look-ahead by scanning from bucket 0; on an empty set it stays null, so
            // hasNext() is false at once.
            private LinkedElement next = advance(null);

            private LinkedElement advance(LinkedElement current) {
                LinkedElement e = current == null ? null : current.getNext();
                // Follows the current chain and, when it ends, moves index on to the next
                // non-empty bucket; index persists between calls.
                while (e == null && ++index < entries.length) {
                    e = entries[index];
                }
                return e;
            }

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public E next() {
                // The check sits only in next(), so hasNext() can still answer from the old
                // look-ahead. No remove is defined, so the Iterator default applies.
                if (modification != expectedModification) {
                    throw new ConcurrentModificationException();
                }
                if (next == null) {
                    throw new NoSuchElementException();
                }
                LinkedElement e = next;
                // Looks one element ahead before returning, which is why hasNext() needs no scan.
                next = advance(e);
                return convert(e);
            }
        };
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(size=" + size + ", length=" + entries.length + ")";
    }
}
