package com.emc.storageos.nfs.common.oncrpc.security;

import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * AUTH_NONE credential: an empty body. On read, any body is skipped.
 */
public class CredentialsNone extends Credentials {

    public CredentialsNone() {
        super(AuthFlavor.AUTH_NONE);
        mCredentialsLength = 0;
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
