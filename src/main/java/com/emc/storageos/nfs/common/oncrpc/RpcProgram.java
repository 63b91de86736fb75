/*
 * Base for RPC programs served by the dispatcher. It holds the program number and inclusive
 * version range used for matching, and it registers each version with the portmapper over UDP. It
 * also gives subclasses shared authentication and reply-wrapping steps. A subclass implements
 * handleInternal. authenticateRequest returns an AuthResult whose input XDR carries the call
 * arguments and whose output XDR, when set, is either empty for the reply or already holds an
 * error reply. wrapResponse passes a finished reply through the same security handler.
 */
package com.emc.storageos.nfs.common.oncrpc;

import com.emc.storageos.nfs.common.oncrpc.request.Nfs3RpcRequest;
import com.emc.storageos.nfs.common.oncrpc.request.RpcRequest;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHelper;
import com.emc.storageos.nfs.common.oncrpc.security.VerifierNone;
import com.emc.storageos.nfs.common.portmap.PortmapMapping;
import com.emc.storageos.nfs.common.portmap.PortmapRequest;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.nfs.nfs3.handler.FileHandleHelper;

import io.netty.buffer.ByteBufUtil;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RPC programs can extend this class and register with the portmapper. The
 * subclass implements the handleInternal method to handle RPC requests.
 */
public abstract class RpcProgram {

	private static final Logger _log = LoggerFactory.getLogger(RpcProgram.class);
	public static final int RPCB_PORT = 111;

	private final String _program;
	private final String _host;
	private final int _progNumber;
	private final int _lowProgVersion;
	private final int _highProgVersion;

	protected RpcProgram(String program, String host, int progNumber, int lowProgVersion, int highProgVersion) {
		_program = program;
		_host = host;
		_progNumber = progNumber;
		_lowProgVersion = lowProgVersion;
		_highProgVersion = highProgVersion;
	}

	/**
	 * Register every version of this program with the portmapper.
	 */
	public void register(int transport, int port) {
		// Inclusive range: low 2 and high 3 send two mappings, one per version, all for the same
		// transport and port.
		for (int vers = _lowProgVersion; vers <= _highProgVersion; vers++) {
			register(vers, transport, port);
		}
	}

	/**
	 * Register the program and its version with the portmapper.
	 */
	private void register(int progVersion, int transport, int port) {
		PortmapMapping mapEntry = new PortmapMapping(_progNumber, progVersion, transport, port);
		register(mapEntry);
	}

	/**
	 * Register a program/version entry with the portmapper on the program's host.
	 */
	protected void register(PortmapMapping mapEntry) {
		XDR mappingRequest = PortmapRequest.createSetPortRequest(mapEntry);
		// Sends a SET request to the portmapper on the program's host at port 111; an IOException
		// is rethrown unchecked, so a registration failure stops the caller.
		SimpleUdpClient registrationClient = new SimpleUdpClient(_host, RPCB_PORT, mappingRequest);
		try {
			_log.info("Trying to register entry with portmapper: {}", mapEntry);
			registrationClient.run();
			_log.info("Successfully registered entry: {}", mapEntry);
		} catch (IOException e) {
			_log.error("Registration failure with " + _host + ":" + mapEntry.getPort() + ", portmap entry: " + mapEntry, e);
			throw new RuntimeException("Registration failure", e);
		}
	}

	/**
	 * Handle a request inside an RPC program.
	 */
	public abstract XDR handleInternal(RpcInfo rpcCall);

	@Override
	public String toString() {
		return "Rpc program: " + _program + " at " + _host;
	}

	protected abstract boolean isIdempotent(RpcCall call);

	public String getProgram() {
		return _program;
	}

	public int getProgramNumber() {
		return _progNumber;
	}

	public int getLowProgramVersion() {
		return _lowProgVersion;
	}

	public int getHighProgramVersion() {
		return _highProgVersion;
	}

	/**
	 * Returns true whenever checkTenantAuth returns normally; the export id comes from the
	 * request's file handle.
	 */
	protected boolean authenticateRequest(RpcRequest rpcRequest) {
		// Tenant authentication
		rpcRequest.getSecurityHandler().checkTenantAuth(FileHandleHelper.getExportIdFromFileHandle(rpcRequest.getFileHandle().getContent()),
				rpcRequest.getClientIp());

		return true;
	}

