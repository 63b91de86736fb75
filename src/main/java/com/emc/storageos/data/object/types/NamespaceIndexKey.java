package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;

/**
 * The key of a namespace (also used for bucket ids), by its id.
 */
public class NamespaceIndexKey extends IdIndexKey {

    private NamespaceIndexKey(String id) {
        super(SchemaKeyType.NAMESPACE_KEY, id);
    }

    public static NamespaceIndexKey createIndexKey(String id) {
        return new NamespaceIndexKey(id);
    }

    static NamespaceIndexKey decode(SchemaKey key) {
        return new NamespaceIndexKey(OrderedKeyCodec.reader(key.getKey()).readString());
    }
}
