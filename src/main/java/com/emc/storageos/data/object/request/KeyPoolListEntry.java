package com.emc.storageos.data.object.request;

import java.util.Date;

/**
 * One object of a bucket listing.
 */
public class KeyPoolListEntry {
    public String objectName;
    public String objectId;
    public String eTag;
    public Date lastModified;
    public String owner;
    public long size;
    /**
     * The zone that owns the object, null when the listing did not say.
     */
    public String zone;
    /**
     * The bucket version the object was written under ("keyversion").
     */
    public String keypoolVersion;
}
