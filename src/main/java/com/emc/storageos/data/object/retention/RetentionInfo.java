package com.emc.storageos.data.object.retention;

/**
 * How long an object is kept from deletion and change, in seconds from its creation.
 */
public class RetentionInfo {
    private final long _retentionSeconds;

    public RetentionInfo(long retentionSeconds) {
        _retentionSeconds = retentionSeconds;
    }

    public long getRetentionSeconds() {
        return _retentionSeconds;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RetentionInfo && ((RetentionInfo) o)._retentionSeconds == _retentionSeconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(_retentionSeconds);
    }

    @Override
    public String toString() {
        return "RetentionInfo[" + _retentionSeconds + "s]";
    }
}
