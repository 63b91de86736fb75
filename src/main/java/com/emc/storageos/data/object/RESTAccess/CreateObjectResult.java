/*
 * Carries the outcome of creating or ingesting an object back to callers: the object name, a
 * version id, the last-modified time and a previous size. Values are set at construction and can
 * be replaced through the setters.
 */
package com.emc.storageos.data.object.RESTAccess;

import java.util.UUID;

public class CreateObjectResult {
    private String _objectName;

    private String _versionId;

    private long _mtime;
    
    /**
     * Stays 0 unless setPrevSize is called; DataAccessLayer.createObject sets it, but ingestObject
     * does not.
     */
    private long prevSize;

    public CreateObjectResult(String objectName, String versionId, long mtime) {
        _objectName = objectName;
        _versionId = versionId;
        _mtime = mtime;
    }

    public void setLastModifiedTime(long mtime) {
        _mtime = mtime;
    }

    public long getLastModifiedTime() {
        return _mtime;
    }

    public void setObjectName(String objectName) {
        _objectName = objectName;
    }

    public String getObjectName() {
        return _objectName;
    }

    /**
     * Never returns null: with no name set, each call generates a new random UUID, so two calls
     * can return different strings.
     */
    public String getObjectNameNoNull() {
        return _objectName != null ? _objectName : UUID.randomUUID().toString();
    }

    public void setVersionId(String versionId) {
        _versionId = versionId;
    }

    public String getVersion() {
        return _versionId;
    }

	public long getPrevSize() {
		return prevSize;
	}

	public void setPrevSize(long prevSize) {
		this.prevSize = prevSize;
	}
}
