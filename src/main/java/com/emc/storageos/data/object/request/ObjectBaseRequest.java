package com.emc.storageos.data.object.request;

import com.emc.storageos.data.api.service.impl.resource.ApiBaseRequest;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.LocalUniqueId;
import com.emc.storageos.objcontrol.object.shared.RequestIdHelper;

/**
 * Base of the object layer's requests. It carries the API request it serves and the id of that
 * request: the id the current thread serves, or a new one when the thread serves none.
 */
public class ObjectBaseRequest {
    private final ApiBaseRequest _apiBaseRequest;
    private final String _requestId;

    public ObjectBaseRequest(ApiBaseRequest apiBaseRequest) {
        _apiBaseRequest = apiBaseRequest;
        String requestId = RequestIdHelper.getRequestId();
        _requestId = requestId != null ? requestId : LocalUniqueId.getNewId();
    }

    public ApiBaseRequest getApiBaseRequest() {
        return _apiBaseRequest;
    }

    public String getRequestId() {
        return _requestId;
    }

    /**
     * @return the caller's credential, or null when the request has no caller
     */
    public Credential getCred() {
        if (_apiBaseRequest == null || _apiBaseRequest.getUserContext() == null) {
            return null;
        }
        return _apiBaseRequest.getUserContext().getCredential();
    }

    public String getUid() {
        Credential cred = getCred();
        return cred == null ? null : cred.getUid();
    }
}
