/*
 * Wraps an NLM netobj, an opaque byte string of at most 1024 bytes, read and written as XDR
 * variable opaque. Equality and hashing go by byte content, so two objects with the same bytes
 * work as the same map key. toString renders the bytes as hex.
 */
package com.emc.storageos.nfs.common.nlm.nlm4;

import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.util.StringUtils;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Arrays;

public class NLM4NetObj implements Serializable {

    private byte[] _opaque;

    public byte[] getOpaque() {
        return _opaque;
    }

    public NLM4NetObj(byte[] opaque) {
        Preconditions.checkArgument(opaque != null);
        Preconditions.checkArgument(opaque.length <= 1024,
                "opaque length %s is greater than NETOBJ_LENGTH %s", opaque.length, 1024);
        // The array is kept, not copied, so later changes by the caller show up here and in
        // hashCode.
        _opaque = opaque;
    }

    public static NLM4NetObj deserialize(XDR xdr) {
        // A received netobj longer than 1024 bytes fails the constructor check with
        // IllegalArgumentException.
        byte[] opaque = xdr.readVariableOpaque();
        return new NLM4NetObj(opaque);
    }

    public XDR serialize(XDR out) {
        out.writeVariableOpaque(_opaque);
        return out;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof NLM4NetObj) {
            NLM4NetObj other = (NLM4NetObj) obj;
            return Arrays.equals(_opaque, other._opaque);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(_opaque);
    }

    @Override
    public String toString() {
        return StringUtils.toHexString(_opaque);
    }
}
