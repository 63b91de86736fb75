package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * The key of an audit record: audits sort by timestamp, then id. The id alone routes the key.
 */
public class AuditIndexKey extends SchemaKeyBase {
    private final String auditId;
    private final long timestamp;

    private AuditIndexKey(String auditId, long timestamp) {
        super(SchemaKeyType.AUDIT_KEY, OrderedKeyCodec.writer().writeLong(timestamp).writeStringPrefix(auditId).toByteString());
        this.auditId = auditId;
        this.timestamp = timestamp;
    }

    public static AuditIndexKey createIndexKey(String auditId, long timestamp) {
        return new AuditIndexKey(auditId, timestamp);
    }

    static AuditIndexKey decode(SchemaKey key) {
        OrderedKeyCodec.Reader reader = OrderedKeyCodec.reader(key.getKey());
        long timestamp = reader.readLong();
        return new AuditIndexKey(reader.readString(), timestamp);
    }

    /**
     * Compares this key with a key given by a caller (a list token), in key order.
     *
     * @throws InvalidProtocolBufferException when the given key is not an audit key
     */
    public int userKeyCompare(SchemaKey other) throws InvalidProtocolBufferException {
        if (other.getType() != SchemaKeyType.AUDIT_KEY) {
            throw new InvalidProtocolBufferException("not an audit key: " + other.getType());
        }
        return compareSchemaKey(getSchemaKey(), other);
    }

    @Override
    public String getKVRoutingKey() {
        return auditId;
    }

    @Override
    public String toString() {
        return "AUDIT_KEY:" + timestamp + "/" + auditId;
    }
}
