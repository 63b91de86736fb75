/*
 * Adapts a path-based file read to the object layer by wrapping an ObjectReadRequest that holds
 * the version, byte range and metadata key sets. Getters and setters delegate to that wrapped
 * request, so a changed offset or length is also seen by anyone who obtains it from
 * get_objReadReq.
 */
package com.emc.storageos.data.object.FileSystemAccessLayer.request;

import com.emc.storageos.data.api.service.impl.resource.ApiBaseRequest;
import com.emc.storageos.data.object.request.ObjectReadRequest;

import java.util.Set;

public class FileReadRequest extends FileSystemAccessBaseRequest {

    private ObjectReadRequest _objReadReq;

    public FileReadRequest(ApiBaseRequest apiReq, String path, String versionId, long offset, long length, Set<String> smdKeys, Set<String> umdKeys) {
        super(apiReq, path);
        _objReadReq = new ObjectReadRequest(apiReq, versionId, offset, length, smdKeys, umdKeys);
    }

    public FileReadRequest(ApiBaseRequest apiReq, String path, String versionId, Set<String> smdKeys, Set<String> umdKeys) {
        super(apiReq, path);
        // Form without a caller-given range; the wrapped request is built with a fixed start of 0
        // and length of -1.
        _objReadReq = new ObjectReadRequest(apiReq, versionId, 0L, -1L, smdKeys, umdKeys);
    }
    
    public FileReadRequest(String path, ObjectReadRequest objReadReq) {
        // Takes the API request from the wrapped object, so both layers refer to the same
        // ApiBaseRequest.
        super(objReadReq.getApiBaseRequest(), path);
        _objReadReq = objReadReq;
    }

    public String getVersionId() {
        return _objReadReq.getVersionId();
    }
    
    public long getOffset() {
        return _objReadReq.getOffset();
    }

    public long getLength() {
        return _objReadReq.getLength();
    }
    
    public final Set<String> getSmdKeys() {
        return _objReadReq.getSmdKeys();
    }
    
    public final Set<String> getUmdKeys() {
        return _objReadReq.getUmdKeys();
    }

    /**
     * Writes through to the wrapped request; no range value is stored in this object itself.
     */
    public void setOffset(long offset) {
        _objReadReq.setOffset(offset);
    }

    public void setLength(long length) {
        _objReadReq.setLength(length);
    }

    public ObjectReadRequest get_objReadReq() {
        return _objReadReq;
    }
}
