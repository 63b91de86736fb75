// Stand-in for the directory-table engine (the persistent sorted tables behind
// DirectoryTableInterface): one table kept in memory, sorted by schema key, lost on restart.
package com.emc.storageos.data.object.impl.file.directoryTable;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.DirectoryTableListResult;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.types.ByteIndexValue;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.SchemaKeyBase;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.TypeCoder;
import com.emc.storageos.data.object.utils.Pair;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

public class InMemoryDirectoryTable implements DirectoryTableInterface {

    /**
     * An entry: the value, the tag of its last write and, when it was written through this
     * interface, the typed key.
     */
    static final class Entry {
        final IndexKey key;
        final ByteString value;
        final String tag;

        Entry(IndexKey key, ByteString value, String tag) {
            this.key = key;
            this.value = value;
            this.tag = tag;
        }
    }

    /**
     * One write of an atomic batch.
     */
    static final class Write {
        final SchemaKey key;
        final Entry entry;
        final boolean remove;
        final String expectedTag;

        Write(SchemaKey key, Entry entry, boolean remove, String expectedTag) {
            this.key = key;
            this.entry = entry;
            this.remove = remove;
            this.expectedTag = expectedTag;
        }
    }

    static final Comparator<SchemaKey> ORDER = new Comparator<SchemaKey>() {
        @Override
        public int compare(SchemaKey k1, SchemaKey k2) {
            return SchemaKeyBase.compareSchemaKey(k1, k2);
        }
    };

    private final URI directoryId;
    private final URI cos;
    private final int level;
    private final ConcurrentSkipListMap<SchemaKey, Entry> entries = new ConcurrentSkipListMap<>(ORDER);
    private final AtomicLong tags = new AtomicLong();

    public InMemoryDirectoryTable(URI cos, URI directoryId, int level) {
        this.cos = cos;
        this.directoryId = directoryId;
        this.level = level;
    }

