/*
 * Null-procedure reply with no body; serialize returns the stream untouched.
 */
package com.emc.storageos.nfs.common.nsm.nsm1.response;

import com.emc.storageos.nfs.common.oncrpc.XDR;

public class NULL1Response extends NSMResponse{

    @Override
    public XDR serialize(XDR inXdr) {
        return inXdr;
    }

}
