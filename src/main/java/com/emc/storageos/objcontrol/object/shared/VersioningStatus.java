package com.emc.storageos.objcontrol.object.shared;

/**
 * The versioning state of a bucket.
 */
public enum VersioningStatus {
    OFF,
    ENABLED,
    SUSPENDED
}
