/*
 * Decodes a make-directory request. After the parent handle, a name string and then a SetAttr3
 * block are read in that order. All three are kept immutable for whoever handles the call.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.io.IOException;

public class MKDIR3Request extends RequestWithHandle
{
    private final String name;
    private final SetAttr3 objAttr;

    public MKDIR3Request(XDR xdr) throws IOException
    {
        super(xdr);
        name = xdr.readString();
        // SetAttr3 fills itself from the same stream, so it must be read after the name to stay
        // aligned with the wire order.
        objAttr = new SetAttr3();
        objAttr.deserialize(xdr);
    }

    public String getName()
    {
        return name;
    }

    public SetAttr3 getObjAttr()
    {
        return objAttr;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" MkdirRequest :").append(super.toString())
            .append(" name:").append(name)
            .append(objAttr);
        return sb.toString();
    }
}
