/*
 * Describes the holder of an NLM version 4 byte-range lock and serializes it in XDR order:
 * exclusive flag, svid, owner handle, offset, length. fromByteRangeLock rebuilds a holder from a
 * lock request by decoding the requester bytes as NLM4Lock.CallerInfo text.
 */
package com.emc.storageos.nfs.common.nlm.nlm4;

import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.nlm4.ByteRangeLockRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NLM4Holder {

    private static final Logger _log = LoggerFactory.getLogger(NLM4Holder.class);

    private final boolean _exclusive;
    private final int _svid;
    private final NLM4NetObj _oh;
    private final long _offset;
    private final long _length;

    public NLM4Holder(boolean exclusive, int svid, NLM4NetObj oh, long offset, long length) {
        _exclusive = exclusive;
        _svid = svid;
        _oh = oh;
        _offset = offset;
        _length = length;
    }

    public XDR serialize(XDR out) {
        out.writeBoolean(_exclusive);
        out.writeInt(_svid);
        _oh.serialize(out);
        out.writeLongAsHyper(_offset);
        out.writeLongAsHyper(_length);
        return out;
    }

    public static NLM4Holder fromByteRangeLock(ByteRangeLockRequest lock) {
        // The requester buffer is parsed as CallerInfo's semicolon-separated key:value text. A
        // null result from a bad owner handle would make getSvid below throw.
        NLM4Lock.CallerInfo callerInfo = NLM4Lock.CallerInfo.deserialize(lock.getRequester());
        _log.debug("Deserialized callerInfo as: {}", callerInfo);
        NLM4Holder holder = new NLM4Holder(lock.isExclusive(), callerInfo.getSvid(),
                callerInfo.getOh(), lock.getOffset(), lock.getLength());
        return holder;
    }
}
