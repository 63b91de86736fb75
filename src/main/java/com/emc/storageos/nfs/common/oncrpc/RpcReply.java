package com.emc.storageos.nfs.common.oncrpc;

import com.emc.storageos.nfs.common.oncrpc.security.Verifier;

/**
 * The header of an RPC reply: xid, REPLY, then accepted or denied.
 */
public abstract class RpcReply extends RpcMessage {

    public enum ReplyState {
        MSG_ACCEPTED(0),
        MSG_DENIED(1);

        private final int _value;

        private ReplyState(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        public static ReplyState fromValue(int value) {
            if (value < 0 || value >= values().length) {
                throw new IllegalArgumentException("Invalid reply state " + value);
            }
            return values()[value];
        }
    }

    protected final ReplyState _replyState;
    protected final Verifier _verifier;

    protected RpcReply(int xid, ReplyState state, Verifier verifier) {
        super(xid, Type.RPC_REPLY);
        _replyState = state;
        _verifier = verifier;
    }

    /**
     * Reads a reply header up to and including its status, leaving the XDR at the result. The
     * accepted result follows only when the accept state is SUCCESS.
     */
    public static RpcReply read(XDR xdr) {
        int xid = xdr.readInt();
        Type type = Type.fromValue(xdr.readInt());
        if (type != Type.RPC_REPLY) {
            throw new IllegalArgumentException("Message type is expected to be " + Type.RPC_REPLY + " but got " + type);
        }
        ReplyState state = ReplyState.fromValue(xdr.readInt());
        if (state == ReplyState.MSG_ACCEPTED) {
            return RpcAcceptedReply.read(xid, xdr);
        }
        return RpcDeniedReply.read(xid, xdr);
    }

    public ReplyState getState() {
        return _replyState;
    }

    public Verifier getVerifier() {
        return _verifier;
    }
}
