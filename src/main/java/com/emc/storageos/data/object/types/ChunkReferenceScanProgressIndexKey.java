package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;

/**
 * The key of the reference-scan progress of a directory table, by its id, which routes it.
 */
public class ChunkReferenceScanProgressIndexKey extends IdIndexKey {

    private ChunkReferenceScanProgressIndexKey(String dtId) {
        super(SchemaKeyType.CHUNK_REFERENCE_SCAN_PROGRESS, dtId);
    }

    static ChunkReferenceScanProgressIndexKey decode(SchemaKey key) {
        return new ChunkReferenceScanProgressIndexKey(OrderedKeyCodec.reader(key.getKey()).readString());
    }

    public String getDtId() {
        return getId();
    }
}
