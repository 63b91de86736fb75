/*
 * Serializes the NFSv3 WRITE reply: the base status, the file's wcc data, and on NFS3_OK only the
 * byte count, the stability level and the write verifier. The full constructor supplies all three
 * success fields. The two-argument constructor defaults them to a zero count, FILE_SYNC and a zero
 * verifier.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Constant;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

public class WRITE3Response extends NFS3Response {

    private final WccData _fileWcc;
    private final int _count;
    private final Nfs3Constant.WriteStableHow _stableHow;
    private final long _verifer;

    public WRITE3Response(Nfs3Status status, WccData fileWcc, int count, Nfs3Constant.WriteStableHow stableHow, long verifier) {
        super(status);
        _fileWcc = fileWcc != null ? fileWcc : new WccData(null, null);
        _count = count;
        _stableHow = stableHow;
        _verifer = verifier;
    }

    public WRITE3Response(Nfs3Status status, WccData fileWcc) {
        super(status);
        _fileWcc = fileWcc != null ? fileWcc : new WccData(null, null);
        _count = 0;
        // These defaults are written only if this constructor is given NFS3_OK; with an error
        // status writeResponse skips them.
        _stableHow = Nfs3Constant.WriteStableHow.FILE_SYNC;
        _verifer = 0;
    }

    public int getCount() {
        return _count;
    }

    public Nfs3Constant.WriteStableHow getStableHow() {
        return _stableHow;
    }

    public long getVerifer() {
        return _verifer;
    }

    @Override
    public XDR writeResponse(XDR out) {
        super.writeResponse(out);
        _fileWcc.serialize(out);
        if (getStatus() == Nfs3Status.NFS3_OK) {
            out.writeInt(_count); // Applicable only if status is NFS3_OK
            // The stability enum goes on the wire as its integer value, and the verifier as a
            // 64-bit XDR hyper.
            out.writeInt(_stableHow.getValue());
            out.writeLongAsHyper(_verifer);
        }
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" WriteResponse :")
                .append(super.toString())
                .append(" count:")
                .append(_count)
                .append(" fileWcc:")
                .append(_fileWcc)
                .append(" stableHow:")
                .append(_stableHow)
                .append(" verifer:")
                .append(_verifer);
        return sb.toString();
    }

}
