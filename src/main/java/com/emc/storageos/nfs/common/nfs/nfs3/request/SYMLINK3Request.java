/*
 * Decodes SYMLINK arguments. After the directory handle come the new link's name, its sattr3
 * attributes and its target path.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.io.IOException;

/**
 * SYMLINK arguments: directory handle, name, then the link's attributes and its target path.
 */
public class SYMLINK3Request extends RequestWithHandle
{
    private final String name;
    private final SetAttr3 symAttr;
    private final String symData;

    public SYMLINK3Request(XDR xdr) throws IOException
    {
        super(xdr);
        name = xdr.readString();
        symAttr = new SetAttr3();
        // Decoded every time, even with no attribute set. An unknown time_how throws
        // IllegalArgumentException from SetAttr3, not IOException.
        symAttr.deserialize(xdr);
        // The target path follows the attributes.
        symData = xdr.readString();
    }

    public String getName()
    {
        return name;
    }

    public SetAttr3 getSymAttr()
    {
        return symAttr;
    }

    public String getSymData()
    {
        return symData;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" SymlinkRequest :").append(super.toString())
            .append(" name:").append(name)
            .append(symAttr)
            .append(" symData:").append(symData);
        return sb.toString();
    }
}
