/*
 * Holds the reply to an NFSv3 READDIR and encodes it. The order is the superclass's part, optional
 * directory attributes behind a boolean flag, then on NFS3_OK the cookie verifier as a hyper
 * followed by the DirList3 entries. The short constructor passes cookieVerf 0 and a null list, so
 * it only fits replies whose status is not OK.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.nfs3.handler.listdir.DirList3;

public class READDIR3Response extends NFS3Response {

    private final Nfs3FileAttributes postOpDirAttr;
    private final long cookieVerf;
    /**
     * Must be non-null when the status is NFS3_OK, since writeResponse calls serialize on it
     * without a check.
     */
    private final DirList3 dirList;

    public READDIR3Response(Nfs3Status status, Nfs3FileAttributes postOpAttr) {
        this(status, postOpAttr, 0, null);
    }

    public READDIR3Response(Nfs3Status status, Nfs3FileAttributes postOpAttr, long cookieVerf, DirList3 dirList) {
        super(status);
        this.postOpDirAttr = postOpAttr;
        this.cookieVerf = cookieVerf;
        this.dirList = dirList;
    }

    public Nfs3FileAttributes getPostOpAttr() {
        return postOpDirAttr;
    }

    public long getCookieVerf() {
        return cookieVerf;
    }

    public DirList3 getDirList() {
        return dirList;
    }

    @Override
    public XDR writeResponse(XDR xdr) {
        super.writeResponse(xdr);

        // Written for every status, ahead of the success-only verifier and entries.
        if (postOpDirAttr != null) {
            xdr.writeBoolean(true);
            postOpDirAttr.serialize(xdr);
        } else {
            xdr.writeBoolean(false);
        }

        if (this.getStatus() == Nfs3Status.NFS3_OK) {
            xdr.writeLongAsHyper(cookieVerf);
            dirList.serialize(xdr);
        }
        return xdr;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" ReadDirResponse :") //
                .append(super.toString()) //
                .append(" dirList:").append(dirList) //
                .append(" cookieverf").append(cookieVerf) //
                .append(" postOpDirAttr:").append(postOpDirAttr) //
        ;

        return sb.toString();
    }
}
