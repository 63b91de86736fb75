/*
 * Authenticates one RPC call that carries RPCSEC_GSS credentials. The constructor does all the
 * checking up front, and later calls only read the outcome it leaves in the fields. For INIT and
 * CONTINUE_INIT it feeds the token from the call body to a new or stored context. For DATA and
 * DESTROY it looks up the context, checks the verifier as a MIC over the call header, checks the
 * sequence window and stores the updated window. writeHeader then writes nothing (silent drop), a
 * GARBAGE_ARGS reply, an AUTH_ERROR denial, a context-creation reply or a normal accepted reply.
 * For the integrity and privacy services, unwrap checks or decrypts the arguments and wrap
 * protects the reply body, each bound to the credential's sequence number.
 */
package com.emc.storageos.nfs.common.oncrpc.security;

import com.emc.storageos.nfs.common.mount.MountOptions;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Constant;
import com.emc.storageos.nfs.common.oncrpc.RpcAcceptedReply;
import com.emc.storageos.nfs.common.oncrpc.RpcCall;
import com.emc.storageos.nfs.common.oncrpc.RpcDeniedReply;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.request.RpcRequest;
import com.emc.storageos.nfs.common.rpcsec_gss.GSSContextStore;
import com.emc.storageos.nfs.common.rpcsec_gss.RPCGSSContext;
import com.emc.storageos.nfs.common.rpcsec_gss.RPCGSSContextFactory;
import com.emc.storageos.nfs.common.tenant.ExportsService;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.ietf.jgss.GSSException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This security handler does rpcsec_gss credential and verifier
 * related and rpcsec_gss context related processing such as token
 * generation and verification
 */
public class GSSSecurityHandler extends SecurityHandler {

    /** The Constant _log. */
    public static final Logger _log = LoggerFactory.getLogger(GSSSecurityHandler.class);

    /**
     * Null only when the call carried no credential, which leads to a silent drop.
     */
    private final CredentialsGSS _credentialsGss;

    /**
     * Stays null unless a stored context is found or a new one is accepted; getVerifier, unwrap
     * and wrap dereference it, so they are only reached on success paths.
     */
    private RPCGSSContext _context;
    /**
     * Any constructor path that returns before assigning a status leaves this rejection in place.
     */
    private AuthStatus _authStatus = AuthStatus.AUTH_REJECTEDCRED;
    /**
     * When set, writeHeader writes nothing and shouldSilentlyDrop reports true.
     */
    private boolean _dropRequest = false;
    /**
     * Checked before _authStatus in writeHeader, so a malformed call gets GARBAGE_ARGS even when
     * the status is AUTH_OK.
     */
    private boolean inValidRpcRequest = false;

    // This gss status is used to return back to client
    private RPCGSSContext.GSSStatus gssStatus;

    /**
     * Built once by getVerifier and reused, so DESTROY can make it while the context still exists.
     */
    private Verifier _replyVerifier;
    /**
     * Set for DESTROY under integrity or privacy, so that wrap removes the context only after
     * using it on the reply body.
     */
    private boolean _destroyOnWrap = false;

    /**
     * Six header words (xid, message type, RPC version, program, version, procedure) of 4 bytes
     * each make 24; the credential adds seven words (flavor, length, version, procedure, sequence
     * number, service, handle length), which make 28.
     */
    private static final int RPC_FIXED_LEN = 24;
    private static final int CRED_FIXED_LEN = 28;

