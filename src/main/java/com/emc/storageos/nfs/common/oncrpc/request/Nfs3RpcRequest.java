/*
 * Wraps an NFSv3 call. The base constructor first builds the security handler from the call. This
 * constructor then maps the RPC procedure number to an NFSPROC3 value and decodes the arguments
 * into an NFS request. When the handler requires it, the arguments are unwrapped before decoding.
 * If authentication did not succeed or unwrapping throws, no request is decoded, and
 * getNfs3Request returns null.
 */
package com.emc.storageos.nfs.common.oncrpc.request;

import com.emc.storageos.nfs.common.nfs.nfs3.FileHandle;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Constant;
import com.emc.storageos.nfs.common.nfs.nfs3.request.NfsRequestFactory;
import com.emc.storageos.nfs.common.nfs.nfs3.request.RequestWithHandle;
import com.emc.storageos.nfs.common.oncrpc.RpcCall;
import com.emc.storageos.nfs.common.oncrpc.RpcInfo;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Nfs3RpcRequest extends RpcRequest {
    private static final Logger _log = LoggerFactory.getLogger(Nfs3RpcRequest.class);

    /**
     * Set only at the end of a successful constructor; otherwise it stays null.
     */
    RequestWithHandle nfs3Request;
    final Nfs3Constant.NFSPROC3 nfs3proc;

    public Nfs3RpcRequest(RpcInfo rpcInfo) {
        super(rpcInfo);
        RpcCall rpcCall = (RpcCall)rpcInfo.header();
        nfs3proc = Nfs3Constant.NFSPROC3.fromValue(rpcCall.getProcedure());

        XDR decryptedXDR = null;
        // A call its security handler refused is denied with its arguments unread: under krb5i and
        // krb5p there is no context to unwrap them with.
        if (securityHandler.getAuthStatus() != SecurityHandler.AuthStatus.AUTH_OK) {
            return;
        }
        // With unwrapping, the arguments are decoded from the unwrapped XDR and not from the raw
        // payload.
        if (securityHandler.isUnwrapRequired()) {
            try {
                decryptedXDR = securityHandler.unwrap(rpcPayload);
            } catch (IOException e) {
                e.printStackTrace();
                _log.error("Decrypting the rpcPayload failed. {}", securityHandler);
                // Returns with nfs3Request left null, so the call carries no decoded arguments.
                return;
            }

            nfs3Request = NfsRequestFactory.createRequest(nfs3proc, decryptedXDR);
        } else {
            nfs3Request = NfsRequestFactory.createRequest(nfs3proc, new XDR(rpcPayload));
        }
    }

    @Override
    public FileHandle getFileHandle() {
        return nfs3Request.getHandle();
    }

    public RequestWithHandle getNfs3Request() {
        return nfs3Request;
    }

    public Nfs3Constant.NFSPROC3 getNfs3proc() {
        return nfs3proc;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // The request's text follows the procedure with no separator, and reads "null" when
        // nothing was decoded.
        sb.append(super.toString())
                .append(" Proc:").append(nfs3proc).append(nfs3Request);

        return sb.toString();
    }
}
