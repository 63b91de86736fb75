/*
 * Holds the reply to an NFSv3 READDIRPLUS and writes it in the same layout as READDIR3Response.
 * The order is the superclass's part, optional directory attributes behind a boolean flag, then on
 * NFS3_OK the cookie verifier and the DirList3. The two-argument constructor leaves cookieVerf at
 * 0 and dirList null, for replies whose status is not OK.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.nfs3.handler.listdir.DirList3;

public class READDIRPLUS3Response extends NFS3Response {

    private Nfs3FileAttributes postOpDirAttr;
    private final long cookieVerf;
    /**
     * Serialized without a null check on success, so only the four-argument constructor fits an
     * NFS3_OK status.
     */
    private final DirList3 dirList;

    public READDIRPLUS3Response(Nfs3Status status, Nfs3FileAttributes postOpDirAttr, long cookieVerf, DirList3 dirList) {
        super(status);
        this.postOpDirAttr = postOpDirAttr;
        this.cookieVerf = cookieVerf;
        this.dirList = dirList;
    }

    public READDIRPLUS3Response(Nfs3Status status, Nfs3FileAttributes postOpDirAttr) {
        super(status);
        this.postOpDirAttr = postOpDirAttr;
        this.cookieVerf = 0;
        this.dirList = null;
    }

    @Override
    public XDR writeResponse(XDR xdr) {
        super.writeResponse(xdr);
        if (postOpDirAttr != null) {
            xdr.writeBoolean(true);
            postOpDirAttr.serialize(xdr);
        } else {
            xdr.writeBoolean(false);
        }
        // Example: a non-OK status with attributes writes the superclass's part, true, and the
        // attributes, then stops. The verifier and list follow only on NFS3_OK.
        if (this.getStatus() == Nfs3Status.NFS3_OK) {
            xdr.writeLongAsHyper(cookieVerf);

            dirList.serialize(xdr);
        }
        return xdr;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" ReadDirPlusResponse :") //
                .append(super.toString()) //
                .append(" dirListPlus:").append(dirList) //
                .append(" cookieverf:").append(cookieVerf) //
                .append(" postOpDirAttr:").append(postOpDirAttr) //
        ;

        return sb.toString();
    }
}
