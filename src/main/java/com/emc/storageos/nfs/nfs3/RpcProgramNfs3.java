/*
 * Serves NFSv3 calls by turning each incoming RpcInfo into an Nfs3RpcRequest and sending it
 * through fixed stages in handleInternal: security drop, argument check, export lookup,
 * authentication, duplicate-request cache, handler dispatch and reply encoding. The constructor
 * fills _procs with one handler per procedure, and processRequest looks the handler up there by
 * procedure. All handlers share one cache factory, one tenant user/group mapper and the statistics
 * client. For cachable procedures, _requestCache is consulted before dispatch and given the
 * encoded reply after it. Every reply, success or RPC-level error, is encoded by sendResponse,
 * except authentication denials, which sendMsgDeniedResponse encodes.
 */
package com.emc.storageos.nfs.nfs3;

import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.nfs.common.cache.CacheFactory;
import com.emc.storageos.nfs.common.cache.Nfs3RequestCache;
import com.emc.storageos.nfs.common.mount.ExportEntry;
import com.emc.storageos.nfs.common.nfs.ClientAPIWrapper;
import com.emc.storageos.nfs.common.nfs.Nfs3Utils;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Constant;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Constant.NFSPROC3;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Status;
import com.emc.storageos.nfs.common.nfs.nfs3.request.NfsRequestFactory;
import com.emc.storageos.nfs.common.nfs.nfs3.response.NFS3Response;
import com.emc.storageos.nfs.common.oncrpc.RpcAcceptedReply;
import com.emc.storageos.nfs.common.oncrpc.RpcCall;
import com.emc.storageos.nfs.common.oncrpc.RpcDeniedReply;
import com.emc.storageos.nfs.common.oncrpc.RpcInfo;
import com.emc.storageos.nfs.common.oncrpc.RpcProgram;
import com.emc.storageos.nfs.common.oncrpc.RpcReply;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.request.Nfs3RpcRequest;
import com.emc.storageos.nfs.common.oncrpc.request.RpcRequestFactory;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.nfs.common.util.FileServicePerfCounters;
import com.emc.storageos.nfs.common.util.MarkingStopwatch;
import com.emc.storageos.nfs.nfs3.handler.ACCESS3Handler;
import com.emc.storageos.nfs.nfs3.handler.COMMIT3Handler;
import com.emc.storageos.nfs.nfs3.handler.CREATE3Handler;
import com.emc.storageos.nfs.nfs3.handler.FSINFO3Handler;
import com.emc.storageos.nfs.nfs3.handler.FSSTAT3Handler;
import com.emc.storageos.nfs.nfs3.handler.FileHandleHelper;
import com.emc.storageos.nfs.nfs3.handler.GETATTR3Handler;
import com.emc.storageos.nfs.nfs3.handler.LOOKUP3Handler;
import com.emc.storageos.nfs.nfs3.handler.MKDIR3Handler;
import com.emc.storageos.nfs.nfs3.handler.MKNOD3Handler;
import com.emc.storageos.nfs.nfs3.handler.NULL3Handler;
import com.emc.storageos.nfs.nfs3.handler.PATHCONF3Handler;
import com.emc.storageos.nfs.nfs3.handler.PROC3Handler;
import com.emc.storageos.nfs.nfs3.handler.READ3Handler;
import com.emc.storageos.nfs.nfs3.handler.READDIR3Handler;
import com.emc.storageos.nfs.nfs3.handler.READDIRPLUS3Handler;
import com.emc.storageos.nfs.nfs3.handler.READLINK3Handler;
import com.emc.storageos.nfs.nfs3.handler.REMOVE3Handler;
import com.emc.storageos.nfs.nfs3.handler.RENAME3Handler;
import com.emc.storageos.nfs.nfs3.handler.RMDIR3Handler;
import com.emc.storageos.nfs.nfs3.handler.SETATTR3Handler;
import com.emc.storageos.nfs.nfs3.handler.SYMLINK3Handler;
import com.emc.storageos.nfs.nfs3.handler.WRITE3Handler;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ONC RPC program is defined on top of RPC program. It's name string and rpc number is known. It knows about
 * all the versions of an ONC RPC program It understands the procedures in each of its versions Handling an RPC call
 * for an ONC RPC program involves:
 * - Finding the version of an ONC RPC program
 * - Decide the procedure implementation from the procedure id from within the version
 * - Once the procedure is determined, invoke it with input parameters.
 */
