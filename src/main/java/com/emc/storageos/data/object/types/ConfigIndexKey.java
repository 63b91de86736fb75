/*
 * Builds a configuration entry key from its id, or rebuilds one from a schema key's bytes.
 */
package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;

/**
 * The key of a configuration entry, by its id.
 */
public class ConfigIndexKey extends IdIndexKey {

    private ConfigIndexKey(String id) {
        super(SchemaKeyType.CONFIG_KEY, id);
    }

    public static ConfigIndexKey createIndexKey(String id) {
        return new ConfigIndexKey(id);
    }

    /**
     * Reads back the one string IdIndexKey wrote. The key's type is not checked.
     */
    static ConfigIndexKey decode(SchemaKey key) {
        return new ConfigIndexKey(OrderedKeyCodec.reader(key.getKey()).readString());
    }
}
