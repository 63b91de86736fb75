package com.emc.storageos.data.object.request;

import com.emc.storageos.data.api.service.impl.resource.ApiBaseRequest;

/**
 * A page of a listing of a bucket's object versions: the versions under a prefix after an object
 * token and a version token, grouped by a delimiter when one is given.
 */
public class KeyPoolListVersionsRequest {
    private final ApiBaseRequest _apiBaseRequest;
    private final String _objectPrefix;
    private final String _objectToken;
    private final String _versionToken;
    private final String _delimiter;
    private final int _maxEntriesToReturn;

    public KeyPoolListVersionsRequest(ApiBaseRequest apiBaseRequest, String objectPrefix, String objectToken,
            String versionToken, String delimiter, int maxEntriesToReturn) {
        _apiBaseRequest = apiBaseRequest;
        _objectPrefix = objectPrefix;
        _objectToken = objectToken;
        _versionToken = versionToken;
        _delimiter = delimiter;
        _maxEntriesToReturn = maxEntriesToReturn;
    }

    public ApiBaseRequest getApiBaseRequest() {
        return _apiBaseRequest;
    }

    public String getTenantName() {
        return _apiBaseRequest.getNamespace();
    }

    public String getKeypoolId() {
        return _apiBaseRequest.getBucketName();
    }

    public String getObjectPrefix() {
        return _objectPrefix;
    }

    public String getObjectToken() {
        return _objectToken;
    }

    public String getVersionToken() {
        return _versionToken;
    }

    public String getDelimiter() {
        return _delimiter;
    }

    public int getMaxEntriesToReturn() {
        return _maxEntriesToReturn;
    }
}
