package com.emc.storageos.data.object.utils;

import java.util.Objects;

/**
 * Two values held together. Pairs are equal when both sides are equal, so a pair can be a map key
 * (as long as its right side is not set again).
 */
public class Pair<L, R> {
    private final L _left;
    private R _right;

    public Pair(L left, R right) {
        _left = left;
        _right = right;
    }

    public L getLeft() {
        return _left;
    }

    public R getRight() {
        return _right;
    }

    public void setRight(R right) {
        _right = right;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(_left, other._left) && Objects.equals(_right, other._right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_left, _right);
    }

    @Override
    public String toString() {
        return "(" + _left + ", " + _right + ")";
    }
}
