// Stand-in for the directory-table engine (the persistent sorted tables behind
// DirectoryTableInterface): one table kept in memory, sorted by schema key. Made with a file, it
// keeps its data there: each change is appended to the file as one record (the writes of a batch
// together), the file is read back when the table is made again, and then rewritten with the
// entries alone. Made without one, it is lost on restart.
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

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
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
    /**
     * The file the changes are appended to; null when the table is kept in memory only.
     */
    private final Path file;

    public InMemoryDirectoryTable(URI cos, URI directoryId, int level) {
        this(cos, directoryId, level, null);
    }

    /**
     * A table kept in the file too (null: in memory only): the entries the file holds are read
     * back now.
     */
    public InMemoryDirectoryTable(URI cos, URI directoryId, int level, Path file) {
        this.cos = cos;
        this.directoryId = directoryId;
        this.level = level;
        this.file = file;
        if (file != null) {
            load();
        }
    }

    /**
     * Replays the records of the file (a record cut short by a stop was never applied), then
     * rewrites it with one record per entry.
     */
    private void load() {
        try {
            Files.createDirectories(file.getParent());
            if (Files.exists(file)) {
                try (InputStream is = Files.newInputStream(file);
                        DataInputStream in = new DataInputStream(new BufferedInputStream(is))) {
                    byte[] record;
                    while ((record = readRecord(in)) != null) {
                        for (Write write : decode(record)) {
                            if (write.remove) {
                                entries.remove(write.key);
                            } else {
                                entries.put(write.key, write.entry);
                            }
                        }
                    }
                }
            }
            for (Entry entry : entries.values()) {
                tags.accumulateAndGet(Long.parseLong(entry.tag), Math::max);
            }
            Path rewritten = file.resolveSibling(file.getFileName() + ".new");
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(rewritten))) {
                for (Map.Entry<SchemaKey, Entry> entry : entries.entrySet()) {
                    out.write(encode(Collections.singletonList(new Write(entry.getKey(), entry.getValue(), false, null))));
                }
            }
            Files.move(rewritten, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot load directory table " + directoryId + " from " + file, e);
        }
    }

    private static byte[] readRecord(DataInputStream in) throws IOException {
        try {
            byte[] record = new byte[in.readInt()];
            in.readFully(record);
            return record;
        } catch (EOFException e) {
            return null;
        }
    }

    /**
     * A record: its length, the number of writes, and per write the remove flag, the schema key
     * and, for a put, the value and the tag.
     */
    private static byte[] encode(List<Write> writes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeInt(writes.size());
        for (Write write : writes) {
            out.writeBoolean(write.remove);
            writeBytes(out, write.key.toByteArray());
            if (!write.remove) {
                writeBytes(out, write.entry.value.toByteArray());
                out.writeUTF(write.entry.tag);
            }
        }
        out.flush();
        byte[] record = bytes.toByteArray();
        int length = record.length - 4;
        record[0] = (byte) (length >>> 24);
        record[1] = (byte) (length >>> 16);
        record[2] = (byte) (length >>> 8);
        record[3] = (byte) length;
        return record;
    }

    private static List<Write> decode(byte[] record) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        int count = in.readInt();
        List<Write> writes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            boolean remove = in.readBoolean();
            SchemaKey key = SchemaKey.parseFrom(readBytes(in));
            Entry entry = remove ? null : new Entry(null, ByteString.copyFrom(readBytes(in)), in.readUTF());
            writes.add(new Write(key, entry, remove, null));
        }
        return writes;
    }

    private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data.length);
        out.write(data);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    /**
     * Appends the writes to the file, as one record.
     */
    private void append(List<Write> writes) {
        if (file == null) {
            return;
        }
        try {
            Files.write(file, encode(writes), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write directory table " + directoryId + " to " + file, e);
        }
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
        append(writes);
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
        if (entries.containsKey(key)) {
            return false;
        }
        append(Collections.singletonList(new Write(key, entry, false, null)));
        entries.put(key, entry);
        return true;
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
