package com.emc.storageos.nfs.common.oncrpc.security;

/**
 * Security helper for instantiating the relevant security handler
 *
 */
public class SecurityHelper {

    /**
     * Retrieve the relevant security handler from the RPC request, based on the security flavor.
     * Falls back to AUTH_NONE for any other credentials.
     * 
     * @return {@link SecurityHandler}
     */
    public static SecurityHandler getSecurityHandler(SecurityHandler.SecurityHandlerArgs securityHandlerArgs)
            throws IllegalArgumentException {

        Credentials credentials = securityHandlerArgs.getRpcCall().getCredential();

        if (credentials instanceof CredentialsSys) {
            return new SysSecurityHandler(securityHandlerArgs);
        } else if (credentials instanceof CredentialsGSS) {
            return new GSSSecurityHandler(securityHandlerArgs);
        } else {
            return new NoneSecurityHandler(securityHandlerArgs);
        }
    }
}
