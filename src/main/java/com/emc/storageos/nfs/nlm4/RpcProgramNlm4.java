/*
 * Serves the NLM version 4 locking protocol as RPC program 100021 on top of the RpcProgram base.
 * handleInternal authenticates each call, then processRequest maps the procedure number to lock,
 * unlock, test, cancel or null, or answers it directly with a void, GARBAGE_ARGS or PROC_UNAVAIL
 * reply. Each lock-related handler decodes its request from the XDR stream and turns it into a
 * ByteRangeLockRequest for the shared LockManager. It then maps the manager's result to an
 * NLM4Status in a response that echoes the client's cookie. The four-argument sendResponse writes
 * the reply header and body, and any exception is turned into a SYSTEM_ERR reply.
 */
package com.emc.storageos.nfs.nlm4;

import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Constants;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Holder;
import com.emc.storageos.nfs.common.nlm.nlm4.NLM4Status;
import com.emc.storageos.nfs.common.nlm.nlm4.Nlm4Interface;
import com.emc.storageos.nfs.common.nlm.nlm4.request.CANCEL4Request;
import com.emc.storageos.nfs.common.nlm.nlm4.request.LOCK4Request;
import com.emc.storageos.nfs.common.nlm.nlm4.request.TEST4Request;
import com.emc.storageos.nfs.common.nlm.nlm4.request.UNLOCK4Request;
import com.emc.storageos.nfs.common.nlm.nlm4.response.CANCEL4Response;
import com.emc.storageos.nfs.common.nlm.nlm4.response.LOCK4Response;
import com.emc.storageos.nfs.common.nlm.nlm4.response.NLM4Response;
import com.emc.storageos.nfs.common.nlm.nlm4.response.NULL4Response;
import com.emc.storageos.nfs.common.nlm.nlm4.response.TEST4Response;
import com.emc.storageos.nfs.common.nlm.nlm4.response.UNLOCK4Response;
import com.emc.storageos.nfs.common.oncrpc.RpcAcceptedReply;
import com.emc.storageos.nfs.common.oncrpc.RpcCall;
import com.emc.storageos.nfs.common.oncrpc.RpcInfo;
import com.emc.storageos.nfs.common.oncrpc.RpcProgram;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.request.Nlm4RpcRequest;
import com.emc.storageos.nfs.common.oncrpc.security.GSSSecurityHandler;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.oncrpc.security.VerifierNone;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RPC program implementation of NLM4 protocol - Network Lock Manager 4 -
 * version 4. This program implements locking procedures.
 * This class extends RpcProgram and hence inherits services like parsing of
 * request into XDR stream, writing response in XDR.
 * 
 * 
 */
public class RpcProgramNlm4 extends RpcProgram implements Nlm4Interface {
    private static final Logger _log = LoggerFactory
            .getLogger(RpcProgramNlm4.class);
    private final TenantUserGroupMapper _tenantUserGroupMapper;
    public static final int PROGRAM = 100021;
    public static final int VERSION = 4;
    /**
     * Shared lock table for all NLM4 calls handled by this program; the handlers below only
     * translate requests and results and keep no lock state of their own.
     */
    private final LockManager _lockManager;
    
    /**
     * Initializes NLM4 RPC Program
     */
    public RpcProgramNlm4(TenantUserGroupMapper tenantUserGroupMapper, LockManager lockManager) {
        super("NLM4", "localhost", PROGRAM, VERSION, VERSION);
        _tenantUserGroupMapper = tenantUserGroupMapper;
        _lockManager = lockManager;
    }

    
    @Override
    public XDR handleInternal(RpcInfo request) {
        XDR outXdr = null;
        try {
            AuthResult authResult = authenticateRequest(request, _tenantUserGroupMapper);
            if (!authResult.isSuccess()) {
                // authentication failed
                return authResult.getOutXdr();
            }
            outXdr = processRequest(authResult.getInXdr(), request, authResult.getSecurityHandler());
        } catch (Exception e) {
            _log.error("Exception while processing NLM4 request", e);
            outXdr = new XDR();
            RpcAcceptedReply.getInstance(request.getXid(),
                    RpcAcceptedReply.AcceptState.SYSTEM_ERR, new VerifierNone())
                    .write(outXdr);            
        }
        return outXdr;
    }

