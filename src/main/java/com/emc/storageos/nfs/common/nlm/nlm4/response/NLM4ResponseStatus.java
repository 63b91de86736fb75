/*
 * Common base for NLM4 replies whose body is a cookie followed by a status integer; subclasses add
 * fields by calling its serialize first and then writing their own.
 */
package com.emc.storageos.nfs.common.nlm.nlm4.response;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4NetObj;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Status;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.google.common.base.Preconditions;

public abstract class NLM4ResponseStatus extends NLM4Response {
    protected final NLM4Status _stat;

    public NLM4Status getStat() { return _stat; }

    public NLM4ResponseStatus(NLM4NetObj cookie, NLM4Status stat) {
        super(cookie);
        // A null cookie or status throws IllegalArgumentException, but only after super(cookie)
        // has already run.
        Preconditions.checkArgument(cookie != null);
        Preconditions.checkArgument(stat != null);
        _stat = stat;
    }

    @Override
    public XDR serialize(XDR out) {
        // The parent's output comes first and the status integer follows it, so subclass fields
        // land after both.
        super.serialize(out);
        out.writeInt(_stat.getValue());

        return out;
    }
}
