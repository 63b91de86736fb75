/*
 * Stat reply holding a result code and a state number, written after whatever the parent response
 * writes.
 */
package com.emc.storageos.nfs.common.nsm.nsm1.response;

import com.emc.storageos.nfs.common.oncrpc.XDR;

public class STAT1Response extends NSMResponse {

    private int _res;

    private int _state;

    public int getRes() {
        return _res;
    }

    public int getState() {
        return _state;
    }

    public STAT1Response(int res, int state) {
        _res = res;
        _state = state;
    }

    @Override
    public XDR serialize(XDR xdr) {
        // The parent's output comes first, then res and state as two XDR integers in that order.
        xdr = super.serialize(xdr);

        xdr.writeInt(_res);
        xdr.writeInt(_state);

        return xdr;
    }

}
