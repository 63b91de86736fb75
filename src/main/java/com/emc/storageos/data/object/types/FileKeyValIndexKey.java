package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;

/**
 * The key of a file-service key/value record, by its key id; ids sort as strings.
 */
public class FileKeyValIndexKey extends IdIndexKey {

    /**
     * The parts of the key.
     */
    public static class Key {
        private final String keyId;

        Key(String keyId) {
            this.keyId = keyId;
        }

        public String getKeyId() {
            return keyId;
        }
    }

    private final Key key;

    private FileKeyValIndexKey(String keyId) {
        super(SchemaKeyType.FILE_KEYVAL_KEY, keyId);
        this.key = new Key(keyId);
    }

    public static FileKeyValIndexKey createIndexKey(String keyId) {
        return new FileKeyValIndexKey(keyId);
    }

    /**
     * @throws IllegalArgumentException when the schema key is not a file key/value key
     */
    public static FileKeyValIndexKey createIndexKey(SchemaKey schemaKey) {
        if (schemaKey.getType() != SchemaKeyType.FILE_KEYVAL_KEY) {
            throw new IllegalArgumentException("not a file key/value key: " + schemaKey.getType());
        }
        return new FileKeyValIndexKey(OrderedKeyCodec.reader(schemaKey.getKey()).readString());
    }

    public Key getKey() {
        return key;
    }
}
