/*
 * Reply to an NLM4 test request, which reports a status and, for a denied lock, who holds it. The
 * constructor requires a holder when the status is NLM4_DENIED. Serialize writes the cookie and
 * status itself, then appends the holder for any status other than NLM4_GRANTED.
 */
package com.emc.storageos.nfs.common.nlm.nlm4.response;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Holder;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4NetObj;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.google.common.base.Preconditions;

public class TEST4Response extends NLM4ResponseStatus {
    private final NLM4Holder _holder;

    public TEST4Response(NLM4NetObj cookie, NLM4Status status, NLM4Holder holder) {
        super(cookie, status);
        // Only NLM4_DENIED makes the holder mandatory; every other status accepts a null holder.
        if(status == NLM4Status.NLM4_DENIED) {
            Preconditions.checkArgument(holder != null, "lock holder cannot be null for status %s", status);
        }
        _holder = holder;
    }

    @Override
    public XDR serialize(XDR out) {
        // The cookie is written directly rather than through the base serialize; each switch
        // branch then writes the status.
        this._cookie.serialize(out);

        // The lock holder follows the status only when the lock is not granted.
        switch(_stat) {
            case NLM4_GRANTED:
                out.writeInt(_stat.getValue());
                break;
            default:
                out.writeInt(_stat.getValue());
                // A holder is written only when present, so a non-granted status built without a
                // holder emits just the cookie and status.
                if (_holder != null) {
                    _holder.serialize(out);
                }
                break;
        }
        return out;
    }
}
