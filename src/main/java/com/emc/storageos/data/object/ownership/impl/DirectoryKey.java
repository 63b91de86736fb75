package com.emc.storageos.data.object.ownership.impl;

import java.net.URI;

/**
 * Names the directory table that serves a key: the virtual pool or array (cos), the table type,
 * the key hash and the level. The table is the one whose number is the key hash modulo the
 * number of tables of that type per cos (see OwnershipUtil.getDirectoryForKey).
 */
public class DirectoryKey {

    public enum DirectoryType {
        OBJECT_DIRECTORY,
        LISTING_DIRECTORY,
        RR_DIRECTORY,
        METERING_DIRECTORY,
        METERING2_DIRECTORY,
        METERING2_AGG_DIRECTORY,
        RESOURCE_DIRECTORY,
        CT_DIRECTORY,
        BR_DIRECTORY,
        PR_DIRECTORY,
        SS_DIRECTORY,
        EVENT_DIRECTORY,
        TRANSFORM_DIRECTORY;

        /**
         * The type of the given name, or null when no type has it.
         */
        public static DirectoryType getTypeFromString(String name) {
            if (name == null) {
                return null;
            }
            for (DirectoryType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    private final URI cos;
    private final DirectoryType type;
    private final long keyHash;
    private final int level;

    public DirectoryKey(URI cos, DirectoryType type, long keyHash, int level) {
        this.cos = cos;
        this.type = type;
        this.keyHash = keyHash;
        this.level = level;
    }

    public URI getCoS() {
        return cos;
    }

    public DirectoryType getType() {
        return type;
    }

    public long getKeyHash() {
        return keyHash;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DirectoryKey)) {
            return false;
        }
        DirectoryKey other = (DirectoryKey) o;
        return cos.equals(other.cos) && type == other.type && keyHash == other.keyHash && level == other.level;
    }

    @Override
    public int hashCode() {
        return ((cos.hashCode() * 31 + type.hashCode()) * 31 + Long.hashCode(keyHash)) * 31 + level;
    }

    @Override
    public String toString() {
        return "DirectoryKey{" + cos + ", " + type + ", hash " + keyHash + ", level " + level + "}";
    }
}
