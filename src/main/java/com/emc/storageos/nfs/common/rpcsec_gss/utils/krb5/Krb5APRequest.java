/*
 * Walks the DER of a Kerberos AP-REQ just far enough to read the ticket's version, realm and
 * service principal. Each step enters an element through DerParser, which checks the tag and
 * slices out its content. Fields must therefore be taken in the order the message encodes them,
 * and a field that is skipped still needs its enter call. A wrong tag or length raises
 * DerException, and a wrong protocol version or message type raises Krb5Exception.
 */
package com.emc.storageos.nfs.common.rpcsec_gss.utils.krb5;

import com.emc.storageos.nfs.common.rpcsec_gss.utils.asn1.DerException;
import com.emc.storageos.nfs.common.rpcsec_gss.utils.asn1.DerParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The ticket part of a Kerberos v5 KRB_AP_REQ (RFC 4120 section 5.5.1): who the ticket is for.
 * The encrypted parts are left to the GSS mechanism.
 */
public class Krb5APRequest {
    private static final int AP_REQ = 0x6e;        // [APPLICATION 14]
    private static final int TICKET = 0x61;        // [APPLICATION 1]
    private static final int KRB5_PVNO = 5;
    private static final int KRB_AP_REQ = 14;

    private final Ticket _ticket;

    public Krb5APRequest(DerParser parser) throws DerException, Krb5Exception {
        // The outer [APPLICATION 14] wraps a SEQUENCE, and both are entered before pvno [0] can be
        // read.
        DerParser apReq = parser.enter(AP_REQ).enter(DerParser.SEQUENCE);
        int pvno = apReq.enter(context(0)).readInteger();
        if (pvno != KRB5_PVNO) {
            throw new Krb5Exception("Unsupported Kerberos protocol version " + pvno);
        }
        int msgType = apReq.enter(context(1)).readInteger();
        if (msgType != KRB_AP_REQ) {
            throw new Krb5Exception("Not a KRB_AP_REQ message: type " + msgType);
        }
        // Entered only to step past ap-options; its content is not read.
        apReq.enter(context(2)); // ap-options
        // Parsing stops after the ticket, so the authenticator that follows is never reached or
        // checked.
        _ticket = new Ticket(apReq.enter(context(3)).enter(TICKET).enter(DerParser.SEQUENCE));
    }

    /**
     * The identifier octet of a constructed context-specific tag [n].
     */
    private static int context(int n) {
        // For example, context(3) gives 0xa3.
        return 0xa0 | n;
    }

    public Ticket getTicket() {
        return _ticket;
    }

    public static class Ticket {
        private final String _realm;
        private final PrincipalName _serviceName;

        Ticket(DerParser ticket) throws DerException, Krb5Exception {
            // The ticket fields are read in the order tkt-vno [0], realm [1], sname [2]. enc-part
            // [3] is left unread.
            int tktVno = ticket.enter(context(0)).readInteger();
            if (tktVno != KRB5_PVNO) {
                throw new Krb5Exception("Unsupported ticket version " + tktVno);
            }
            _realm = ticket.enter(context(1)).readGeneralString();
            _serviceName = new PrincipalName(ticket.enter(context(2)).enter(DerParser.SEQUENCE));
        }

        public String getRealm() {
            return _realm;
        }

        public PrincipalName getServiceName() {
            return _serviceName;
        }
    }

    /**
     * A principal name without its realm; toString joins the components with '/'.
     */
    public static class PrincipalName {
        private final List<String> _components = new ArrayList<>();

        PrincipalName(DerParser name) throws DerException {
            // The name-type is skipped, so two names that differ only in type print the same.
            name.enter(context(0)); // name-type
            DerParser strings = name.enter(context(1)).enter(DerParser.SEQUENCE);
            // Each GeneralString in the sequence is one component. Components "nfs" and "server"
            // print as "nfs/server".
            while (strings.hasMore()) {
                _components.add(strings.readGeneralString());
            }
        }

        @Override
        public String toString() {
            return String.join("/", _components);
        }
    }
}
