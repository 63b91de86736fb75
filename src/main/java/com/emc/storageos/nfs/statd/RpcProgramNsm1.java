/*
 * Serves version 1 of RPC program 100024 as an NSM status monitor. handleInternal authenticates
 * each call with the tenant mapper, then processRequest maps the procedure number to NULL, STAT or
 * NOTIFY, and sendResponse writes the reply header and body. A NOTIFY from a peer makes Lockd drop
 * the locks tied to the host it names. Bad procedure numbers, a missing response and I/O failures
 * are each answered with an accepted-reply error status rather than a result.
 */
package com.emc.storageos.nfs.statd;

import com.emc.storageos.nfs.common.nsm.nsm1.Nsm1Interface;
import com.emc.storageos.nfs.common.nsm.nsm1.request.NOTIFY1Request;
import com.emc.storageos.nfs.common.nsm.nsm1.request.STAT1Request;
import com.emc.storageos.nfs.common.nsm.nsm1.response.NOTIFY1Response;
import com.emc.storageos.nfs.common.nsm.nsm1.response.NSMResponse;
import com.emc.storageos.nfs.common.nsm.nsm1.response.NULL1Response;
import com.emc.storageos.nfs.common.nsm.nsm1.response.STAT1Response;
import com.emc.storageos.nfs.common.oncrpc.RpcAcceptedReply;
import com.emc.storageos.nfs.common.oncrpc.RpcCall;
import com.emc.storageos.nfs.common.oncrpc.RpcInfo;
import com.emc.storageos.nfs.common.oncrpc.RpcProgram;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.security.GSSSecurityHandler;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.oncrpc.security.VerifierNone;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.nfs.lockd.Lockd;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcProgramNsm1 extends RpcProgram implements Nsm1Interface {
    private static final Logger _log = LoggerFactory.getLogger(RpcProgramNsm1.class);

    public static final int PROGRAM = 100024;
    public static final int VERSION = 1;

    private final TenantUserGroupMapper _tenantUserGroupMapper;

    public RpcProgramNsm1(TenantUserGroupMapper tenantUserGroupMapper) {
        // VERSION is passed as both the lowest and the highest version for this program.
        super("NSM1", "localhost", PROGRAM, VERSION, VERSION);
        _tenantUserGroupMapper = tenantUserGroupMapper;
    }

    @Override
    public NULL1Response nullProcedure() {
        return new NULL1Response();
    }

    @Override
    public STAT1Response statProcedure(XDR xdr, SecurityHandler securityHandler, InetAddress client) {
        // The reply always carries the values 1 and 1, whatever the request holds.
        new STAT1Request(xdr);
        STAT1Response response = new STAT1Response(1, 1);
        return response;
    }

    @Override
    public NOTIFY1Response notifyProcedure(XDR xdr, SecurityHandler securityHandler, InetAddress client) {
        NOTIFY1Request request = new NOTIFY1Request(xdr);
        _log.debug("Processing NSM_NOTIFY1 request from client {}: {}", client, request);
        // Locks are dropped by the monitored host name and the state number from the request, so a
        // peer that restarts releases what it held before.
        Lockd.getInstance().removeLocksByHost(request.getMonName(), request.getState());

        return new NOTIFY1Response();
    }

    @Override
    protected boolean isIdempotent(RpcCall call) {
        // Every call to this program is reported as not idempotent.
        return false;
    }

    @Override
    public XDR handleInternal(RpcInfo request) {
        try {
            XDR out = null;

            // A failed authentication already carries its own reply XDR, which is returned
            // unchanged.
            AuthResult authResult = authenticateRequest(request, _tenantUserGroupMapper);
            if (!authResult.isSuccess()) {
                out = authResult.getOutXdr();
            } else {
                out = processRequest(authResult.getInXdr(), request, authResult.getSecurityHandler());
            }
            return out;

        } catch (IOException e) {
            // A reply built here uses VerifierNone, because no security handler may exist once
            // reading or authenticating has failed.
            _log.error("IOException while processing NLM4 request", e);
            XDR out = new XDR();
            RpcAcceptedReply.getInstance(request.getXid(), RpcAcceptedReply.AcceptState.SYSTEM_ERR, new VerifierNone()).write(out);
            return out;
        }
    }

    private XDR processRequest(XDR xdr, RpcInfo request, SecurityHandler securityHandler) throws IOException {
        if (securityHandler instanceof GSSSecurityHandler) {
            _log.debug("Client principal for this call is: principal : {} ", securityHandler.getUser(null, null));
        }

        InetAddress client = request.getClientIP();
        XDR out = new XDR();
        // An unknown procedure number gives null and is answered with GARBAGE_ARGS, signed with
        // the handler's verifier.
        NSM1PROC proc = NSM1PROC.fromValue(request.getRpcProc());

        if (proc == null) {
            _log.warn("Invalid NSM1 procedure {} in request {}", request.getRpcProc(), request);
            RpcAcceptedReply.getInstance(request.getXid(), RpcAcceptedReply.AcceptState.GARBAGE_ARGS, securityHandler.getVerifier()).write(out);
            return out;
        }

        _log.debug("RpcProgramNSM1 : Processing {} call in request {}", proc, request);

        NSMResponse response = null;
        switch (proc) {
            case NULL:
                response = nullProcedure();
                break;
            case STAT:
                response = statProcedure(xdr, securityHandler, client);
                break;
            case NOTIFY:
                response = notifyProcedure(xdr, securityHandler, client);
                break;
            // Reached for a known procedure that this program does not serve, which is answered
            // with PROC_UNAVAIL.
            default:
                _log.warn("**************** NSMv1 procedure {} not supported", proc);
                RpcAcceptedReply.getInstance(request.getXid(), RpcAcceptedReply.AcceptState.PROC_UNAVAIL,
                        securityHandler.getVerifier()).write(out);
                return out;
        }

        return sendResponse(response, request, securityHandler, out);
    }

    @SuppressWarnings("rawtypes")
    private XDR sendResponse(NSMResponse response, RpcInfo request, SecurityHandler securityHandler, XDR out) {
        // The header goes out first. The body is then either written straight into out or, when
        // the handler needs wrapping, serialized into a separate XDR and handed to wrapResponse to
        // be written into out.
        if (response != null) {
            out = response.writeHeader(out, request.getXid(), securityHandler.getVerifier());
            if (!securityHandler.isUnwrapRequired()) {
                out = response.serialize(out);
            } else {
                XDR wrapXdr = new XDR();
                response.serialize(wrapXdr);
                wrapResponse(request, securityHandler, wrapXdr, out);
            }
        } else {
            // With no response to write, the call is answered with SYSTEM_ERR.
            RpcAcceptedReply.getInstance(request.getXid(), RpcAcceptedReply.AcceptState.SYSTEM_ERR, securityHandler.getVerifier()).write(out);
        }

        return out;
    }

}
