package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;

/**
 * A key made of one id, which is also its routing key. Ids sort as strings.
 */
public abstract class IdIndexKey extends SchemaKeyBase {
    private final String id;

    protected IdIndexKey(SchemaKeyType type, String id) {
        super(type, OrderedKeyCodec.writer().writeStringPrefix(id).toByteString());
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getKVRoutingKey() {
        return id;
    }

    @Override
    public String toString() {
        return getKeyType() + ":" + id;
    }
}
