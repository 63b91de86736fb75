/*
 * Turns an RPCSEC_GSS Kerberos initial token into an RPCGSSContext and records it in the shared
 * store, and it can also rebuild contexts from stored export tokens. The token is parsed only to
 * read the ticket's service name and realm, which select the acceptor credentials; the whole token
 * is then passed to the JGSS acceptor. The outcome is reported through the caller's GSSStatus.
 */
package com.emc.storageos.nfs.common.rpcsec_gss;

import com.emc.storageos.nfs.common.rpcsec_gss.utils.asn1.DerException;
import com.emc.storageos.nfs.common.rpcsec_gss.utils.asn1.DerParser;
import com.emc.storageos.nfs.common.rpcsec_gss.utils.gss.GssHeader;
import com.emc.storageos.nfs.common.rpcsec_gss.utils.krb5.Krb5APRequest;
import com.emc.storageos.nfs.common.rpcsec_gss.utils.krb5.Krb5Exception;

import java.nio.ByteBuffer;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts RPCSEC_GSS Kerberos v5 tokens and builds GSS contexts from them.
 */
public final class TokenAuthenticator {
	private static final Logger _log = LoggerFactory.getLogger(TokenAuthenticator.class);

	private static final Oid KERBEROS_OID = createOid("1.2.840.113554.1.2.2");
	private static final Oid NT_GSS_KRB5_PRINCIPAL = createOid("1.2.840.113554.1.2.2.1");

	/**
	 * Returns null instead of throwing, so an invalid string leaves the constant null.
	 */
	public static Oid createOid(String oidString) {
		try {
			return new Oid(oidString);
		} catch (GSSException e) {
			_log.error("Ignored invalid OID: " + oidString);
			return null;
		}
	}

	/**
	 * Determines the client principal using the GSS context
	 * @param authToken the token exchanged during context initialization
	 * @param error the status of the operation
	 * @return the GSS context
	 */
	public static RPCGSSContext authenticateClientPrincipal(byte[] authToken, RPCGSSContext.GSSStatus error) {
		RPCGSSContext context = null;

		try {
			DerParser tokParser = new DerParser(authToken);
			GssHeader gssHeader = new GssHeader(tokParser);
			ByteBuffer mechTok = gssHeader.getMechanismToken();
			// Reads two bytes, which moves the buffer past them before the AP request is parsed.
			int tokType = (mechTok.get() << 8) | mechTok.get();
			DerParser derParser = new DerParser(mechTok);
			
			Krb5APRequest apRequest = new Krb5APRequest(derParser);
			GSSManager gssManager = GSSManager.getInstance();

			if (_log.isDebugEnabled()) {
				_log.debug("Service Name : " + apRequest.getTicket().getServiceName().toString() + "@" + apRequest.getTicket().getRealm());
			}

			// The acceptor name is the ticket's service name and realm joined with "@".
			GSSName serviceName = gssManager.createName(
					apRequest.getTicket().getServiceName().toString() + "@" + apRequest.getTicket().getRealm(), NT_GSS_KRB5_PRINCIPAL);

			GSSCredential serviceCredentials = gssManager.createCredential(serviceName, GSSCredential.INDEFINITE_LIFETIME, KERBEROS_OID,
					GSSCredential.ACCEPT_ONLY);
			GSSContext gssContext = gssManager.createContext(serviceCredentials);

			try {
				// The reply token goes back through error, for the caller to return to the client.
				byte[] token = gssContext.acceptSecContext(authToken, 0, authToken.length);
				// 0 = complete, 1 = continue needed
				error.setMajor(gssContext.isEstablished() ? 0 : 1);
				error.setMinor(0);
				error.setToken(token);
				
				context = new RPCGSSContext(gssContext, error);
				
			} catch (GSSException e) {
				error.setMajor(e.getMajor());
				error.setMinor(e.getMinor());
				_log.error("rpsec_gss acceptSecContext failed", e);
				// Acceptance failures keep the JGSS major and minor codes, while the outer
				// handlers set the major code to -1.
				return null;
			}

			// Exporting context
			byte[] exported = gssContext.export();
			gssContext.dispose();
			gssContext = gssManager.createContext(exported);
			// The handle is derived from the hash of the imported context.
			context = new RPCGSSContext(gssContext, error);
			_log.info("rpsec_gss acceptSecContext succeeded, principal={}", context.getPrincipal());
			
			// Store GSSContext
			GSSContextStore gssStore = RPCGSSContextFactory.getInstance().getGSSStore();
			// Stored before returning, so the factory's get can find the context by its handle.
			gssStore.insertContext(context.getHandle(), exported, authToken, context.getLastSeqNum(), context.getSequenceWindow() );

		} catch (GSSException e) {
			_log.error("GSSException in TokenAuthenticator.run", e);
			error.setMajor(-1);
			return null;
		} catch (DerException e) {
			_log.error("DerException in TokenAuthenticator.run", e);
			error.setMajor(-1);
			return null;
		} catch (Krb5Exception e) {
			_log.error("Krb5Exception in TokenAuthenticator.run", e);
			error.setMajor(-1);
			return null;
		}

		return context;
	}

	public static RPCGSSContext getContextFromToken(byte[] exportToken) {
		try {
			// The result has a fresh window and no handle; RPCGSSContextFactory.get sets both from
			// the store.
			GSSContext gssContext = GSSManager.getInstance().createContext(exportToken);
			RPCGSSContext rpcGSSContext = new RPCGSSContext(gssContext);
			return rpcGSSContext;
		} catch (GSSException e) {
			_log.error("GSS Exception during context import : ", e);
			return null;
		}
	}
}
