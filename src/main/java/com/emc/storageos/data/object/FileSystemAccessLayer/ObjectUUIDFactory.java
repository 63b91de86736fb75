package com.emc.storageos.data.object.FileSystemAccessLayer;

/**
 * Contract for allocating new object ids as strings; ObjectUUIDFactoryType selects the
 * implementation.
 */
public interface ObjectUUIDFactory {
    String allocateNewObjectID();
}
