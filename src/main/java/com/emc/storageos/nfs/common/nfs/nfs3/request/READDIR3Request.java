/*
 * Decodes a directory-read request. After the handle it reads a cookie and a cookie verifier, both
 * 64-bit hypers, then a 32-bit count. All are kept for the handler and for toString.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.io.IOException;

public class READDIR3Request extends RequestWithHandle
{
    private final long cookie;
    private final long cookieVerf;
    private final int count;

    public READDIR3Request(XDR xdr) throws IOException
    {
        super(xdr);
        // The wire order is cookie, verifier, count. Swapping the two hyper reads would raise no
        // error but would silently exchange the values.
        cookie = xdr.readHyper();
        cookieVerf = xdr.readHyper();
        count = xdr.readInt();
    }

    public long getCookie()
    {
        return cookie;
    }

    public long getCookieVerf()
    {
        return cookieVerf;
    }

    /**
     * Returns the int count widened to long.
     */
    public long getCount()
    {
        return count;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" ReadDirRequest :").append(super.toString())
            .append(" cookie:").append(cookie)
            .append(" cookieverf:").append(cookieVerf)
            .append(" count").append(count);
        return sb.toString();
    }
}