	protected AuthResult authenticateRequest(RpcInfo context, TenantUserGroupMapper tenantUserGroupMapper) {
		AuthResult authResult = new AuthResult();
		// Defaults to a copy of the call body, leaving the body unread for the security handler.
		// It is replaced only when the handler requires unwrapping.
		authResult._inXdr = new XDR(ByteBufUtil.getBytes(context.data()));
		SecurityHandler.SecurityHandlerArgs securityHandlerArgs = new SecurityHandler.SecurityHandlerArgs(context.getRpcCall(), context.data(),
				tenantUserGroupMapper, null);
		// If the arguments already carry a response, the method returns early with that reply and
		// no security handler, so isSuccess() is false.
		if (securityHandlerArgs.getResponse() != null) {
			authResult._outXdr = securityHandlerArgs.getResponse();
			return authResult;
		}

		SecurityHandler securityHandler = SecurityHelper.getSecurityHandler(securityHandlerArgs);
		authResult._securityHandler = securityHandler;
		// A missing handler returns with no output XDR and isSuccess() false.
		if (securityHandler == null) {
			_log.error("Unable to get security handler for the request: {}", context);
			return authResult;
		}

		// A silent drop also returns with _outXdr null, so no reply exists for the call.
		if (securityHandler.shouldSilentlyDrop()) {
			_log.info("Dropping the call because security handler is asking to drop it silently. Request: {}", context);
			return authResult;
		}

		authResult._outXdr = new XDR();
		// check for auth error
		if (securityHandler.getAuthStatus() != SecurityHandler.AuthStatus.AUTH_OK) {
			// The error reply is a denied reply with AUTH_ERROR, followed by the handler's auth
			// status code.
			RpcDeniedReply reply = new RpcDeniedReply(context.getXid(), RpcDeniedReply.RejectState.AUTH_ERROR);
			reply.write(authResult._outXdr);
			authResult._outXdr.writeInt(securityHandler.getAuthStatus().getValue());
			if (_log.isDebugEnabled()) {
				_log.debug("Authentication failed with auth status {} for request {}", securityHandler.getAuthStatus(), context);
			}
			return authResult;
		}

		// Unwrapping replaces the copied body with the decoded arguments. On failure a
		// GARBAGE_ARGS reply goes into _outXdr while the auth status stays AUTH_OK, so isSuccess()
		// alone does not show this case.
		if (securityHandler.isUnwrapRequired()) {
			try {
				authResult._inXdr = securityHandler.unwrap(context.data());
			} catch (IOException e) {
				_log.error(String.format("Exception while unwrapping rpc request %s", context), e);
				RpcAcceptedReply.getInstance(context.getXid(), RpcAcceptedReply.AcceptState.GARBAGE_ARGS, new VerifierNone())
						.write(authResult._outXdr);
				if (_log.isDebugEnabled()) {
					_log.debug("Authentication failed for request:{}. Error while unwrapping rpccall.", context);
				}
				return authResult;
			}
		}

		// On success _outXdr is an empty XDR ready for the reply body.
		return authResult;
	}

	protected XDR wrapNfsResponse(Nfs3RpcRequest request, SecurityHandler securityHandler, XDR wrapXdr, XDR outXdr) {
		try {
			// Wraps the reply without an RPC call header; an IOException is logged and yields
			// null.
			return outXdr = securityHandler.wrap(null, outXdr, wrapXdr.buffer());
		} catch (IOException e) {
			_log.error("Exception in wrapping the response", e);
		}
		return null;
	}

	protected XDR wrapResponse(RpcInfo request, SecurityHandler securityHandler, XDR wrapXdr, XDR outXdr) {
		try {
			// Same as wrapNfsResponse, but gives the handler the original call.
			return outXdr = securityHandler.wrap(request.getRpcCall(), outXdr, wrapXdr.buffer());
		} catch (IOException e) {
			_log.error("Exception in wrapping the response", e);
		}
		return null;
	}

	/**
	 * Pairs a message with the RPC accept state to report.
	 */
	static protected class NfsRpcException extends Exception {
		RpcAcceptedReply.AcceptState rpcError;

		public NfsRpcException(String message, RpcAcceptedReply.AcceptState error) {
			super(message);
			rpcError = error;
		}

		public RpcAcceptedReply.AcceptState getRpcError() {
			return rpcError;
		}
	}

	/**
	 * isSuccess() needs a handler whose status is AUTH_OK; only _outXdr tells a silent drop or an
	 * unwrap failure apart.
	 */
	protected static class AuthResult {
		protected XDR _inXdr;
		protected XDR _outXdr;
		protected SecurityHandler _securityHandler;

		public XDR getInXdr() {
			return _inXdr;
		}

		public XDR getOutXdr() {
			return _outXdr;
		}

		public SecurityHandler getSecurityHandler() {
			return _securityHandler;
		}

		public boolean isSuccess() {
			return _securityHandler != null && _securityHandler.getAuthStatus() == SecurityHandler.AuthStatus.AUTH_OK;
		}
	}
}
