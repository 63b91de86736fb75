/*
 * Builds the NFSv3 READ reply and writes it as XDR after the status written by NFS3Response. The
 * attributes go out as an optional value: a true flag followed by the attributes, or a single
 * false flag when they are null. The count, the eof flag and the data follow only for NFS3_OK.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.nio.ByteBuffer;

/**
 * READ3res: the file's attributes, then on NFS3_OK the count, eof and the data.
 */
public class READ3Response extends NFS3Response {
    private final Nfs3FileAttributes _postOpAttr;
    private final int _count;
    private final boolean _eof;
    private final ByteBuffer _data;

    /**
     * For replies without data, this sets count to 0, eof to false and data to null.
     */
    public READ3Response(Nfs3Status status, Nfs3FileAttributes postOpAttr) {
        this(status, postOpAttr, 0, false, null);
    }

    public READ3Response(Nfs3Status status, Nfs3FileAttributes postOpAttr, int count, boolean eof, ByteBuffer data) {
        super(status);
        _postOpAttr = postOpAttr;
        _count = count;
        _eof = eof;
        _data = data;
    }

    @Override
    public XDR writeResponse(XDR out) {
        super.writeResponse(out);
        if (_postOpAttr != null) {
            out.writeBoolean(true);
            _postOpAttr.serialize(out);
        } else {
            out.writeBoolean(false);
        }
        // Any status other than NFS3_OK ends the reply after the attributes, so count, eof and
        // data are never read for it.
        if (getStatus() == Nfs3Status.NFS3_OK) {
            out.writeInt(_count);
            out.writeBoolean(_eof);
            // The opaque carries count bytes of the data.
            byte[] bytes = new byte[_count];
            // duplicate() gives an independent position and limit, so the caller's buffer keeps
            // its position; get reads count bytes from the current position and throws
            // BufferUnderflowException if fewer remain, e.g. count 4096 with only 1000 bytes left.
            _data.duplicate().get(bytes);
            out.writeVariableOpaque(bytes);
        }
        return out;
    }

    @Override
    public String toString() {
        return " ReadResponse :" + super.toString() + " postOpAttr:" + _postOpAttr + " count:" + _count + " eof:" + _eof;
    }
}
