/*
 * Decodes LOOKUP arguments: the superclass reads the directory handle first, then the name follows
 * as an XDR string.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.io.IOException;

/**
 * LOOKUP arguments: directory handle, then the name to look up.
 */
public class LOOKUP3Request extends RequestWithHandle
{
    private final String name;

    public LOOKUP3Request(XDR xdr) throws IOException
    {
        // The superclass must run first, because the handle comes before the name on the wire.
        super(xdr);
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
        sb.append(" LOOKUPRequest :").append(super.toString())
            .append(" name:").append(name);
        return sb.toString();
    }
}
