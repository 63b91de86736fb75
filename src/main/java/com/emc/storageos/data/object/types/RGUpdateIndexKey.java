/*
 * Wraps a replication-group update id as a REP_GROUP_UPDATE_KEY schema key, built by
 * createUpdateKey and read back by decode.
 */
package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;

/**
 * The key of a replication-group update record, by its id.
 */
public class RGUpdateIndexKey extends IdIndexKey {

    private RGUpdateIndexKey(String id) {
        super(SchemaKeyType.REP_GROUP_UPDATE_KEY, id);
    }

    public static RGUpdateIndexKey createUpdateKey(String id) {
        return new RGUpdateIndexKey(id);
    }

    /**
     * Reads the whole key as one codec string, up to its terminator or the end.
     */
    static RGUpdateIndexKey decode(SchemaKey key) {
        return new RGUpdateIndexKey(OrderedKeyCodec.reader(key.getKey()).readString());
    }
}