public class RpcProgramNfs3 extends RpcProgram {

    private static final Logger _log = LoggerFactory.getLogger(RpcProgramNfs3.class);

    /**
     * Tenant user/group mapper obtained once in the constructor and handed to every handler.
     */
    private final TenantUserGroupMapper _tenantUGMapper;
    /**
     * Singleton cache factory that each handler receives at construction.
     */
    private final CacheFactory _cache = CacheFactory.getInstance();
    /**
     * Procedure-to-handler table, filled only in the constructor; a procedure with no entry makes
     * processRequest throw, which is answered PROC_UNAVAIL.
     */
    private Map<NFSPROC3, PROC3Handler> _procs = new HashMap<NFSPROC3, PROC3Handler>();
    private ClientAPIWrapper _clientAPI = new ClientAPIWrapper();

    /**
     * Duplicate-request cache: inProgress and prehandle are checked before a cachable call is
     * processed, and posthandle stores its encoded reply afterwards.
     */
    private Nfs3RequestCache _requestCache = new Nfs3RequestCache();

    private static String profileTag = "PROFILE-RPC-PROG-NFS3: ";

    /**
     * Passes Nfs3Constant.VERSION as both the lowest and highest version, then registers a
     * separate handler instance for each procedure, all built from the same cache, mapper and
     * statistics client.
     */
    public RpcProgramNfs3( StatisticClient sc) throws IOException {
        super("NFS3", "localhost", Nfs3Constant.PROGRAM, Nfs3Constant.VERSION, Nfs3Constant.VERSION);
        _tenantUGMapper = TenantUserGroupMapper.getInstance();

        _procs.put(NFSPROC3.ACCESS, new ACCESS3Handler(_cache, _tenantUGMapper, sc));
        _procs.put(NFSPROC3.FSINFO, new FSINFO3Handler(_cache, _tenantUGMapper, sc));
        _procs.put(NFSPROC3.GETATTR, new GETATTR3Handler(_cache, _tenantUGMapper, sc));
        _procs.put(NFSPROC3.LOOKUP, new LOOKUP3Handler(_cache, _tenantUGMapper, sc));
        _procs.put(NFSPROC3.NULL, new NULL3Handler(_cache, _tenantUGMapper, sc));
        _procs.put(NFSPROC3.PATHCONF, new PATHCONF3Handler(_cache, _tenantUGMapper, sc));
        _procs.put(NFSPROC3.READ, new READ3Handler(_cache, _tenantUGMapper, sc));
        _procs.put(NFSPROC3.READDIR, new READDIR3Handler(_cache, _tenantUGMapper, sc));
        _procs.put(NFSPROC3.READDIRPLUS, new READDIRPLUS3Handler(_cache,
                _tenantUGMapper, sc));
        _procs.put(NFSPROC3.WRITE, new WRITE3Handler(_cache, _tenantUGMapper, sc));
        _procs.put(NFSPROC3.CREATE, new CREATE3Handler(_cache, _tenantUGMapper, sc));
        _procs.put(NFSPROC3.MKDIR, new MKDIR3Handler(_cache, _tenantUGMapper, sc));
        _procs.put(NFSPROC3.RMDIR, new RMDIR3Handler(_cache, _tenantUGMapper, sc));
        _procs.put(NFSPROC3.RENAME, new RENAME3Handler(_cache, _tenantUGMapper, sc));
        _procs.put(NFSPROC3.REMOVE, new REMOVE3Handler(_cache, _tenantUGMapper, sc));
        _procs.put(NFSPROC3.SETATTR, new SETATTR3Handler(_cache, _tenantUGMapper, sc));
        _procs.put(NFSPROC3.FSSTAT, new FSSTAT3Handler(_cache, _tenantUGMapper, sc));
        _procs.put(NFSPROC3.COMMIT, new COMMIT3Handler(_cache, _tenantUGMapper, sc));
        _procs.put(NFSPROC3.SYMLINK, new SYMLINK3Handler(_cache, _tenantUGMapper, sc));
        _procs.put(NFSPROC3.READLINK, new READLINK3Handler(_cache, _tenantUGMapper, sc));
        _procs.put(NFSPROC3.MKNOD, new MKNOD3Handler(_cache, _tenantUGMapper, sc));
    }

    public void setClientAPIWrapper(ClientAPIWrapper wrapper) {
        _clientAPI = wrapper;
    }

