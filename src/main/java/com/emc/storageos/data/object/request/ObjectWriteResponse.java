package com.emc.storageos.data.object.request;

import com.emc.storageos.data.object.impl.ObjectRecords;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The answer to a write: the new etag and version, where an append landed, the size before the
 * write, what the write is billed for, and the object's system metadata as the table returned it.
 */
public class ObjectWriteResponse extends ObjectBaseResponse {
    /**
     * The system metadata key the object's ACL is kept under.
     */
    private static final String SYS_MD_KEY_ACL = "acl2";

    private String _eTag;
    private String _etagPartial;
    private String _versionId;
    private long _appendOffset = -1;
    private long _prevSize = -1;
    private long _billableSize;
    private long _lastModifiedTime;
    private Map<String, String> _sysMd = Collections.emptyMap();

    public ObjectWriteResponse(String requestId) {
        super(requestId);
    }

    public String getETag() {
        return _eTag;
    }

    public void setETag(String eTag) {
        _eTag = eTag;
    }

    /**
     * The MD5 of the bytes of this write alone, where the etag covers the whole object.
     */
    public String getEtagPartial() {
        return _etagPartial;
    }

    public void setEtagPartial(String etagPartial) {
        _etagPartial = etagPartial;
    }

    public String getVersionId() {
        return _versionId;
    }

    public void setVersionId(String versionId) {
        _versionId = versionId;
    }

    /**
     * @return where an append landed, or -1 when the write was no append
     */
    public long getAppendOffset() {
        return _appendOffset;
    }

    public void setAppendOffset(long appendOffset) {
        _appendOffset = appendOffset;
    }

    /**
     * @return the object's size before the write, or -1 when the table did not report it
     */
    public long getPrevSize() {
        return _prevSize;
    }

    public void setPrevSize(long prevSize) {
        _prevSize = prevSize;
    }

    public long getBillableSize() {
        return _billableSize;
    }

    public void setBillableSize(long billableSize) {
        _billableSize = billableSize;
    }

    public long getLastModifiedTime() {
        return _lastModifiedTime;
    }

    public void setLastModifiedTime(long lastModifiedTime) {
        _lastModifiedTime = lastModifiedTime;
    }

    public void setSysMd(List<ObjectRecords.SystemMetadata> sysMd) {
        Map<String, String> map = new TreeMap<>();
        if (sysMd != null) {
            for (ObjectRecords.SystemMetadata md : sysMd) {
                map.put(md.getKey(), md.getValue());
            }
        }
        _sysMd = map;
    }

    /**
     * @return the value of one system metadata key after the write, or null when absent
     */
    public String getSysMd(String key) {
        return _sysMd.get(key);
    }

    /**
     * @return the object's ACL after the write, or null when the response carries none
     */
    public Acl getAcl() {
        return Acl.unmarshal(_sysMd.get(SYS_MD_KEY_ACL));
    }
}
