package com.emc.storageos.data.object.request;

import com.emc.storageos.data.api.service.impl.resource.ApiBaseRequest;

/**
 * A page of a bucket listing: the objects under a prefix, after a token, grouped by a delimiter
 * when one is given. The bucket and its namespace are the ones the API request names.
 */
public class KeyPoolListRequest {
    private final ApiBaseRequest _apiBaseRequest;
    private String _objectPrefix;
    private String _token;
    private String _delimiter;
    private int _maxKeysToReturn;
    private boolean _excludeDirectory;

    public KeyPoolListRequest(ApiBaseRequest apiBaseRequest) {
        _apiBaseRequest = apiBaseRequest;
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

    public void setObjectPrefix(String objectPrefix) {
        _objectPrefix = objectPrefix;
    }

    public String getToken() {
        return _token;
    }

    public void setToken(String token) {
        _token = token;
    }

    public String getDelimiter() {
        return _delimiter;
    }

    public void setDelimiter(String delimiter) {
        _delimiter = delimiter;
    }

    public int getMaxKeysToReturn() {
        return _maxKeysToReturn;
    }

    public void setMaxKeysToReturn(int maxKeysToReturn) {
        _maxKeysToReturn = maxKeysToReturn;
    }

    /**
     * Whether a file-system bucket's listing leaves out directories.
     */
    public boolean shouldExcludeDirectory() {
        return _excludeDirectory;
    }

    public void setExcludeDirectory(boolean excludeDirectory) {
        _excludeDirectory = excludeDirectory;
    }
}
