/*
 * Comparison and equality both use start and then end, so they agree, and a TreeMap or HashMap
 * holds one entry per distinct range. Nothing checks that start is at most end.
 */
package com.emc.storageos.data.object.utils.rangeMap;

/**
 * A closed range [start, end]. Ranges sort by start, then by end, so they can key a TreeMap.
 */
public class Range<S extends Comparable<S>, E extends Comparable<E>> implements Comparable<Range<S, E>> {
    public final S start;
    public final E end;

    public Range(S start, E end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public int compareTo(Range<S, E> other) {
        int c = start.compareTo(other.start);
        return c != 0 ? c : end.compareTo(other.end);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Range)) {
            return false;
        }
        Range<?, ?> other = (Range<?, ?>) o;
        return start.equals(other.start) && end.equals(other.end);
    }

    @Override
    public int hashCode() {
        // Null bounds are not allowed: compareTo, equals and hashCode call methods on both.
        return 31 * start.hashCode() + end.hashCode();
    }

    @Override
    public String toString() {
        return "[" + start + ", " + end + "]";
    }
}
