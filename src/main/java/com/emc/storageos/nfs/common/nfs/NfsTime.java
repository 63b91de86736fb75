/*
 * Holds an NFS time as two 32-bit fields, seconds and nanoseconds, built from milliseconds or read
 * from XDR. It is written back in the same order: seconds, then nanoseconds.
 */
package com.emc.storageos.nfs.common.nfs;

import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * nfstime3: seconds and nanoseconds, both unsigned 32-bit, kept here at millisecond precision.
 */
public class NfsTime {
    private final int _seconds;
    private final int _nseconds;

    public NfsTime(long milliseconds) {
        _seconds = (int) (milliseconds / 1000);
        // The millisecond remainder becomes nanoseconds. For example, 1234 ms gives 1 s and
        // 234000000 ns.
        _nseconds = (int) ((milliseconds % 1000) * 1000000);
    }

    private NfsTime(int seconds, int nseconds) {
        _seconds = seconds;
        _nseconds = nseconds;
    }

    public long getMilliSeconds() {
        // Masking widens both fields as unsigned, so seconds past 2^31 stay positive. Nanoseconds
        // are cut back to whole milliseconds, so 234000999 ns gives 234 ms.
        return (_seconds & 0xffffffffL) * 1000 + (_nseconds & 0xffffffffL) / 1000000;
    }

    public void serialize(XDR xdr) {
        xdr.writeInt(_seconds);
        xdr.writeInt(_nseconds);
    }

    public static NfsTime deserialize(XDR xdr) {
        return new NfsTime(xdr.readInt(), xdr.readInt());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NfsTime)) {
            return false;
        }
        NfsTime other = (NfsTime) o;
        return _seconds == other._seconds && _nseconds == other._nseconds;
    }

    @Override
    public int hashCode() {
        return 31 * _seconds + _nseconds;
    }

    @Override
    public String toString() {
        return "(NfsTime-" + _seconds + "s, " + _nseconds + "ns)";
    }
}
