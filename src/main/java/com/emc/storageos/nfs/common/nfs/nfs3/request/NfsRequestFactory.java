/*
 * Maps an NFSv3 procedure to its request class or its error-response class. createRequest hands
 * the XDR stream to the matching request constructor, which reads the file handle and then that
 * procedure's arguments. createErrorResponse builds a reply carrying only a status. Both methods
 * return null for a procedure without a case, and createRequest also returns null when decoding
 * throws IOException, so callers must check for null. The class keeps no state apart from its
 * logger, so the methods can be called in any order.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Constant;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.nfs.nfs3.response.ACCESS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.COMMIT3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.CREATE3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.FSINFO3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.FSSTAT3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.GETATTR3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.LINK3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.LOOKUP3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.MKDIR3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.MKNOD3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.PATHCONF3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.READ3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.READDIR3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.READDIRPLUS3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.READLINK3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.REMOVE3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.RENAME3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.RMDIR3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.SETATTR3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.SYMLINK3Response;
import com.emc.storageos.nfs.common.nfs.nfs3.response.WRITE3Response;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NfsRequestFactory
{
    private static final Logger _log = LoggerFactory.getLogger(NfsRequestFactory.class);

    /**
     * Decodes the arguments of one call. The stream must be positioned at the procedure's
     * arguments, since every constructor begins by reading the file handle. For READ, for example,
     * it reads the handle, a 64-bit offset and a 32-bit count, then returns a READ3Request. If
     * decoding fails partway, the stream may be left partly consumed.
     */
    public static RequestWithHandle createRequest(Nfs3Constant.NFSPROC3 nfsproc3, XDR xdr)
    {
        // Stays null when no case matches or a constructor throws, so the caller gets the same
        // null in both situations.
        RequestWithHandle request = null;
        try
        {
            // Switching on a null procedure throws NullPointerException, which the IOException
            // catch below does not handle.
            switch (nfsproc3)
            {
                case GETATTR:
                    request = new GETATTR3Request(xdr);
                    break;

                case SETATTR:
                    request = new SETATTR3Request(xdr);
                    break;

                case LOOKUP:
                    request = new LOOKUP3Request(xdr);
                    break;

                case ACCESS:
                    request = new ACCESS3Request(xdr);
                    break;

                case READLINK:
                    request = new READLINK3Request(xdr);
                    break;

                case READ:
                    request = new READ3Request(xdr);
                    break;

                case WRITE:
                    request = new WRITE3Request(xdr);
                    break;

                case CREATE:
                    request = new CREATE3Request(xdr);
                    break;

                case MKDIR:
                    request = new MKDIR3Request(xdr);
                    break;

                case SYMLINK:
                    request = new SYMLINK3Request(xdr);
                    break;

                case MKNOD:
                    request = new MKNOD3Request(xdr);
                    break;

                case REMOVE:
                    request = new REMOVE3Request(xdr);
                    break;

                case RMDIR:
                    request = new RMDIR3Request(xdr);
                    break;

                case RENAME:
                    request = new RENAME3Request(xdr);
                    break;

                case LINK:
                    request = new LINK3Request(xdr);
                    break;

                case READDIR:
                    request = new READDIR3Request(xdr);
                    break;

                case READDIRPLUS:
                    request = new READDIRPLUS3Request(xdr);
                    break;

                case FSSTAT:
                    request = new FSSTAT3Request(xdr);
                    break;

                case FSINFO:
                    request = new FSINFO3Request(xdr);
                    break;

                case PATHCONF:
                    request = new PATHCONF3Request(xdr);
                    break;

                case COMMIT:
                    request = new COMMIT3Request(xdr);
                    break;

                // A procedure without a case reads nothing from the stream and leads to a null
                // return.
                default:
                    break;
            }
        }
        catch (IOException e)
        {
            // Only IOException is caught, for example a file handle that fails to deserialize. It
            // is logged and null is returned instead of the exception. Any other exception from a
            // constructor still reaches the caller.
            _log.error("Error creating NFS3Request {}", e);
        }
        return request;
    }

    /**
     * Builds the reply for a failed procedure without touching any stream. Each response gets the
     * given status, and every other constructor argument is null, so no attributes or data go back
     * with the error.
     */
    public static NFS3Response createErrorResponse(Nfs3Constant.NFSPROC3 nfsproc3, Nfs3Status nfs3Status)
    {
        NFS3Response response = null;
        switch (nfsproc3)
        {
            // GETATTR's response takes the status alone, unlike every other case here.
            case GETATTR:
                response = new GETATTR3Response(nfs3Status);
                break;

            case SETATTR:
                response = new SETATTR3Response(nfs3Status, null);
                break;

            case LOOKUP:
                response = new LOOKUP3Response(nfs3Status, null);
                break;

            case ACCESS:
                response = new ACCESS3Response(nfs3Status, null);
                break;

            case READLINK:
                response = new READLINK3Response(nfs3Status, null);
                break;

            case READ:
                response = new READ3Response(nfs3Status, null);
                break;

            case WRITE:
                response = new WRITE3Response(nfs3Status, null);
                break;

            case CREATE:
                response = new CREATE3Response(nfs3Status, null);
                break;

            case MKDIR:
                response = new MKDIR3Response(nfs3Status, null);
                break;

            case SYMLINK:
                response = new SYMLINK3Response(nfs3Status, null);
                break;

            case MKNOD:
                response = new MKNOD3Response(nfs3Status, null);
                break;

            case RMDIR:
                response = new RMDIR3Response(nfs3Status, null);
                break;

            case REMOVE:
                response = new REMOVE3Response(nfs3Status, null);
                break;

            // RENAME and LINK pass two null extra arguments where the other procedures pass one.
            case RENAME:
                response = new RENAME3Response(nfs3Status, null, null);
                break;

            case LINK:
                response = new LINK3Response(nfs3Status, null, null);
                break;

            case READDIR:
                response = new READDIR3Response(nfs3Status, null);
                break;

            case READDIRPLUS:
                response = new READDIRPLUS3Response(nfs3Status, null);
                break;

            case FSSTAT:
                response = new FSSTAT3Response(nfs3Status, null);
                break;

            case FSINFO:
                response = new FSINFO3Response(nfs3Status, null);
                break;

            case PATHCONF:
                response = new PATHCONF3Response(nfs3Status, null);
                break;

            case COMMIT:
                response = new COMMIT3Response(nfs3Status, null);
                break;

            // An unlisted procedure gets no response object, so the caller receives null.
            default:
                break;
        }

        return response;
    }
}
