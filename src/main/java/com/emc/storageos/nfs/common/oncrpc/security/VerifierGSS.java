/*
 * Carries an RPCSEC_GSS verifier token that is read from and written to XDR as variable-length
 * opaque data.
 */
package com.emc.storageos.nfs.common.oncrpc.security;

import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * Verifier implementation for GSS security flavor
 *
 */
public class VerifierGSS extends Verifier {

    /**
     * Stays null after the no-argument constructor until read or setToken supplies a token.
     */
    private byte[] _token;

    public VerifierGSS() {
        super(RpcAuthInfo.AuthFlavor.RPCSEC_GSS);
    }

    public VerifierGSS(byte[] token) {

        super(RpcAuthInfo.AuthFlavor.RPCSEC_GSS);
        this._token = token;
    }

    @Override
    public void read(XDR xdr) {

        _token = xdr.readVariableOpaque();
    }

    @Override
    public void write(XDR xdr) {

        xdr.writeVariableOpaque(_token);
    }

    public byte[] getToken() {
        return _token;
    }

    public void setToken(byte[] mToken) {
        this._token = mToken;
    }

}
