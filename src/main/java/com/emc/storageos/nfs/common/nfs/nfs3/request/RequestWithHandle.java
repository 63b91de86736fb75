/*
 * Base for NFSv3 requests whose arguments start with a file handle. Subclasses either pass in a
 * ready handle or call the XDR constructor first, which reads the handle before they read their
 * own fields. toString resolves the handle to a path in several steps. It looks up the handle's
 * export, builds engine parameters for that export's namespace and bucket with a superuser
 * credential, and queries the lookup cache. Every subclass toString calls it, so printing any
 * request runs this lookup.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.nfs.common.cache.CacheFactory;
import com.emc.storageos.nfs.common.engine.EngineParams;
import com.emc.storageos.nfs.common.nfs.ClientAPIWrapper;
import com.emc.storageos.nfs.common.nfs.Nfs3Utils;
import com.emc.storageos.nfs.common.nfs.NfsPath;
import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.nfs3.handler.FileHandleHelper;
import com.emc.storageos.nfs.nfs3.handler.FileHelper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestWithHandle
{
    private static final Logger _log = LoggerFactory.getLogger(RequestWithHandle.class);
    protected final FileHandle handle;

    RequestWithHandle(FileHandle handle)
    {
        this.handle = handle;
    }

    /**
     * Throws IOException when the handle can't be deserialized, and
     * NfsRequestFactory.createRequest turns that into a null request.
     */
    RequestWithHandle(XDR xdr)
        throws IOException
    {
        handle = new FileHandle();
        if (!handle.deserialize(xdr))
        {
            throw new IOException("can't deserialize file handle");
        }
    }

    public FileHandle getHandle()
    {
        return handle;
    }

    public void serialize(XDR xdr)
    {
        handle.serialize(xdr);
    }

    @Override
    public String toString()
    {
        // If the cache result is not a success and nothing throws, path stays null and the text
        // ends in "{null}".
        String path = null;
        try
        {
            EngineParams engineParams = new EngineParams(FileHelper.getSuperUserCredential(), new ClientAPIWrapper());
            String exportPath = ExportsService.getInstance().
                                               getExportPathByExportId(
                                                                       FileHandleHelper.
                                                                           getExportIdFromFileHandle(handle.
                                                                                                        getContent()));
            NfsPath nfsPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));
            engineParams.tenant(nfsPath.getNamespace()).bucket(nfsPath.getBucket());
            Result<String> resPath = CacheFactory.getInstance().getLookupCache().getPath(handle.getOId(), engineParams);
            if (resPath.isSuccess())
            {
                path = resPath.result();
                return " FileHandle:" + handle.toString() + "{" + path + "}";
            }
        }
        catch (Exception e)
        {
            // Any exception in the lookup chain lands here, and the text falls back to the object
            // id, as in "{oid:...}".
            _log.debug("trace when it gets here {}. {}", new Exception(), e);
            path = "oid:" + handle.getOId();
        }

        return " FileHandle:" + handle.toString() + "{" + path + "}";
    }
}
