/*
 * Builds the FSINFO reply. The base class's writeResponse runs first, then the root's attributes
 * go out as an optional value. On NFS3_OK only, the transfer sizes, the largest file size, the
 * time delta and the properties follow.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.NfsTime;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * FSINFO3res: the root's attributes, then on NFS3_OK the transfer sizes and properties of the file
 * system.
 */
public class FSINFO3Response extends NFS3Response {
    private final Nfs3FileAttributes _postOpAttr;
    private final int _rtmax;
    private final int _rtpref;
    private final int _rtmult;
    private final int _wtmax;
    private final int _wtpref;
    private final int _wtmult;
    private final int _dtpref;
    private final long _maxFileSize;
    private final NfsTime _timeDelta;
    private final int _properties;

    public FSINFO3Response(Nfs3Status status, Nfs3FileAttributes postOpAttr) {
        // This short form is meant for error replies. It zeroes every limit and leaves timeDelta
        // null, so it must not be used with NFS3_OK, because writeResponse would then serialize
        // the null timeDelta.
        this(status, postOpAttr, 0, 0, 0, 0, 0, 0, 0, 0, null, 0);
    }

    public FSINFO3Response(Nfs3Status status, Nfs3FileAttributes postOpAttr, int rtmax, int rtpref, int rtmult, int wtmax,
            int wtpref, int wtmult, int dtpref, long maxFileSize, NfsTime timeDelta, int properties) {
        super(status);
        _postOpAttr = postOpAttr;
        _rtmax = rtmax;
        _rtpref = rtpref;
        _rtmult = rtmult;
        _wtmax = wtmax;
        _wtpref = wtpref;
        _wtmult = wtmult;
        _dtpref = dtpref;
        _maxFileSize = maxFileSize;
        _timeDelta = timeDelta;
        _properties = properties;
    }

    @Override
    public XDR writeResponse(XDR out) {
        super.writeResponse(out);
        // post_op_attr is written as true followed by the 84 bytes of fattr3, or as a single false
        // when no attributes are known.
        if (_postOpAttr != null) {
            out.writeBoolean(true);
            _postOpAttr.serialize(out);
        } else {
            out.writeBoolean(false);
        }
        // The limits are written only on success. A failure reply carries the attributes alone.
        if (getStatus() == Nfs3Status.NFS3_OK) {
            out.writeInt(_rtmax);
            out.writeInt(_rtpref);
            out.writeInt(_rtmult);
            out.writeInt(_wtmax);
            out.writeInt(_wtpref);
            out.writeInt(_wtmult);
            out.writeInt(_dtpref);
            // The largest file size is the only 64-bit value; the limits before it are 32-bit. The
            // order is fixed by the protocol's success reply.
            out.writeLongAsHyper(_maxFileSize);
            _timeDelta.serialize(out);
            out.writeInt(_properties);
        }
        return out;
    }

    @Override
    public String toString() {
        return " FsinfoResponse :" + super.toString() + " postOpAttr:" + _postOpAttr + " rtmax:" + _rtmax + " wtmax:" + _wtmax
                + " dtpref:" + _dtpref + " properties:" + _properties;
    }
}
