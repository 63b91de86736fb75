// Stand-in for the blob service's object table and list table, whose server is not in this
// repository: each object's merged record (system, head and user metadata, the data indices
// that say where each byte range of the object is, its locks, its size) and the list entries of
// the buckets (the names under a parent: a bucket's keys, a directory's children). Kept in
// memory. An update record is applied the way the object layer writes it: its spilled-over part
// is read back from the repository, data indices without a location point at the front of the
// record's first repository location, a data index at offset -1 is appended at the end of the
// object, newer data overlays older data, a "size" system metadata entry cuts or extends the
// object, and a metadata entry without value removes the key.
// With the program's database stand-in (DbClient) wired in, every change of the tables (and each
// bucket's root directory) is also appended as one record to <dataDir>/blobsvc/objects.log, with
// the ids, records and times it was made with, and the file is replayed when the program starts
// again; the chunk bytes the records point at are kept by the ChunkClient stand-in. The changes of
// BlobServiceObjectCommands' own state (older versions, uploads and their parts) go to the same
// file, and are handed back to it at start.
package com.emc.storageos.data.object.blobsvc;

import com.emc.storageos.data.object.client.ChunkClient;
import com.emc.storageos.data.object.client.ChunkClientReadContext;
import com.emc.storageos.data.object.common.SegmentLocationRecord.RangeInfo;
import com.emc.storageos.data.object.common.SegmentLocationRecord.SegmentLocation;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperationStatus;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectDataIndicesForRange;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectDataIndicesResult;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectLockIndicesForRange;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectLockIndicesResult;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectQueryEntry;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectQueryRequest;
import com.emc.storageos.data.object.common.LockInfoRecord.LockOperationType;
import com.emc.storageos.data.object.common.LockInfoRecord.LockType;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.ObjectRecordUtil;
import com.emc.storageos.data.object.impl.ObjectRecords.DataIndex;
import com.emc.storageos.data.object.impl.ObjectRecords.DataRange;
import com.emc.storageos.data.object.impl.ObjectRecords.HeadSystemMetadata;
import com.emc.storageos.data.object.impl.ObjectRecords.LockIndex;
import com.emc.storageos.data.object.impl.ObjectRecords.SystemMetadata;
import com.emc.storageos.data.object.impl.ObjectRecords.UpdateMetadataRecord;
import com.emc.storageos.data.object.impl.ObjectRecords.UserMetadata;
import com.emc.storageos.db.client.DbClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class InMemoryObjectTable {

    @Autowired
    private ChunkClient chunkClient;

    @Autowired(required = false)
    private DbClient dbClient;

    // ---------------------------------------------------------------------------------------
    // the file of changes
    // ---------------------------------------------------------------------------------------

    private static final byte CREATE = 'C';
    private static final byte UPDATE = 'U';
    private static final byte REMOVE = 'D';
    private static final byte PUT_LIST_ENTRY = 'L';
    private static final byte REMOVE_LIST_ENTRY = 'R';
    private static final byte ROOT = 'B';
    private static final byte COMMANDS = 'X';

    /**
     * Where the changes are appended; null when the tables are kept in memory only.
     */
    private Path changes;

    /**
     * True while the file is replayed: the changes are in it already.
     */
    private boolean replaying;

    /**
     * bucket -> object id of its root directory, as kept in the file
     */
    private final Map<String, String> roots = new HashMap<>();

    /**
     * The changes of BlobServiceObjectCommands' state read from the file, until it takes them
     */
    private List<byte[]> commandChanges = new ArrayList<>();

    @PostConstruct
    public synchronized void load() {
        if (dbClient == null) {
            return;
        }
        changes = Paths.get(dbClient.getDataDir(), "blobsvc", "objects.log");
        if (!Files.exists(changes)) {
            return;
        }
        replaying = true;
        long complete = 0;
        try (InputStream is = Files.newInputStream(changes); DataInputStream file = new DataInputStream(new BufferedInputStream(is))) {
            while (true) {
                byte[] record;
                try {
                    record = new byte[file.readInt()];
                    file.readFully(record);
                } catch (EOFException e) {
                    // the end, or a change cut short by a stop, which was never applied
                    break;
                }
                replay(new DataInputStream(new ByteArrayInputStream(record)));
                complete += 4 + record.length;
            }
            if (complete < Files.size(changes)) {
                // the next changes go after the last whole one
                try (FileChannel channel = FileChannel.open(changes, StandardOpenOption.WRITE)) {
                    channel.truncate(complete);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + changes, e);
        } catch (ObjectControllerException e) {
            throw new IllegalStateException("cannot replay " + changes, e);
        } finally {
            replaying = false;
        }
    }

    private void replay(DataInputStream in) throws IOException, ObjectControllerException {
        byte type = in.readByte();
        if (type == CREATE || type == UPDATE) {
            String objectId = in.readUTF();
            String cos = readString(in);
            UpdateMetadataRecord record = UpdateMetadataRecord.parseFrom(readBytes(in));
            long mtime = in.readLong();
            ObjectEntry entry = type == CREATE ? create(objectId, record, cos == null ? null : URI.create(cos)) : objects.get(objectId);
            if (type == UPDATE && entry != null) {
                update(entry, record, cos == null ? null : URI.create(cos));
            }
            if (entry != null) {
                entry.mtime = mtime;
            }
        } else if (type == REMOVE) {
            remove(in.readUTF());
        } else if (type == PUT_LIST_ENTRY) {
            String keypoolId = in.readUTF();
            String parentId = readString(in);
            String name = in.readUTF();
            ListEntry entry = new ListEntry(in.readUTF(), readString(in), readString(in), in.readLong());
            putListEntry(keypoolId, parentId, name, entry, in.readBoolean());
        } else if (type == REMOVE_LIST_ENTRY) {
            removeListEntry(in.readUTF(), readString(in), in.readUTF());
        } else if (type == ROOT) {
            roots.put(in.readUTF(), in.readUTF());
        } else if (type == COMMANDS) {
            commandChanges.add(readBytes(in));
        }
    }

    /**
     * A record of a change, written as the type, the values and their length in front.
     */
    private interface Change {
        void write(DataOutputStream out) throws IOException;
    }

    private void log(byte type, Change change) {
        if (changes == null || replaying) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(type);
            change.write(out);
            out.flush();
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            new DataOutputStream(record).writeInt(bytes.size());
            bytes.writeTo(record);
            Files.createDirectories(changes.getParent());
            Files.write(changes, record.toByteArray(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write " + changes, e);
        }
    }

    private void logObject(byte type, ObjectEntry entry, UpdateMetadataRecord record, URI cos) {
        log(type, out -> {
            out.writeUTF(entry.objectId);
            writeString(out, cos == null ? null : cos.toString());
            byte[] bytes = record.toByteArray();
            out.writeInt(bytes.length);
            out.write(bytes);
            out.writeLong(entry.mtime);
        });
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    /**
     * The root directories kept in the file, by bucket.
     */
    synchronized Map<String, String> roots() {
        return new HashMap<>(roots);
    }

    /**
     * Keeps the root directories of the buckets that the file does not hold yet.
     */
    synchronized void keepRoots(Map<String, String> bucketRoots) {
        for (Map.Entry<String, String> root : bucketRoots.entrySet()) {
            if (!root.getValue().equals(roots.get(root.getKey()))) {
                roots.put(root.getKey(), root.getValue());
                log(ROOT, out -> {
                    out.writeUTF(root.getKey());
                    out.writeUTF(root.getValue());
                });
            }
        }
    }

    /**
     * Appends a change of BlobServiceObjectCommands' state to the file.
     */
    synchronized void logCommandChange(byte[] change) {
        log(COMMANDS, out -> {
            out.writeInt(change.length);
            out.write(change);
        });
    }

    /**
     * The changes of BlobServiceObjectCommands' state that the file held at start, in their
     * order; handed over once.
     */
    synchronized List<byte[]> takeCommandChanges() {
        List<byte[]> taken = commandChanges;
        commandChanges = new ArrayList<>();
        return taken;
    }

    /**
     * One object's merged record.
     */
    static class ObjectEntry {
        final String objectId;
        long size = 0;
        long sequenceNum = 0;
        long mtime = System.currentTimeMillis();
        final Map<String, String> sysMd = new TreeMap<>();
        final Map<String, String> headSysMd = new TreeMap<>();
        final Map<String, UserMetadata> userMd = new TreeMap<>();
        final TreeMap<Long, DataIndex> data = new TreeMap<>();
        final List<LockIndex> locks = new ArrayList<>();

        ObjectEntry(String objectId) {
            this.objectId = objectId;
            sysMd.put("size", "0");
        }
    }

    /**
     * One name under a parent.
     */
    static class ListEntry {
        final String objectId;
        final String objectOwnerZone;
        final String keyType;
        final long timestamp;

        ListEntry(String objectId, String objectOwnerZone, String keyType, long timestamp) {
            this.objectId = objectId;
            this.objectOwnerZone = objectOwnerZone;
            this.keyType = keyType;
            this.timestamp = timestamp;
        }
    }

    private final Map<String, ObjectEntry> objects = new ConcurrentHashMap<>();

    /**
     * bucket -> parent -> name -> entry
     */
    private final Map<String, Map<String, TreeMap<String, ListEntry>>> listEntries = new ConcurrentHashMap<>();

    // ---------------------------------------------------------------------------------------
    // objects
    // ---------------------------------------------------------------------------------------

    synchronized ObjectEntry get(String objectId) {
        return objects.get(objectId);
    }

    /**
     * A new object from the record, replacing an object of the same id.
     */
    synchronized ObjectEntry create(String objectId, UpdateMetadataRecord record, URI cos) throws ObjectControllerException {
        ObjectEntry entry = new ObjectEntry(objectId);
        apply(entry, record, cos);
        objects.put(objectId, entry);
        logObject(CREATE, entry, record, cos);
        return entry;
    }

    /**
     * Applies the record to the object and returns its size before.
     */
    synchronized long update(ObjectEntry entry, UpdateMetadataRecord record, URI cos) throws ObjectControllerException {
        long prevSize = entry.size;
        apply(entry, record, cos);
        logObject(UPDATE, entry, record, cos);
        return prevSize;
    }

    /**
     * The object as one record, which restore makes into the same object (its locks aside).
     */
    static UpdateMetadataRecord recordOf(ObjectEntry entry) {
        UpdateMetadataRecord.Builder record = UpdateMetadataRecord.newBuilder().addAllDataIndices(entry.data.values())
                .addAllUserMd(entry.userMd.values()).setMtime(entry.mtime);
        for (Map.Entry<String, String> sysMd : entry.sysMd.entrySet()) {
            record.addSysMd(SystemMetadata.newBuilder().setKey(sysMd.getKey()).setValue(sysMd.getValue()));
        }
        for (Map.Entry<String, String> headSysMd : entry.headSysMd.entrySet()) {
            record.addHeadSysMd(HeadSystemMetadata.newBuilder().setKey(headSysMd.getKey()).setValue(headSysMd.getValue()));
        }
        return record.build();
    }

    /**
     * The object a record of recordOf holds, outside the tables: an older version of an object.
     */
    synchronized ObjectEntry restore(String objectId, UpdateMetadataRecord record) throws ObjectControllerException {
        ObjectEntry entry = new ObjectEntry(objectId);
        apply(entry, record, null);
        entry.mtime = record.getMtime();
        return entry;
    }

    /**
     * An older version made the object again.
     */
    synchronized void putBack(ObjectEntry entry) {
        objects.put(entry.objectId, entry);
        logObject(CREATE, entry, recordOf(entry), null);
    }

    synchronized ObjectEntry remove(String objectId) {
        log(REMOVE, out -> out.writeUTF(objectId));
        return objects.remove(objectId);
    }

    private void apply(ObjectEntry entry, UpdateMetadataRecord record, URI cos) throws ObjectControllerException {
        UpdateMetadataRecord combined;
        try {
            combined = ObjectRecordUtil.getCombinedUpdateRecord(chunkClient, record, new ChunkClientReadContext(cos, 0));
        } catch (IOException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e,
                    "cannot read the update record of %s", entry.objectId);
        }
        SegmentLocation inlineLocation = combined.getReposUMRLocationsCount() > 0 ? combined.getReposUMRLocations(0) : null;

        String explicitSize = null;
        for (SystemMetadata sysMd : combined.getSysMdList()) {
            if (!sysMd.hasValue()) {
                entry.sysMd.remove(sysMd.getKey());
            } else if ("size".equals(sysMd.getKey())) {
                explicitSize = sysMd.getValue();
            } else {
                entry.sysMd.put(sysMd.getKey(), sysMd.getValue());
            }
        }
        for (HeadSystemMetadata headSysMd : combined.getHeadSysMdList()) {
            if (headSysMd.hasValue()) {
                entry.headSysMd.put(headSysMd.getKey(), headSysMd.getValue());
            } else {
                entry.headSysMd.remove(headSysMd.getKey());
            }
        }
        for (UserMetadata userMd : combined.getUserMdList()) {
            if (userMd.hasTextValue() || userMd.hasBinaryValue()) {
                entry.userMd.put(userMd.getKey(), userMd);
            } else {
                entry.userMd.remove(userMd.getKey());
            }
        }

        long appendAt = entry.size;
        long end = entry.size;
        for (DataIndex index : combined.getDataIndicesList()) {
            DataIndex located = index;
            if (!index.hasSegmentLocation()) {
                if (inlineLocation == null) {
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_ARGUMENT,
                            "data index without location in the record of %s", entry.objectId);
                }
                located = DataIndex.newBuilder(index).setSegmentLocation(
                        ObjectRecordUtil.getDataRangeLocationBuilder(inlineLocation, index.getDataRange())).build();
            }
            long offset = located.getDataRange().getObjectOffset();
            long length = located.getDataRange().getObjectLength();
            if (offset < 0) {
                offset = appendAt;
                appendAt += length;
            }
            overlay(entry.data, withRange(located, offset, length));
            end = Math.max(end, offset + length);
        }

        for (LockIndex lock : combined.getLockIndicesList()) {
            applyLock(entry, lock);
        }

        if (explicitSize != null) {
            entry.size = Long.parseLong(explicitSize);
            cut(entry.data, entry.size);
        } else {
            entry.size = end;
        }
        entry.sysMd.put("size", Long.toString(entry.size));
        entry.sequenceNum++;
        entry.mtime = System.currentTimeMillis();
    }

    /**
     * A lock adds the range for its owner, an unlock or cancel removes the owner's ranges that it
     * overlaps; a test changes nothing.
     */
    private static void applyLock(ObjectEntry entry, LockIndex lock) {
        if (lock.getLockOperationType() == LockOperationType.Lock.getNumber()) {
            entry.locks.add(lock);
        } else if (lock.getLockOperationType() == LockOperationType.Unlock.getNumber()
                || lock.getLockOperationType() == LockOperationType.Cancel.getNumber()) {
            Iterator<LockIndex> it = entry.locks.iterator();
            while (it.hasNext()) {
                LockIndex held = it.next();
                if (held.getOwner().equals(lock.getOwner()) && overlaps(held.getLockRange(), lock.getLockRange())) {
                    it.remove();
                }
            }
        }
    }

    /**
     * The lock of another owner that the lock conflicts with, or null.
     */
    synchronized LockIndex findConflict(ObjectEntry entry, LockIndex lock) {
        for (LockIndex held : entry.locks) {
            boolean exclusive = held.getLockType() == LockType.Exclusive.getNumber() || lock.getLockType() == LockType.Exclusive.getNumber();
            if (exclusive && !held.getOwner().equals(lock.getOwner()) && overlaps(held.getLockRange(), lock.getLockRange())) {
                return held;
            }
        }
        return null;
    }

    private static boolean overlaps(DataRange a, DataRange b) {
        return a.getObjectOffset() < end(b) && b.getObjectOffset() < end(a);
    }

    private static long end(DataRange range) {
        long length = range.getObjectLength();
        return length < 0 || range.getObjectOffset() + length < 0 ? Long.MAX_VALUE : range.getObjectOffset() + length;
    }

    /**
     * The index moved to cover [offset, offset + length) of the object.
     */
    private static DataIndex withRange(DataIndex index, long offset, long length) {
        return DataIndex.newBuilder(index).setDataRange(
                DataRange.newBuilder().setObjectOffset(offset).setObjectLength(length)).build();
    }

    /**
     * The part [from, to) of the object bytes the index covers.
     */
    private static DataIndex slice(DataIndex index, long from, long to) {
        long start = index.getDataRange().getObjectOffset();
        SegmentLocation location = index.getSegmentLocation();
        RangeInfo range = location.getRangeInfo();
        RangeInfo sliced = RangeInfo.newBuilder()
                .setRelativeOffset(range.getRelativeOffset() + (from - start))
                .setRelativeEndOffset(range.getRelativeOffset() + (to - start))
                .build();
        return DataIndex.newBuilder(index)
                .setDataRange(DataRange.newBuilder().setObjectOffset(from).setObjectLength(to - from))
                .setSegmentLocation(SegmentLocation.newBuilder(location).setRangeInfo(sliced))
                .build();
    }

    private static void overlay(TreeMap<Long, DataIndex> data, DataIndex index) {
        long from = index.getDataRange().getObjectOffset();
        long to = from + index.getDataRange().getObjectLength();
        if (to <= from) {
            return;
        }
        Map.Entry<Long, DataIndex> before = data.lowerEntry(from);
        if (before != null) {
            long beforeEnd = before.getKey() + before.getValue().getDataRange().getObjectLength();
            if (beforeEnd > from) {
                data.put(before.getKey(), slice(before.getValue(), before.getKey(), from));
                if (beforeEnd > to) {
                    data.put(to, slice(before.getValue(), to, beforeEnd));
                }
            }
        }
        NavigableMap<Long, DataIndex> covered = data.subMap(from, true, to, false);
        List<DataIndex> tails = new ArrayList<>();
        for (DataIndex old : covered.values()) {
            long oldEnd = old.getDataRange().getObjectOffset() + old.getDataRange().getObjectLength();
            if (oldEnd > to) {
                tails.add(slice(old, to, oldEnd));
            }
        }
        covered.clear();
        for (DataIndex tail : tails) {
            data.put(tail.getDataRange().getObjectOffset(), tail);
        }
        data.put(from, index);
    }

    private static void cut(TreeMap<Long, DataIndex> data, long size) {
        data.tailMap(size, true).clear();
        Map.Entry<Long, DataIndex> last = data.lastEntry();
        if (last != null) {
            long lastEnd = last.getKey() + last.getValue().getDataRange().getObjectLength();
            if (lastEnd > size) {
                data.put(last.getKey(), slice(last.getValue(), last.getKey(), size));
            }
        }
    }

    /**
     * The query's answer for one object.
     */
    synchronized ObjectQueryEntry query(String objectId, ObjectQueryRequest req) {
        return query(objectId, objects.get(objectId), req);
    }

    /**
     * The query's answer for one version of an object.
     */
    synchronized ObjectQueryEntry query(String objectId, ObjectEntry entry, ObjectQueryRequest req) {
        ObjectQueryEntry.Builder result = ObjectQueryEntry.newBuilder().setObjectId(objectId);
        if (entry == null) {
            return result.setStatus(DirectoryOperationStatus.ERROR_OBJECT_NOT_FOUND).build();
        }
        result.setStatus(DirectoryOperationStatus.SUCCESS);
        for (Map.Entry<String, String> sysMd : entry.sysMd.entrySet()) {
            if (wanted(req.getGetAllSysMd(), req.getSysMdKeysList(), sysMd.getKey())) {
                result.addSysMd(SystemMetadata.newBuilder().setKey(sysMd.getKey()).setValue(sysMd.getValue()));
            }
        }
        for (Map.Entry<String, UserMetadata> userMd : entry.userMd.entrySet()) {
            if (wanted(req.getGetAllUmd(), req.getUmdKeysList(), userMd.getKey())) {
                result.addUmd(userMd.getValue());
            }
        }
        for (Map.Entry<String, String> headSysMd : entry.headSysMd.entrySet()) {
            if (wanted(req.getGetAllHeadSmd(), req.getHeadSmdKeysList(), headSysMd.getKey())) {
                result.addHeadSmd(HeadSystemMetadata.newBuilder().setKey(headSysMd.getKey()).setValue(headSysMd.getValue()));
            }
        }
        if (req.getGetDataIndices()) {
            ObjectDataIndicesResult.Builder indices = ObjectDataIndicesResult.newBuilder();
            for (DataRange range : req.getDataRangesList()) {
                indices.addDataIndicesForRange(ObjectDataIndicesForRange.newBuilder().setRange(range)
                        .addAllDataIndices(dataIndices(entry, range)));
            }
            result.setDataIndicesResult(indices);
        }
        if (req.getGetLockIndices()) {
            ObjectLockIndicesResult.Builder locks = ObjectLockIndicesResult.newBuilder();
            for (DataRange range : req.getLockRangesList()) {
                ObjectLockIndicesForRange.Builder forRange = ObjectLockIndicesForRange.newBuilder().setRange(range);
                for (LockIndex lock : entry.locks) {
                    if (overlaps(lock.getLockRange(), range)) {
                        forRange.addLockIndices(lock);
                    }
                }
                locks.addLockIndicesForRange(forRange);
            }
            result.setLockIndicesResult(locks);
        }
        return result.build();
    }

    private static boolean wanted(boolean all, List<String> keys, String key) {
        return all || keys.contains(key);
    }

    /**
     * The indices of the bytes of the range that the object holds, cut to the range; a negative
     * length reaches the end of the object.
     */
    synchronized List<DataIndex> dataIndices(ObjectEntry entry, DataRange range) {
        long from = Math.max(0, range.getObjectOffset());
        long to = range.getObjectLength() < 0 ? entry.size : Math.min(entry.size, from + range.getObjectLength());
        List<DataIndex> indices = new ArrayList<>();
        if (to <= from) {
            return indices;
        }
        Long first = entry.data.floorKey(from);
        for (DataIndex index : entry.data.tailMap(first == null ? from : first, true).values()) {
            long start = index.getDataRange().getObjectOffset();
            long end = start + index.getDataRange().getObjectLength();
            if (start >= to) {
                break;
            }
            if (end > from) {
                indices.add(slice(index, Math.max(start, from), Math.min(end, to)));
            }
        }
        return indices;
    }

    // ---------------------------------------------------------------------------------------
    // list entries
    // ---------------------------------------------------------------------------------------

    private TreeMap<String, ListEntry> children(String keypoolId, String parentId) {
        return listEntries.computeIfAbsent(keypoolId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(parentId == null ? "" : parentId, k -> new TreeMap<>());
    }

    synchronized ListEntry getListEntry(String keypoolId, String parentId, String name) {
        return children(keypoolId, parentId).get(name);
    }

    /**
     * @return the entry already there, or null when the new one was added
     */
    synchronized ListEntry putListEntry(String keypoolId, String parentId, String name, ListEntry entry, boolean replace) {
        TreeMap<String, ListEntry> children = children(keypoolId, parentId);
        ListEntry existing = children.get(name);
        if (existing == null || replace) {
            children.put(name, entry);
            log(PUT_LIST_ENTRY, out -> {
                out.writeUTF(keypoolId);
                writeString(out, parentId);
                out.writeUTF(name);
                out.writeUTF(entry.objectId);
                writeString(out, entry.objectOwnerZone);
                writeString(out, entry.keyType);
                out.writeLong(entry.timestamp);
                out.writeBoolean(replace);
            });
        }
        return existing;
    }

    synchronized ListEntry removeListEntry(String keypoolId, String parentId, String name) {
        log(REMOVE_LIST_ENTRY, out -> {
            out.writeUTF(keypoolId);
            writeString(out, parentId);
            out.writeUTF(name);
        });
        return children(keypoolId, parentId).remove(name);
    }

    /**
     * The entries under the parent after the name token (all of them for a null token), in name
     * order.
     */
    synchronized List<Map.Entry<String, ListEntry>> listEntries(String keypoolId, String parentId, String token, int limit) {
        TreeMap<String, ListEntry> children = children(keypoolId, parentId);
        List<Map.Entry<String, ListEntry>> page = new ArrayList<>();
        for (Map.Entry<String, ListEntry> child : (token == null ? children : children.tailMap(token, false)).entrySet()) {
            if (limit > 0 && page.size() >= limit) {
                break;
            }
            page.add(new java.util.AbstractMap.SimpleImmutableEntry<>(child.getKey(), child.getValue()));
        }
        return page;
    }

    synchronized Set<String> childNames(String keypoolId, String parentId) {
        return new java.util.TreeSet<>(children(keypoolId, parentId).keySet());
    }
}
