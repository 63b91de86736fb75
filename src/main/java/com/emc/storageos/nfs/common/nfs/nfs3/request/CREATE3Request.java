/*
 * Decodes CREATE arguments after the superclass has read the directory handle. The name and the
 * mode follow, then either attributes or a verifier depending on the mode. Any other mode stops
 * decoding with IOException.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.io.IOException;

/**
 * CREATE arguments: directory handle, name, then createhow3. UNCHECKED (0) and GUARDED (1) carry
 * the attributes to set, EXCLUSIVE (2) carries the 8-byte verifier.
 */
public class CREATE3Request extends RequestWithHandle
{
    public static final int UNCHECKED = 0;
    public static final int GUARDED = 1;
    public static final int EXCLUSIVE = 2;

    private final String name;
    private final int mode;
    private final SetAttr3 objAttr;
    private final long verf;

    public CREATE3Request(XDR xdr) throws IOException
    {
        super(xdr);
        name = xdr.readString();
        mode = xdr.readInt();
        if (mode == UNCHECKED || mode == GUARDED)
        {
            objAttr = new SetAttr3();
            objAttr.deserialize(xdr);
            // verf stays 0 for UNCHECKED and GUARDED. A zero verf therefore does not show the
            // mode; getMode does.
            verf = 0;
        }
        else if (mode == EXCLUSIVE)
        {
            // objAttr is null for EXCLUSIVE, so callers of getObjAttr must check the mode first.
            objAttr = null;
            verf = xdr.readHyper();
        }
        else
        {
            throw new IOException("Wrong create mode: " + mode);
        }
    }

    public String getName()
    {
        return name;
    }

    public int getMode()
    {
        return mode;
    }

    public SetAttr3 getObjAttr()
    {
        return objAttr;
    }

    public long getVerf()
    {
        return verf;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" CreateRequest :").append(super.toString())
            .append(" name:").append(name)
            .append(" mode:").append(mode)
            .append(objAttr)
            .append(" verf:").append(verf);
        return sb.toString();
    }
}