    private XDR sendResponse(Nlm4RpcRequest nlm4RpcRequest,
            NLM4Response nlm4Response) {
        
        XDR outXdr = new XDR();
        SecurityHandler securityHandler = nlm4RpcRequest.getSecurityHandler();
        if (nlm4Response != null) {
            // write header first - xid, verifier, etc
            nlm4RpcRequest.getSecurityHandler().writeHeader(nlm4RpcRequest, outXdr);
            if (securityHandler.isUnwrapRequired() == false) {
                outXdr = nlm4Response.serialize(outXdr);
            } else {
                // We are not supporting krb5* authentication
                XDR wrapXdr = new XDR();
                nlm4Response.serialize(wrapXdr);
            }
        } else {
            RpcAcceptedReply.getInstance(nlm4RpcRequest.getXid(),
                    RpcAcceptedReply.AcceptState.SYSTEM_ERR,
                    securityHandler.getVerifier()).write(outXdr);
        }

        return outXdr;
    }

    @Override
    protected boolean isIdempotent(RpcCall call) {
        // None of the procedures are treated as idempotent
        return false;
    }

    @Override
    public NULL4Response nullProcedure() {
        return new NULL4Response();
    }

    @Override
    public LOCK4Response lock(XDR inXdr, SecurityHandler securityHandler,
            InetAddress client) throws IOException {
        // deserialize the request
        LOCK4Request request = new LOCK4Request(inXdr, client);
        _log.debug("Processing LOCK request from client {}: {}", client, request);
        ByteRangeLockRequest lockRequest = LockManagerRequestFactory
                .createLockRequest(request, securityHandler, client, _lockManager);
        if (_log.isDebugEnabled()) {
            _log.debug("Sending lock request to lock manager. {}", lockRequest);
        }
        
        // A true result means the range was granted at once; false means a conflicting lock is
        // held.
        boolean result = _lockManager.lock(lockRequest);
        NLM4Status status;
        if (result) {
            status = NLM4Status.NLM4_GRANTED;
            _log.debug("Granted lock request from client {}", client);
            // TODO: check for cancelled request here
        } else {
            // lock not granted, check if we need to block
            if (request.isBlock()) {
                // TODO: Implement NLM_BLOCKED message
                status = NLM4Status.NLM4_DENIED;
                _log.debug("Blocked lock request from client {}", client);
            } else {
                status = NLM4Status.NLM4_DENIED;
                _log.debug("Denied lock request from client {}", client);
                //TODO: throw lock denied exception here ?
            }
        }
        
        // The client's cookie is echoed back so it can pair this reply with its LOCK call.
        LOCK4Response response = new LOCK4Response(request.getCookie(), status);
        return response;
    }

    @Override
    public UNLOCK4Response unlock(XDR xdr, SecurityHandler securityHandler,
            InetAddress client) throws IOException {
        // deserialize the request
        UNLOCK4Request request = new UNLOCK4Request(xdr, client);
        _log.debug("Processing UNLOCK request from client {}: {}", client, request);
        // pass the request to the lock manager by converting it to lock manager request
        ByteRangeLockRequest unlockRequest = LockManagerRequestFactory
                .createUnlockRequest(request, securityHandler, client, _lockManager);
        // The result only decides which message is logged; the reply below is built the same way
        // whether or not the unlock succeeded.
        boolean result = _lockManager.unlock(unlockRequest);
        if (result) {
            // unlocked the file range successfully;
            _log.debug("Unlocked succeeded for request: {}", unlockRequest);
        } else {
            _log.error("Unlock failed for request: {}", unlockRequest);
            // TODO: throw exception here and make sure we return NLM4Status.NLM4_FAILED
        }
        
        // TODO: handle permissions failure
        // status can be either NLM_GRANTED or NLM_DENIED_GRACE_PERIOD 
        NLM4Status status = NLM4Status.NLM4_GRANTED;
        // Every UNLOCK reply carries NLM4_GRANTED with the request's cookie.
        UNLOCK4Response response = new UNLOCK4Response(request.getCookie(), status);
        return response;
    }

