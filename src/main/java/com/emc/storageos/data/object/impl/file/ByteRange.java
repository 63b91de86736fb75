package com.emc.storageos.data.object.impl.file;

/**
 * A byte range asked of an object: offset -1 means none was given, a negative length means up to
 * the end of the object.
 */
public class ByteRange {
    public long offset;
    public long length;

    public ByteRange(long offset, long length) {
        this.offset = offset;
        this.length = length;
    }

    public long getOffset() {
        return offset;
    }

    public long getLength() {
        return length;
    }

    public boolean hasOffset() {
        return offset >= 0;
    }

    /**
     * Fits the range into an object of objLength bytes: no offset starts at 0, a range past the
     * end is empty, a range running over the end (or with no length) stops at the end.
     */
    public void adjust(long objLength) {
        if (offset < 0) {
            offset = 0;
        }
        if (offset >= objLength) {
            offset = objLength;
            length = 0;
            return;
        }
        if (length < 0 || offset + length > objLength) {
            length = objLength - offset;
        }
    }

    @Override
    public String toString() {
        return "[" + offset + ", " + length + "]";
    }
}
