/*
 * Holds the size, mtime and ctime of an object and writes them as XDR in that order, as the
 * pre-operation part of WccData.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.NfsTime;
import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * wcc_attr: the size and times of an object before an operation.
 */
public class WccAttr {
    private final long _size;
    private final NfsTime _mtime;
    private final NfsTime _ctime;

    public WccAttr(long size, NfsTime mtime, NfsTime ctime) {
        _size = size;
        _mtime = mtime;
        _ctime = ctime;
    }

    /**
     * The size goes out as a 64-bit hyper; mtime and ctime are dereferenced, so both must be
     * non-null.
     */
    public void serialize(XDR out) {
        out.writeLongAsHyper(_size);
        _mtime.serialize(out);
        _ctime.serialize(out);
    }

    @Override
    public String toString() {
        return "(WccAttr size:" + _size + " mtime:" + _mtime + " ctime:" + _ctime + ")";
    }
}
