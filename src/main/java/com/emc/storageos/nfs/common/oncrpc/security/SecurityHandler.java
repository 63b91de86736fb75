package com.emc.storageos.nfs.common.oncrpc.security;

import com.emc.storageos.nfs.common.oncrpc.RpcCall;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.common.oncrpc.request.RpcRequest;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles different RPC security flavors like AUTH_NONE,AUTH_SYS/AUTH_UNIX and RPCSEC_GSS/KRB5
 *
 */
public abstract class SecurityHandler {

    protected SecurityHandlerArgs securityHandlerArgs;
    public static final Logger _log = LoggerFactory.getLogger(SecurityHandler.class);

    /**
     * Authentication RPC status constant
     */
    public enum AuthStatus {
        AUTH_OK(0), AUTH_BADCRED(1), AUTH_REJECTEDCRED(2), //client must begin new session
        AUTH_BADVERF(3), AUTH_REJECTEDVERF(4), AUTH_TOOWEAK(5), //rejected for security reasons
        AUTH_INVALIDRESP(6), AUTH_FAILED(7), //unspecified error
        RPCSEC_GSS_CREDPROBLEM(13), RPCSEC_GSS_CTXPROBLEM(14);

        private int _value;

        private AuthStatus(int val) {
            _value = val;
        }

        public int getValue() {
            return _value;
        }

        public static AuthStatus fromValue(int val) {
            switch (val) {
                case 0:
                    return AUTH_OK;
                case 1:
                    return AUTH_BADCRED;
                case 2:
                    return AUTH_REJECTEDCRED;
                case 3:
                    return AUTH_BADVERF;
                case 4:
                    return AUTH_REJECTEDVERF;
                case 5:
                    return AUTH_TOOWEAK;
                case 6:
                    return AUTH_INVALIDRESP;
                case 7:
                    return AUTH_FAILED;
                case 13:
                    return RPCSEC_GSS_CREDPROBLEM;
                case 14:
                    return RPCSEC_GSS_CTXPROBLEM;
                default:
                    throw new IllegalArgumentException("Invalid AuthStatus value " + val);
            }
        }
    }

    /**
     * Arguments required for Security handler
     */
    public static class SecurityHandlerArgs {

        private RpcCall _rpcCall;
        private ByteBuf _requestData;
        private TenantUserGroupMapper _tenantUserGroupMapper;
        private XDR _response;

        public SecurityHandlerArgs(RpcCall rpcCall, ByteBuf requestData, TenantUserGroupMapper tenantUserGroupMapper, XDR response) {
            this._rpcCall = rpcCall;
            this._requestData = requestData;
            this._tenantUserGroupMapper = tenantUserGroupMapper;
            this._response = response;
        }

        public RpcCall getRpcCall() {
            return _rpcCall;
        }

        public ByteBuf getRequestData() {
            return _requestData;
        }

        public TenantUserGroupMapper getTenantUserGroupMap() {
            return _tenantUserGroupMapper;
        }

        public XDR getResponse() {
            return _response;
        }

        public void setRpcCall(RpcCall rpcCall) {
            this._rpcCall = rpcCall;
        }

        public void setRequestData(ByteBuf requestData) {
            this._requestData = requestData;
        }

        public void setTenantUserGroupMap(TenantUserGroupMapper tenantUserGroupMap) {
            this._tenantUserGroupMapper = tenantUserGroupMap;
        }

        public void setResponse(XDR response) {
            this._response = response;
        }
    }

    /**
     * Write the RPC response header
     * 
     * @param rpcRequest RPC request object
     * @param outXdr XDR object into which the header bytes are written
     */
    public abstract void writeHeader(RpcRequest rpcRequest, XDR outXdr);

    /**
     * Retrieve the username for the given export id and client address
     * 
     * @param exportId export id
     * @param client address from which the request came
     */
    public abstract String getUser(String exportId, InetAddress client);

    /**
     * Retrieve the group name for the given export id and client address
     * 
     * @param exportId export id
     * @param client address from which the request came
     */
    public abstract String getGroup(String exportId, InetAddress client);

    /**
     * Check tenant authentication of the export for the requesting client
     */
    public abstract void checkTenantAuth(String exportId, InetAddress client);

    /**
     * Indicates whether the request should be silently dropped
     */
    public abstract boolean shouldSilentlyDrop();

    /**
     * Get the verifier associated with the current security handler
     */
    public abstract Verifier getVerifier();

    /**
     * Check if unwrapping required
     */
    public boolean isUnwrapRequired() {
        return false;
    }

    /**
     * Check if wrapping required
     */
    public boolean isWrapRequired() {
        return false;
    }

    /**
     * Unwrap the securitydata
     */
    public XDR unwrap(ByteBuf securityData) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Wrap the buf data
     */
    public XDR wrap(RpcCall rpcCall, XDR response, ByteBuf securityData) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Get the authentication status of the handler
     */
    public AuthStatus getAuthStatus() {
        throw new UnsupportedOperationException();
    }
}