    @Override
    protected boolean isIdempotent(RpcCall call) {

        // Duplicate requests are handled in nfs3 through the request cache, so the rpc layer need not do it again.

        return false;
    }

    /**
     * A null return means this method sends no reply: the call was silently dropped, an identical
     * call is still in progress, or the handler will answer asynchronously.
     */
    @Override
    public XDR handleInternal(RpcInfo info) {
        Nfs3RpcRequest nfs3RpcRequest = null;
        try {
            // Stage timings are recorded as marks and are logged only at debug level, and only
            // when a synchronous response was produced.
            MarkingStopwatch timer = MarkingStopwatch.createStarted(_log.isDebugEnabled());
            NFS3Response nfs3Response = null;
            XDR outXdr = null;

            nfs3RpcRequest = RpcRequestFactory.createNfs3RpcRequest(info);
            timer.mark("Nfs3RpcRequestCreation");

            if (_log.isDebugEnabled()) {
                _log.debug("Request Received Xid:{} Nfs3RpcRequest:{} ",
                        Nfs3Utils.getUnsignedXid(nfs3RpcRequest.getXid()), nfs3RpcRequest);
            }

            // Checked first so that a dropped call never reaches export lookup, the cache or any
            // handler, and gets no reply at all.
            if (nfs3RpcRequest.getSecurityHandler().shouldSilentlyDrop()) {
                return null;
            }
            timer.mark("SecurityHandlerDrop");
            // A call whose arguments could not be unwrapped has no request; it is answered GARBAGE_ARGS.
            if (nfs3RpcRequest.getNfs3Request() == null && nfs3RpcRequest.getNfs3proc() != NFSPROC3.NULL
                    && nfs3RpcRequest.getSecurityHandler().isUnwrapRequired()
                    && nfs3RpcRequest.getSecurityHandler().getAuthStatus() == SecurityHandler.AuthStatus.AUTH_OK) {
                return sendResponse(nfs3RpcRequest, null, RpcAcceptedReply.AcceptState.GARBAGE_ARGS);
            }
            // NULL carries no file handle, nor does a call the security handler refused (its
            // arguments are not read), so the export lookup and authentication are skipped. Its
            // auth status is still checked below.
            if (nfs3RpcRequest.getNfs3proc() != NFSPROC3.NULL
                    && nfs3RpcRequest.getSecurityHandler().getAuthStatus() == SecurityHandler.AuthStatus.AUTH_OK) {
                // The export id comes from the request's file handle; an unknown export is
                // answered with an NFS-level NFS3ERR_ACCES reply for the procedure, not with an
                // RPC denial.
                String exportId = FileHandleHelper.getExportIdFromFileHandle(nfs3RpcRequest.getFileHandle().getContent());
                ExportEntry exportEntry = ExportsService.getInstance().getExportEntryByExportId(exportId);
                if (exportEntry == null) {
                    NFS3Response errorResponse = NfsRequestFactory
                            .createErrorResponse(nfs3RpcRequest.getNfs3proc(), Nfs3Status.NFS3ERR_ACCES);
                    return sendResponse(nfs3RpcRequest, errorResponse, null);
                }
                /* FSINFO and PATHCONF requests are not authenticated */
                if (nfs3RpcRequest.getNfs3proc() != NFSPROC3.FSINFO && nfs3RpcRequest.getNfs3proc() != NFSPROC3.PATHCONF) {
                    // The auth status the security handler holds after this step is read again
                    // just below and decides between a denied reply and processing.
                    authenticateRequest(nfs3RpcRequest);
                }
            }
            // Any status other than AUTH_OK, whether set during request creation or during
            // authentication, produces an AUTH_ERROR denied reply.
            if (nfs3RpcRequest.getSecurityHandler().getAuthStatus() != SecurityHandler.AuthStatus.AUTH_OK) {
                return sendMsgDeniedResponse(nfs3RpcRequest);
            }
            timer.mark("RpcAuthentication");

            // Only the procedures listed in isRequestCachable use the cache; for example, GETATTR,
            // LOOKUP, READ and WRITE are always processed afresh.
            if (isRequestCachable(nfs3RpcRequest)) {
                // Lookup request's xid from cache and return the existing response if it is present in cache.
                if (_requestCache.inProgress(info)) {
                    _log.debug("Duplicate request is already in progress.Waiting for it to complete. Xid: {}",
                            Nfs3Utils.getUnsignedXid(nfs3RpcRequest.getXid()));
                    // Returning null here sends nothing for the retransmission; the reply, if any,
                    // comes from the copy already being processed.
                    return null;
                } else {
                    // A non-null result is the reply stored by an earlier posthandle for the same
                    // call, and it is returned without running the handler again.
                    XDR cachedXdr = _requestCache.prehandle(info);
                    if (cachedXdr != null) {
                        _log.debug("Recent cache already has the response. Reusing it . NfsRpcRequest: {}",
                                Nfs3Utils.getUnsignedXid(nfs3RpcRequest.getXid()));
                        return cachedXdr;
                    }
                }
            }
            timer.mark("CachableRequest");
            try {
                nfs3Response = processRequest(nfs3RpcRequest);
                timer.mark("NfsRequestProcessed");
            } catch (NfsRpcException e) {
                _log.error("Response : Rpc error : {} {}", e.getMessage(), e.getRpcError());
                // The exception's accept state, for example PROC_UNAVAIL, becomes an accepted RPC
                // reply with no NFS body, and that reply is not stored in the request cache.
                return sendResponse(nfs3RpcRequest, null, e.getRpcError());
            }
            // A null response means the handler answers asynchronously, so nothing is encoded,
            // cached or returned here.
            if (nfs3Response != null) {
                outXdr = sendResponse(nfs3RpcRequest, nfs3Response, null);
                timer.mark("NfsResponseXdrReady");
                if (isRequestCachable(nfs3RpcRequest)) {
                    // Storing the encoded reply lets a later retransmission of the same call be
                    // answered from prehandle instead of being processed again.
                    _requestCache.posthandle(info, outXdr);
                }
                timer.mark("NfsResponseXdrSent");
                if (_log.isDebugEnabled()) {
                    _log.debug("{} {}", profileTag, timer.getMarkedListLog(TimeUnit.MICROSECONDS));
                }
            }
            return outXdr;
        } catch (Exception e) {
            // Any unexpected failure still yields a reply: NFS3ERR_SERVERFAULT if the request was
            // built, otherwise an AUTH_ERROR denial carrying AUTH_FAILED.
            _log.error("Exception while processing xid: {} : {}",
                    nfs3RpcRequest != null ? Nfs3Utils.getUnsignedXid(nfs3RpcRequest.getXid()) : info.getXid(), e);
            XDR outXdr;
            if (nfs3RpcRequest != null) {
                outXdr = sendResponse(nfs3RpcRequest, new NFS3Response(Nfs3Status.NFS3ERR_SERVERFAULT), null);
            } else {
                // Without an Nfs3RpcRequest there is no security handler to write a header, so the
                // denial is encoded by hand from the raw xid in info.
                outXdr = new XDR();
                RpcReply rpcReply = new RpcDeniedReply(info.getXid(), RpcDeniedReply.RejectState.AUTH_ERROR);
                rpcReply.write(outXdr);
                outXdr.writeInt(SecurityHandler.AuthStatus.AUTH_FAILED.getValue());
            }
            return outXdr;
        }
    }

