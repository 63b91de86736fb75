package com.emc.storageos.nfs.common.oncrpc.security;

import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * An opaque_auth of RFC 5531: a flavor and a body. read and write handle the body with its length,
 * the flavor is read and written by the callers.
 */
public abstract class RpcAuthInfo {

    public enum AuthFlavor {
        AUTH_NONE(0),
        AUTH_SYS(1),
        AUTH_SHORT(2),
        AUTH_DH(3),
        RPCSEC_GSS(6);

        private final int _value;

        private AuthFlavor(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        public static AuthFlavor fromValue(int value) {
            for (AuthFlavor v : values()) {
                if (v._value == value) {
                    return v;
                }
            }
            throw new IllegalArgumentException("Invalid AuthFlavor value " + value);
        }
    }

    private final AuthFlavor _flavor;

    protected RpcAuthInfo(AuthFlavor flavor) {
        _flavor = flavor;
    }

    /**
     * Reads the length and the body.
     */
    public abstract void read(XDR xdr);

    /**
     * Writes the length and the body.
     */
    public abstract void write(XDR xdr);

    public AuthFlavor getFlavor() {
        return _flavor;
    }

    @Override
    public String toString() {
        return "(AuthFlavor:" + _flavor + ")";
    }
}
