/*
 * Decodes an access-check request from XDR. The base constructor reads the file handle, then one
 * 32-bit int of permission bits is read, and toString prints those bits as short labels.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.io.IOException;

public class ACCESS3Request extends RequestWithHandle
{
    private final int _mode;

    public ACCESS3Request(XDR xdr) throws IOException
    {
        super(xdr);
        _mode = xdr.readInt();
    }

    public int getMode()
    {
        return _mode;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" AccessRequest :")
            .append(super.toString())
            .append(" mode:");

        // Each set bit adds its label and a space. 0x08 is tested before 0x04, so mode 0x0F prints
        // "RD LU XT MD ".
        if ((_mode & 0x01) == 0x01) sb.append("RD").append(" ");
        if ((_mode & 0x02) == 0x02) sb.append("LU").append(" ");
        if ((_mode & 0x08) == 0x08) sb.append("XT").append(" ");
        if ((_mode & 0x04) == 0x04) sb.append("MD").append(" ");
        if ((_mode & 0x10) == 0x10) sb.append("DE").append(" ");
        if ((_mode & 0x20) == 0x20) sb.append("XE").append(" ");

        return sb.toString();
    }
}
