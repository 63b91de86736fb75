package com.emc.storageos.nfs.nfs3.handler.listdir;

import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * entryplus3 extends entry3 {
 * post_op_attr      name_attributes;
 * post_op_fh3       name_handle;
 * };
 *
 * This structure is needed to return an entry from a READDIRPLUS request.
 * A READDIRPLUS differs from a READDIR in that information about each filename
 * is returned. This includes the file attributes and file handle. This avoids
 * doing a single GETATTR for a READDIR operation.
 */
public class EntryPlus3 extends Entry3 {
    private Nfs3FileAttributes nameAttr;
    private FileHandle objFileHandle;

    public EntryPlus3(long fileId, String name, long cookie, Nfs3FileAttributes nameAttr, FileHandle objFileHandle) {
        super(fileId, name, cookie);
        this.nameAttr = nameAttr;
        this.objFileHandle = objFileHandle;
    }

    /**
     * After the entry3 fields, each optional field is written as a TRUE flag followed by its
     * value, or as a FALSE flag alone when the value is null.
     */
    public void serialize(XDR xdr) {
        super.serialize(xdr);

        if (nameAttr != null) {
            xdr.writeBoolean(true);
            nameAttr.serialize(xdr);
        } else {
            xdr.writeBoolean(false);
        }

        if (objFileHandle != null) {
            xdr.writeBoolean(true);
            objFileHandle.serialize(xdr);
        } else {
            xdr.writeBoolean(false);
        }
    }

    /**
     * Byte count of this entry on the wire. For a name "a.txt" (5 bytes) with null nameAttr it is
     * 12 + 5 + 8 + 4 + 4 + 4 = 37, plus the handle's size. Unlike serialize, this reads
     * objFileHandle unconditionally, so it needs a non-null handle.
     */
    public int getSerializedSize() {
        int serializedSize = 3 * 4
                + getName().getBytes().length
                + 8 + 4
                + (nameAttr == null ? 4 : nameAttr.getSerializedSize()) + 4
                + objFileHandle.getSerializedSize();
        return serializedSize;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toString())
                .append(" nameAttr:").append(nameAttr)
                .append(" objFileHandle:").append(objFileHandle);
        return sb.toString();
    }
}
