/*
 * Reply to an NLM4 share request: the base cookie and status, followed by a sequence integer.
 */
package com.emc.storageos.nfs.common.nlm.nlm4.response;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4NetObj;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;

public class SHARE4Response extends NLM4ResponseStatus {
    private final int _sequence;

    public SHARE4Response(NLM4NetObj cookie, NLM4Status stat, int sequence) {
        super(cookie, stat);
        _sequence = sequence;
    }

    @Override
    public XDR serialize(XDR out) {
        super.serialize(out);

        // The sequence goes last, after the base fields, and is written as given with no range
        // check.
        out.writeInt(_sequence);

        return out;
    }
}
