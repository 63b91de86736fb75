package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.google.protobuf.ByteString;

/**
 * Base of the typed directory table keys. A key is stored as a SchemaKey: its type and the
 * order-preserving encoding of its components (OrderedKeyCodec). Keys sort by type, then by the
 * encoded bytes compared as unsigned bytes, so a key made of the leading components of other keys
 * is a prefix of each of them and lists them together.
 *
 * The routing key chooses the directory table of a single-owner key; keys owned by several tables
 * (list entries) add a relative routing key that spreads them over the tables.
 */
public abstract class SchemaKeyBase implements IndexKey, Comparable<SchemaKeyBase> {
    private final SchemaKeyType keyType;
    private final ByteString keyBytes;
    private SchemaKey schemaKey;

    protected SchemaKeyBase(SchemaKeyType keyType, ByteString keyBytes) {
        this.keyType = keyType;
        this.keyBytes = keyBytes;
    }

    public SchemaKey getSchemaKey() {
        if (schemaKey == null) {
            schemaKey = SchemaKey.newBuilder().setType(keyType).setKey(keyBytes).build();
        }
        return schemaKey;
    }

    public SchemaKeyType getKeyType() {
        return keyType;
    }

    protected ByteString getKeyBytes() {
        return keyBytes;
    }

    /**
     * The key that chooses the owning directory table.
     */
    public abstract String getKVRoutingKey();

    /**
     * The part of the key that spreads a multi-owner key over the tables; empty when the routing
     * key alone decides.
     */
    public String getKVRelativeRoutingKey() {
        return "";
    }

    /**
     * Name of the lock that serializes updates of this key.
     */
    public String getKVLockKey() {
        return keyType + "/" + getKVRoutingKey() + "/" + getKVRelativeRoutingKey();
    }

    @Override
    public ByteString serializeToByteString() {
        return getSchemaKey().toByteString();
    }

    @Override
    public int compareTo(SchemaKeyBase other) {
        return compare(keyType, keyBytes, other.keyType, other.keyBytes);
    }

    public static int compareSchemaKey(SchemaKey k1, SchemaKey k2) {
        return compare(k1.getType(), k1.getKey(), k2.getType(), k2.getKey());
    }

    private static int compare(SchemaKeyType t1, ByteString b1, SchemaKeyType t2, ByteString b2) {
        int c = Integer.compare(t1.getNumber(), t2.getNumber());
        if (c != 0) {
            return c;
        }
        return ByteString.unsignedLexicographicalComparator().compare(b1, b2);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SchemaKeyBase)) {
            return false;
        }
        SchemaKeyBase other = (SchemaKeyBase) o;
        return keyType == other.keyType && keyBytes.equals(other.keyBytes);
    }

    @Override
    public int hashCode() {
        return 31 * keyType.hashCode() + keyBytes.hashCode();
    }
}