    @Override
    public CANCEL4Response cancel(XDR xdr, SecurityHandler securityHandler,
            InetAddress client) {
        // deserialize the request
        CANCEL4Request request = new CANCEL4Request(xdr, client);
        _log.debug("Processing CANCEL_LOCK request from client {}: {}", client, request);
        
        // A cancel without the block flag returns null; processRequest passes that null to
        // sendResponse, which answers the call with SYSTEM_ERR instead of a CANCEL reply.
        if (request.isBlock() == false) {
            _log.warn("Cancel request must have blocking set to true");
            return null;
        }
        
        // do a cancellation of already existing lock
        // for this, we will create a dummy ByteRangeLockRequest with a few parameters
        ByteRangeLockRequest cancelRequest = new ByteRangeLockRequest(request.getAlock().getFileHandle(), request.getAlock().getCallerInfo(),
                request.getAlock().getCallerName(), 0, request.getAlock().getOffset(), request.getAlock().getLength(), 
                request.isExclusive(), request.isBlock(), ByteBuffer.wrap(request.getCookie().getOpaque()),
                request.getAlock().getFileHandle());
        // The cancel request is built directly from the alock fields rather than through
        // LockManagerRequestFactory, with 0 as the fourth constructor argument and the alock file
        // handle in both handle positions.
        boolean cancelled = _lockManager.cancelLock(cancelRequest);
        // True from cancelLock maps to NLM4_GRANTED; false maps to NLM4_DENIED.
        NLM4Status status = cancelled ? NLM4Status.NLM4_GRANTED : NLM4Status.NLM4_DENIED;
        CANCEL4Response response = new CANCEL4Response(request.getCookie(), status);
        return response;
    }

