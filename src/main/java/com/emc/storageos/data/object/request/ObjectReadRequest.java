package com.emc.storageos.data.object.request;

import com.emc.storageos.data.api.service.impl.resource.ApiBaseRequest;

import java.util.HashSet;
import java.util.Set;

/**
 * A read of one byte range of an object version, with the metadata to return beside it. For each
 * kind of metadata a null key set asks for none and an empty set for all of it. Length -1 reads to
 * the end of the object.
 *
 * A read that names head metadata keys returns all system and user metadata as well, so that the
 * caller can tell a delete marker ("dmarker") from an object; a read of a byte range alone returns
 * no metadata.
 */
public class ObjectReadRequest extends ObjectBaseRequest {
    private final String _versionId;
    private long _offset;
    private long _length;
    private final Set<String> _smdKeys;
    private final Set<String> _umdKeys;
    private final Set<String> _hmdKeys;

    public ObjectReadRequest(ApiBaseRequest apiBaseRequest, String versionId, Set<String> hmdKeys) {
        this(apiBaseRequest, versionId, 0L, -1L, new HashSet<String>(), new HashSet<String>(), hmdKeys);
    }

    public ObjectReadRequest(ApiBaseRequest apiBaseRequest, String versionId, long offset, long length) {
        this(apiBaseRequest, versionId, offset, length, null, null, null);
    }

    public ObjectReadRequest(ApiBaseRequest apiBaseRequest, String versionId, Set<String> smdKeys, Set<String> umdKeys) {
        this(apiBaseRequest, versionId, 0L, -1L, smdKeys, umdKeys, null);
    }

    public ObjectReadRequest(ApiBaseRequest apiBaseRequest, String versionId, long offset, long length,
            Set<String> smdKeys, Set<String> umdKeys) {
        this(apiBaseRequest, versionId, offset, length, smdKeys, umdKeys, null);
    }

    private ObjectReadRequest(ApiBaseRequest apiBaseRequest, String versionId, long offset, long length,
            Set<String> smdKeys, Set<String> umdKeys, Set<String> hmdKeys) {
        super(apiBaseRequest);
        _versionId = versionId;
        _offset = offset;
        _length = length;
        _smdKeys = smdKeys;
        _umdKeys = umdKeys;
        _hmdKeys = hmdKeys;
    }

    public String getVersionId() {
        return _versionId;
    }

    public long getOffset() {
        return _offset;
    }

    public void setOffset(long offset) {
        _offset = offset;
    }

    public long getLength() {
        return _length;
    }

    public void setLength(long length) {
        _length = length;
    }

    public Set<String> getSmdKeys() {
        return _smdKeys;
    }

    public Set<String> getUmdKeys() {
        return _umdKeys;
    }

    public Set<String> getHmdKeys() {
        return _hmdKeys;
    }
}
