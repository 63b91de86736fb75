/*
 * Decodes a read request. It reads the handle, then a 64-bit offset as a hyper, then a 32-bit byte
 * count, in that order. The values are exposed through getters and printed by toString.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.io.IOException;

public class READ3Request extends RequestWithHandle
{
    private final long offset;
    private final int count;

    public READ3Request(XDR xdr) throws IOException
    {
        super(xdr);
        // The offset is a 64-bit long while the count is a 32-bit int, matching the two different
        // XDR reads.
        offset = xdr.readHyper();
        count = xdr.readInt();
    }

    public long getOffset()
    {
        return offset;
    }

    public int getCount()
    {
        return count;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" ReadRequest :").append(super.toString())
            .append(" offset:").append(offset)
            .append(" count:").append(count);
        return sb.toString();
    }
}
