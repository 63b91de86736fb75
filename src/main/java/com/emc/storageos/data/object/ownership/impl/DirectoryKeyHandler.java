package com.emc.storageos.data.object.ownership.impl;

import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.emc.storageos.data.object.utils.Pair;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds the DirectoryKey of a key: the key type gives the table type, the routing key (with the
 * relative key of a multi-owner key) gives the hash that picks one of the cos's tables.
 */
public class DirectoryKeyHandler {

    @Autowired
    private DirectoryOwnershipConfigHelper configHelper;

    public DirectoryKey buildDirectoryKey(URI cos, SchemaKeyType keyType, String routingKey, int level) {
        return new DirectoryKey(cos, getDirectoryType(keyType), hash(routingKey), level);
    }

    /**
     * A multi-owner key: the relative key spreads the keys of one routing key over the tables.
     */
    public DirectoryKey buildDirectoryKey(URI cos, SchemaKeyType keyType, String routingKey, String relativeKey, int level) {
        return new DirectoryKey(cos, getDirectoryType(keyType), hash(routingKey + "/" + relativeKey), level);
    }

    /**
     * The object table that holds the object.
     */
    public DirectoryKey buildDirectoryKey(URI cos, String objectId) {
        return new DirectoryKey(cos, DirectoryType.OBJECT_DIRECTORY, hash(objectId), 0);
    }

    /**
     * The key of a table named by its parts, as a payload or a directory id carries them.
     */
    public DirectoryKey buildDirectoryKey(String cos, String type, long number, int level) {
        return buildDirectoryKey(URI.create(cos), type, number, level);
    }

    public DirectoryKey buildDirectoryKey(URI cos, String type, long number, int level) {
        DirectoryType directoryType = DirectoryType.getTypeFromString(type);
        if (directoryType == null) {
            throw new IllegalArgumentException("unknown directory type " + type);
        }
        return new DirectoryKey(cos, directoryType, number, level);
    }

    public DirectoryKey buildDirectoryKey(URI cos, DirectoryType type, long number, int level) {
        return new DirectoryKey(cos, type, number, level);
    }

    /**
     * One key for each table of the key's type and cos, for listings that span all of them.
     */
    public List<DirectoryKey> buildListingKeys(DirectoryKey key, int level) {
        int count = configHelper.getNumDirectoriesPerCoS(key.getCoS(), key.getType());
        List<DirectoryKey> keys = new ArrayList<>(count);
        for (int number = 0; number < count; number++) {
            keys.add(new DirectoryKey(key.getCoS(), key.getType(), number, level));
        }
        return keys;
    }

    /**
     * The levels on which tables of the type exist, lowest and highest, both included.
     */
    public static Pair<Integer, Integer> getLowHighLevelForDirectoryType(DirectoryType type) {
        switch (type) {
            case SS_DIRECTORY:
            case CT_DIRECTORY:
            case BR_DIRECTORY:
            case PR_DIRECTORY:
                return new Pair<Integer, Integer>(1, 2);
            default:
                return new Pair<Integer, Integer>(0, 0);
        }
    }

    /**
     * The table type that holds keys of the key type.
     */
    public static DirectoryType getDirectoryType(SchemaKeyType keyType) {
        switch (keyType.name()) {
            case "LIST_ENTRY":
                return DirectoryType.LISTING_DIRECTORY;
            case "CHUNK":
            case "CHUNK_GC_SCAN_STATUS":
                return DirectoryType.CT_DIRECTORY;
            case "BTREE_REFERENCE":
                return DirectoryType.BR_DIRECTORY;
            case "DIRECTORYTABLE_RECORD":
            case "DIRECTORYTABLE_OWNER":
            case "CHUNK_REFERENCE_SCAN_PROGRESS":
                return DirectoryType.PR_DIRECTORY;
            case "SSTABLE_KEY":
            case "SSTABLE_TASK_KEY":
                return DirectoryType.SS_DIRECTORY;
            case "ALERT_KEY":
            case "AUDIT_KEY":
                return DirectoryType.EVENT_DIRECTORY;
            case "MT_RECORD":
                return DirectoryType.METERING_DIRECTORY;
            case "MT2_RECORD":
                return DirectoryType.METERING2_DIRECTORY;
            case "MT2AGG_RECORD":
                return DirectoryType.METERING2_AGG_DIRECTORY;
            case "OBJECT_TABLE_KEY":
            case "MI_ENTRY_KEY":
                return DirectoryType.OBJECT_DIRECTORY;
            default:
                // resource records: buckets, namespaces, users, replication groups and their
                // update records, config, auth providers, file key-values
                return DirectoryType.RESOURCE_DIRECTORY;
        }
    }

    /**
     * A non-negative hash that is the same in every process.
     */
    static long hash(String key) {
        CRC32 crc = new CRC32();
        crc.update((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
        return crc.getValue() & 0x7fffffffL;
    }
}
