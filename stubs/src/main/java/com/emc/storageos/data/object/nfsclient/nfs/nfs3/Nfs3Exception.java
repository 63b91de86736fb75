// Stand-in for the NFS v3 client library's error: an I/O failure with its NFS error code.
package com.emc.storageos.data.object.nfsclient.nfs.nfs3;

import java.io.IOException;

public class Nfs3Exception extends IOException {
    private static final long serialVersionUID = 1L;

    public enum NfsErrorCode {
        NFS3ERR_NOSPC, NFS3ERR_DQUOT
    }

    private final NfsErrorCode _error;

    public Nfs3Exception(NfsErrorCode error, String message, Throwable cause) {
        super(message, cause);
        this._error = error;
    }

    public NfsErrorCode getError() {
        return _error;
    }
}
