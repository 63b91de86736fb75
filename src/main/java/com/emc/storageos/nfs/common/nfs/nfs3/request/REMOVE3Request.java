/*
 * Decodes REMOVE arguments: the superclass reads the directory handle, then this reads the name of
 * the entry to remove.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.io.IOException;

/**
 * REMOVE arguments: directory handle, then the name of the entry to remove.
 */
public class REMOVE3Request extends RequestWithHandle
{
    private final String name;

    public REMOVE3Request(XDR xdr) throws IOException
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
        sb.append(" REMOVERequest :").append(super.toString())
            .append(" name:").append(name);
        return sb.toString();
    }
}
