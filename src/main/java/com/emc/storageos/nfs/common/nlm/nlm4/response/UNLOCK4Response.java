/*
 * Reply to an NLM4 unlock request, carrying only the cookie and status that the base class
 * validates and writes.
 */
package com.emc.storageos.nfs.common.nlm.nlm4.response;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4NetObj;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Status;

public class UNLOCK4Response extends NLM4ResponseStatus {
    public UNLOCK4Response(NLM4NetObj cookie, NLM4Status stat) {
        super(cookie, stat);
    }
}
