/*
 * Holds one portmap registration as four immutable ints. It writes them to XDR and reads them back
 * in the fixed order program, version, transport, port, one word each.
 */
package com.emc.storageos.nfs.common.portmap;

import com.emc.storageos.nfs.common.oncrpc.XDR;

/**
 * A portmap entry: program, version, transport (6 TCP, 17 UDP) and port.
 */
public class PortmapMapping {
    public static final int TRANSPORT_TCP = 6;
    public static final int TRANSPORT_UDP = 17;

    private final int _program;
    private final int _version;
    private final int _transport;
    private final int _port;

    public PortmapMapping(int program, int version, int transport, int port) {
        _program = program;
        _version = version;
        _transport = transport;
        _port = port;
    }

    /**
     * Appends to the given buffer and returns that same XDR so calls can be chained.
     */
    public XDR serialize(XDR xdr) {
        xdr.writeInt(_program);
        xdr.writeInt(_version);
        xdr.writeInt(_transport);
        xdr.writeInt(_port);
        return xdr;
    }

    public static PortmapMapping deserialize(XDR xdr) {
        // Java evaluates arguments left to right, so the four reads take the fields in the order
        // serialize writes them.
        return new PortmapMapping(xdr.readInt(), xdr.readInt(), xdr.readInt(), xdr.readInt());
    }

    public int getProgram() {
        return _program;
    }

    public int getVersion() {
        return _version;
    }

    public int getTransport() {
        return _transport;
    }

    public int getPort() {
        return _port;
    }

    /**
     * The key of the entry in a portmapper: program, version and transport, not the port.
     */
    public static String key(PortmapMapping mapping) {
        // Program 100003, version 3 over TCP gives "100003 3 6" whatever the port, so entries that
        // differ only in port share a key.
        return mapping._program + " " + mapping._version + " " + mapping._transport;
    }

    @Override
    public String toString() {
        return String.format("(PortmapMapping-%d:%d:%d:%d)", _program, _version, _transport, _port);
    }
}
