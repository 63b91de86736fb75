package com.emc.storageos.nfs.common.oncrpc.security;

import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * AUTH_NONE verifier: an empty body. On read, any body is skipped.
 */
public class VerifierNone extends Verifier {

    public VerifierNone() {
        super(AuthFlavor.AUTH_NONE);
    }

    @Override
    public void read(XDR xdr) {
        xdr.readVariableOpaque();
    }

    @Override
    public void write(XDR xdr) {
        xdr.writeInt(0);
    }
}
