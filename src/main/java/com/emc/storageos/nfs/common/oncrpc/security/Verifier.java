package com.emc.storageos.nfs.common.oncrpc.security;

import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * The verifier of an RPC call or reply.
 */
public abstract class Verifier extends RpcAuthInfo {

    public static final VerifierNone VERIFIER_NONE = new VerifierNone();

    protected Verifier(AuthFlavor flavor) {
        super(flavor);
    }

    /**
     * Reads the flavor and builds the matching verifier: RPCSEC_GSS, or AUTH_NONE for any other
     * flavor (its body is skipped).
     */
    public static Verifier readFlavorAndVerifier(XDR xdr) {
        AuthFlavor flavor;
        int value = xdr.readInt();
        try {
            flavor = AuthFlavor.fromValue(value);
        } catch (IllegalArgumentException e) {
            flavor = null;
        }
        Verifier verifier;
        if (flavor == AuthFlavor.RPCSEC_GSS) {
            verifier = new VerifierGSS();
        } else {
            verifier = new VerifierNone();
        }
        verifier.read(xdr);
        return verifier;
    }

    public static void writeFlavorAndVerifier(Verifier verifier, XDR xdr) {
        xdr.writeInt(verifier.getFlavor().getValue());
        verifier.write(xdr);
    }
}
