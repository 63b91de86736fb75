package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.ListEntryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.ListEntryKey.ListEntryType;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.emc.storageos.objcontrol.object.shared.KeyHash;

/**
 * Keys of the listing tables: an entry (child) under a parent, of one kind — an object of a
 * keypool, a file or directory of a file-system directory, a lock, or an owner-history record.
 * Entries sort by kind, parent, then child as a string, so the entries of a parent list
 * together in name order, and a key whose child is cut short lists the children starting with
 * it. The parent routes the key and the child spreads the entries of a parent over the tables.
 */
public class ListEntryIndexKey extends SchemaKeyBase {
    private static final int KEYPOOL = 0;
    private static final int FSNS_FILE = 1;
    private static final int FSNS_DIR = 2;
    private static final int LOCK = 3;
    private static final int OBJECT_OWNER_HISTORY = 4;

    private final int kind;
    private final String parent;
    private final String child;

    private ListEntryIndexKey(int kind, String parent, String child) {
        super(SchemaKeyType.LIST_ENTRY, encode(kind, parent, child));
        this.kind = kind;
        this.parent = parent;
        this.child = child;
    }

    private static com.google.protobuf.ByteString encode(int kind, String parent, String child) {
        OrderedKeyCodec.Writer writer = OrderedKeyCodec.writer().writeByte(kind).writeString(parent);
        if (child != null) {
            writer.writeStringPrefix(child);
        }
        return writer.toByteString();
    }

    /**
     * The key a schema key holds.
     *
     * @throws IllegalArgumentException when it is not a list entry key
     */
    public static ListEntryIndexKey create(SchemaKey key) {
        if (key.getType() != SchemaKeyType.LIST_ENTRY) {
            throw new IllegalArgumentException("not a list entry key: " + key.getType());
        }
        OrderedKeyCodec.Reader reader = OrderedKeyCodec.reader(key.getKey());
        int kind = reader.readByte();
        String parent = reader.readString();
        return new ListEntryIndexKey(kind, parent, reader.hasMore() ? reader.readString() : null);
    }

    /**
     * An object of a keypool (a name prefix when used to list).
     */
    public static ListEntryIndexKey createKPKey(String keypoolHashId, String objectName) {
        return new ListEntryIndexKey(KEYPOOL, keypoolHashId, objectName == null ? "" : objectName);
    }

    /**
     * Every object of a keypool.
     */
    public static ListEntryIndexKey createKPPrefixKey(String keypoolHashId) {
        return new ListEntryIndexKey(KEYPOOL, keypoolHashId, null);
    }

    public static ListEntryIndexKey createFSFileKey(String parentCode, String name) {
        return new ListEntryIndexKey(FSNS_FILE, parentCode, name);
    }

    public static ListEntryIndexKey createFSDirKey(String parentCode, String name) {
        return new ListEntryIndexKey(FSNS_DIR, parentCode, name);
    }

    /**
     * The subdirectories of a directory, by its parent code.
     */
    public static ListEntryIndexKey createFSDirPrefixKey(String parentCode) {
        return new ListEntryIndexKey(FSNS_DIR, parentCode, null);
    }

    public static ListEntryIndexKey createLKLockKey(String parentId, String childId) {
        return new ListEntryIndexKey(LOCK, parentId, childId);
    }

    public static ListEntryIndexKey createLKLockPrefixKey(String parentId) {
        return new ListEntryIndexKey(LOCK, parentId, null);
    }

    public static ListEntryIndexKey createObjectOwnerHistoryKey(String parent, String child) {
        return new ListEntryIndexKey(OBJECT_OWNER_HISTORY, parent, child);
    }

    /**
     * The code a directory's entries are filed under: the SHA-256 of its id.
     */
    public static String getParentCode(String parentId) {
        return KeyHash.hashSHA256(parentId);
    }

    public String getParent() {
        return parent;
    }

    public String getChild() {
        return child;
    }

    /**
     * The parts of the key; an owner-history key has no list entry type.
     */
    public ListEntryKey getKey() {
        ListEntryKey.Builder key = ListEntryKey.newBuilder().setParent(parent);
        if (child != null) {
            key.setChild(child);
        }
        ListEntryType type = ListEntryType.forNumber(kind);
        if (type != null && kind != OBJECT_OWNER_HISTORY) {
            key.setType(type);
        }
        return key.build();
    }

    @Override
    public String getKVRoutingKey() {
        return parent;
    }

    @Override
    public String getKVRelativeRoutingKey() {
        return child == null ? "" : child;
    }

    @Override
    public String toString() {
        return "LIST_ENTRY:" + kind + "/" + parent + "/" + child;
    }
}