    /**
     * Instantiates a new gSS security handler.
     * 
     * @param securityHandlerArgs
     *            the security handler args
     */
    public GSSSecurityHandler(SecurityHandlerArgs securityHandlerArgs) {
        this.securityHandlerArgs = securityHandlerArgs;
        RpcCall rpcCall = securityHandlerArgs.getRpcCall();
        // A credential of another class would make this cast throw ClassCastException.
        _credentialsGss = (CredentialsGSS) rpcCall.getCredential();
        if (_credentialsGss == null) {
            _log.error("null credentials are passed to GSSSecurityHandler");
            _dropRequest = true;
            return;
        }

        if (_credentialsGss.getVersion() != CredentialsGSS.RPCSEC_GSS_VERS_1) {
            _log.error(
                    "Client requested rpcsec_gss_version={} which is not supported by the server.",
                    _credentialsGss.getVersion());
            // For other versions CredentialsGSS leaves procedure, service and handle unread, so
            // the switch below is never reached with them.
            _authStatus = AuthStatus.AUTH_BADCRED;
            return;
        }

        Verifier verifier = rpcCall.getVerifier();

        // Handle different gss procedures.
        switch (_credentialsGss.getProcedure()) {
        case RPSEC_GSS_INIT:
        case RPSEC_GSS_CONTINUE_INIT:
            // For continue init, get the already created context; a new one is created on init
            if ((_credentialsGss.getProcedure() == CredentialsGSS.RPCGSSProc.RPSEC_GSS_CONTINUE_INIT)
                    && _credentialsGss.getContextHandle().length != 0) {
                // An empty handle leaves _context null, and the next check then rejects the
                // CONTINUE_INIT.
                _context = RPCGSSContextFactory.getInstance().get(
                        _credentialsGss.getContextHandle());
            }
            if ((_credentialsGss.getProcedure() == CredentialsGSS.RPCGSSProc.RPSEC_GSS_CONTINUE_INIT)
                    && (_context == null)) {
                _log.error("Client sent invalid context handle.");
                _authStatus = AuthStatus.AUTH_REJECTEDCRED;
                return;
            }

            // Return AUTH_OK only if the rpcRequest procedure is NULL
            if (rpcCall.getProcedure() != Nfs3Constant.NFSPROC3.NULL.getValue()) {
                   // Context setup must travel with procedure 0 (NULL); any other procedure is
                   // answered with GARBAGE_ARGS.
                   _log.error("Client called RPSEC_GSS_INIT without procedure set to NULL.");
                   inValidRpcRequest = true;
                   return;
            }
            // Obtain security token by extracting opaque data vestigial
            // gssblob out of the init message.
            XDR xdr = new XDR(securityHandlerArgs.getRequestData());
            byte[] token = xdr.readVariableOpaque();
            // Starts at major 0, minor 0 and is filled in by accept or continueAccept;
            // writeCreationResponse later reads it for the reply.
            gssStatus = new RPCGSSContext.GSSStatus(0, 0);
            if (_context == null) {
                _context = RPCGSSContextFactory.getInstance().accept(token, gssStatus);
            } else {
                _context.continueAccept(token, gssStatus);
            }

            // Only accept can leave _context null here, because continueAccept runs on a context
            // that already exists; a major status of -1 becomes AUTH_FAILED and anything else
            // AUTH_REJECTEDCRED.
            if (_context == null) {
                if (gssStatus.getMajor() == -1) {
                    _authStatus = AuthStatus.AUTH_FAILED;
                } else {
                    _authStatus = AuthStatus.AUTH_REJECTEDCRED;
                }
            } else {
                _authStatus = AuthStatus.AUTH_OK;
            }
            break;

        case RPSEC_GSS_DATA:
        case RPSEC_GSS_DESTROY:
            // Get context, return rpc context failure if not found
            if (_credentialsGss.getContextHandle().length != 0) {
                // An empty handle skips the lookup, so _context stays null and the call gets
                // RPCSEC_GSS_CREDPROBLEM.
                _context = RPCGSSContextFactory.getInstance().get(
                        _credentialsGss.getContextHandle());
            }
            if (_context == null) {
                _log.error("Client sent invalid context handle.");
                _authStatus = AuthStatus.RPCSEC_GSS_CREDPROBLEM;
                return;
            }

            VerifierGSS verifierGSS = null;
            if (verifier instanceof VerifierGSS) {
                // A verifier of any other flavor makes the call GARBAGE_ARGS rather than an auth
                // denial.
                verifierGSS = (VerifierGSS) verifier;
            }
            if (verifierGSS == null) {
                _log.error("Client does not sent valid gss verifier");
                inValidRpcRequest = true;
                return;
            }
            token = verifierGSS.getToken();

            // Verify the verifier token as MIC over the RPC call header fields and the gss credential.
            int seq = _credentialsGss.getSequenceNum();
            // A negative sequence number is answered with RPCSEC_GSS_CTXPROBLEM before any MIC
            // work is done.
            if ((seq < 0) || (seq > CredentialsGSS.MAXSEQ)) {
                _log.error("Client sent invalid sequence number.");
                _authStatus = AuthStatus.RPCSEC_GSS_CTXPROBLEM;
                return;
            }
            // Rebuilds the call header exactly as the MIC covers it: 24 + 28 fixed bytes plus the
            // raw handle, so a 4-byte handle gives 56 bytes; the field order must match the wire
            // order.
            byte[] header = ByteBuffer
                    .allocate(RPC_FIXED_LEN + CRED_FIXED_LEN + _credentialsGss.getContextHandle().length)
                    .putInt(rpcCall.getXid())
                    .putInt(rpcCall.getMessageType().getValue())
                    .putInt(rpcCall.getRpcVersion())
                    .putInt(rpcCall.getProgram())
                    .putInt(rpcCall.getVersion())
                    .putInt(rpcCall.getProcedure())
                    .putInt(rpcCall.getCredential().getFlavor().getValue())
                    .putInt(rpcCall.getCredential().getCredentialsLength())
                    .putInt(_credentialsGss.getVersion())
                    .putInt(_credentialsGss.getProcedure().getValue())
                    .putInt(_credentialsGss.getSequenceNum())
                    .putInt(_credentialsGss.getService().getValue())
                    .putInt(_credentialsGss.getContextHandle().length)
                    .put(_credentialsGss.getContextHandle())
                    .array();

            try {
                // If the MIC fails, the call is denied with RPCSEC_GSS_CREDPROBLEM, and the
                // sequence window is left untouched.
                _context.verifyMIC(token, 0, token.length, header, 0, header.length);
            } catch (GSSException e) {
                _log.error("rpsec_gss, unable to verify request header");
                _authStatus = AuthStatus.RPCSEC_GSS_CREDPROBLEM;
                return;
            }

            // Everything is OK for the request
            _authStatus = AuthStatus.AUTH_OK;

            // If the request does not have a valid seq number, drop it so no response goes back to client
            if (!_context.isValidSequenceNum(seq)) {
                // A replayed or out-of-window number drops the call with no reply at all, even
                // though the status is already AUTH_OK.
                _log.error("request already seen or out of sequence.");
                _dropRequest = true;
                return;
            }

            // Update the stored sequence state of the context
            GSSContextStore gssStore = RPCGSSContextFactory.getInstance().getGSSStore();
            // The window is written back to the shared store only after the number is accepted, so
            // later calls on this handle see it.
            gssStore.updateContext(_context.getHandle(), _context.getLastSeqNum(), _context.getSequenceWindow());

            // Destroy the context if needed
            if (_credentialsGss.getProcedure() == CredentialsGSS.RPCGSSProc.RPSEC_GSS_DESTROY) {

                // Return AUTH_OK only if the rpcRequest procedure is NULL
                if (rpcCall.getProcedure() != Nfs3Constant.NFSPROC3.NULL.getValue()) {
                    // DESTROY likewise needs procedure 0; otherwise the call gets GARBAGE_ARGS and
                    // the context is kept.
                    _log.warn("Client called RPSEC_GSS_INIT without procedure set to NULL.");
                    inValidRpcRequest = true;
                    return;
                }

                // The reply's verifier needs the context, so it is made before the context goes.
                // Under krb5i and krb5p the arguments are unwrapped and the reply's body wrapped
                // with it too, so wrap lets it go.
                getVerifier();
                _destroyOnWrap = isWrapRequired();
                if (!_destroyOnWrap) {
                    // Under SVC_NONE nothing is wrapped, so the context can go at once; the cached
                    // verifier already holds what the reply needs.
                    RPCGSSContextFactory.getInstance().destroy(_credentialsGss.getContextHandle());
                }
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void writeHeader(RpcRequest rpcRequest, XDR outXdr) {
        // A dropped call returns before writing anything to the output.
        if (_dropRequest) {
            outXdr = null;
            return;
        }
        if(this.inValidRpcRequest) {
            RpcAcceptedReply
            .getInstance(rpcRequest.getXid(), RpcAcceptedReply.AcceptState.GARBAGE_ARGS,
                    new VerifierNone()).write(outXdr);
            return;
        }
        // If authStatus is not AUTH_OK, the request is not OK for further process.
        if (_authStatus != AuthStatus.AUTH_OK) {
            // The denial is the AUTH_ERROR reject header followed by one word holding the auth
            // status value.
            RpcDeniedReply rdr = new RpcDeniedReply(rpcRequest.getXid(), RpcDeniedReply.RejectState.AUTH_ERROR);
            rdr.write(outXdr);
            outXdr.writeInt(this.getAuthStatus().getValue());
            _log.debug("GSS Authentication failed for {} with auth status {}", this.getUser(null, null),this.getAuthStatus());
            return;
        }

        // Handle gss init procedure
        if (_credentialsGss.getProcedure() == CredentialsGSS.RPCGSSProc.RPSEC_GSS_INIT
                || _credentialsGss.getProcedure() == CredentialsGSS.RPCGSSProc.RPSEC_GSS_CONTINUE_INIT) {
            // Setup replies carry the handle, GSS status and token instead of a normal result.
            writeCreationResponse(outXdr, rpcRequest, gssStatus);
            return;
        }

        // DATA and DESTROY replies carry the checksum over the request's sequence number as their
        // verifier.
        RpcAcceptedReply reply = RpcAcceptedReply.getAcceptInstance(
                rpcRequest.getXid(), getVerifier());
        reply.write(outXdr);
    }

    /**
     * write gss creation response
     *
     * @param xdr
     * @param rpcRequest
     * @param error
     */
    private void writeCreationResponse(XDR xdr, RpcRequest rpcRequest, RPCGSSContext.GSSStatus error) {

        Verifier verifier;
        // A major status of 0 means the context is non-null, since AUTH_OK with a nonzero major is
        // possible only from continueAccept on an existing context.
        if (error.getMajor() == 0) {
            // return accept state with verifier over the sequence window
            byte[] checksum = _context.getChecksum(128);
            verifier = new VerifierGSS(checksum);
        }else{
            verifier = new VerifierNone();
        }

        RpcAcceptedReply reply = RpcAcceptedReply.getAcceptInstance(rpcRequest.getXid(), verifier);
        reply.write(xdr);
        if (_context != null) {
            // The reply body is handle, major, minor, window, token; a null context writes
            // zero-length opaques (a bare 0 word) for the handle and the token.
            xdr.writeVariableOpaque(_context.getHandle()); // contextHandle
        } else {
            // For gss error, return 0 length context handle
            xdr.writeInt(0);
        }
        xdr.writeInt(error.getMajor()); // major
        xdr.writeInt(error.getMinor()); // minor
        xdr.writeInt(128); // sequence window
        if (_context != null) {
            xdr.writeVariableOpaque(error.getToken()); // data/token
        } else {
            // For gss error, return 0 length data/token
            xdr.writeInt(0);
        }

    }

    @Override
    public String getUser(String exportId, InetAddress client) {
        // Takes the export's anonymous user if it is non-empty, otherwise the context principal in
        // lower case, otherwise null; writeHeader and toString call this with null arguments.
        ExportsService exportsService = ExportsService.getInstance();
        MountOptions mountOptions = exportsService.getMountOptionsByExportId(exportId, client);
        if (mountOptions.getAnonUser() != null && !mountOptions.getAnonUser().isEmpty()) {
            return mountOptions.getAnonUser();
        } else if (_context != null && _context.getPrincipal() != null) {
            return _context.getPrincipal().toLowerCase();
        }
        return null;
    }

    @Override
    public String getGroup(String exportId, InetAddress client) {
        ExportsService exportsService = ExportsService.getInstance();
        MountOptions mountOptions = exportsService.getMountOptionsByExportId(exportId, client);
        // No group is derived from the principal; only a non-empty anonymous group from the mount
        // options is returned.
        if (mountOptions.getAnonGroup() != null && !mountOptions.getAnonGroup().isEmpty()) {
            return mountOptions.getAnonGroup();
        }
        return null;
    }

    /**
     * Check tenant auth.
     *
     * @param exportId
     *            the export id
     * @param client
     *            the client
     */
    @Override
    public void checkTenantAuth(String exportId, InetAddress client) {
        // Only DATA calls are checked: each service maps to one mount option (NONE to krb5,
        // INTEGRITY to krb5i, PRIVACY to krb5p), and a disabled option sets AUTH_BADCRED, changing
        // only _authStatus.
        if (_credentialsGss.getProcedure() != CredentialsGSS.RPCGSSProc.RPSEC_GSS_DATA) {
            return;
        }
        MountOptions mountOptions = ExportsService.getInstance().getMountOptionsByExportId(exportId, client);
        if (_credentialsGss.getService() == CredentialsGSS.RPCGSSService.RPC_GSS_SVC_NONE) {
            if (!mountOptions.isKrb5()) {
                _log.error("Client requested krb5, which is disabled.");
                _authStatus = AuthStatus.AUTH_BADCRED;
                return;
            }
        } else if (_credentialsGss.getService() == CredentialsGSS.RPCGSSService.RPC_GSS_SVC_INTEGRITY) {
            if (!mountOptions.isKrb5i()) {
                _log.error("Client requested krb5i, which is disabled.");
                _authStatus = AuthStatus.AUTH_BADCRED;
                return;
            }
        } else if (_credentialsGss.getService() == CredentialsGSS.RPCGSSService.RPC_GSS_SVC_PRIVACY) {
            if (!mountOptions.isKrb5p()) {
                _log.error("Client requested krb5p, which is disabled.");
                _authStatus = AuthStatus.AUTH_BADCRED;
                return;
            }
        }
    }

    public boolean isInValidRpcRequest() {
        return inValidRpcRequest;
    }

    public void setInValidRpcRequest(boolean inValidRpcRequest) {
        this.inValidRpcRequest = inValidRpcRequest;
    }

    @Override
    public boolean shouldSilentlyDrop() {
        return _dropRequest;
    }

    @Override
    public Verifier getVerifier() {
        // The reply verifier is a checksum over the request's sequence number. It needs a non-null
        // _context, which exists only on the success path; it is made once per request.
        if (_replyVerifier == null) {
            // Checksum over the credential's sequence number; the caller must be on a path where
            // _context is non-null.
            byte[] checksum = _context.getChecksum(_credentialsGss.getSequenceNum());
            _replyVerifier = new VerifierGSS(checksum);
        }
        return _replyVerifier;
    }

    /**
     * True for both integrity and privacy, false only for SVC_NONE.
     */
    @Override
    public boolean isUnwrapRequired() {
        // Unwrap is required for krb5i and krb5p
        return (_credentialsGss.getService() != CredentialsGSS.RPCGSSService.RPC_GSS_SVC_NONE);
    }

    @Override
    public boolean isWrapRequired() {
        // Wrap is required for krb5i and krb5p
        return (_credentialsGss.getService() != CredentialsGSS.RPCGSSService.RPC_GSS_SVC_NONE);
    }

    @Override
    public XDR unwrap(ByteBuf data) throws IOException {
        // The integrity body is an opaque holding the sequence number and the arguments, followed
        // by an opaque MIC over that body.
        XDR xdr = new XDR(data);
        if (_credentialsGss.getService() == CredentialsGSS.RPCGSSService.RPC_GSS_SVC_INTEGRITY) {
            byte[] databody_integ = xdr.readVariableOpaque();
            byte[] checksum = xdr.readVariableOpaque();
            try {
                // A failed MIC or a mismatched sequence number sets inValidRpcRequest before
                // throwing, so writeHeader answers with GARBAGE_ARGS.
                _context.verifyMIC(checksum, 0, checksum.length, databody_integ, 0, databody_integ.length);
            } catch (GSSException e) {
                inValidRpcRequest = true;
                throw new IOException("Message integrity error");
            }
            XDR gssData = new XDR(databody_integ);
            int seqNum = gssData.readInt();
            if (seqNum != _credentialsGss.getSequenceNum()) {
                inValidRpcRequest = true;
                throw new IOException("Message integrity error");
            }
            // Returned with its read position past the sequence number, so the caller reads the
            // arguments next.
            return gssData;
        } else if (_credentialsGss.getService() == CredentialsGSS.RPCGSSService.RPC_GSS_SVC_PRIVACY) {
            byte[] databody_priv = xdr.readVariableOpaque();
            try {
                // For privacy the whole opaque is decrypted first, and the sequence number is then
                // read from the plain text.
                databody_priv = _context.unwrap(databody_priv, 0, databody_priv.length);
            } catch (GSSException e) {
                inValidRpcRequest = true;
                throw new IOException("Message decryption error");
            }
            XDR gssData = new XDR(databody_priv);
            int seqNum = gssData.readInt();
            if (seqNum != _credentialsGss.getSequenceNum()) {
                inValidRpcRequest = true;
                throw new IOException("Message integrity error");
            }
            return gssData;
        }
        // Under SVC_NONE the arguments are returned as they came, with no sequence number in
        // front.
        return xdr;
    }

    @Override
    public XDR wrap(RpcCall request, XDR response, ByteBuf in) throws IOException {
        // Consumes every readable byte of in, the already encoded reply body.
        byte[] data = new byte[in.readableBytes()];
        in.readBytes(data);

        if (_credentialsGss.getService() == CredentialsGSS.RPCGSSService.RPC_GSS_SVC_INTEGRITY) {
            XDR gssData = new XDR();
            int seqNum = _credentialsGss.getSequenceNum();
            gssData.writeInt(seqNum);
            gssData.writeFixedOpaque(data);
            byte[] databody_integ = gssData.getBytes();
            // The MIC covers the sequence number together with the body, mirroring what unwrap
            // expects from the client.
            byte[] checksum = _context.getMIC(databody_integ, 0, databody_integ.length);
            response.writeVariableOpaque(databody_integ);
            response.writeVariableOpaque(checksum);
        } else if (_credentialsGss.getService() == CredentialsGSS.RPCGSSService.RPC_GSS_SVC_PRIVACY) {
            XDR gssData = new XDR();
            int seqNum = _credentialsGss.getSequenceNum();
            gssData.writeInt(seqNum);
            gssData.writeFixedOpaque(data);           
            byte[] databody_priv = gssData.getBytes();
            databody_priv = _context.wrap(databody_priv, 0, databody_priv.length);
            response.writeVariableOpaque(databody_priv);
        }
        if (_destroyOnWrap) {
            // Runs only after the reply body has been protected with the context, the last use
            // before it is removed.
            RPCGSSContextFactory.getInstance().destroy(_credentialsGss.getContextHandle());
        }
        return response;
    }

    @Override
    public AuthStatus getAuthStatus() {
        return _authStatus;
    }

    public CredentialsGSS.RPCGSSService getServiceType() {
        return _credentialsGss.getService();
    }

    @Override
    public String toString() {
        // Calls getUser, which queries ExportsService, so building this string performs a lookup.
        StringBuilder sb = new StringBuilder();
        sb.append(" GssSecurity: ").append(_credentialsGss.getProcedure())
        .append(" AuthStatus:").append(_authStatus)
        .append(this.gssStatus)
        .append(" GssService:").append(_credentialsGss.getService())
        .append(" inValidRpcRequest:").append(inValidRpcRequest)
        .append(" User:").append(this.getUser(null, null));
        return sb.toString();
    }
}
