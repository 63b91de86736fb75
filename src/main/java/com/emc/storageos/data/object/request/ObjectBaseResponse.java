package com.emc.storageos.data.object.request;

/**
 * Base of the object layer's responses: the id of the request answered.
 */
public class ObjectBaseResponse {
    private final String _requestId;

    public ObjectBaseResponse(String requestId) {
        _requestId = requestId;
    }

    public String getRequestId() {
        return _requestId;
    }
}
