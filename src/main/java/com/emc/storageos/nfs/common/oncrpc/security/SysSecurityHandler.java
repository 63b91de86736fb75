/*
 * Handles AUTH_SYS calls by resolving the uid and gid carried in the RPC credential against the
 * export's mount options and the tenant that owns the export. The constructor sets AUTH_OK,
 * checkTenantAuth can only move the status to AUTH_BADCRED or AUTH_REJECTEDCRED, and writeHeader
 * reads that status to write an accepted or a denied reply. checkTenantAuth therefore has to run
 * before writeHeader for its checks to show in the reply. getUser and getGroup prefer the export's
 * anonymous user or group, then treat id 0 specially, and otherwise map the id to a name within
 * the export's tenant.
 */
package com.emc.storageos.nfs.common.oncrpc.security;

import com.emc.storageos.nfs.common.mount.MountOptions;
import com.emc.storageos.nfs.common.oncrpc.RpcAcceptedReply;
import com.emc.storageos.nfs.common.oncrpc.RpcDeniedReply;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.request.RpcRequest;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;

import java.net.InetAddress;

/**
 * Security handler for AUTH_SYS security flavor
 */
public class SysSecurityHandler extends SecurityHandler {

    /**
     * Taken from the handler arguments and used for the per-tenant id-to-name lookups.
     */
    private final TenantUserGroupMapper _tenantUserGroupMapper;

    private final CredentialsSys _credentialsSys;

    /**
     * This initial value is always replaced by AUTH_OK in the constructor.
     */
    private AuthStatus _authStatus = AuthStatus.AUTH_BADCRED;

    public SysSecurityHandler(SecurityHandlerArgs securityHandlerArgs) {

        super.securityHandlerArgs = securityHandlerArgs;

        // The cast throws if the credential is not CredentialsSys; SecurityHelper only builds this
        // handler when it is.
        _credentialsSys = (CredentialsSys) securityHandlerArgs.getRpcCall().getCredential();
        _tenantUserGroupMapper = securityHandlerArgs.getTenantUserGroupMap();
        _authStatus = AuthStatus.AUTH_OK;
    }

    @Override
    public void writeHeader(RpcRequest rpcRequest, XDR outXdr) {

        // A failed status produces a denied reply followed by the status code; AUTH_OK produces an
        // accepted reply.
        if (_authStatus != AuthStatus.AUTH_OK) {

            // Create a denied reply reject state with AuthStatus
            RpcDeniedReply rdr = new RpcDeniedReply(rpcRequest.getXid(), RpcDeniedReply.RejectState.AUTH_ERROR);
            rdr.write(outXdr);
            outXdr.writeInt(getAuthStatus().getValue());

            _log.debug("Auth_Sys Authentication failed with auth status {}", getAuthStatus());

        } else {

            //Create an accepted reply for Success case
            RpcAcceptedReply reply =
                    RpcAcceptedReply.getAcceptInstance(rpcRequest.getXid(), getVerifier());

            reply.write(outXdr);
        }

    }

    @Override
    public String getUser(String exportId, InetAddress client) {

        ExportsService exportsService = ExportsService.getInstance();
        MountOptions mountOptions = exportsService.getMountOptionsByExportId(exportId, client);

        // A non-empty anonymous user replaces the credential completely, for root as well as for
        // any other uid.
        if (mountOptions.getAnonUser() != null && !mountOptions.getAnonUser().isEmpty()) {
            return mountOptions.getAnonUser();
        }

        // for auth sys map the uid from the credential to a user name, root is squashed to the root user
        // mapping is done relative to the tenant which owns the export

        if (_credentialsSys.getUID() == 0) {

            // Uid 0 never goes through the tenant mapping; it becomes the export's configured root
            // user, which may be null.
            _log.info("Root squashed to " + mountOptions.getRootUser() + " MountOptions : " + mountOptions);
            return mountOptions.getRootUser();
        } else {
            String tenant = ExportsService.getInstance().getTenantByExportId(exportId);
            // Returns whatever the mapper gives, including null for a uid the tenant does not
            // know; checkTenantAuth rejects that uid.
            return _tenantUserGroupMapper.getUsernameById(tenant, _credentialsSys.getUID());
        }
    }

    @Override
    public String getGroup(String exportId, InetAddress client) {

        ExportsService exportsService = ExportsService.getInstance();
        MountOptions mountOptions = exportsService.getMountOptionsByExportId(exportId, client);

        // As in getUser, a non-empty anonymous group overrides the credential's gid.
        if (mountOptions.getAnonGroup() != null && !mountOptions.getAnonGroup().isEmpty()) {
            return mountOptions.getAnonGroup();
        }

        // Unlike uid 0, which maps to the root user, gid 0 yields no group name.
        if (_credentialsSys.getGID() == 0) {
            return null;
        } else {
            String tenant = ExportsService.getInstance().getTenantByExportId(exportId);
            return _tenantUserGroupMapper.getGroupnameById(tenant, _credentialsSys.getGID());
        }
    }

    @Override
    public void checkTenantAuth(String exportId, InetAddress client) {
 
    	ExportsService exportsService = ExportsService.getInstance();
    	MountOptions mountOptions = exportsService.getMountOptionsByExportId(exportId, client);
    	String tenant = ExportsService.getInstance().getTenantByExportId(exportId);
	    // An export with no owning tenant fails as a bad credential before any uid check is made.
	    if(tenant == null){
    		_authStatus = AuthStatus.AUTH_BADCRED;
    		return;
    	}
        if (_credentialsSys.getUID() == 0) {    
        	// Root is rejected if the root user is null or only whitespace, for example "  ", or
        	// if the mount options do not allow AUTH_SYS.
        	if(mountOptions.getRootUser() == null || mountOptions.getRootUser().trim().isEmpty() || !mountOptions.isAuthSys()){
        		_authStatus = AuthStatus.AUTH_REJECTEDCRED;
        	}
        	// Logged at warn level for every uid 0 check, accepted or not.
        	_log.warn("For export: {} and uid=0 authStatus={}", 
        			ExportsService.getInstance().getExportEntryByExportId(exportId).getPath(), _authStatus);
        	return;
        }
        else{
        	// The two checks are independent, and either one rejects. Nothing here resets the
        	// status to AUTH_OK, so calling this again cannot undo an earlier rejection.
        	if (_tenantUserGroupMapper.getUsernameById(tenant, _credentialsSys.getUID()) == null) {		
        		_authStatus = AuthStatus.AUTH_REJECTEDCRED;
        	}
        	if(!mountOptions.isAuthSys()){
        		_authStatus = AuthStatus.AUTH_REJECTEDCRED;
        	}
        }
    }
    
    @Override
    public boolean shouldSilentlyDrop() {
    	
    	return false;
    }

    @Override
    public VerifierNone getVerifier() {
        return new VerifierNone();
    }

    /**
     * The raw uid from the credential, before any anonymous or root mapping.
     */
    public int getUid() {

        return _credentialsSys.getUID();
    }

    public int getGid() {

        return _credentialsSys.getGID();
    }

    @Override
    public AuthStatus getAuthStatus() {

        return _authStatus;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append(" SysSecurity: ").append(" AuthStatus:").append(_authStatus).append(" Uid:").append(_credentialsSys.getUID())
                .append(" Gid:").append(_credentialsSys.getGID());

        return sb.toString();
    }
}
