package com.emc.storageos.nfs.nfs3.handler.listdir;

import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.nio.charset.StandardCharsets;

/**
 * entry3 of a READDIR reply: fileid, name and cookie. The "next entry" flag is DirList3's.
 */
public class Entry3 {
    private final long fileId;
    private final String name;
    private final long cookie;

    public Entry3(long fileId, String name, long cookie) {
        this.fileId = fileId;
        this.name = name;
        this.cookie = cookie;
    }

    public String getName() {
        return name;
    }

    public void serialize(XDR xdr) {
        xdr.writeLongAsHyper(fileId);
        xdr.writeString(name);
        xdr.writeLongAsHyper(cookie);
    }

    public int getSerializedSize() {
        return getDirectoryInfoSize();
    }

    /**
     * The bytes of directory information (fileid, padded name, cookie), which READDIRPLUS counts
     * against its dircount without the attributes and handle.
     */
    public int getDirectoryInfoSize() {
        int nameLength = name.getBytes(StandardCharsets.UTF_8).length;
        return 8 + 4 + ((nameLength + 3) & ~3) + 8;
    }

    @Override
    public String toString() {
        return "fileId:" + fileId + " name:" + name + " cookie:" + cookie;
    }
}
