package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.nfs.common.nfs.NfsTime;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.io.IOException;

/**
 * SETATTR arguments: handle, the attributes to set, then the guard: when check is set, the change
 * only applies if the object's ctime is ctime.
 */
public class SETATTR3Request extends RequestWithHandle
{
    private final SetAttr3 attr;
    private final boolean check;
    private final NfsTime ctime;

    public SETATTR3Request(XDR xdr) throws IOException
    {
        super(xdr);
        attr = new SetAttr3();
        attr.deserialize(xdr);
        check = xdr.readBoolean();
        ctime = check ? NfsTime.deserialize(xdr) : null;
    }

    public SetAttr3 getAttr()
    {
        return attr;
    }

    public boolean isCheck()
    {
        return check;
    }

    public NfsTime getCtime()
    {
        return ctime;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" SetAttrRequest :").append(super.toString())
            .append(attr)
            .append(" check:").append(check)
            .append(" ctime:").append(ctime);
        return sb.toString();
    }
}
