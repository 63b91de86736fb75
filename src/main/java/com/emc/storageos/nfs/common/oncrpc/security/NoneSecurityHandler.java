/*
 * Decides once, at construction, whether an AUTH_NONE call is let through: only the NFSv3 NULL
 * procedure gets AUTH_OK, and any other procedure keeps AUTH_REJECTEDCRED. writeHeader turns that
 * stored status into either an accepted reply carrying an empty verifier or a denied AUTH_ERROR
 * reply. The user, group and tenant hooks grant nothing and change nothing, so the status set in
 * the constructor is the only gate.
 */
package com.emc.storageos.nfs.common.oncrpc.security;

import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Constant;
import com.emc.storageos.nfs.common.oncrpc.RpcAcceptedReply;
import com.emc.storageos.nfs.common.oncrpc.RpcCall;
import com.emc.storageos.nfs.common.oncrpc.RpcDeniedReply;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.request.RpcRequest;

import java.net.InetAddress;

/**
 * Security handler for AUTH_NONE security flavor
 */
public class NoneSecurityHandler extends SecurityHandler {

    /**
     * Starts as rejected so that every procedure except NULL is refused without any further check.
     */
    private AuthStatus _authStatus = AuthStatus.AUTH_REJECTEDCRED;

    public NoneSecurityHandler(SecurityHandlerArgs securityHandlerArgs) {
        super.securityHandlerArgs = securityHandlerArgs;

        RpcCall rpcCall = securityHandlerArgs.getRpcCall();

        // only the NULL procedure is accepted without credentials
        if (rpcCall.getProcedure() == Nfs3Constant.NFSPROC3.NULL.getValue()) {
            _authStatus = AuthStatus.AUTH_OK;
        }
    }

    @Override
    public void writeHeader(RpcRequest rpcRequest, XDR outXdr) {

        // On failure the status code is written right after the denied reply, so it follows the
        // AUTH_ERROR reject state in the output.
        if (_authStatus != AuthStatus.AUTH_OK) {

            // Create a denied reply reject state with AuthStatus
            RpcDeniedReply rdr = new RpcDeniedReply(rpcRequest.getXid(), RpcDeniedReply.RejectState.AUTH_ERROR);
            rdr.write(outXdr);
            outXdr.writeInt(getAuthStatus().getValue());

            _log.debug("Auth_None Authentication failed with auth status {}", getAuthStatus());

        } else {

            //Create an accepted reply for Success case
            RpcAcceptedReply reply =
                    RpcAcceptedReply.getAcceptInstance(rpcRequest.getXid(), getVerifier());

            reply.write(outXdr);
        }

    }

    @Override
    public String getUser(String exportId, InetAddress client) {

        // for auth none always return null
        return null;
    }

    @Override
    public String getGroup(String exportId, InetAddress client) {

        // for auth none always return null
        return null;
    }
    
    /**
     * Never touches _authStatus, so export tenancy cannot change the outcome for AUTH_NONE calls.
     */
    @Override
    public void checkTenantAuth(String filePath, InetAddress client){
    	// NOTE: auth none always allowed
    	return;
    }
    
    @Override
    public boolean shouldSilentlyDrop() {
    	
    	return false;
    }

    @Override
    public AuthStatus getAuthStatus() {
        return _authStatus;
    }

    @Override
    public VerifierNone getVerifier() {
        // A new verifier is built on each call; it is what the accepted reply in writeHeader
        // carries.
        return new VerifierNone();
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append(" NoneSecurity: ").append(" AuthStatus:").append(_authStatus);

        return sb.toString();
    }

}
