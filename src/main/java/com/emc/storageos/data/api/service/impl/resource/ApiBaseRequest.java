package com.emc.storageos.data.api.service.impl.resource;

/**
 * What every object API request names: the namespace, the bucket, the key (a path or a handle) and
 * the caller.
 */
public class ApiBaseRequest {
    private final String _namespace;
    private final String _bucketName;
    private final String _key;
    private final ApiUserContext _userContext;

    public ApiBaseRequest(String namespace, String bucketName, String key, ApiUserContext userContext) {
        _namespace = namespace;
        _bucketName = bucketName;
        _key = key;
        _userContext = userContext;
    }

    public String getNamespace() {
        return _namespace;
    }

    public String getBucketName() {
        return _bucketName;
    }

    public String getKey() {
        return _key;
    }

    public ApiUserContext getUserContext() {
        return _userContext;
    }
}
