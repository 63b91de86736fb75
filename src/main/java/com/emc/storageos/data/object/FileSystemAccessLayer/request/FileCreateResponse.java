/*
 * Returned after a file create, carrying the request id, the new version and the object id, and
 * optionally the ETag, modification time, object name, parent oid, ACL and size.
 */
package com.emc.storageos.data.object.FileSystemAccessLayer.request;

import com.emc.storageos.data.object.request.ObjectBaseResponse;
import com.emc.storageos.data.object.utils.ObjectMD5;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;

public class FileCreateResponse extends ObjectBaseResponse {
    private String          _version;
    private String          _oid;
    private ObjectMD5       _etag = null;
    private long            _mtime;
    private String          _objectName;
    private String          parentOid;
    private long            size;
    private Acl acl;
    
    /**
     * Short form: ETag, object name, parent oid and ACL stay null, while mtime and size stay 0.
     */
    public FileCreateResponse(String requestId, String version, String oid) {
        super(requestId);
        _version = version;
        _oid = oid;
    }
    public FileCreateResponse(String requestId, String version, String oid, ObjectMD5 etag, long mtime, String objectName, String parentOid, Acl acl, long size) {
        this(requestId, version, oid);
        _etag = etag;
        _mtime = mtime;
        _objectName = objectName;
        this.parentOid = parentOid;
        this.acl = acl;
        this.size = size;
    }

    public String get_version() {
        return _version;
    }

    public String get_oid() {
        return _oid;
    }

    public ObjectMD5 getEtag() {
        return _etag;
    }
    public String getObjectName() {
        return _objectName;
    }

    /**
     * Null-safe: gives null when no ETag was set, as with the short constructor, and otherwise the
     * ETag's string form.
     */
    public String getEtagStr() {
        return _etag != null ? _etag.getETag() : null;
    }
    public long getLastModifiedTime() {
        return _mtime;
    }

    public long getSize() {
        return size;
    }
    public String getParentOid() {
    	return parentOid;
    }
    public Acl getAcl() {
        return acl;
    }
}
