package com.emc.storageos.nfs.common.rpcsec_gss.utils.gss;

import com.emc.storageos.nfs.common.rpcsec_gss.utils.asn1.DerException;
import com.emc.storageos.nfs.common.rpcsec_gss.utils.asn1.DerParser;

import java.nio.ByteBuffer;

/**
 * The framing of an initial context token (RFC 2743 section 3.1): [APPLICATION 0] holding the
 * mechanism's OID, then the mechanism's own token.
 */
public class GssHeader {
    private static final int INITIAL_CONTEXT_TOKEN = 0x60;

    private final ByteBuffer _mechanismToken;

    public GssHeader(DerParser parser) throws DerException {
        DerParser token = parser.enter(INITIAL_CONTEXT_TOKEN);
        token.readElement(DerParser.OBJECT_IDENTIFIER);
        _mechanismToken = token.remaining();
    }

    /**
     * The mechanism's token: for Kerberos v5 (RFC 1964), the two-byte token id and the AP-REQ.
     */
    public ByteBuffer getMechanismToken() {
        return _mechanismToken;
    }
}