    @Override
    public TEST4Response test(XDR xdr, SecurityHandler securityHandler,
            InetAddress client) throws IOException {
        // deserialize the request
        TEST4Request request = new TEST4Request(xdr, client);
        _log.debug("Processing TESTLOCK request from client {}: {}", client, request);
        ByteRangeLockRequest testLockRequest = LockManagerRequestFactory
                .createTestLockRequest(request, securityHandler, client, _lockManager);
        // testLock returns null when no held lock conflicts with the tested range; otherwise it
        // returns the conflicting lock.
        ByteRangeLockRequest conflictingLock = _lockManager.testLock(testLockRequest);
        TEST4Response response = null;
        if (conflictingLock == null) {
            response = new TEST4Response(request.getCookie(), NLM4Status.NLM4_GRANTED, null);
        } else {
            // The conflicting lock is converted to an NLM4Holder so the DENIED reply tells the
            // client who holds the range.
            NLM4Holder lockHolder = NLM4Holder.fromByteRangeLock(conflictingLock);
            response = new TEST4Response(request.getCookie(), NLM4Status.NLM4_DENIED, lockHolder);
        } 
        return response;
    }
    
    
    /**
     * Dispatches on the RPC procedure number. Unknown numbers get GARBAGE_ARGS, recognised but
     * unhandled procedures get PROC_UNAVAIL, and FREE_ALL gets a void reply. Every other case
     * goes through sendResponse.
     */
    private XDR processRequest(XDR inXdr, RpcInfo request,
            SecurityHandler securityHandler) throws IOException {
        
        // Only GSS callers have a principal to log; other security handlers skip this lookup.
        if (securityHandler instanceof GSSSecurityHandler) {
            _log.debug("Client principal for this call is: principal : {} ", securityHandler.getUser(null, null));
        }

        InetAddress client = request.getClientIP();
        XDR outXdr = new XDR();

        // fromValue yields null for a number with no matching NLMPROC4 constant; the check below
        // relies on this to reject unknown procedures.
        NLM4Constants.NLMPROC4 proc = NLM4Constants.NLMPROC4.fromValue(request.getRpcProc());

        if (proc == null) {
            _log.warn("Invalid NLM4 procedure {} in request {}", request.getRpcProc(), request);
            // Unknown procedure numbers are answered with GARBAGE_ARGS and the handler's verifier
            // before any request body is decoded.
            RpcAcceptedReply.getInstance(request.getXid(),
                    RpcAcceptedReply.AcceptState.GARBAGE_ARGS,
                    securityHandler.getVerifier()).write(outXdr);
            return outXdr;
        }

        _log.debug("RpcProgramNLM4 : Processing {} call in request {}", proc, request);

        NLM4Response response = null;
        // Cases that set response fall through to sendResponse. FREE_ALL and the unsupported
        // procedures write their reply and return directly.
        switch (proc) {
        case NLMPROC4_NULL:
            response = nullProcedure();
            break;
        case NLMPROC4_LOCK:
            response = lock(inXdr, securityHandler, client);
            break;
            
        case NLMPROC4_UNLOCK:
            response = unlock(inXdr, securityHandler, client);
            break;
            
        case NLMPROC4_TEST:
            response = test(inXdr, securityHandler, client);
            break;
            
        case NLMPROC4_CANCEL:
            response = cancel(inXdr, securityHandler, client);
            break;
            
        // The lock manager is not called.
        case NLMPROC4_FREE_ALL:
            // void response procedure
            return RpcAcceptedReply.getAcceptInstance(request.getXid(), securityHandler.getVerifier()).write(outXdr);
            
        // The listed procedures, including the asynchronous _MSG and _RES variants and share
        // calls, all get PROC_UNAVAIL without reading the request body.
        case NLMPROC4_GRANTED:
        case NLMPROC4_TEST_MSG:
        case NLMPROC4_LOCK_MSG:
        case NLMPROC4_CANCEL_MSG:
        case NLMPROC4_UNLOCK_MSG:
        case NLMPROC4_GRANTED_MSG:
        case NLMPROC4_TEST_RES:
        case NLMPROC4_LOCK_RES:
        case NLMPROC4_CANCEL_RES:
        case NLMPROC4_UNLOCK_RES:
        case NLMPROC4_GRANTED_RES:
        case NLMPROC4_SHARE:
        case NLMPROC4_UNSHARE:
        case NLMPROC4_NM_LOCK:
            _log.warn("**************** NLMv4 procedure {} not supported",
                    proc);
            RpcAcceptedReply.getInstance(request.getXid(),
                    RpcAcceptedReply.AcceptState.PROC_UNAVAIL,
                    securityHandler.getVerifier()).write(outXdr);
            return outXdr;
                 
        // Any constant not listed leaves response null, so sendResponse answers it with
        // SYSTEM_ERR.
        default:
            break;
        }

        // send the reply back
        return sendResponse(response, request, securityHandler, outXdr);
    }
    
    /**
     * Writes the reply header with the request's xid and the handler's verifier, then the response
     * body. When the handler requires unwrapping, the body is serialized into its own XDR and
     * wrapResponse writes it into outXdr. A null response becomes a SYSTEM_ERR reply; for example,
     * a CANCEL with block false reaches here as null.
     */
    private XDR sendResponse(NLM4Response response, RpcInfo request,
            SecurityHandler securityHandler, XDR outXdr) {
        if (response != null) {
            // write header first - xid, verifier, etc
            outXdr = response.writeHeader(outXdr, request.getXid(),
                    securityHandler.getVerifier());
            if (securityHandler.isUnwrapRequired() == false) {
                outXdr = response.serialize(outXdr);
            } else {
                // The body goes into a separate buffer first because wrapResponse needs it apart
                // from the header already in outXdr.
                XDR wrapXdr = new XDR();
                response.serialize(wrapXdr);
                wrapResponse(request, securityHandler, wrapXdr, outXdr);
            }
        } else {
            RpcAcceptedReply.getInstance(request.getXid(),
                    RpcAcceptedReply.AcceptState.SYSTEM_ERR,
                    securityHandler.getVerifier()).write(outXdr);
        }

        return outXdr;
    }
   
}