    /**
     * Returns true if responses to the request's procedure are kept in the request cache.
     * 
     * @param nfs3RpcRequest
     * @return true if the procedure is cachable, false otherwise.
     */
    private boolean isRequestCachable(Nfs3RpcRequest nfs3RpcRequest) {
        NFSPROC3 curProc = nfs3RpcRequest.getNfs3proc();
        // Twelve procedures qualify: the state-changing ones (CREATE, MKDIR, MKNOD, REMOVE,
        // RENAME, RMDIR, SETATTR, COMMIT) plus ACCESS, FSINFO, FSSTAT and READDIRPLUS.
        return (curProc == NFSPROC3.ACCESS ||
                curProc == NFSPROC3.COMMIT ||
                curProc == NFSPROC3.CREATE ||
                curProc == NFSPROC3.FSINFO ||
                curProc == NFSPROC3.FSSTAT ||
                curProc == NFSPROC3.MKDIR ||
                curProc == NFSPROC3.MKNOD ||
                curProc == NFSPROC3.READDIRPLUS ||
                curProc == NFSPROC3.REMOVE ||
                curProc == NFSPROC3.RENAME ||
                curProc == NFSPROC3.RMDIR ||
                curProc == NFSPROC3.SETATTR);
    }

    /**
     * Returns the handler's response, or null when the handler will reply asynchronously; it
     * throws only when no handler is registered for the procedure.
     */
    private NFS3Response processRequest(Nfs3RpcRequest nfs3RpcRequest) throws NfsRpcException {
        NFS3Response response = null;
        PROC3Handler handler = _procs.get(nfs3RpcRequest.getNfs3proc());

        if (handler != null) {
            PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
            response = handler.handle(nfs3RpcRequest.getNfs3Request(),
                    nfs3RpcRequest.getSecurityHandler(), nfs3RpcRequest.getClientIp());
            // Records the handler's elapsed time under the counter kept for this procedure in the
            // shared performance-counter map.
            FileServicePerfCounters._perfCountersMap.get(nfs3RpcRequest.getNfs3proc()).count(startTime);
            if (response == null) {
                _log.info("No sync response, expect an async response for request {}",
                        nfs3RpcRequest.getNfs3Request());
                // The async handler will send the response itself
                return null;
            } else {
                return response;
            }
        } else {
            _log.warn("**************** NFSv3 procedure {} not supported in request {}",
                    nfs3RpcRequest.getNfs3proc(), nfs3RpcRequest.getNfs3Request());
            // Ideally, we should not come here
            throw new NfsRpcException("Nfsv3 procedure " + nfs3RpcRequest.getNfs3proc() + " not supported in "
                    + nfs3RpcRequest.getNfs3Request(), RpcAcceptedReply.AcceptState.PROC_UNAVAIL);
        }
    }

