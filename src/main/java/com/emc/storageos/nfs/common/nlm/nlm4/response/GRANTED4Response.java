/*
 * Reply to an NLM4 granted call, built either from its fields or by reading a cookie and then a
 * status integer from an XDR stream.
 */
package com.emc.storageos.nfs.common.nlm.nlm4.response;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4NetObj;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

public class GRANTED4Response extends NLM4ResponseStatus {
    public GRANTED4Response(NLM4NetObj cookie, NLM4Status stat) {
        super(cookie, stat);
    }

    /**
     * Reads in the same order the base serialize writes, cookie then status; a null status from
     * fromValue would make the constructor throw IllegalArgumentException.
     */
    public static GRANTED4Response deserialize(XDR xdr) {
        NLM4NetObj cookie = NLM4NetObj.deserialize(xdr);
        NLM4Status status = NLM4Status.fromValue(xdr.readInt());
        return new GRANTED4Response(cookie, status);
    }
}
