/*
 * Decodes WRITE arguments. After the handle come the offset, the count, the stable mode and then
 * the opaque data, which is wrapped in a Netty buffer.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Constant;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;

/**
 * WRITE arguments: handle, offset, count, stable_how, then the data. The data is copied out of the
 * call, so it outlives the call's buffer (an asynchronous write releases it when done).
 */
public class WRITE3Request extends RequestWithHandle
{
    private final long offset;
    private final int count;
    private final Nfs3Constant.WriteStableHow stableHow;
    private final ByteBuf data;

    public WRITE3Request(XDR xdr) throws IOException
    {
        super(xdr);
        offset = xdr.readHyper();
        count = xdr.readInt();
        // fromValue returns null for any value outside 0 to 2. That null becomes an IOException
        // here, so stableHow is never null after construction.
        stableHow = Nfs3Constant.WriteStableHow.fromValue(xdr.readInt());
        if (stableHow == null)
        {
            throw new IOException("Wrong stable_how in WRITE request");
        }
        // A wrapped buffer starts with readableBytes equal to the array length. count is kept as
        // sent and is not compared with that length; getData().readableBytes() gives the bytes
        // actually received.
        data = Unpooled.wrappedBuffer(xdr.readVariableOpaque());
    }

    public long getOffset()
    {
        return offset;
    }

    public int getCount()
    {
        return count;
    }

    public Nfs3Constant.WriteStableHow getStableHow()
    {
        return stableHow;
    }

    public ByteBuf getData()
    {
        return data;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" WriteRequest :").append(super.toString())
            .append(" offset:").append(offset)
            .append(" count:").append(count)
            .append(" stableHow:").append(stableHow)
            .append(" data size:").append(data.readableBytes());
        return sb.toString();
    }
}
