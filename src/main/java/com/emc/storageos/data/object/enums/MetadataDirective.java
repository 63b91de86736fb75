package com.emc.storageos.data.object.enums;

/**
 * Where the metadata of an object written from another comes from: copied from the source, the
 * source's merged with the given, or the given alone.
 */
public enum MetadataDirective {
    COPY,
    MERGE,
    REPLACE
}
