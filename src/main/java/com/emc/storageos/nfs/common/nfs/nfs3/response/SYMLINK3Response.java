/*
 * Serializes the NFSv3 SYMLINK reply. On NFS3_OK it writes the new link's optional file handle and
 * optional attributes, each preceded by a presence flag. For any status it then writes the parent
 * directory's wcc data. The short constructor builds error replies, which carry only the directory
 * data.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.response;

import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

public class SYMLINK3Response extends NFS3Response {

    private final FileHandle objFileHandle;
    private final Nfs3FileAttributes objPostOpAttr;
    private final WccData dirWcc;

    public SYMLINK3Response(Nfs3Status status, WccData dirWcc) {
        // Handle and attributes stay null here. The null-to-empty WccData substitution happens
        // only on this path, so callers of the four-argument constructor must pass a non-null
        // dirWcc.
        this(status, null, null, dirWcc != null ? dirWcc : new WccData(null, null));
    }

    public SYMLINK3Response(Nfs3Status status, FileHandle handle, Nfs3FileAttributes attrs, WccData dirWcc) {
        super(status);
        objFileHandle = handle;
        objPostOpAttr = attrs;
        this.dirWcc = dirWcc;
    }

    public FileHandle getObjFileHandle() {
        return objFileHandle;
    }

    public Nfs3FileAttributes getObjPostOpAttr() {
        return objPostOpAttr;
    }

    public WccData getDirWcc() {
        return dirWcc;
    }

    @Override
    public XDR writeResponse(XDR out) {
        super.writeResponse(out);
        // Handle and attribute fields appear only on success; an error reply goes straight to the
        // directory wcc data.
        if (getStatus() == Nfs3Status.NFS3_OK) {
            if (objFileHandle != null) {
                out.writeBoolean(true);
                objFileHandle.serialize(out);
            } else {
                out.writeBoolean(false);
            }

            if (objPostOpAttr != null) {
                out.writeBoolean(true);
                objPostOpAttr.serialize(out);
            } else {
                out.writeBoolean(false);
            }
        }
        dirWcc.serialize(out);
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" SymLinkResponse :")
                .append(super.toString())
                .append(" handle:")
                .append(objFileHandle)
                .append(" objPostOpAttr:")
                .append(objPostOpAttr)
                .append(" dirWcc:")
                .append(dirWcc);
        return sb.toString();
    }

}
