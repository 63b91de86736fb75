package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;

/**
 * The key of the ownership record of a directory table: the records of one table type sort
 * together, by directory id, so the key with an empty id lists them all. The type routes the key.
 */
public class DTOwnerIndexKey extends SchemaKeyBase {
    private final String dtType;
    private final String dtId;

    private DTOwnerIndexKey(String dtType, String dtId) {
        super(SchemaKeyType.DIRECTORYTABLE_OWNER, OrderedKeyCodec.writer().writeString(dtType).writeStringPrefix(dtId).toByteString());
        this.dtType = dtType;
        this.dtId = dtId;
    }

    public static IndexKey createDTOwnerKey(String dtType, String dtId) {
        return new DTOwnerIndexKey(dtType, dtId == null ? "" : dtId);
    }

    static DTOwnerIndexKey decode(SchemaKey key) {
        OrderedKeyCodec.Reader reader = OrderedKeyCodec.reader(key.getKey());
        String dtType = reader.readString();
        return new DTOwnerIndexKey(dtType, reader.readString());
    }

    @Override
    public String getKVRoutingKey() {
        return dtType;
    }

    @Override
    public String toString() {
        return "DIRECTORYTABLE_OWNER:" + dtType + "/" + dtId;
    }
}
