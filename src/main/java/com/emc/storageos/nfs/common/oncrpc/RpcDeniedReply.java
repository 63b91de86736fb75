/*
 * Models the denied form of an RPC reply, written by servers that reject a call and read by
 * clients through RpcReply.read. The verifier is fixed to VERIFIER_NONE and never written, because
 * a rejected reply carries no verifier on the wire.
 */
package com.emc.storageos.nfs.common.oncrpc;

import com.emc.storageos.nfs.common.oncrpc.security.Verifier;

/**
 * Denied reply header: xid, REPLY, MSG_DENIED, reject_stat. The caller appends the rest: the low
 * and high versions for RPC_MISMATCH, the auth_stat for AUTH_ERROR.
 */
public class RpcDeniedReply extends RpcReply {

    public enum RejectState {
        RPC_MISMATCH(0),
        AUTH_ERROR(1);

        private final int _value;

        private RejectState(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Position lookup: 0 gives RPC_MISMATCH, 1 gives AUTH_ERROR, and any other number throws
         * IllegalArgumentException.
         */
        public static RejectState fromValue(int value) {
            if (value < 0 || value >= values().length) {
                throw new IllegalArgumentException("Invalid reject state " + value);
            }
            return values()[value];
        }
    }

    private final RejectState _rejectState;

    public RpcDeniedReply(int xid, RejectState rejectState) {
        super(xid, ReplyState.MSG_DENIED, Verifier.VERIFIER_NONE);
        _rejectState = rejectState;
    }

    /**
     * Consumes only the reject state; the versions for RPC_MISMATCH and the auth_stat for
     * AUTH_ERROR stay in the XDR for the caller.
     */
    static RpcDeniedReply read(int xid, XDR xdr) {
        return new RpcDeniedReply(xid, RejectState.fromValue(xdr.readInt()));
    }

    public RejectState getRejectState() {
        return _rejectState;
    }

    @Override
    public XDR write(XDR xdr) {
        xdr.writeInt(_xid);
        xdr.writeInt(_messageType.getValue());
        xdr.writeInt(_replyState.getValue());
        xdr.writeInt(_rejectState.getValue());
        return xdr;
    }

    @Override
    public String toString() {
        return "xid:" + _xid + " " + _replyState + " " + _rejectState;
    }
}
