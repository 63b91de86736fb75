package com.emc.storageos.data.object.utils.rangeMap;

/**
 * A byte-range lock held on an object: the range [start, end], the owner and whether it is
 * exclusive.
 */
public class LockInfo {
    private final Range<Long, Long> _range;
    private final String _owner;
    private final boolean _exclusive;

    public LockInfo(Range<Long, Long> range, String owner, boolean exclusive) {
        _range = range;
        _owner = owner;
        _exclusive = exclusive;
    }

    public Range<Long, Long> getRange() {
        return _range;
    }

    public String getOwner() {
        return _owner;
    }

    public boolean isExclusive() {
        return _exclusive;
    }

    @Override
    public String toString() {
        return (_exclusive ? "exclusive " : "shared ") + _range + " owner " + _owner;
    }
}
