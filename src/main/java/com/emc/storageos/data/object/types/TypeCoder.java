/*
 * Decodes a stored SchemaKey into the typed key that its type field names, by handing it to that
 * type's decoder. Types without a case and keys whose protobuf content cannot be parsed both end
 * as IllegalArgumentException, so callers only have unchecked errors to handle.
 */
package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Turns a SchemaKey back into the typed key of its type.
 */
public class TypeCoder {

    /**
     * No instances: only the static decoder is used.
     */
    private TypeCoder() {
    }

    /**
     * @throws IllegalArgumentException when the key cannot be read as a key of its type (unchecked:
     *             the listing code of the object layer calls it where no checked exception is caught)
     */
    public static SchemaKeyBase createIndexKey(SchemaKey key) {
        try {
            // Each case passes the whole SchemaKey and the decoder reads the encoded bytes itself,
            // so each case must name the class whose encoding matches that type.
            switch (key.getType()) {
                case NAMESPACE_KEY:
                    return NamespaceIndexKey.decode(key);
                case REP_GROUP_KEY:
                    return RGIndexKey.decode(key);
                case REP_GROUP_UPDATE_KEY:
                    return RGUpdateIndexKey.decode(key);
                case CONFIG_KEY:
                    return ConfigIndexKey.decode(key);
                case AUTH_PROVIDER_KEY:
                    return AuthProviderIndexKey.decode(key);
                case USER_KEY:
                    return UserIndexKey.decode(key);
                case ALERT_KEY:
                    return AlertIndexKey.decode(key);
                case AUDIT_KEY:
                    return AuditIndexKey.decode(key);
                case FILE_KEYVAL_KEY:
                    return FileKeyValIndexKey.createIndexKey(key);
                case DIRECTORYTABLE_OWNER:
                    return DTOwnerIndexKey.decode(key);
                case CHUNK_GC_SCAN_STATUS:
                    return ChunkGcScanStatusIndexKey.decode(key);
                case CHUNK_REFERENCE_SCAN_PROGRESS:
                    return ChunkReferenceScanProgressIndexKey.decode(key);
                case MT_RECORD:
                    return MTTableKey.createMTTableKey(key);
                case SSTABLE_KEY:
                    return SSTableKey.createSSTableKey(key);
                // An unknown task kind byte throws IllegalArgumentException from decode itself,
                // and that exception passes the catch below unchanged.
                case SSTABLE_TASK_KEY:
                    return SSTableTaskKey.decode(key);
                case LIST_ENTRY:
                    return ListEntryIndexKey.create(key);
                case OBJECT_TABLE_KEY:
                    return ObjectIndexKey.create(key);
                case MI_ENTRY_KEY:
                    return MIEntryIndexKey.create(key);
                default:
                    // Reached by any type value listed in none of the cases.
                    throw new IllegalArgumentException("no key type for schema key type " + key.getType());
            }
        } catch (InvalidProtocolBufferException e) {
            // At least one decoder declares InvalidProtocolBufferException, or this catch would
            // not compile; the parse error stays attached as the cause.
            throw new IllegalArgumentException("invalid schema key of type " + key.getType(), e);
        }
    }
}
