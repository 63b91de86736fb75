/*
 * Models the reply to an NFSv3 FSSTAT and encodes it. The order is the superclass's part, optional
 * post-op attributes behind a boolean flag, then on NFS3_OK six long counters written as hypers
 * followed by invarsec as an int. The short constructor delegates with every number set to zero,
 * for replies whose status is not OK, where those numbers are not written.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

public class FSSTAT3Response extends NFS3Response {

    private Nfs3FileAttributes postOpAttr;
    /**
     * The counters are sent in declaration order, tbytes through afiles, so reordering the writes
     * below changes the reply layout a client parses.
     */
    private final long tbytes, fbytes, abytes;
    private final long tfiles, ffiles, afiles;
    /**
     * Written last, after the six counters, and only on success.
     */
    private final int invarsec;

    public FSSTAT3Response(Nfs3Status status, Nfs3FileAttributes postOpAttr, long tbytes, long fbytes, long abytes, long tfiles, long ffiles,
            long afiles, int invarsec) {
        super(status);
        this.postOpAttr = postOpAttr;
        this.tbytes = tbytes;
        this.fbytes = fbytes;
        this.abytes = abytes;
        this.tfiles = tfiles;
        this.ffiles = ffiles;
        this.afiles = afiles;
        this.invarsec = invarsec;
    }

    public FSSTAT3Response(Nfs3Status status, Nfs3FileAttributes postOpAttr) {
        // All seven numbers become 0. They are never encoded unless the status is NFS3_OK, so
        // these zeros show up only in toString.
        this(status, postOpAttr, 0, 0, 0, 0, 0, 0, 0);
    }

    @Override
    public XDR writeResponse(XDR xdr) {
        super.writeResponse(xdr);

        if (postOpAttr != null) {
            xdr.writeBoolean(true);
            postOpAttr.serialize(xdr);
        } else {
            xdr.writeBoolean(false);
        }
        if (this.getStatus() == Nfs3Status.NFS3_OK) {
            xdr.writeLongAsHyper(tbytes);
            xdr.writeLongAsHyper(fbytes);
            xdr.writeLongAsHyper(abytes);
            xdr.writeLongAsHyper(tfiles);
            xdr.writeLongAsHyper(ffiles);
            xdr.writeLongAsHyper(afiles);
            xdr.writeInt(invarsec);
        }
        return xdr;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" FsStatResponse :") //
                .append(super.toString()) //
                .append(" postOpAttr:").append(postOpAttr) //
                .append(" tbytes:").append(tbytes) //
                .append(" fbytes:").append(fbytes) //
                .append(" tbytes:").append(tbytes) //
                .append(" abytes:").append(abytes) //
                .append(" tfiles:").append(tfiles) //
                .append(" ffiles:").append(ffiles) //
                .append(" afiles:").append(afiles) //
                .append(" invarsec:").append(invarsec); //

        return sb.toString();
    }
}
