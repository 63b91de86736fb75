/*
 * Parses an NSM notify message: a name capped at MAX_STR_LEN characters, followed by a state
 * integer; toString renders both as text.
 */
package com.emc.storageos.nfs.common.nsm.nsm1.request;

import com.emc.storageos.nfs.common.nsm.nsm1.Nsm1Constants;
import com.emc.storageos.nfs.common.oncrpc.XDR;

public class NOTIFY1Request {
    private final String _monName;

    private final int _state;

    public String getMonName() {
        return _monName;
    }

    public int getState() {
        return _state;
    }

    public NOTIFY1Request(XDR xdr) {
        _monName = xdr.readString();
        // A name over 1024 characters throws IllegalArgumentException before the state integer is
        // read.
        if (_monName.length() > Nsm1Constants.MAX_STR_LEN) {
            throw new IllegalArgumentException("mon_name length cannot exceed " + Nsm1Constants.MAX_STR_LEN);
        }

        _state = xdr.readInt();
    }

    /**
     * Produces, for example, "monName: x state: 3".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("monName: ").append(_monName).append(" state: ").append(_state);

        return sb.toString();
    }
}
