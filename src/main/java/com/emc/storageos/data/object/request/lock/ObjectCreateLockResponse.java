/*
 * Result of a lock-creation request: besides the request id kept by the ObjectBaseResponse base,
 * it carries a cookie and whether the lock was granted or denied. Both fields are final and set
 * only in the constructor.
 */
package com.emc.storageos.data.object.request.lock;

import com.emc.storageos.data.object.request.ObjectBaseResponse;

public class ObjectCreateLockResponse extends ObjectBaseResponse {
    private final String _cookie;
    private final LockTypes.LockOperationStatus _lockOperationStatus;

    public ObjectCreateLockResponse(String requestId, String cookie, LockTypes.LockOperationStatus lockOperationStatus) {
        super(requestId);
        this._cookie = cookie;
        this._lockOperationStatus = lockOperationStatus;
    }


    public String getCookie() {
        return _cookie;
    }

    public LockTypes.LockOperationStatus getLockOperationStatus() {
        return _lockOperationStatus;
    }
}
