package com.emc.storageos.data.object.request;

import java.util.Date;

/**
 * One version of one object in a listing of a bucket's versions.
 */
public class KeyPoolListVersionsEntry {
    public String key;
    public String versionId;
    public String eTag;
    public Date lastModified;
    public long size;
    public long sizeOnDevice;
    public boolean isDeleteMarker;
    public boolean isLatest;
    public String ownerId;

    public KeyPoolListVersionsEntry() {
    }

    /**
     * The entry of a bucket without versions: the object is its own latest version, "null".
     */
    public KeyPoolListVersionsEntry(KeyPoolListEntry listEntry) {
        key = listEntry.objectName;
        versionId = "null";
        eTag = listEntry.eTag;
        lastModified = listEntry.lastModified;
        size = listEntry.size;
        isDeleteMarker = false;
        isLatest = true;
        ownerId = listEntry.owner;
    }
}
