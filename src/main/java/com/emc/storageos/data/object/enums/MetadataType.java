package com.emc.storageos.data.object.enums;

/**
 * The kinds of metadata a head hands over with an object: system, head (protocol) and user
 * metadata, and the values the object's name is derived from.
 */
public enum MetadataType {
    SYSTEM_METADATA,
    HEAD_METADATA,
    USER_METADATA,
    NAMING
}