    static SchemaKey schemaKey(IndexKey key) throws ObjectControllerException {
        try {
            return SchemaKey.parseFrom(key.serializeToByteString());
        } catch (InvalidProtocolBufferException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_ARGUMENT, e, "invalid key %s", key);
        }
    }

    static boolean matchesPrefix(SchemaKey prefix, SchemaKey key) {
        return prefix == null || (key.getType() == prefix.getType() && key.getKey().startsWith(prefix.getKey()));
    }

    private static boolean tagMatches(String expectedTag, Entry current) {
        return expectedTag == null || expectedTag.isEmpty() || (current != null && expectedTag.equals(current.tag));
    }

    String newTag() {
        return Long.toString(tags.incrementAndGet());
    }

    @Override
    public URI getDirectoryId() {
        return directoryId;
    }

    @Override
    public URI getCos() {
        return cos;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public boolean isStopServing() {
        return false;
    }

    @Override
    public boolean isInitializationFailed() {
        return false;
    }

    Entry getEntry(SchemaKey key) {
        return entries.get(key);
    }

    /**
     * The entry with the greatest key not above the given one, of the same key type.
     */
    Map.Entry<SchemaKey, Entry> floorEntry(SchemaKey key) {
        Map.Entry<SchemaKey, Entry> floor = entries.floorEntry(key);
        return floor != null && floor.getKey().getType() == key.getType() ? floor : null;
    }

    /**
     * Applies every write, or none when the tag of one does not match.
     *
     * @return false when a tag did not match
     */
    synchronized boolean apply(List<Write> writes) {
        for (Write write : writes) {
            if (!tagMatches(write.expectedTag, entries.get(write.key))) {
                return false;
            }
        }
        for (Write write : writes) {
            if (write.remove) {
                entries.remove(write.key);
            } else {
                entries.put(write.key, write.entry);
            }
        }
        return true;
    }

    /**
     * Adds the entry unless the key is there.
     *
     * @return false when it is
     */
    synchronized boolean insertNew(SchemaKey key, Entry entry) {
        return entries.putIfAbsent(key, entry) == null;
    }

    /**
     * The entries under prefix from token on (token included), at most maxKeys (0: all), and
     * the first key left out (null when none is).
     */
    Pair<List<Map.Entry<SchemaKey, Entry>>, SchemaKey> scan(SchemaKey prefix, SchemaKey token, int maxKeys) {
        SchemaKey from = token != null ? token : prefix;
        NavigableMap<SchemaKey, Entry> tail = from == null ? entries : entries.tailMap(from, true);
        List<Map.Entry<SchemaKey, Entry>> page = new ArrayList<>();
        for (Map.Entry<SchemaKey, Entry> entry : tail.entrySet()) {
            if (!matchesPrefix(prefix, entry.getKey())) {
                if (prefix != null && ORDER.compare(entry.getKey(), prefix) > 0) {
                    break;
                }
                continue;
            }
            if (maxKeys > 0 && page.size() == maxKeys) {
                return new Pair<List<Map.Entry<SchemaKey, Entry>>, SchemaKey>(page, entry.getKey());
            }
            page.add(entry);
        }
        return new Pair<List<Map.Entry<SchemaKey, Entry>>, SchemaKey>(page, null);
    }

    private IndexKey typedKey(SchemaKey key, Entry entry) throws ObjectControllerException {
        return entry.key != null ? entry.key : TypeCoder.createIndexKey(key);
    }

    @Override
    public IndexValue get(IndexKey key) throws ObjectControllerException {
        Entry entry = entries.get(schemaKey(key));
        return entry == null ? null : new ByteIndexValue(entry.value);
    }

    @Override
    public Pair<String, IndexValue> getTag(IndexKey key) throws ObjectControllerException {
        Entry entry = entries.get(schemaKey(key));
        return entry == null ? null : new Pair<String, IndexValue>(entry.tag, new ByteIndexValue(entry.value));
    }

    @Override
    public void put(IndexKey key, IndexValue value, String requestId) throws ObjectControllerException {
        put(key, value, null, requestId);
    }

    @Override
    public void put(IndexKey key, IndexValue value, String tag, String requestId) throws ObjectControllerException {
        batchExec(java.util.Collections.singletonList(new DirTableOperation(DirTableOperation.Type.PUT_KEY, key, value, tag)), requestId);
    }

    @Override
    public void putIfAbsent(IndexKey key, IndexValue value, String requestId) throws ObjectControllerException {
        if (!insertNew(schemaKey(key), new Entry(key, value.serializeToByteString(), newTag()))) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_KEY_EXIST, "key %s exists in %s", key,
                    directoryId);
        }
    }

    @Override
    public void remove(IndexKey key) throws ObjectControllerException {
        remove(key, null);
    }

    @Override
    public void remove(IndexKey key, String tag) throws ObjectControllerException {
        batchExec(java.util.Collections.singletonList(new DirTableOperation(DirTableOperation.Type.REMOVE_KEY, key, null, tag)), null);
    }

    @Override
    public void batchExec(List<DirTableOperation> operations, String requestId) throws ObjectControllerException {
        List<Write> writes = new ArrayList<>(operations.size());
        for (DirTableOperation operation : operations) {
            boolean remove = operation.getType() == DirTableOperation.Type.REMOVE_KEY;
            Entry entry = remove ? null
                    : new Entry(operation.getKey(), operation.getValue().serializeToByteString(), newTag());
            writes.add(new Write(schemaKey(operation.getKey()), entry, remove, operation.getTag()));
        }
        if (!apply(writes)) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "tag mismatch in %s, request %s: nothing written", directoryId, requestId);
        }
    }

    @Override
    public DirectoryTableListResult list(IndexKey prefix, IndexKey token, int maxKeys, String requestId)
            throws ObjectControllerException {
        Pair<List<Map.Entry<SchemaKey, Entry>>, SchemaKey> page = scan(prefix == null ? null : schemaKey(prefix),
                token == null ? null : schemaKey(token), maxKeys);
        DirectoryTableListResult result = new DirectoryTableListResult();
        for (Map.Entry<SchemaKey, Entry> entry : page.getLeft()) {
            result.entryList.put(typedKey(entry.getKey(), entry.getValue()), new ByteIndexValue(entry.getValue().value));
        }
        result.token = page.getRight() == null ? null : TypeCoder.createIndexKey(page.getRight());
        return result;
    }

    @Override
    public DirectoryTableListResult list(IndexKey prefix, int maxKeys) throws ObjectControllerException {
        return list(prefix, null, maxKeys, null);
    }
}
