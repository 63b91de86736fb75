/*
 * Decodes READDIRPLUS arguments in wire order after the handle. First come two 64-bit values, the
 * cookie and its verifier, then two 32-bit size limits.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.io.IOException;

/**
 * READDIRPLUS arguments: handle, cookie, cookie verifier, dircount, then maxcount.
 */
public class READDIRPLUS3Request extends RequestWithHandle
{
    private final long cookie;
    private final long cookieVerf;
    private final int dirCount;
    private final int maxCount;

    public READDIRPLUS3Request(XDR xdr) throws IOException
    {
        super(xdr);
        // XDR fields are positional, so these four reads must stay in this order. Swapping any two
        // would assign the wrong values to the fields.
        cookie = xdr.readHyper();
        cookieVerf = xdr.readHyper();
        // Both counts are stored exactly as sent, with no range check here.
        dirCount = xdr.readInt();
        maxCount = xdr.readInt();
    }

    public long getCookie()
    {
        return cookie;
    }

    public long getCookieVerf()
    {
        return cookieVerf;
    }

    public int getDirCount()
    {
        return dirCount;
    }

    public int getMaxCount()
    {
        return maxCount;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" ReadDirPlusRequest :").append(super.toString())
            .append(" cookie:").append(cookie)
            .append(" cookieverf:").append(cookieVerf)
            .append(" dircount:").append(dirCount)
            .append(" maxcount:").append(maxCount);
        return sb.toString();
    }
}
