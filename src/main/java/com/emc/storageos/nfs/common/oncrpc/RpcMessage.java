/*
 * Holds the xid and the message type that calls and replies share; each subclass writes its own
 * header, starting with these two values.
 */
package com.emc.storageos.nfs.common.oncrpc;

/**
 * An ONC RPC message (RFC 5531): a call or a reply, both starting with the xid and the type.
 */
public abstract class RpcMessage {

    public enum Type {
        RPC_CALL(0),
        RPC_REPLY(1);

        private final int _value;

        private Type(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Maps a wire number to a type by position: 0 is RPC_CALL, 1 is RPC_REPLY, and any other
         * number, negative ones included, throws IllegalArgumentException.
         */
        public static Type fromValue(int value) {
            if (value < 0 || value >= values().length) {
                throw new IllegalArgumentException("Invalid RPC message type " + value);
            }
            return values()[value];
        }
    }

    protected final int _xid;
    protected final Type _messageType;

    protected RpcMessage(int xid, Type messageType) {
        _xid = xid;
        _messageType = messageType;
    }

    public abstract XDR write(XDR xdr);

    public int getXid() {
        return _xid;
    }

    public Type getMessageType() {
        return _messageType;
    }
}
