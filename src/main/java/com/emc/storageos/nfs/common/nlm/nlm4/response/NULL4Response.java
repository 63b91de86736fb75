/*
 * Empty reply to the NLM4 null procedure, which has no cookie and writes nothing to the stream.
 */
package com.emc.storageos.nfs.common.nlm.nlm4.response;

import com.emc.storageos.nfs.common.oncrpc.XDR;

public class NULL4Response extends NLM4Response{
    public NULL4Response() {
        super(null);
    }

    @Override
    public XDR serialize(XDR out) {
        // Intentionally empty
        return out;
    }
}
