package com.emc.storageos.nfs.common.oncrpc.security;

import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * The credential of an RPC call.
 */
public abstract class Credentials extends RpcAuthInfo {

    /**
     * Length of the body as read from or written to the wire.
     */
    protected int mCredentialsLength;

    protected Credentials(AuthFlavor flavor) {
        super(flavor);
    }

    public int getCredentialsLength() {
        return mCredentialsLength;
    }

    /**
     * Reads the flavor and builds the matching credential: AUTH_SYS, RPCSEC_GSS, or AUTH_NONE for
     * any other flavor (its body is skipped).
     */
    public static Credentials readFlavorAndCredentials(XDR xdr) {
        AuthFlavor flavor;
        int value = xdr.readInt();
        try {
            flavor = AuthFlavor.fromValue(value);
        } catch (IllegalArgumentException e) {
            flavor = null;
        }
        Credentials credentials;
        if (flavor == AuthFlavor.AUTH_SYS) {
            credentials = new CredentialsSys();
        } else if (flavor == AuthFlavor.RPCSEC_GSS) {
            credentials = new CredentialsGSS();
        } else {
            credentials = new CredentialsNone();
        }
        credentials.read(xdr);
        return credentials;
    }

    public static void writeFlavorAndCredentials(Credentials credentials, XDR xdr) {
        xdr.writeInt(credentials.getFlavor().getValue());
        credentials.write(xdr);
    }
}
