package com.emc.storageos.nfs.common.oncrpc;

import java.io.IOException;

/**
 * Subclass of IOException, so callers catching IOException also catch this. getError() tells the
 * kinds of failure apart.
 */
public class RpcException extends IOException{
    public enum RpcErrorCode {
        RPC_ERROR_NETWORK,   // communication failure to the RPC server
        RPC_ERROR_MSGACCEPTED_NOTSUCCESS,  // RPC server returned in accept message, but with some kind of error
        RPC_ERROR_MSGDENIED,     // RPC server denied this request
        RPC_ERROR_PORTMAP_FAILURE, // error in geting port
        RPC_ERROR_INVALID
    }

    private RpcErrorCode _error;

    public RpcException(RpcErrorCode error, String msg) {
        super(msg);
        this._error = error;
    }

    public RpcErrorCode getError() {
        return _error;
    }
}
