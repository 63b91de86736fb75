package com.emc.storageos.nfs.nfs3.handler.listdir;

import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.util.List;

/**
 * DirList3
 * <code>
 * entry3 {
 * fileid3       fileid;
 * filename3     name;
 * cookie3       cookie;
 * entry3       *nextentry;
 * };
 *
 * struct dirlist3 {
 * entry3       *entries;
 * bool          eof;
 * };
 * </code>
 */
public class DirList3 {
    final List<Entry3> entries;
    final boolean eof;

    /**
     * Constructor for DirList3 - returns directory list structure.
     * @param entries  {@link java.util.List} of {@link com.emc.storageos.nfs.nfs3.handler.listdir.Entry3}
     * @param eof boolean denoting if this is the last entry.
     */
    public DirList3(List<Entry3> entries, boolean eof) {
        this.entries = entries;
        this.eof = eof;
    }

    /**
     * XDR form of the entry linked list. Each entry is preceded by TRUE as its "next pointer
     * present" flag, and a FALSE ends the list before the eof flag. An empty list writes just
     * FALSE then eof.
     */
    public void serialize(XDR xdr) {
        for (Entry3 e : entries) {
            xdr.writeBoolean(true);
            e.serialize(xdr);
        }
        // null
        xdr.writeBoolean(false);

        // eof
        xdr.writeBoolean(eof);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (Entry3 entry : entries) {
            sb.append("{").append(entry.toString()).append("},");
        }
        sb.append("eof:").append(eof);
        sb.append("]");
        return sb.toString();
    }
}
