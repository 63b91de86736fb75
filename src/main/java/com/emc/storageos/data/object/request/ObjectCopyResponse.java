/*
 * Carries the result of an object copy back to the caller, with the id of the request it answers
 * held by the base response. The fields start at null or zero and are filled only through the
 * setters. Nothing here checks or links them, so a reader cannot tell whether a field was set or
 * left at its default.
 */
package com.emc.storageos.data.object.request;

/**
 * The answer to a copy: the etag, version and time of the new object, and the version and time of
 * the source it was copied from.
 */
public class ObjectCopyResponse extends ObjectBaseResponse {
    private String _eTag;
    private String _versionId;
    private String _sourceObjectVersionId;
    /**
     * Both times are plain long values; a zero means the setter was never called.
     */
    private long _lastModifiedTime;
    private long _sourceLastModifiedTime;
    private String _contentType;

    public ObjectCopyResponse(String requestId) {
        super(requestId);
    }

    public String getETag() {
        return _eTag;
    }

    public void setETag(String eTag) {
        _eTag = eTag;
    }

    public String getVersionId() {
        return _versionId;
    }

    public void setVersionId(String versionId) {
        _versionId = versionId;
    }

    public String getSourceObjectVersionId() {
        return _sourceObjectVersionId;
    }

    public void setSourceObjectVersionId(String sourceObjectVersionId) {
        _sourceObjectVersionId = sourceObjectVersionId;
    }

    public long getLastModifiedTime() {
        return _lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        _lastModifiedTime = lastModifiedTime;
    }

    public long getSourceLastModifiedTime() {
        return _sourceLastModifiedTime;
    }

    public void setSourceLastModifiedTime(long sourceLastModifiedTime) {
        _sourceLastModifiedTime = sourceLastModifiedTime;
    }

    public String getContentType() {
        return _contentType;
    }

    public void setContentType(String contentType) {
        _contentType = contentType;
    }
}
