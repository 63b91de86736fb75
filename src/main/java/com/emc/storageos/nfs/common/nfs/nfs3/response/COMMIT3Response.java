/*
 * Holds and encodes the reply to an NFSv3 COMMIT. It writes the superclass's part, then the file's
 * weak-cache-consistency data, then, on NFS3_OK only, the write verifier as a hyper. Both
 * constructors replace a null WccData with an empty one, so writeResponse can serialize it without
 * a null check.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * The COMMIT3 Response.
 */
public class COMMIT3Response extends NFS3Response {

    private final WccData fileWcc;
    /**
     * Write verifier sent only on success; the two-argument constructor leaves it at 0.
     */
    private final long verf;

    public COMMIT3Response(Nfs3Status status, WccData fileWcc, long verf) {
        super(status);
        // protocol requires fileWcc present irrespective of status
        this.fileWcc = (fileWcc != null) ? fileWcc : new WccData(null, null);
        this.verf = verf;
    }

    public COMMIT3Response(Nfs3Status status, WccData fileWcc) {
        super(status);
        // protocol requires fileWcc present irrespective of status
        this.fileWcc = (fileWcc != null) ? fileWcc : new WccData(null, null);
        this.verf = 0;
    }

    public WccData getFileWcc() {
        return fileWcc;
    }

    public long getVerf() {
        return verf;
    }

    @Override
    public XDR writeResponse(XDR xdr) {
        super.writeResponse(xdr);
        // Written for every status, which relies on the constructors' null replacement.
        fileWcc.serialize(xdr);
        if (this.getStatus() == Nfs3Status.NFS3_OK) {
            xdr.writeLongAsHyper(verf);
        }
        return xdr;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" CommitResponse :") //
                .append(super.toString()) //
                .append(" fileWcc:").append(fileWcc) //
                .append(" verf:").append(verf) //
        ;

        return sb.toString();
    }
}
