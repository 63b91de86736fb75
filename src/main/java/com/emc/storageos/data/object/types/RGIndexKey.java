/*
 * Wraps a replication-group id as a REP_GROUP_KEY schema key, built by createIndexKey and read
 * back by decode.
 */
package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;

/**
 * The key of a replication group, by its id.
 */
public class RGIndexKey extends IdIndexKey {

    private RGIndexKey(String id) {
        super(SchemaKeyType.REP_GROUP_KEY, id);
    }

    public static RGIndexKey createIndexKey(String id) {
        return new RGIndexKey(id);
    }

    /**
     * Reads the whole key as one codec string, up to its terminator or the end.
     */
    static RGIndexKey decode(SchemaKey key) {
        return new RGIndexKey(OrderedKeyCodec.reader(key.getKey()).readString());
    }
}
