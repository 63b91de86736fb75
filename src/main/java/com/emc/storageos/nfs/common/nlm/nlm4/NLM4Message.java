/*
 * Base for NLM version 4 messages that carry an optional cookie and the sender's address. The XDR
 * constructor reads the cookie first, and serialize writes it first when present, so subclass
 * fields follow it on the wire.
 */
package com.emc.storageos.nfs.common.nlm.nlm4;

import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.net.InetAddress;

public abstract class NLM4Message {

    protected final NLM4NetObj _cookie;
    protected final InetAddress _senderIP;

    public NLM4NetObj getCookie() {
        return _cookie;
    }

    public InetAddress getSenderIP() {
        return _senderIP;
    }

    public NLM4Message(NLM4NetObj cookie, InetAddress senderIP) {
        _cookie = cookie;
        _senderIP = senderIP;
    }

    public NLM4Message(XDR xdr, InetAddress senderIP) {
        _cookie = NLM4NetObj.deserialize(xdr);
        _senderIP = senderIP;
    }

    public NLM4Message(InetAddress senderIP) {
        _cookie = null;
        _senderIP = senderIP;
    }

    public NLM4Message(NLM4NetObj cookie) {
        _cookie = cookie;
        _senderIP = null;
    }

    public XDR serialize(XDR out) {
        // With no cookie nothing is written, as for messages built with the sender-only
        // constructor.
        if (_cookie != null) {
            _cookie.serialize(out);
        }
        return out;
    }
}
