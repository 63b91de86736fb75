/*
 * Represents the call header of an ONC RPC message and converts it to and from XDR. Clients build
 * one with getInstance, which fixes the message type and the RPC version, then call write before
 * appending the procedure arguments. Servers call read, which consumes the header fields in wire
 * order and leaves the arguments for the procedure handler. The constructor rejects any RPC
 * version other than 2, so every instance, whether built or read, carries version 2.
 */
package com.emc.storageos.nfs.common.oncrpc;

import com.emc.storageos.nfs.common.oncrpc.security.Credentials;
import com.emc.storageos.nfs.common.oncrpc.security.Verifier;

/**
 * The header of an RPC call: xid, CALL, rpc version 2, program, version, procedure, credential and
 * verifier. The procedure arguments follow it.
 */
public class RpcCall extends RpcMessage {
    public static final int RPC_VERSION = 2;

    private final int _rpcVersion;
    private final int _program;
    private final int _version;
    private final int _procedure;
    private final Credentials _credentials;
    private final Verifier _verifier;

    protected RpcCall(int xid, Type messageType, int rpcVersion, int program, int version, int procedure, Credentials credentials,
            Verifier verifier) {
        super(xid, messageType);
        _rpcVersion = rpcVersion;
        _program = program;
        _version = version;
        _procedure = procedure;
        _credentials = credentials;
        _verifier = verifier;
        // A mismatching version makes the constructor throw IllegalArgumentException, so no
        // instance is returned; read only reaches this check after it has consumed the credentials
        // and verifier.
        if (_rpcVersion != RPC_VERSION) {
            throw new IllegalArgumentException("RPC version is expected to be " + RPC_VERSION + " but got " + _rpcVersion);
        }
    }

    public static RpcCall getInstance(int xid, int program, int version, int procedure, Credentials cred, Verifier verifier) {
        return new RpcCall(xid, Type.RPC_CALL, RPC_VERSION, program, version, procedure, cred, verifier);
    }

    /**
     * Reads the call header and leaves the XDR at the procedure arguments.
     */
    public static RpcCall read(XDR xdr) {
        int xid = xdr.readInt();
        // An unknown type number throws inside fromValue; a reply type (1) throws here instead,
        // before any further field is read.
        Type type = Type.fromValue(xdr.readInt());
        if (type != Type.RPC_CALL) {
            throw new IllegalArgumentException("Message type is expected to be " + Type.RPC_CALL + " but got " + type);
        }
        int rpcVersion = xdr.readInt();
        int program = xdr.readInt();
        int version = xdr.readInt();
        int procedure = xdr.readInt();
        // Credentials and verifier are each read as a flavor followed by a body, and in the same
        // order that write emits them.
        Credentials credentials = Credentials.readFlavorAndCredentials(xdr);
        Verifier verifier = Verifier.readFlavorAndVerifier(xdr);
        return new RpcCall(xid, type, rpcVersion, program, version, procedure, credentials, verifier);
    }

    @Override
    public XDR write(XDR xdr) {
        // Fields are written in exactly the order read consumes them, so a header written here can
        // be parsed back by read with the same values.
        xdr.writeInt(_xid);
        xdr.writeInt(_messageType.getValue());
        xdr.writeInt(_rpcVersion);
        xdr.writeInt(_program);
        xdr.writeInt(_version);
        xdr.writeInt(_procedure);
        Credentials.writeFlavorAndCredentials(_credentials, xdr);
        Verifier.writeFlavorAndVerifier(_verifier, xdr);
        return xdr;
    }

    public int getRpcVersion() {
        return _rpcVersion;
    }

    public int getProgram() {
        return _program;
    }

    public int getVersion() {
        return _version;
    }

    public int getProcedure() {
        return _procedure;
    }

    public Credentials getCredential() {
        return _credentials;
    }

    public Verifier getVerifier() {
        return _verifier;
    }

    @Override
    public String toString() {
        return String.format("Xid:%d, messageType:%s, rpcVersion:%d, program:%d, version:%d, procedure:%d, credential:%s, verifier:%s",
                _xid, _messageType, _rpcVersion, _program, _version, _procedure, _credentials, _verifier);
    }
}
