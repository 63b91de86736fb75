/*
 * Models the accepted form of an RPC reply, written by servers and read by clients. Servers create
 * one through getInstance or getAcceptInstance and call write, which stops after the accept state;
 * the caller then appends the procedure result. RpcReply.read hands over to read once it has
 * consumed the xid, the type and the reply state.
 */
package com.emc.storageos.nfs.common.oncrpc;

import com.emc.storageos.nfs.common.oncrpc.security.Verifier;

/**
 * Accepted reply header: xid, REPLY, MSG_ACCEPTED, verifier, accept_stat. A SUCCESS reply is
 * followed by the procedure result, PROG_MISMATCH by the low and high versions.
 */
public class RpcAcceptedReply extends RpcReply {

    public enum AcceptState {
        SUCCESS(0),
        PROG_UNAVAIL(1),
        PROG_MISMATCH(2),
        PROC_UNAVAIL(3),
        GARBAGE_ARGS(4),
        SYSTEM_ERR(5);

        private final int _value;

        private AcceptState(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Indexes values() by position. This works because the constants are declared with values
         * 0 to 5 in order; a number such as 6 or -1 throws instead of returning null.
         */
        public static AcceptState fromValue(int value) {
            if (value < 0 || value >= values().length) {
                throw new IllegalArgumentException("Invalid accept state " + value);
            }
            return values()[value];
        }
    }

    private final AcceptState _acceptState;

    /**
     * Package-private, so code outside the package creates instances only through the static
     * factories, which always set MSG_ACCEPTED.
     */
    RpcAcceptedReply(int xid, ReplyState state, Verifier verifier, AcceptState acceptState) {
        super(xid, state, verifier);
        _acceptState = acceptState;
    }

    public static RpcAcceptedReply getAcceptInstance(int xid, Verifier verifier) {
        return getInstance(xid, AcceptState.SUCCESS, verifier);
    }

    public static RpcAcceptedReply getInstance(int xid, AcceptState state, Verifier verifier) {
        return new RpcAcceptedReply(xid, ReplyState.MSG_ACCEPTED, verifier, state);
    }

    static RpcAcceptedReply read(int xid, XDR xdr) {
        // Reads the verifier and then the accept state, and stops; for PROG_MISMATCH the low and
        // high versions stay unread in the XDR.
        Verifier verifier = Verifier.readFlavorAndVerifier(xdr);
        AcceptState acceptState = AcceptState.fromValue(xdr.readInt());
        return new RpcAcceptedReply(xid, ReplyState.MSG_ACCEPTED, verifier, acceptState);
    }

    public AcceptState getAcceptState() {
        return _acceptState;
    }

    @Override
    public XDR write(XDR xdr) {
        xdr.writeInt(_xid);
        xdr.writeInt(_messageType.getValue());
        xdr.writeInt(_replyState.getValue());
        Verifier.writeFlavorAndVerifier(_verifier, xdr);
        xdr.writeInt(_acceptState.getValue());
        return xdr;
    }

    @Override
    public String toString() {
        return "xid:" + _xid + " " + _replyState + " " + _acceptState;
    }
}
