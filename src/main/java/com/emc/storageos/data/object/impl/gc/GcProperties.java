package com.emc.storageos.data.object.impl.gc;

/**
 * Garbage-collection settings handed to the directory-table services through their service
 * context. The storage-server manager runs no garbage collection and reads none.
 */
public class GcProperties {
}
