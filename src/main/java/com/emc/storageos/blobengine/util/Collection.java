/*
 * Defines a minimal indexed Sequence interface, an ArrayList-backed ArraySequence, and static
 * helpers that print, compare and convert sequences. ArraySequence hands equals and toString to
 * the static equals and print, so it compares equal to any Sequence with the same elements in the
 * same order. Printing, converting and the sequence, collection and array constructors treat a
 * null input as empty. equals, however, tells null apart from an empty sequence.
 */
package com.emc.storageos.blobengine.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Collection {

    public static <T> void print(final Sequence<T> seq, StringBuilder sb) {
        // Default braces-and-comma form: a sequence of 1, 2, 3 prints as {1,2,3}, and a null or
        // empty sequence prints as {}.
        print(seq, "{", ",", "}", sb);
    }

    public static <T> void print(
            final Sequence<T> seq,
            final String begin,
            final String delim,
            final String end,
            StringBuilder sb) {
        // Only the formatting strings and the builder are required; a null seq still gets begin
        // and end written.
        Validate.isNotNull(begin, "begin");
        Validate.isNotNull(delim, "delim");
        Validate.isNotNull(end, "end");
        Validate.isNotNull(sb, "sb");

        sb.append(begin);
        if (seq != null) {
            for (int i = 0; i < seq.length(); i++) {
                if (i != 0) {
                    sb.append(delim);
                }
                // Elements go through StringBuilder.append(Object), so a null element prints as
                // null.
                sb.append(seq.get(i));
            }
        }
        sb.append(end);
    }

    /**
     * Compares elements in order. The same sequence object or two nulls are equal, a single null
     * is not, and each pair is checked first by reference and then with equals, so two null
     * elements match.
     */
    public static <T> boolean equals(Sequence<T> a, Sequence<T> b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }

        if (a.length() != b.length()) {
            return false;
        }
        for (int i = 0; i < a.length(); i++) {
            T elm_a = a.get(i);
            T elm_b = b.get(i);

            if (elm_a != elm_b) {
                if (elm_a == null || elm_b == null) {
                    return false;
                }
                if (!elm_a.equals(elm_b)) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Collects the elements into a new HashSet, dropping duplicates and order; a null seq gives an
     * empty set.
     */
    public static <T> Set<T> Convert(Sequence<T> seq){
        Set<T> set = new HashSet<>();
        if(seq != null) {
            for (int idx = 0; idx < seq.length(); idx++) {
                set.add(seq.get(idx));
            }
        }
        return set;
    }

    /**
     * Returns the shared immutable empty set, so callers cannot add to the result.
     */
    public static Set<String> EmptySet(){
        return Collections.emptySet();
    }

    public static final class ArraySequence<T> implements Sequence<T> {
        public ArraySequence() {
        }

        public ArraySequence(
                final Sequence<T> seq1,
                final Sequence<T> seq2) {
            add(seq1);
            add(seq2);
        }


      /**
       * Maps each element through transform in the collection's iteration order. The first element
       * whose transform throws is wrapped, together with the element, in a RuntimeException, and
       * the constructor fails without returning a sequence.
       */
      public <W> ArraySequence(
          final java.util.Collection<W> col,
          final Transformation<W, T> transform) {
        for (final W elm : col) {
          try {
            this._seq.add(transform.transform(elm));
          } catch (Exception e) {
            throw new RuntimeException("Failed to transform element: " + elm, e);
          }
        }
      }

        public ArraySequence(final java.util.Collection<T> col) {
            add(col);
        }

        public ArraySequence(final T[] col) {
            add(col);
        }

        /**
         * Wraps exactly one element, which may be null, giving a length of 1.
         */
        public ArraySequence(final T elm) {
            _seq.add(elm);
        }

        @Override
        public int length() {
            return _seq.size();
        }

        @Override
        public T get(int index) {
            return _seq.get(index);
        }

        /**
         * Mixes only the size and the first element's hash. This agrees with equals because equal
         * sequences share both, but for example ["a","b"] and ["a","c"] get the same hash.
         */
        @Override
        public int hashCode() {
            int hashCode = _seq.size();
            if (_seq.size() > 0 && _seq.get(0) != null) {
                hashCode ^= _seq.get(0).hashCode();
            }
            return hashCode;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            // Any Sequence is accepted, not just ArraySequence; the raw cast is needed because the
            // other object's element type is unknown.
            if (!(other instanceof Sequence<?>)) {
                return false;
            }
            return Collection.equals(this, (Sequence) other);
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            Collection.print(this, sb);
            return sb.toString();
        }

        private final void add(final Sequence<T> seq) {
            if (seq != null) {
                for (int i = 0; i < seq.length(); i++) {
                    _seq.add(seq.get(i));
                }
            }
        }

        private final void add(final T[] seq) {
            if (seq != null) {
                Collections.addAll(_seq, seq);
            }
        }

        private final void add(final java.util.Collection<T> seq) {
            if (seq != null) {
                for (final T elm : seq) {
                    _seq.add(elm);
                }
            }
        }

        /**
         * Backing list, appended to only by the private add methods and the constructors, so an
         * ArraySequence does not change after it is built.
         */
        private final ArrayList<T> _seq = new ArrayList<T>();
    }

    public static interface Sequence<T> {
        public int length();

        public T get(int index);
    }

    public static interface Transformation<W, T> {
        T transform(W elm) throws Exception;
    }
}