    /**
     * Encodes an AUTH_ERROR denied reply for the request's xid, followed by the security handler's
     * current auth status value as an int.
     */
    private XDR sendMsgDeniedResponse(Nfs3RpcRequest nfs3RpcRequest) {
        XDR outXdr = new XDR();
        RpcReply reply = new RpcDeniedReply(nfs3RpcRequest.getXid(),
                RpcDeniedReply.RejectState.AUTH_ERROR);
        reply.write(outXdr);
        outXdr.writeInt(nfs3RpcRequest.getSecurityHandler().getAuthStatus().getValue());
        _log.error("RpcResponse : RpcDeniedReply.RejectState.AuthError :{} Client:{} Proc:{} ",
                nfs3RpcRequest.getSecurityHandler().getAuthStatus().getValue(),
                nfs3RpcRequest.getClientIp(),
                nfs3RpcRequest.getNfs3proc());
        return outXdr;
    }

    /**
     * Return xdr based on the rpcError and response.
     * 
     * @param nfs3RpcRequest
     * @param nfs3Response
     * @param rpcError
     * @return appropriate xdr based on rpcError and response.
     */
    private XDR sendResponse(Nfs3RpcRequest nfs3RpcRequest, NFS3Response nfs3Response, RpcAcceptedReply.AcceptState rpcError) {
        XDR outXdr = new XDR();
        SecurityHandler securityHandler = nfs3RpcRequest.getSecurityHandler();

        if (rpcError == null && nfs3Response != null) {
            nfs3RpcRequest.getSecurityHandler().writeHeader(nfs3RpcRequest, outXdr);
            // When the security handler requires unwrapping, the body is first encoded into its
            // own XDR and then handed to wrapNfsResponse to be placed into outXdr after the
            // header.
            if (!securityHandler.isUnwrapRequired()) {
                outXdr = nfs3Response.writeResponse(outXdr);
            } else {
                XDR wrapXdr = new XDR();
                nfs3Response.writeResponse(wrapXdr);
                wrapNfsResponse(null, nfs3RpcRequest.getSecurityHandler(), wrapXdr, outXdr);
            }
            // An NFS-level error status is still sent as a normal reply; it is only logged here.
            if (nfs3Response.getStatus() != Nfs3Status.NFS3_OK) {
                _log.error("Error processing NfsRequest: {} NfsResponse: {} RpcError: {}",
                        nfs3RpcRequest, nfs3Response, rpcError);
            }
        } else {
            if (rpcError == null && nfs3Response == null) {
                rpcError = RpcAcceptedReply.AcceptState.SYSTEM_ERR;
            }
            // The reply carries the security handler's verifier and no NFS body.
            RpcAcceptedReply.getInstance(nfs3RpcRequest.getXid(), rpcError, securityHandler.getVerifier()).write(outXdr);
            _log.error("Error processing NfsRequest: {} NfsResponse: {} RpcError: {}",
                    nfs3RpcRequest, nfs3Response, rpcError);
        }
        _log.debug("RpcResponse: xid:{} {} RpcError: {}", nfs3RpcRequest.getXid(), nfs3Response, rpcError);
        return outXdr;
    }
}
