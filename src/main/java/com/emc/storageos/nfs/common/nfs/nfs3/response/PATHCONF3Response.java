/*
 * Holds the reply to an NFSv3 PATHCONF and encodes it. The order is the superclass's part,
 * optional post-op attributes behind a boolean flag, then on NFS3_OK two ints and four booleans.
 * Those six writes follow the same order as the fields and constructor parameters, linkMax through
 * casePreserving. The two-argument constructor delegates with zeros and false for replies whose
 * status is not OK, where none of the six values are sent.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

public class PATHCONF3Response extends NFS3Response {

    private final Nfs3FileAttributes postOpAttr; // post op attributes
    private final int linkMax; // max hard links
    private final int nameMax; // max name component length
    private final boolean noTrunc; // names are not truncated
    private final boolean chownRestricted; // no chown for non-priv. users
    private final boolean caseInsensitive; // names are case insensitive
    private final boolean casePreserving; // names are case preserving

    /**
     * Arguments are stored as given; no range checks are applied to linkMax or nameMax.
     */
    public PATHCONF3Response(Nfs3Status status, Nfs3FileAttributes postOpAttr, int linkMax, int nameMax, boolean noTrunc,
            boolean chownRestricted, boolean caseInsensitive, boolean casePreserving) {
        super(status);
        this.postOpAttr = postOpAttr;
        this.linkMax = linkMax;
        this.nameMax = nameMax;
        this.noTrunc = noTrunc;
        this.chownRestricted = chownRestricted;
        this.caseInsensitive = caseInsensitive;
        this.casePreserving = casePreserving;
    }

    public PATHCONF3Response(Nfs3Status status, Nfs3FileAttributes postOpAttr) {
        this(status, postOpAttr, 0, 0, false, false, false, false);
    }

    @Override
    public XDR writeResponse(XDR xdr) {

        super.writeResponse(xdr);

        // Sent for every status, before the success-only limits.
        if (postOpAttr != null) {
            xdr.writeBoolean(true);
            postOpAttr.serialize(xdr);
        } else {
            xdr.writeBoolean(false);
        }

        // Example: NFS3_OK with linkMax 32000 and nameMax 255 writes those two ints and then the
        // four flags in field order. Any other status ends the reply after the attribute block.
        if (this.getStatus() == Nfs3Status.NFS3_OK) {
            xdr.writeInt(linkMax);
            xdr.writeInt(nameMax);
            xdr.writeBoolean(noTrunc);
            xdr.writeBoolean(chownRestricted);
            xdr.writeBoolean(caseInsensitive);
            xdr.writeBoolean(casePreserving);
        }

        return xdr;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" PathConfResponse :") //
                .append(super.toString()) //
                .append(" postOpAttr:").append(postOpAttr) //
                .append(" linkMax:").append(linkMax) //
                .append(" nameMax:").append(nameMax) //
                .append(" noTrunc:").append(noTrunc) //
                .append(" chownRestricted:").append(chownRestricted) //
                .append(" caseInsensitive:").append(caseInsensitive) //
                .append(" casePreserving:").append(casePreserving) //
        ;

        return sb.toString();
    }
}
