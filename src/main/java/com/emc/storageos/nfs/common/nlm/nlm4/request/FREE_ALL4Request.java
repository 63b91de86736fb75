/*
 * Reads a client name and state integer from XDR for the free-all procedure; it extends no request
 * base, so no cookie or client address is read.
 */
package com.emc.storageos.nfs.common.nlm.nlm4.request;

import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.google.common.base.Preconditions;

/**
 * NLM4 protocol request to Free all procedure.
 */
public class FREE_ALL4Request {

    /**
     * the client name, at most LM_MAXSTRLEN (1024) characters
     */
    private String _name;
    /**
     * the client state
     */
    private int _state;

    public void deserialize (XDR xdr) {
        this._name = xdr.readString();
        this._state = xdr.readInt();
        // Checked after both reads: a name over 1024 characters fails with
        // IllegalArgumentException only once the state has been consumed.
        Preconditions.checkArgument(_name.length() <= 1024,
                "name length %s is longer than LM_MAXSTRLEN %s",
                new Object[] { Integer.valueOf(_name.length()), Integer.valueOf(1024) });
    }

    @Override
    public String toString () {
        final StringBuilder sb = new StringBuilder("FREE_ALL4Request{");
        sb.append("_name='").append(_name).append('\'');
        sb.append(", _state=").append(_state);
        sb.append('}');
        return sb.toString();
    }
}
