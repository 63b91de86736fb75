/*
 * Decodes a file-system info request that carries only a file handle. The base constructor reads
 * it or throws IOException, and toString adds a prefix to the base text.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.io.IOException;

public class FSINFO3Request extends RequestWithHandle
{

    public FSINFO3Request(XDR xdr) throws IOException
    {
        super(xdr);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" FsInfoRequest :").append(super.toString());
        return sb.toString();
    }
}
