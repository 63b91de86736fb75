/*
 * Decodes RENAME arguments. The superclass reads the source directory handle, then come the source
 * name, the target directory handle and the target name.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.io.IOException;

/**
 * RENAME arguments: from directory handle (the request's handle), from name, to directory
 * handle, to name.
 */
public class RENAME3Request extends RequestWithHandle
{
    private final String fromName;
    private final FileHandle toDirHandle;
    private final String toName;

    public RENAME3Request(XDR xdr) throws IOException
    {
        super(xdr);
        fromName = xdr.readString();
        toDirHandle = new FileHandle();
        // A target handle of the wrong length ends decoding with IOException, so toName is never
        // read after it.
        if (!toDirHandle.deserialize(xdr))
        {
            throw new IOException("can't deserialize file handle");
        }
        toName = xdr.readString();
    }

    public FileHandle getFromDirHandle()
    {
        // The source directory is the handle the superclass read, so no separate field holds it.
        return handle;
    }

    public String getFromName()
    {
        return fromName;
    }

    public FileHandle getToDirHandle()
    {
        return toDirHandle;
    }

    public String getToName()
    {
        return toName;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" RenameRequest :").append(super.toString())
            .append(" fromName:").append(fromName)
            .append(" toDirHandle:").append(toDirHandle)
            .append(" toName:").append(toName);
        return sb.toString();
    }
}
