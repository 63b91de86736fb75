// Stand-in for the blob service's bucket listing, version, copy and multipart-upload commands,
// whose server is not in this repository; BlobServiceRequestProcessor hands them here. The keys
// of a bucket without file-system access are list entries of the bucket's list table in the
// directory-table engine (ListEntryIndexKey.createKPKey of the bucket's hash id), where the
// object layer's own listings read them. An upload's entry and its parts are entries of the
// object tables of the engine (ObjectIndexKey MPU list and part keys), where the object layer
// reads them back. Which uploads a bucket has, with their parts, and the older versions of an
// object (kept, with the places of their bytes, when a write or a delete of a bucket with
// versioning on, as its record in the resource tables says, replaces it) are kept in memory; each
// change of them is appended to InMemoryObjectTable's file of changes, and the changes it read
// are applied again at start. A delete marker is a version whose system metadata holds "dmarker";
// as the latest version it is the object in the object table.
package com.emc.storageos.data.object.blobsvc;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.DirectoryTableListResult;
import com.emc.storageos.data.object.blobsvc.InMemoryObjectTable.ObjectEntry;
import com.emc.storageos.data.object.client.ChunkClient;
import com.emc.storageos.data.object.client.ChunkClientReadContext;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryService.DirectoryActionsInterface;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryInsertKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListObjectsRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListObjectsResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperationStatus;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryRemoveKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryTableListValueEntry;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.GetObjectVersionsResult;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.GetObjectVersionsResultEntry;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.KeyPoolList;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.KeyPoolListEntry;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.KeyPoolListEntryMap;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.KeyPoolListEntryMapEntry;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectAbortUploadRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectCompleteMPURequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectCompleteMPUResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectCreateRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectDeleteResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectFindMPUZoneRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectFindMPUZoneResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectInsertMPUListEntryRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectListEntryCreateRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectListEntryCreateResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectListEntryRemoveRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectListPartsRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectListPartsResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectListUploadsRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectListUploadsResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectPrepareCopyRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectPrepareCopyResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectQueryEntry;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectQueryRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectUploadPartRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectUploadPartResponse;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.ObjectRecordUtil;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.impl.ObjectRecords.DataRange;
import com.emc.storageos.data.object.impl.ObjectRecords.SystemMetadata;
import com.emc.storageos.data.object.impl.ObjectRecords.UpdateMetadataRecord;
import com.emc.storageos.data.object.impl.ObjectRecords.VersionInfo;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.types.ByteIndexValue;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.ListEntryIndexKey;
import com.emc.storageos.data.object.types.NamespaceIndexKey;
import com.emc.storageos.data.object.types.ObjectIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyBase;
import com.emc.storageos.data.object.types.SchemaKeyRecords.ListEntryKey.ListEntryType;
import com.emc.storageos.data.object.utils.MPURecords.MultiPart;
import com.emc.storageos.data.object.utils.MPURecords.MultiPartUpload;
import com.emc.storageos.data.object.utils.VersionInfoUtil;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.emc.storageos.objcontrol.object.shared.KeyHash;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class BlobServiceObjectCommands {

    static final String BUCKET_KEY = ListEntryType.KEYPOOL.name();
    static final String VERSIONING_OFF = "OFF";
    private static final String VERSIONING_ENABLED = "ENABLED";

    @Autowired
    private InMemoryObjectTable table;

    @Autowired
    private ChunkClient chunkClient;

    @Autowired
    private DirectoryOwnershipRecordMap directoryOwnershipRecordMap;

    @Autowired
    private DirectoryKeyHandler directoryKeyHandler;

    @Autowired
    private ZoneScanner zoneScanner;

    @Autowired
    private SystemVirtualArrayModule systemVirtualArrayModule;

    static final String DELETE_MARKER = "dmarker";

    /**
     * One version of an object: its id and its record.
     */
    private static class Version {
        final long versionId;
        final ObjectEntry entry;

        Version(long versionId, ObjectEntry entry) {
            this.versionId = versionId;
            this.entry = entry;
        }
    }

    /**
     * object id -> version id of the object's current version
     */
    private final Map<String, Long> currentVersions = new HashMap<>();

    /**
     * object id -> its older versions, newest first
     */
    private final Map<String, LinkedList<Version>> olderVersions = new HashMap<>();

    /**
     * One part of an upload: the last one written under its number.
     */
    private static class Part {
        final long seq;
        final long size;
        final String etag;
        final long mtime;

        Part(long seq, long size, String etag, long mtime) {
            this.seq = seq;
            this.size = size;
            this.etag = etag;
            this.mtime = mtime;
        }
    }

    private static class Upload {
        final String bucketId;
        final String keyName;
        final String uploadId;
        final String owner;
        final long initiated;
        final TreeMap<Integer, Part> parts = new TreeMap<>();
        String objectId;

        Upload(String bucketId, String keyName, String uploadId, String owner, long initiated) {
            this.bucketId = bucketId;
            this.keyName = keyName;
            this.uploadId = uploadId;
            this.owner = owner;
            this.initiated = initiated;
        }
    }

    /**
     * upload id -> upload
     */
    private final Map<String, Upload> uploads = new HashMap<>();

    private long partSeq = 0;

    // ---------------------------------------------------------------------------------------
    // the changes of the versions and uploads, kept in InMemoryObjectTable's file
    // ---------------------------------------------------------------------------------------

    private static final byte VERSIONS = 'V';
    private static final byte DELETED = 'D';
    private static final byte VERSION_DELETED = 'E';
    private static final byte UPLOAD = 'I';
    private static final byte PART = 'P';
    private static final byte FORGET = 'F';

    private static final byte KEEP_PREVIOUS = 'K';
    private static final byte DROP_OLDER = 'O';
    private static final byte OLDER_STAY = 'S';

    @PostConstruct
    public void load() {
        for (byte[] change : table.takeCommandChanges()) {
            apply(change);
        }
    }

    /**
     * A record of a change, written as the type and the values.
     */
    private interface Change {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * The change kept in the file, then made.
     */
    private void change(byte type, Change change) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(type);
            change.write(out);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        table.logCommandChange(bytes.toByteArray());
        apply(bytes.toByteArray());
    }

    private void apply(byte[] change) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(change));
            byte type = in.readByte();
            if (type == VERSIONS) {
                String objectId = in.readUTF();
                byte older = in.readByte();
                if (older == KEEP_PREVIOUS) {
                    long versionId = in.readLong();
                    byte[] record = new byte[in.readInt()];
                    in.readFully(record);
                    olderVersions.computeIfAbsent(objectId, k -> new LinkedList<>()).addFirst(
                            new Version(versionId, table.restore(objectId, UpdateMetadataRecord.parseFrom(record))));
                } else if (older == DROP_OLDER) {
                    olderVersions.remove(objectId);
                }
                currentVersions.put(objectId, in.readLong());
            } else if (type == DELETED) {
                String objectId = in.readUTF();
                olderVersions.remove(objectId);
                currentVersions.remove(objectId);
            } else if (type == VERSION_DELETED) {
                String objectId = in.readUTF();
                long versionId = in.readLong();
                LinkedList<Version> older = olderVersions.getOrDefault(objectId, new LinkedList<Version>());
                if (!in.readBoolean()) {
                    older.removeIf(version -> version.versionId == versionId);
                } else if (older.isEmpty()) {
                    olderVersions.remove(objectId);
                    currentVersions.remove(objectId);
                } else {
                    currentVersions.put(objectId, older.removeFirst().versionId);
                }
            } else if (type == UPLOAD) {
                Upload upload = new Upload(in.readUTF(), in.readUTF(), in.readUTF(), readString(in), in.readLong());
                uploads.put(upload.uploadId, upload);
            } else if (type == PART) {
                Upload upload = uploads.get(in.readUTF());
                int partNum = in.readInt();
                String objectId = in.readUTF();
                Part part = new Part(in.readLong(), in.readLong(), readString(in), in.readLong());
                partSeq = Math.max(partSeq, part.seq);
                if (upload != null) {
                    upload.objectId = objectId;
                    upload.parts.put(partNum, part);
                }
            } else if (type == FORGET) {
                uploads.remove(in.readUTF());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ObjectControllerException e) {
            throw new IllegalStateException("cannot restore an older version", e);
        }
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

    MessageLite serve(FileOperationsPayload operation, URI cos) throws InvalidProtocolBufferException, ObjectControllerException {
        switch (operation.getCommandType()) {
            case REQUEST_OBJECT_LIST:
                return list(DirectoryListObjectsRequest.parseFrom(operation.getPayload()), cos, false);
            case REQUEST_OBJECT_LIST_VERSIONS:
                return list(DirectoryListObjectsRequest.parseFrom(operation.getPayload()), cos, true);
            case REQUEST_OBJECT_PREPARE_COPY:
                return prepareCopy(ObjectPrepareCopyRequest.parseFrom(operation.getPayload()));
            case REQUEST_MPU_INSERT_LIST:
                return insertUpload(ObjectInsertMPUListEntryRequest.parseFrom(operation.getPayload()), cos);
            case REQUEST_MPU_FIND_ZONE:
                return findUploadZone(ObjectFindMPUZoneRequest.parseFrom(operation.getPayload()));
            case REQUEST_MPU_UPLOAD_PART:
                return uploadPart(ObjectUploadPartRequest.parseFrom(operation.getPayload()), cos);
            case REQUEST_MPU_LIST_PARTS:
                return listParts(ObjectListPartsRequest.parseFrom(operation.getPayload()));
            case REQUEST_MPU_LIST_UPLOADS:
                return listUploads(ObjectListUploadsRequest.parseFrom(operation.getPayload()));
            case REQUEST_MPU_COMPLETE:
                return completeUpload(ObjectCompleteMPURequest.parseFrom(operation.getPayload()), cos);
            case REQUEST_MPU_ABORT:
                return abortUpload(ObjectAbortUploadRequest.parseFrom(operation.getPayload()), cos);
            default:
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_ARGUMENT,
                        "not a bucket or upload command: %s", operation.getCommandType());
        }
    }

    // ---------------------------------------------------------------------------------------
    // the directory-table engine's tables
    // ---------------------------------------------------------------------------------------

    private DirectoryTableInterface tableOf(URI cos, SchemaKeyBase key) throws ObjectControllerException {
        DirectoryActionsInterface actions = directoryOwnershipRecordMap.getDirectoryTableForKey(
                directoryKeyHandler.buildDirectoryKey(cos, key.getKeyType(), key.getKVRoutingKey(), 0));
        if (actions == null) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_NOT_SERVED,
                    "this node does not serve the table of %s", key);
        }
        return actions.getDirectoryTable();
    }

    private IndexValue get(URI cos, SchemaKeyBase key) throws ObjectControllerException {
        try {
            return tableOf(cos, key).get(key);
        } catch (IOException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL, e, "cannot read %s", key);
        }
    }

    private void put(URI cos, SchemaKeyBase key, MessageLite value) throws ObjectControllerException {
        try {
            tableOf(cos, key).put(key, new ByteIndexValue(value.toByteString()), null);
        } catch (IOException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL, e, "cannot write %s", key);
        }
    }

    private void remove(URI cos, SchemaKeyBase key) throws ObjectControllerException {
        try {
            tableOf(cos, key).remove(key);
        } catch (IOException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL, e, "cannot remove %s", key);
        }
    }

    /**
     * The entries under the prefix from the token on (the token included).
     */
    private Map<IndexKey, IndexValue> scan(URI cos, SchemaKeyBase prefix, SchemaKeyBase token) throws ObjectControllerException {
        try {
            DirectoryTableListResult result = tableOf(cos, prefix).list(prefix, token, 0, null);
            return result.entryList;
        } catch (IOException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL, e, "cannot list %s", prefix);
        }
    }

    private static String bucketHash(String bucketId) {
        return KeyHash.hashSHA256(bucketId);
    }

    // ---------------------------------------------------------------------------------------
    // the keys of a bucket
    // ---------------------------------------------------------------------------------------

    private static DirectoryTableListValueEntry keyValue(String objectId, String objectOwnerZone) {
        DirectoryTableListValueEntry.Builder value = DirectoryTableListValueEntry.newBuilder().setOid(objectId);
        if (objectOwnerZone != null && !objectOwnerZone.isEmpty()) {
            value.setObjectOwnerZone(objectOwnerZone);
        }
        return value.build();
    }

    private DirectoryTableListValueEntry getKey(URI cos, String bucketHashId, String name) throws ObjectControllerException {
        IndexValue value = get(cos, ListEntryIndexKey.createKPKey(bucketHashId, name));
        if (value == null) {
            return null;
        }
        try {
            return DirectoryTableListValueEntry.parseFrom(value.serializeToByteString());
        } catch (InvalidProtocolBufferException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL, e, "bad key %s", name);
        }
    }

    /**
     * A key of the bucket: added unless the name is there; a name of another object fails unless
     * the request ignores it.
     */
    ObjectListEntryCreateResponse createKey(ObjectListEntryCreateRequest req, URI cos) throws ObjectControllerException {
        long now = System.currentTimeMillis();
        DirectoryTableListValueEntry existing = getKey(cos, req.getParentId(), req.getKeyName());
        ObjectListEntryCreateResponse.Builder resp = ObjectListEntryCreateResponse.newBuilder().setTimestamp(now);
        if (existing == null) {
            existing = keyValue(req.getObjectId(), req.hasObjectOwnerZone() ? req.getObjectOwnerZone() : null);
            put(cos, ListEntryIndexKey.createKPKey(req.getParentId(), req.getKeyName()), existing);
        } else if (!existing.getOid().equals(req.getObjectId()) && !req.getIgnoreIfExist()) {
            return resp.setStatus(DirectoryOperationStatus.ERROR_KEY_EXISTS).build();
        }
        if (existing.hasObjectOwnerZone()) {
            resp.setObjectOwnerZone(existing.getObjectOwnerZone());
        }
        return resp.setStatus(DirectoryOperationStatus.SUCCESS).build();
    }

    /**
     * The key of an object made with its list entry.
     */
    void putKey(ObjectCreateRequest req, URI cos, String name) throws ObjectControllerException {
        put(cos, ListEntryIndexKey.createKPKey(req.getListEntryParams().getParentId(), name),
                keyValue(req.getObjectId(), req.getObjectParams().getObjectOwner()));
    }

    /**
     * @return false when the bucket has no such key
     */
    boolean removeKey(ObjectListEntryRemoveRequest req, URI cos) throws ObjectControllerException {
        if (getKey(cos, req.getKeypoolHashId(), req.getKeyName()) == null) {
            return false;
        }
        remove(cos, ListEntryIndexKey.createKPKey(req.getKeypoolHashId(), req.getKeyName()));
        return true;
    }

    /**
     * A page of the bucket's keys under the prefix from the token on (not those whose latest
     * version is a delete marker), a common prefix standing for every key that has the delimiter
     * after the prefix; with versions, each version of each key, newest first, from the version
     * token on. The tokens of the reply are the first name (and version) left out.
     */
    private DirectoryListObjectsResponse list(DirectoryListObjectsRequest req, URI cos, boolean withVersions)
            throws ObjectControllerException {
        String hash = bucketHash(req.getKeyPoolId());
        String prefix = req.hasPrefix() ? req.getPrefix() : "";
        String delimiter = req.hasDelimiter() && !req.getDelimiter().isEmpty() ? req.getDelimiter() : null;
        int max = req.getMaxKeys() > 0 ? req.getMaxKeys() : 1000;
        KeyPoolList.Builder entries = KeyPoolList.newBuilder();
        KeyPoolListEntryMap.Builder groups = KeyPoolListEntryMap.newBuilder();
        DirectoryListObjectsResponse.Builder resp = DirectoryListObjectsResponse.newBuilder()
                .setStatus(DirectoryOperationStatus.SUCCESS).setObjectId(req.getKeyPoolId());
        Map<IndexKey, IndexValue> keys = scan(cos, ListEntryIndexKey.createKPKey(hash, prefix),
                req.hasToken() ? ListEntryIndexKey.createKPKey(hash, req.getToken()) : null);
        int count = 0;
        String lastGroup = null;
        for (Map.Entry<IndexKey, IndexValue> key : keys.entrySet()) {
            String name = ((ListEntryIndexKey) key.getKey()).getChild();
            String oid;
            try {
                oid = DirectoryTableListValueEntry.parseFrom(key.getValue().serializeToByteString()).getOid();
            } catch (InvalidProtocolBufferException e) {
                continue;
            }
            ObjectEntry object = table.get(oid);
            if (object == null || (!withVersions && isMarker(object)) || !name.startsWith(prefix)) {
                continue;
            }
            int cut = delimiter == null ? -1 : name.indexOf(delimiter, prefix.length());
            String group = cut < 0 ? null : name.substring(0, cut + delimiter.length());
            if (group != null && group.equals(lastGroup)) {
                continue;
            }
            if (group != null) {
                if (count == max) {
                    next(resp, withVersions, name, null);
                    break;
                }
                count++;
                lastGroup = group;
                groups.addMapEntry(KeyPoolListEntryMapEntry.newBuilder().setKey(group)
                        .setKpList(KeyPoolList.newBuilder().addKpListEntry(listEntry(name, oid, object))));
                continue;
            }
            List<KeyPoolListEntry> listed = withVersions ? versionEntries(name, oid, object)
                    : Collections.singletonList(listEntry(name, oid, object));
            boolean full = false;
            for (KeyPoolListEntry item : listed) {
                if (withVersions && name.equals(req.getToken()) && req.hasVersionToken()
                        && item.getObjectId().compareTo(req.getVersionToken()) > 0) {
                    continue;
                }
                if (count == max) {
                    next(resp, withVersions, name, withVersions ? item.getObjectId() : null);
                    full = true;
                    break;
                }
                count++;
                entries.addKpListEntry(item);
            }
            if (full) {
                break;
            }
        }
        return resp.setEntryList(entries).setPrefixGroupMap(groups).build();
    }

    /**
     * The first name (and version, newest first) a full page left out.
     */
    private static void next(DirectoryListObjectsResponse.Builder resp, boolean withVersions, String name, String versionId) {
        if (!withVersions) {
            resp.setAppToken(name);
            return;
        }
        resp.setNextObjectToken(name);
        if (versionId != null) {
            resp.setNextVersionToken(versionId);
        }
    }

    private static KeyPoolListEntry listEntry(String name, String oid, ObjectEntry object) {
        KeyPoolListEntry.Builder entry = KeyPoolListEntry.newBuilder()
                .setObjectName(name)
                .setObjectId(oid)
                .setLastModified(object.mtime)
                .setSize(object.size)
                .setSizeOnDevice(object.size);
        if (object.sysMd.containsKey("etag")) {
            entry.setETag(object.sysMd.get("etag"));
        }
        if (object.sysMd.containsKey("owner")) {
            entry.setOwner(object.sysMd.get("owner"));
        }
        return entry.build();
    }

    private List<KeyPoolListEntry> versionEntries(String name, String oid, ObjectEntry object) {
        List<KeyPoolListEntry> entries = new ArrayList<>();
        boolean latest = true;
        for (Version version : versionsOf(oid, object)) {
            KeyPoolListEntry.Builder entry = KeyPoolListEntry.newBuilder()
                    .setObjectName(name)
                    .setObjectId(VersionInfoUtil.toVersionStringInResponse(version.versionId))
                    .setLastModified(version.entry.mtime)
                    .setSize(version.entry.size)
                    .setSizeOnDevice(version.entry.size)
                    .setIsDeleteMarker(isMarker(version.entry))
                    .setIsLatest(latest);
            if (version.entry.sysMd.containsKey("etag")) {
                entry.setETag(version.entry.sysMd.get("etag"));
            }
            if (version.entry.sysMd.containsKey("owner")) {
                entry.setOwner(version.entry.sysMd.get("owner"));
            }
            entries.add(entry.build());
            latest = false;
        }
        return entries;
    }

    // ---------------------------------------------------------------------------------------
    // versions
    // ---------------------------------------------------------------------------------------

    /**
     * A write made the object anew: with the bucket's versioning on, the object it replaced is
     * kept as an older version; with versioning suspended the older versions stay; with it off
     * they go.
     *
     * @return the version id of the new object
     */
    long created(ObjectCreateRequest req, ObjectEntry previous, ObjectEntry entry) throws ObjectControllerException {
        return created(req.getObjectId(),
                previous == null ? VERSIONING_OFF : versioning(req.getObjectParams().getKeypoolId(), req.getUpdateRecord()), previous, entry);
    }

    /**
     * The bucket's versioning status: as the write's version information says, else as the
     * bucket's record in the resource tables says.
     */
    String versioning(String bucketId, UpdateMetadataRecord record) throws ObjectControllerException {
        if (record.hasVersionInfo() && record.getVersionInfo().hasVersioningStatus()) {
            return record.getVersionInfo().getVersioningStatus();
        }
        if (bucketId == null || bucketId.isEmpty()) {
            return VERSIONING_OFF;
        }
        IndexValue bucket = get(systemVirtualArrayModule.getSystemVirtualPool(), NamespaceIndexKey.createIndexKey(bucketId));
        try {
            BucketInfo info = bucket == null ? null : BucketInfo.parseFrom(bucket.serializeToByteString());
            return info != null && info.hasVersioningStatus() ? info.getVersioningStatus() : VERSIONING_OFF;
        } catch (InvalidProtocolBufferException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e, "bad bucket record %s", bucketId);
        }
    }

    /**
     * @return the version id of the new object: its time, after the id of the object it replaced
     */
    private long created(String objectId, String versioning, ObjectEntry previous, ObjectEntry entry) {
        long previousId = previous == null ? 0 : currentVersion(objectId, previous);
        long versionId = Math.max(entry.mtime, previousId + 1);
        change(VERSIONS, out -> {
            out.writeUTF(objectId);
            if (VERSIONING_ENABLED.equals(versioning) && previous != null) {
                byte[] record = InMemoryObjectTable.recordOf(previous).toByteArray();
                out.writeByte(KEEP_PREVIOUS);
                out.writeLong(previousId);
                out.writeInt(record.length);
                out.write(record);
            } else {
                out.writeByte(VERSIONING_OFF.equals(versioning) ? DROP_OLDER : OLDER_STAY);
            }
            out.writeLong(versionId);
        });
        return versionId;
    }

    private void deleted(String objectId) {
        change(DELETED, out -> out.writeUTF(objectId));
    }

    private long currentVersion(String objectId, ObjectEntry object) {
        Long versionId = currentVersions.get(objectId);
        return versionId != null ? versionId : object.mtime;
    }

    private List<Version> versionsOf(String objectId, ObjectEntry object) {
        List<Version> versions = new ArrayList<>();
        versions.add(new Version(currentVersion(objectId, object), object));
        versions.addAll(olderVersions.getOrDefault(objectId, new LinkedList<Version>()));
        return versions;
    }

    /**
     * The version of the object that the version id names, or null.
     */
    private ObjectEntry versionOf(String objectId, ObjectEntry object, String versionId) {
        long id;
        try {
            id = VersionInfoUtil.stringToVersionId(versionId);
        } catch (NumberFormatException e) {
            return null;
        }
        for (Version version : versionsOf(objectId, object)) {
            if (version.versionId == id) {
                return version.entry;
            }
        }
        return null;
    }

    static boolean isMarker(ObjectEntry entry) {
        return entry.sysMd.containsKey(DELETE_MARKER);
    }

    /**
     * The query's answer for the object, or for the version of it the version id names.
     */
    ObjectQueryEntry query(String objectId, String versionId, ObjectQueryRequest req) {
        if (versionId == null) {
            return withVersions(table.query(objectId, req), req);
        }
        ObjectEntry object = table.get(objectId);
        ObjectEntry version = object == null ? null : versionOf(objectId, object, versionId);
        if (version == null) {
            return ObjectQueryEntry.newBuilder().setObjectId(objectId).setVersionId(versionId).setStatus(
                    object == null ? DirectoryOperationStatus.ERROR_OBJECT_NOT_FOUND : DirectoryOperationStatus.ERROR_VERSION_NOT_FOUND).build();
        }
        return table.query(objectId, version, req).toBuilder().setVersionId(versionId).build();
    }

    /**
     * A delete of the object or of one of its versions. With a version id that version alone
     * goes, the next older one becoming the latest when it was the latest. Without, with the
     * bucket's versioning on or suspended a delete marker with the given system metadata becomes
     * the latest version, taking the place of the latest as a write does; with it off the object
     * goes with its versions.
     */
    ObjectDeleteResponse delete(String objectId, String versionId, String versioning, Map<String, String> markerSysMd,
            boolean skipExistsCheck, URI cos) throws ObjectControllerException {
        ObjectEntry object = table.get(objectId);
        ObjectDeleteResponse.Builder resp = ObjectDeleteResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS)
                .setPrevSize(object == null ? 0 : object.size);
        if (versionId != null) {
            ObjectEntry version = object == null ? null : versionOf(objectId, object, versionId);
            if (version == null) {
                return skipExistsCheck ? resp.build() : resp.setStatus(object == null ? DirectoryOperationStatus.ERROR_OBJECT_NOT_FOUND
                        : DirectoryOperationStatus.ERROR_VERSION_NOT_FOUND).build();
            }
            boolean latest = version == object;
            LinkedList<Version> older = olderVersions.getOrDefault(objectId, new LinkedList<Version>());
            Version next = latest ? older.peekFirst() : null;
            long id = VersionInfoUtil.stringToVersionId(versionId);
            change(VERSION_DELETED, out -> {
                out.writeUTF(objectId);
                out.writeLong(id);
                out.writeBoolean(latest);
            });
            if (next != null) {
                table.putBack(next.entry);
            } else if (latest) {
                table.remove(objectId);
            }
            return resp.setVersionId(versionId).setIsDeleteMarker(isMarker(version)).setPrevSize(version.size).build();
        }
        if (object == null || VERSIONING_OFF.equals(versioning)) {
            table.remove(objectId);
            deleted(objectId);
            if (object == null && !skipExistsCheck) {
                return resp.setStatus(DirectoryOperationStatus.ERROR_OBJECT_NOT_FOUND).build();
            }
            return resp.setIsDeleteMarker(false).build();
        }
        UpdateMetadataRecord.Builder marker = UpdateMetadataRecord.newBuilder()
                .addSysMd(SystemMetadata.newBuilder().setKey(DELETE_MARKER).setValue("true"));
        for (Map.Entry<String, String> sysMd : markerSysMd.entrySet()) {
            marker.addSysMd(SystemMetadata.newBuilder().setKey(sysMd.getKey()).setValue(sysMd.getValue()));
        }
        long markerId = created(objectId, versioning, object, table.create(objectId, marker.build(), cos));
        return resp.setVersionId(VersionInfoUtil.toVersionStringInResponse(markerId)).setIsDeleteMarker(true).build();
    }

    /**
     * The query's answer with the object's versions when the query asks for them.
     */
    private ObjectQueryEntry withVersions(ObjectQueryEntry entry, ObjectQueryRequest req) {
        ObjectEntry object = table.get(entry.getObjectId());
        if (!req.getGetVersions() || object == null) {
            return entry;
        }
        GetObjectVersionsResult.Builder versions = GetObjectVersionsResult.newBuilder().setIsDeleted(isMarker(object));
        for (Version version : versionsOf(entry.getObjectId(), object)) {
            GetObjectVersionsResultEntry.Builder result = GetObjectVersionsResultEntry.newBuilder()
                    .setVersionId(VersionInfoUtil.toVersionStringInResponse(version.versionId))
                    .setIsDeleteMarker(isMarker(version.entry))
                    .setLastModified(version.entry.mtime)
                    .setSize(version.entry.size)
                    .setSizeOnDevice(version.entry.size);
            if (version.entry.sysMd.containsKey("etag")) {
                result.setETag(version.entry.sysMd.get("etag"));
            }
            if (version.entry.sysMd.containsKey("owner")) {
                result.setOwnerId(version.entry.sysMd.get("owner"));
            }
            versions.addEntries(result);
        }
        return entry.toBuilder().setVersionsResult(versions).build();
    }

    // ---------------------------------------------------------------------------------------
    // copy
    // ---------------------------------------------------------------------------------------

    /**
     * The data indices (of the range, when one is asked) and the metadata of the source object,
     * or of the version of it the request names; a delete marker has none.
     */
    private ObjectPrepareCopyResponse prepareCopy(ObjectPrepareCopyRequest req) {
        ObjectEntry object = table.get(req.getObjectId());
        ObjectEntry source = object == null || !req.hasVersionId() ? object : versionOf(req.getObjectId(), object, req.getVersionId());
        if (source == null) {
            return ObjectPrepareCopyResponse.newBuilder().setStatus(object == null ? DirectoryOperationStatus.ERROR_OBJECT_NOT_FOUND
                    : DirectoryOperationStatus.ERROR_VERSION_NOT_FOUND).build();
        }
        if (isMarker(source)) {
            return ObjectPrepareCopyResponse.newBuilder().setStatus(DirectoryOperationStatus.ERROR_VERSION_IS_MARKER).build();
        }
        DataRange range = DataRange.newBuilder()
                .setObjectOffset(req.hasOffset() ? req.getOffset() : 0)
                .setObjectLength(req.hasLength() ? req.getLength() : -1)
                .build();
        ObjectPrepareCopyResponse.Builder resp = ObjectPrepareCopyResponse.newBuilder()
                .setStatus(DirectoryOperationStatus.SUCCESS)
                .addAllDataIndices(table.dataIndices(source, range))
                .addAllUserMd(source.userMd.values());
        for (Map.Entry<String, String> sysMd : source.sysMd.entrySet()) {
            resp.addSysMd(SystemMetadata.newBuilder().setKey(sysMd.getKey()).setValue(sysMd.getValue()));
        }
        return resp.build();
    }

    // ---------------------------------------------------------------------------------------
    // multipart uploads
    // ---------------------------------------------------------------------------------------

    private DirectoryInsertKVResponse insertUpload(ObjectInsertMPUListEntryRequest req, URI cos) throws ObjectControllerException {
        put(cos, ObjectIndexKey.getMPUListKey(bucketHash(req.getBucketId()), req.getUploadId()), req.getUpdateRecord());
        change(UPLOAD, out -> {
            out.writeUTF(req.getBucketId());
            out.writeUTF(req.getKeyName());
            out.writeUTF(req.getUploadId());
            writeString(out, req.hasCred() ? req.getCred().getUid() : null);
            out.writeLong(System.currentTimeMillis());
        });
        return DirectoryInsertKVResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS).build();
    }

    private Upload upload(String bucketId, String uploadId) {
        Upload upload = uploads.get(uploadId);
        return upload != null && upload.bucketId.equals(bucketId) ? upload : null;
    }

    /**
     * This zone when it holds the upload; no zone otherwise.
     */
    private ObjectFindMPUZoneResponse findUploadZone(ObjectFindMPUZoneRequest req) {
        Upload upload = upload(req.getKeypoolId(), req.getUploadId());
        if (upload == null || (req.hasKeyName() && !req.getKeyName().equals(upload.keyName))) {
            return ObjectFindMPUZoneResponse.newBuilder().setStatus(DirectoryOperationStatus.ERROR_KEY_NOT_FOUND).build();
        }
        return ObjectFindMPUZoneResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS)
                .setTargetZone(zoneScanner.getCurrentZone().toString()).build();
    }

    private ObjectUploadPartResponse uploadPart(ObjectUploadPartRequest req, URI cos) throws ObjectControllerException {
        Upload upload = upload(req.getKeypoolId(), req.getUploadId());
        if (upload == null) {
            return ObjectUploadPartResponse.newBuilder().setStatus(DirectoryOperationStatus.ERROR_KEY_NOT_FOUND).build();
        }
        long seq = ++partSeq;
        Part replaced = upload.parts.get(req.getPartNum());
        if (replaced != null) {
            remove(cos, ObjectIndexKey.getMPUPartKey(req.getObjectId(), req.getUploadId(), req.getPartNum(), replaced.seq));
        }
        put(cos, ObjectIndexKey.getMPUPartKey(req.getObjectId(), req.getUploadId(), req.getPartNum(), seq), req.getUpdateRecord());
        UpdateMetadataRecord record = combined(req.getUpdateRecord(), cos);
        Map<String, String> sysMd = new HashMap<>();
        for (SystemMetadata md : record.getSysMdList()) {
            sysMd.put(md.getKey(), md.getValue());
        }
        long size = 0;
        if (record.getDataIndicesCount() > 0) {
            DataRange last = record.getDataIndices(record.getDataIndicesCount() - 1).getDataRange();
            size = last.getObjectOffset() + last.getObjectLength();
        }
        long partSize = size;
        change(PART, out -> {
            out.writeUTF(upload.uploadId);
            out.writeInt(req.getPartNum());
            out.writeUTF(req.getObjectId());
            out.writeLong(seq);
            out.writeLong(partSize);
            writeString(out, sysMd.get("etag"));
            out.writeLong(sysMd.containsKey("mtime") ? Long.parseLong(sysMd.get("mtime")) : System.currentTimeMillis());
        });
        return ObjectUploadPartResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS).setSequenceNum(seq).build();
    }

    /**
     * The record with its spilled-over part read back from the repository.
     */
    private UpdateMetadataRecord combined(UpdateMetadataRecord record, URI cos) throws ObjectControllerException {
        try {
            return ObjectRecordUtil.getCombinedUpdateRecord(chunkClient, record, new ChunkClientReadContext(cos, 0));
        } catch (IOException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e, "cannot read an update record");
        }
    }

    private static MultiPartUpload describe(Upload upload) {
        MultiPartUpload.Builder described = MultiPartUpload.newBuilder()
                .setKey(upload.keyName)
                .setUploadId(upload.uploadId)
                .setInitiated(upload.initiated)
                .setStorageClass("STANDARD");
        if (upload.owner != null) {
            described.setOwner(upload.owner).setInitiator(upload.owner);
        }
        return described.build();
    }

    /**
     * The parts after the marker, in number order, at most the maximum.
     */
    private ObjectListPartsResponse listParts(ObjectListPartsRequest req) {
        Upload upload = upload(req.getBucketId(), req.getUploadId());
        if (upload == null) {
            return ObjectListPartsResponse.newBuilder().setStatus(DirectoryOperationStatus.ERROR_KEY_NOT_FOUND).build();
        }
        ObjectListPartsResponse.Builder resp = ObjectListPartsResponse.newBuilder()
                .setStatus(DirectoryOperationStatus.SUCCESS).setUpload(describe(upload));
        int max = req.getMaxParts() > 0 ? req.getMaxParts() : 1000;
        for (Map.Entry<Integer, Part> part : upload.parts.tailMap(req.hasPartIdMarker() ? req.getPartIdMarker() : 0, false).entrySet()) {
            if (resp.getPartsCount() == max) {
                resp.setNextPartId(resp.getParts(max - 1).getPartId());
                break;
            }
            MultiPart.Builder listed = MultiPart.newBuilder().setPartId(part.getKey()).setSize(part.getValue().size)
                    .setLastModified(part.getValue().mtime);
            if (part.getValue().etag != null) {
                listed.setEtag(part.getValue().etag);
            }
            resp.addParts(listed);
        }
        return resp.build();
    }

    /**
     * The bucket's uploads in key and upload id order after the markers, under the prefix, a
     * common prefix standing for every key with the delimiter after the prefix.
     */
    private ObjectListUploadsResponse listUploads(ObjectListUploadsRequest req) {
        TreeMap<String, Upload> ordered = new TreeMap<>();
        for (Upload upload : uploads.values()) {
            if (upload.bucketId.equals(req.getBucketId())) {
                ordered.put(upload.keyName + "\u0000" + upload.uploadId, upload);
            }
        }
        String prefix = req.hasPrefix() ? req.getPrefix() : "";
        String delimiter = req.hasDelimeter() && !req.getDelimeter().isEmpty() ? req.getDelimeter() : null;
        int max = req.getMaxUploads() > 0 ? req.getMaxUploads() : 1000;
        ObjectListUploadsResponse.Builder resp = ObjectListUploadsResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS);
        String after = req.hasKeyMarker() ? req.getKeyMarker() + "\u0000" + (req.hasUploadIdMarker() ? req.getUploadIdMarker() : "\uffff")
                : null;
        int count = 0;
        Upload last = null;
        for (Upload upload : (after == null ? ordered : ordered.tailMap(after, false)).values()) {
            if (!upload.keyName.startsWith(prefix)) {
                continue;
            }
            int cut = delimiter == null ? -1 : upload.keyName.indexOf(delimiter, prefix.length());
            String group = cut < 0 ? null : upload.keyName.substring(0, cut + delimiter.length());
            if (group != null && resp.getCommonPrefixSetList().contains(group)) {
                continue;
            }
            if (count == max) {
                resp.setNextKey(last.keyName).setNextUploadId(last.uploadId);
                break;
            }
            count++;
            last = upload;
            if (group != null) {
                resp.addCommonPrefixSet(group);
            } else {
                resp.addUploads(describe(upload));
            }
        }
        return resp.build();
    }

    /**
     * The object made of the parts as the record says, its key in the bucket, and the upload
     * gone.
     */
    private ObjectCompleteMPUResponse completeUpload(ObjectCompleteMPURequest req, URI cos) throws ObjectControllerException {
        Upload upload = upload(req.getKeypoolId(), req.getUploadId());
        if (upload == null) {
            return ObjectCompleteMPUResponse.newBuilder().setStatus(DirectoryOperationStatus.ERROR_KEY_NOT_FOUND).build();
        }
        ObjectEntry previous = table.get(req.getObjectId());
        ObjectEntry entry = table.create(req.getObjectId(), req.getUpdateRecord(), cos);
        UpdateMetadataRecord record = req.getUpdateRecord();
        long versionId = created(req.getObjectId(), previous == null ? VERSIONING_OFF : versioning(req.getKeypoolId(), record), previous,
                entry);
        String hash = bucketHash(req.getKeypoolId());
        if (getKey(cos, hash, req.getKeyName()) == null) {
            put(cos, ListEntryIndexKey.createKPKey(hash, req.getKeyName()), keyValue(req.getObjectId(), req.getTargetZone()));
        }
        forget(upload, cos);
        return ObjectCompleteMPUResponse.newBuilder()
                .setStatus(DirectoryOperationStatus.SUCCESS)
                .setVersionInfo(VersionInfo.newBuilder().setVersionId(versionId))
                .setMtime(entry.mtime)
                .setSequenceNum(entry.sequenceNum)
                .build();
    }

    private DirectoryRemoveKVResponse abortUpload(ObjectAbortUploadRequest req, URI cos) throws ObjectControllerException {
        Upload upload = upload(req.getKeypoolId(), req.getUploadId());
        if (upload == null) {
            return DirectoryRemoveKVResponse.newBuilder().setStatus(DirectoryOperationStatus.ERROR_KEY_NOT_FOUND).build();
        }
        forget(upload, cos);
        return DirectoryRemoveKVResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS).build();
    }

    private void forget(Upload upload, URI cos) throws ObjectControllerException {
        remove(cos, ObjectIndexKey.getMPUListKey(bucketHash(upload.bucketId), upload.uploadId));
        for (Map.Entry<Integer, Part> part : upload.parts.entrySet()) {
            remove(cos, ObjectIndexKey.getMPUPartKey(upload.objectId, upload.uploadId, part.getKey(), part.getValue().seq));
        }
        change(FORGET, out -> out.writeUTF(upload.uploadId));
    }
}
