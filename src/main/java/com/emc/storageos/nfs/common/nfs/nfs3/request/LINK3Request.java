/*
 * Decodes LINK arguments. The superclass reads the handle of the file being linked; a second
 * handle, for the directory that gets the link, and then the link name follow it.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.io.IOException;

/**
 * LINK arguments: file handle (the request's handle), then the directory handle and the name of
 * the new link.
 */
public class LINK3Request extends RequestWithHandle
{
    private final FileHandle linkDirHandle;
    private final String linkName;

    public LINK3Request(XDR xdr) throws IOException
    {
        super(xdr);
        linkDirHandle = new FileHandle();
        // A handle of the wrong length ends decoding with IOException. Without this check,
        // linkDirHandle would be left with null content.
        if (!linkDirHandle.deserialize(xdr))
        {
            throw new IOException("can't deserialize file handle");
        }
        linkName = xdr.readString();
    }

    public FileHandle getLinkDirHandle()
    {
        return linkDirHandle;
    }

    public String getLinkName()
    {
        return linkName;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" LinkRequest :").append(super.toString())
            .append(" linkDirHandle:").append(linkDirHandle)
            .append(" linkName:").append(linkName);
        return sb.toString();
    }
}
