/*
 * Represents the reply to an NFSv3 LOOKUP and encodes it. On NFS3_OK it writes the found object's
 * handle followed by its optional attributes after the superclass's part, and for every status it
 * writes the directory's optional attributes. The fields are public and final, so callers read
 * them directly.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * The LOOKUP3 Response.
 */
public class LOOKUP3Response extends NFS3Response {

    public final FileHandle fileHandle;
    public final Nfs3FileAttributes postOpObjAttr;
    public final Nfs3FileAttributes postOpDirAttr;

    public LOOKUP3Response(Nfs3Status status, FileHandle fileHandle, Nfs3FileAttributes postOpObjAttr, Nfs3FileAttributes postOpDirAttributes) {
        super(status);
        this.fileHandle = fileHandle;
        this.postOpObjAttr = postOpObjAttr;
        this.postOpDirAttr = postOpDirAttributes;
    }

    /**
     * Failure form: it keeps only the directory attributes, which are the part of the reply
     * written for every status.
     */
    public LOOKUP3Response(Nfs3Status status, Nfs3FileAttributes postOpDirAttributes) {
        super(status);
        this.fileHandle = null;
        this.postOpObjAttr = null;
        this.postOpDirAttr = postOpDirAttributes;
    }

    @Override
    public XDR writeResponse(XDR xdr) {
        super.writeResponse(xdr);
        if (this.status == Nfs3Status.NFS3_OK) {
            // The handle has no presence flag, unlike the attributes, so a success reply needs a
            // non-null fileHandle.
            fileHandle.serialize(xdr);
            if (postOpObjAttr != null) {
                xdr.writeBoolean(true);
                postOpObjAttr.serialize(xdr);
            } else {
                xdr.writeBoolean(false);
            }
        }

        // Written for every status, after the success-only part.
        if (postOpDirAttr != null) {
            xdr.writeBoolean(true);
            postOpDirAttr.serialize(xdr);
        } else {
            xdr.writeBoolean(false);
        }
        return xdr;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" LookupResponse :") //
                .append(super.toString()) //
                .append(" handle:").append(fileHandle) //
                .append(" postOpObjAttr:").append(postOpObjAttr) //
                .append(" postOpDirAttr:").append(postOpDirAttr) //
        ;

        return sb.toString();
    }
}
