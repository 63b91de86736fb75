package com.emc.storageos.objcontrol.object.shared;

/**
 * The object API a bucket follows, as its name is kept in the bucket's data.
 */
public enum ApiType {
    S3
}
