/*
 * Parses an NSM stat request, which holds a single name read from XDR.
 */
package com.emc.storageos.nfs.common.nsm.nsm1.request;

import com.emc.storageos.nfs.common.nsm.nsm1.Nsm1Constants;
import com.emc.storageos.nfs.common.oncrpc.XDR;

public class STAT1Request {
    private final String _monName;

    public String getMonName() {
        return _monName;
    }

    public STAT1Request(XDR xdr) {
        _monName = xdr.readString();
        // The limit counts Java characters: a 1025-character name throws, while one of exactly
        // 1024 passes.
        if (_monName.length() > Nsm1Constants.MAX_STR_LEN) {
            throw new IllegalArgumentException("mon_name length cannot exceed " + Nsm1Constants.MAX_STR_LEN);
        }
    }
}
