/*
 * Decodes an attribute-fetch request consisting solely of a file handle. The base constructor
 * reads it from XDR, and toString prefixes the inherited handle and path text.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.io.IOException;

public class GETATTR3Request extends RequestWithHandle
{
    public GETATTR3Request(XDR xdr) throws IOException
    {
        super(xdr);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" GetAttrRequest :").append(super.toString());
        return sb.toString();
    }
}
