/*
 * Argument guards that throw IllegalArgumentException with the parameter name quoted in the
 * message; for example, isNotNull(null, "path") gives 'path' must be non-null. Each guard returns
 * normally when its condition holds.
 */
package com.emc.storageos.blobengine.util;

public final class Validate {
    public static void isNotNull(final Object obj, final String name) {
        if (obj == null) {
            throw new IllegalArgumentException("'" + name + "' must be non-null");
        }
    }

    public static void isNull(final Object obj, final String name) {
        if (obj != null) {
            throw new IllegalArgumentException("'" + name + "' must be null");
        }
    }

    public static void isNotNullOrEmpty(final String str, final String name) {
        if (str == null || str.isEmpty()) {
            throw new IllegalArgumentException("'" + name + "' must be non-empty");
        }
    }

    public static <T> void isNotNullOrEmpty(final T[] array, final String name) {
        if (array == null || array.length == 0) {
            throw new IllegalArgumentException("'" + name + "' must be non-empty");
        }
    }

    public static <T> void isNotNullOrEmpty(final Collection.Sequence<T> seq, final String name) {
        if (seq == null || seq.length() == 0) {
            throw new IllegalArgumentException("'" + name + "' must be non-empty");
        }
    }

    /**
     * Zero passes isNotNegative but fails isPositive. Int arguments widen to long without loss.
     */
    public static void isNotNegative(long num, final String name) {
        if (num < 0) {
            throw new IllegalArgumentException("'" + name + "' must be non-negative");
        }
    }

    public static void isPositive(long num, final String name) {
        if (num <= 0) {
            throw new IllegalArgumentException("'" + name + "' must be positive");
        }
    }

    /**
     * If either sequence is null the check fails before lengths are compared, so two null
     * sequences also throw.
     */
    public static <T, W> void isSameLength(final Collection.Sequence<T> seq, final String name, final Collection.Sequence<W> seq2, final String name2) {
        if (seq == null || seq2 == null || seq.length() != seq2.length()) {
            throw new IllegalArgumentException("'" + name + "' and '" + name2 + "' must have same length");
        }
    }
}
