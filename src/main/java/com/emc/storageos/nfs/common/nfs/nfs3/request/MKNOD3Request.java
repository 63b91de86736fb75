/*
 * Holds a make-node request, either built directly from its parts or decoded from XDR. Decoding
 * reads the name and a type, and the type decides how much more is read. Character and block
 * devices get attributes plus device data. Sockets and FIFOs get attributes alone. Any other type
 * gets nothing more. Fields that are not read stay null, so getObjAttr and getSpecData can return
 * null.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.nfs.common.nfs.NfsFileType;
import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.io.IOException;

public class MKNOD3Request extends RequestWithHandle
{
    private final String name;
    private final NfsFileType fileType;
    private final SetAttr3 objAttr;
    private final Nfs3FileAttributes.Specdata3 specdata3;

    /**
     * Stores the arguments exactly as given, with no checks, and nothing is read from a stream.
     */
    public MKNOD3Request(FileHandle handle, String name, NfsFileType fileType, SetAttr3 objAttr, Nfs3FileAttributes.Specdata3 specdata3)
    {
        super(handle);
        this.name = name;
        this.fileType = fileType;
        this.objAttr = objAttr;
        this.specdata3 = specdata3;
    }

    public MKNOD3Request(XDR xdr) throws IOException
    {
        super(xdr);
        name = xdr.readString();
        fileType = NfsFileType.fromValue(xdr.readInt());

        switch (fileType)
        {
            case NFSCHR:
            case NFSBLK:
                objAttr = new SetAttr3();
                objAttr.deserialize(xdr);

                // The device data follows the attributes on the wire, so this read has to come
                // second.
                specdata3 = new Nfs3FileAttributes.Specdata3(xdr);
                break;

            case NFSSOCK:
            case NFSFIFO:
                objAttr = new SetAttr3();
                objAttr.deserialize(xdr);
                specdata3 = null;
                break;

            default:
                objAttr = null;
                specdata3 = null;
        }
    }

    @Override
    public void serialize(XDR xdr)
    {
    }

    public String getName()
    {
        return name;
    }

    public NfsFileType getFileType()
    {
        return fileType;
    }

    public SetAttr3 getObjAttr()
    {
        return objAttr;
    }

    public Nfs3FileAttributes.Specdata3 getSpecData()
    {
        return specdata3;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" MknodRequest :").append(super.toString()).append(" name:");
        sb.append(name);
        // A null attribute or device field is appended as the text "null".
        sb.append(objAttr);
        sb.append(" specdata")
        .append(specdata3);
        return sb.toString();
    }
}
