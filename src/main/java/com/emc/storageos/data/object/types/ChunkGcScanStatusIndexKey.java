package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;

/**
 * The key of the garbage-collection scan status of a chunk, by chunk id, which routes it.
 */
public class ChunkGcScanStatusIndexKey extends IdIndexKey {

    private ChunkGcScanStatusIndexKey(String chunkId) {
        super(SchemaKeyType.CHUNK_GC_SCAN_STATUS, chunkId);
    }

    static ChunkGcScanStatusIndexKey decode(SchemaKey key) {
        return new ChunkGcScanStatusIndexKey(OrderedKeyCodec.reader(key.getKey()).readString());
    }

    public String getChunkId() {
        return getId();
    }
}
