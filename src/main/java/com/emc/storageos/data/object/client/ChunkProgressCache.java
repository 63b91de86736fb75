package com.emc.storageos.data.object.client;

/**
 * Cache of the chunks' write progress that the directory-table services share through their
 * service context. The storage-server manager hands it on and reads nothing from it.
 */
public class ChunkProgressCache {
}
