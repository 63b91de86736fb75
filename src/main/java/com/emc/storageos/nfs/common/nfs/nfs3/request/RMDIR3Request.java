/*
 * Decodes RMDIR arguments: the superclass reads the parent directory handle, then this reads the
 * directory name.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.io.IOException;

/**
 * RMDIR arguments: parent directory handle, then the name of the directory to remove.
 */
public class RMDIR3Request extends RequestWithHandle
{
    private final String name;

    public RMDIR3Request(XDR xdr) throws IOException
    {
        super(xdr);
        // Read after the handle, since the name follows it on the wire.
        name = xdr.readString();
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" RMDIRRequest :").append(super.toString())
            .append(" name:").append(name);
        return sb.toString();
    }
}
