// Stand-in for the blob service of a node, whose server is not in this repository: answers,
// through this node's transport, the object-table and list-table commands of the object layer's
// DirectoryClient (create, update, query, delete an object, update a parent directory, create and
// remove list entries) on InMemoryObjectTable, and the file-system namespace commands
// (REQUEST_NFS*) that the file-system layer sends with remoteBlobsvcRequest. The namespace of a
// bucket is a tree of directories: each name under a directory is a list entry of the bucket
// under the hash of the directory's object id, and each file, directory and symbolic link is an
// object whose system metadata holds its type, name, parent and ACL. A bucket's root directory is
// made on first use. The keys of a bucket without file-system access, its listings, versions,
// copies and multipart uploads are BlobServiceObjectCommands' part.
package com.emc.storageos.data.object.blobsvc;

import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemAccessCommonStructure.FileType;
import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemMetadata;
import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemPathParser;
import com.emc.storageos.data.object.blobsvc.InMemoryObjectTable.ListEntry;
import com.emc.storageos.data.object.blobsvc.InMemoryObjectTable.ObjectEntry;
import com.emc.storageos.data.object.common.LockInfoRecord.LockInfo;
import com.emc.storageos.data.object.common.LockInfoRecord.LockOperationType;
import com.emc.storageos.data.object.communicator.AbstractRequestProcessor;
import com.emc.storageos.data.object.communicator.impl.RemoteDataNodeCommunicator;
import com.emc.storageos.data.object.communicator.impl.Response;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryEntry;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperationStatus;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryRemoveKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ListDirectoryResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.LockListEntry;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.LockListResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.NfsLookupRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.NfsLookupResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectCreateRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectCreateResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectDeleteRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectDeleteResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectId;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectListEntryCreateRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectListEntryCreateResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectListEntryRemoveRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectQueryRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectQueryResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectUpdateRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectUpdateResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.UpdateParentDirectoryRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.UpdateParentDirectoryResponse;
import com.emc.storageos.data.object.directoryclient.BucketClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.ObjectRecords.DataRange;
import com.emc.storageos.data.object.impl.ObjectRecords.HeadSystemMetadata;
import com.emc.storageos.data.object.impl.ObjectRecords.LockIndex;
import com.emc.storageos.data.object.impl.ObjectRecords.SystemMetadata;
import com.emc.storageos.data.object.impl.ObjectRecords.UpdateMetadataRecord;
import com.emc.storageos.data.object.impl.ObjectRecords.UserMetadata;
import com.emc.storageos.data.object.impl.ObjectRecords.VersionInfo;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.utils.LocalUniqueId;
import com.emc.storageos.data.object.utils.Timestamp;
import com.emc.storageos.objcontrol.object.shared.KeyHash;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class BlobServiceRequestProcessor extends AbstractRequestProcessor {

    private static final String FILE_ENTRY = "FSNS_FILE";
    private static final String DIR_ENTRY = "FSNS_DIR";

    @Autowired
    private InMemoryObjectTable table;

    @Autowired
    private BlobServiceObjectCommands objectCommands;

    /**
     * bucket -> object id of its root directory
     */
    private final Map<String, String> roots = new ConcurrentHashMap<>();

    @Autowired
    private BucketClient buckets;

    /**
     * bucket -> its record, read before a root directory is made: the root belongs to the bucket's
     * owner and default group
     */
    private final Map<String, BucketInfo> bucketsToRoot = new ConcurrentHashMap<>();

    /**
     * One command at a time: a command reads and changes several entries of the tables.
     */
    @Override
    public Response handleRequest(RemoteDataNodeCommunicator communicator, FileOperationsPayload operation, boolean isLocal)
            throws ObjectControllerException {
        // The bucket is read through the transport, whose commands also pass here, so before the
        // tables are taken.
        if (operation.getCommandType().name().startsWith("REQUEST_NFS")) {
            try {
                String kp = NfsLookupRequest.parseFrom(operation.getPayload()).getKeypoolId();
                if (!kp.isEmpty() && !roots.containsKey(kp) && !bucketsToRoot.containsKey(kp)) {
                    BucketInfo bucket = buckets.getBucketInfo(kp);
                    if (bucket != null) {
                        bucketsToRoot.put(kp, bucket);
                    }
                }
            } catch (InvalidProtocolBufferException | ObjectControllerException e) {
                // an invalid request is answered by serve; an unreadable bucket leaves the root to
                // the first caller
            }
        }
        synchronized (table) {
            Response response = serve(operation);
            table.keepRoots(roots);
            return response;
        }
    }

    /**
     * The buckets' root directories that the table kept from an earlier run.
     */
    @PostConstruct
    public void loadRoots() {
        roots.putAll(table.roots());
    }

    private Response serve(FileOperationsPayload operation) throws ObjectControllerException {
        URI cos = URI.create(operation.getCos());
        MessageLite reply;
        try {
            switch (operation.getCommandType()) {
                case REQUEST_OBJECT_CREATE:
                    reply = createObject(ObjectCreateRequest.parseFrom(operation.getPayload()), cos);
                    break;
                case REQUEST_OBJECT_UPDATE:
                    reply = updateObject(ObjectUpdateRequest.parseFrom(operation.getPayload()), cos);
                    break;
                case REQUEST_OBJECT_DELETE:
                    reply = deleteObject(ObjectDeleteRequest.parseFrom(operation.getPayload()), cos);
                    break;
                case REQUEST_OBJECT_QUERY:
                    reply = queryObject(ObjectQueryRequest.parseFrom(operation.getPayload()));
                    break;
                case REQUEST_OBJECT_UPDATE_PARENT_DIRECTORY:
                    reply = updateParentDirectory(UpdateParentDirectoryRequest.parseFrom(operation.getPayload()), cos);
                    break;
                case REQUEST_OBJECT_LIST_ENTRY_CREATE:
                    reply = createListEntry(ObjectListEntryCreateRequest.parseFrom(operation.getPayload()), cos);
                    break;
                case REQUEST_OBJECT_LIST_ENTRY_REMOVE:
                    reply = removeListEntry(ObjectListEntryRemoveRequest.parseFrom(operation.getPayload()), cos);
                    break;
                case REQUEST_NFSFILE_CREATE:
                case REQUEST_NFSDIR_CREATE:
                case REQUEST_NFSSYMLINK_CREATE:
                case REQUEST_NFS_LOOKUP:
                case REQUEST_NFS_GET_OID_AND_OWNERZONE:
                case REQUEST_NFS_LOOKUP_PATH_BY_OID:
                case REQUEST_NFSFILE_TRUNCATE:
                case REQUEST_NFSFILE_DELETE:
                case REQUEST_NFSDIR_DELETE:
                case REQUEST_NFSSYMLINK_DELETE:
                case REQUEST_NFSDIR_LIST:
                case REQUEST_NFSOBJECT_RENAME:
                case REQUEST_NFS_GET_SMD:
                case REQUEST_NFS_GET_ALL_SMD:
                case REQUEST_NFSSYMLINK_GET_SMD:
                case REQUEST_NFS_SET_SMD:
                case REQUEST_NFS_DELETE_HEAD_SMD:
                case REQUEST_NFS_GET_UMD:
                case REQUEST_NFS_GET_ALL_UMD:
                case REQUEST_NFS_SET_UMD:
                case REQUEST_NFS_DELETE_UMD:
                case REQUEST_NFS_GET_ACL:
                case REQUEST_NFS_SET_ACL:
                case REQUEST_NFS_GET_RETENTION:
                case REQUEST_NFS_SET_RETENTION:
                case REQUEST_NFS_CREATE_FILE_LOCK:
                case REQUEST_NFS_LIST_FILE_LOCKS:
                    reply = namespaceCommand(operation, NfsLookupRequest.parseFrom(operation.getPayload()), cos);
                    break;
                case REQUEST_OBJECT_LIST:
                case REQUEST_OBJECT_LIST_VERSIONS:
                case REQUEST_OBJECT_PREPARE_COPY:
                case REQUEST_MPU_INSERT_LIST:
                case REQUEST_MPU_FIND_ZONE:
                case REQUEST_MPU_UPLOAD_PART:
                case REQUEST_MPU_LIST_PARTS:
                case REQUEST_MPU_LIST_UPLOADS:
                case REQUEST_MPU_COMPLETE:
                case REQUEST_MPU_ABORT:
                    reply = objectCommands.serve(operation, cos);
                    break;
                default:
                    return null;
            }
        } catch (InvalidProtocolBufferException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_ARGUMENT, e,
                    "invalid %s request %s", operation.getCommandType(), operation.getRequestId());
        }
        return replyTo(operation, reply);
    }

    // ---------------------------------------------------------------------------------------
    // object table and list table
    // ---------------------------------------------------------------------------------------

    private ObjectCreateResponse createObject(ObjectCreateRequest req, URI cos) throws ObjectControllerException {
        ObjectEntry previous = table.get(req.getObjectId());
        ObjectEntry entry = table.create(req.getObjectId(), req.getUpdateRecord(), cos);
        if (req.hasListEntryParams() && req.hasObjectParams()) {
            String name = req.getListEntryParams().hasKeyName() ? req.getListEntryParams().getKeyName()
                    : req.getObjectParams().getObjectName();
            if (BlobServiceObjectCommands.BUCKET_KEY.equals(req.getListEntryParams().getKeyType().name())) {
                objectCommands.putKey(req, cos, name);
            } else {
                table.putListEntry(req.getObjectParams().getKeypoolId(), req.getListEntryParams().getParentId(), name,
                        new ListEntry(req.getObjectId(), req.getObjectParams().getObjectOwner(), req.getListEntryParams().getKeyType().name(),
                                entry.mtime), true);
            }
        }
        long versionId = objectCommands.created(req, previous, entry);
        return ObjectCreateResponse.newBuilder()
                .setStatus(DirectoryOperationStatus.SUCCESS)
                .setVersionInfo(VersionInfo.newBuilder().setVersionId(versionId))
                .setMtime(entry.mtime)
                .setSequenceNum(entry.sequenceNum)
                .setPrevSize(previous == null ? 0 : previous.size)
                .build();
    }

    private ObjectUpdateResponse updateObject(ObjectUpdateRequest req, URI cos) throws ObjectControllerException {
        ObjectEntry entry = table.get(req.getObjectId());
        if (entry == null) {
            return ObjectUpdateResponse.newBuilder().setStatus(DirectoryOperationStatus.ERROR_OBJECT_NOT_FOUND).build();
        }
        for (LockIndex lock : req.getUpdateRecord().getLockIndicesList()) {
            if (lock.getLockOperationType() != LockOperationType.Unlock.getNumber() && table.findConflict(entry, lock) != null) {
                return ObjectUpdateResponse.newBuilder().setStatus(DirectoryOperationStatus.ERROR_PRECONDITION_FAILED).build();
            }
        }
        long prevSize = table.update(entry, req.getUpdateRecord(), cos);
        ObjectUpdateResponse.Builder resp = ObjectUpdateResponse.newBuilder()
                .setStatus(DirectoryOperationStatus.SUCCESS)
                .setSequenceNum(entry.sequenceNum)
                .setPrevSize(prevSize)
                .setMtime(entry.mtime);
        for (Map.Entry<String, String> sysMd : entry.sysMd.entrySet()) {
            resp.addSysMd(SystemMetadata.newBuilder().setKey(sysMd.getKey()).setValue(sysMd.getValue()));
        }
        return resp.build();
    }

    private ObjectDeleteResponse deleteObject(ObjectDeleteRequest req, URI cos) throws ObjectControllerException {
        String versioning = req.hasVersionId() ? null
                : objectCommands.versioning(req.getObjectParams().getKeypoolId(), UpdateMetadataRecord.getDefaultInstance());
        return objectCommands.delete(req.getObjectId(), req.hasVersionId() ? req.getVersionId() : null, versioning,
                new HashMap<String, String>(), req.getSkipExistsCheck(), cos);
    }

    /**
     * The objects asked, each as its version the request names, if it names one.
     */
    private ObjectQueryResponse queryObject(ObjectQueryRequest req) {
        ObjectQueryResponse.Builder resp = ObjectQueryResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS);
        List<String> objectIds = new ArrayList<>(req.getObjectIdsList());
        Map<String, String> versionIds = new HashMap<>();
        for (ObjectId id : req.getObjectVersionIdsList()) {
            if (req.getObjectIdsCount() == 0) {
                objectIds.add(id.getObjectId());
            }
            if (id.hasVersionId()) {
                versionIds.put(id.getObjectId(), id.getVersionId());
            }
        }
        for (String objectId : objectIds) {
            resp.addEntries(objectCommands.query(objectId, versionIds.get(objectId), req));
        }
        return resp.build();
    }

    private UpdateParentDirectoryResponse updateParentDirectory(UpdateParentDirectoryRequest req, URI cos) throws ObjectControllerException {
        ObjectEntry parent = table.get(req.getObjectId());
        if (parent == null) {
            return UpdateParentDirectoryResponse.newBuilder().setStatus(DirectoryOperationStatus.ERROR_OBJECT_NOT_FOUND).build();
        }
        if (req.hasUpdateRecord()) {
            table.update(parent, req.getUpdateRecord(), cos);
        }
        return UpdateParentDirectoryResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS).build();
    }

    private ObjectListEntryCreateResponse createListEntry(ObjectListEntryCreateRequest req, URI cos) throws ObjectControllerException {
        if (BlobServiceObjectCommands.BUCKET_KEY.equals(req.getKeyType())) {
            return objectCommands.createKey(req, cos);
        }
        long now = System.currentTimeMillis();
        ListEntry existing = table.putListEntry(req.getKeypoolId(), req.getParentId(), req.getKeyName(),
                new ListEntry(req.getObjectId(), req.hasObjectOwnerZone() ? req.getObjectOwnerZone() : null, req.getKeyType(), now),
                false);
        ObjectListEntryCreateResponse.Builder resp = ObjectListEntryCreateResponse.newBuilder().setTimestamp(now);
        if (existing != null && !existing.objectId.equals(req.getObjectId()) && !req.getIgnoreIfExist()) {
            return resp.setStatus(DirectoryOperationStatus.ERROR_KEY_EXISTS).build();
        }
        ListEntry entry = existing != null ? existing : table.getListEntry(req.getKeypoolId(), req.getParentId(), req.getKeyName());
        if (entry.objectOwnerZone != null) {
            resp.setObjectOwnerZone(entry.objectOwnerZone);
        }
        return resp.setStatus(DirectoryOperationStatus.SUCCESS).build();
    }

    private DirectoryRemoveKVResponse removeListEntry(ObjectListEntryRemoveRequest req, URI cos) throws ObjectControllerException {
        if (objectCommands.removeKey(req, cos)) {
            return DirectoryRemoveKVResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS).build();
        }
        ListEntry removed = table.removeListEntry(req.getKeypoolId(), req.getKeypoolHashId(), req.getKeyName());
        return DirectoryRemoveKVResponse.newBuilder()
                .setStatus(removed == null ? DirectoryOperationStatus.ERROR_KEY_NOT_FOUND : DirectoryOperationStatus.SUCCESS)
                .build();
    }

    // ---------------------------------------------------------------------------------------
    // file-system namespace
    // ---------------------------------------------------------------------------------------

    /**
     * A name in the namespace: the directory it is in, its name there and its object.
     */
    private static class Node {
        final String parentOid;
        final String name;
        final String oid;
        final ObjectEntry entry;

        Node(String parentOid, String name, String oid, ObjectEntry entry) {
            this.parentOid = parentOid;
            this.name = name;
            this.oid = oid;
            this.entry = entry;
        }

        String type() {
            return entry.sysMd.get(FileSystemMetadata.type);
        }
    }

    private static NfsLookupResponse status(DirectoryOperationStatus status) {
        return NfsLookupResponse.newBuilder().setStatus(status).build();
    }

    private NfsLookupResponse namespaceCommand(FileOperationsPayload operation, NfsLookupRequest req, URI cos)
            throws ObjectControllerException {
        String kp = req.getKeypoolId();
        switch (operation.getCommandType()) {
            case REQUEST_NFSFILE_CREATE:
                return createFile(req, kp, cos);
            case REQUEST_NFSDIR_CREATE:
                return createDirectory(req, kp, cos);
            case REQUEST_NFSSYMLINK_CREATE:
                return createSymlink(req, kp, cos);
            case REQUEST_NFS_LOOKUP_PATH_BY_OID:
                return pathOf(req, kp);
            case REQUEST_NFSOBJECT_RENAME:
                return rename(req, kp, cos);
            default:
                break;
        }

        Node node = find(req, kp, cos);
        if (node == null) {
            return status(DirectoryOperationStatus.ERROR_KEY_NOT_FOUND);
        }
        NfsLookupResponse.Builder resp = NfsLookupResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS);
        switch (operation.getCommandType()) {
            case REQUEST_NFS_LOOKUP:
            case REQUEST_NFS_GET_OID_AND_OWNERZONE:
                describe(resp, node);
                break;
            case REQUEST_NFSFILE_TRUNCATE:
                if (!FileType.regular.name().equals(node.type())) {
                    return status(DirectoryOperationStatus.ERROR_PRECONDITION_FAILED);
                }
                update(node, cos, sysMd("size", Long.toString(req.getLength()), FileSystemMetadata.mtime, now()));
                break;
            case REQUEST_NFSFILE_DELETE:
            case REQUEST_NFSSYMLINK_DELETE:
            case REQUEST_NFSDIR_DELETE:
                if (FileType.directory.name().equals(node.type()) && !table.childNames(kp, dirKey(node.oid)).isEmpty()) {
                    return status(DirectoryOperationStatus.ERROR_DIRECTORY_NOT_EMPTY);
                }
                if (node.parentOid == null) {
                    return status(DirectoryOperationStatus.ERROR_PRECONDITION_FAILED);
                }
                return deleteFile(node, kp, req, cos);
            case REQUEST_NFSDIR_LIST:
                resp.setListDirResp(list(node, kp, req));
                break;
            case REQUEST_NFS_GET_SMD:
            case REQUEST_NFS_GET_ALL_SMD:
            case REQUEST_NFSSYMLINK_GET_SMD:
                boolean all = operation.getCommandType() != com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType.REQUEST_NFS_GET_SMD
                        || req.getMetaKeysCount() == 0;
                for (Map.Entry<String, String> sysMd : node.entry.sysMd.entrySet()) {
                    if (all || req.getMetaKeysList().contains(sysMd.getKey())) {
                        resp.addSysMd(SystemMetadata.newBuilder().setKey(sysMd.getKey()).setValue(sysMd.getValue()));
                    }
                }
                break;
            case REQUEST_NFS_SET_SMD:
                update(node, cos, UpdateMetadataRecord.newBuilder().addAllSysMd(req.getSysMdList()).build());
                resp.setRequestId(req.getRequestId());
                break;
            case REQUEST_NFS_DELETE_HEAD_SMD: {
                UpdateMetadataRecord.Builder record = UpdateMetadataRecord.newBuilder();
                for (String key : req.getMetaKeysList()) {
                    record.addHeadSysMd(HeadSystemMetadata.newBuilder().setKey(key));
                }
                update(node, cos, record.build());
                break;
            }
            case REQUEST_NFS_GET_UMD:
            case REQUEST_NFS_GET_ALL_UMD:
                for (Map.Entry<String, UserMetadata> userMd : node.entry.userMd.entrySet()) {
                    if (operation.getCommandType() == com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType.REQUEST_NFS_GET_ALL_UMD
                            || req.getMetaKeysList().contains(userMd.getKey())) {
                        resp.addUserMd(userMd.getValue());
                    }
                }
                break;
            case REQUEST_NFS_SET_UMD:
                update(node, cos, UpdateMetadataRecord.newBuilder().addAllUserMd(req.getUserMdList()).build());
                resp.setRequestId(req.getRequestId());
                break;
            case REQUEST_NFS_DELETE_UMD: {
                UpdateMetadataRecord.Builder record = UpdateMetadataRecord.newBuilder();
                for (String key : req.getMetaKeysList()) {
                    record.addUserMd(UserMetadata.newBuilder().setKey(key));
                }
                update(node, cos, record.build());
                break;
            }
            case REQUEST_NFS_GET_ACL:
                if (node.entry.sysMd.containsKey(FileSystemMetadata.acl)) {
                    resp.setAclInfo(node.entry.sysMd.get(FileSystemMetadata.acl));
                }
                break;
            case REQUEST_NFS_SET_ACL:
                update(node, cos, sysMd(FileSystemMetadata.acl, req.getAcl(), FileSystemMetadata.ctime, now()));
                break;
            case REQUEST_NFS_GET_RETENTION:
                if (node.entry.sysMd.containsKey("retention")) {
                    resp.setRetentionInfo(node.entry.sysMd.get("retention"));
                }
                break;
            case REQUEST_NFS_SET_RETENTION:
                update(node, cos, sysMd("retention", req.getRetentionInfo()));
                break;
            case REQUEST_NFS_CREATE_FILE_LOCK:
                return lock(node, req, cos);
            case REQUEST_NFS_LIST_FILE_LOCKS:
                resp.setLockListResp(locks(node, req));
                break;
            default:
                return status(DirectoryOperationStatus.ERROR_INTERNAL);
        }
        return resp.build();
    }

    /**
     * A file's or link's delete follows the versioning the request names, else the bucket's (a
     * delete marker keeps the name, with what the namespace reads of it); a directory goes. The
     * name goes with the last version.
     */
    private NfsLookupResponse deleteFile(Node node, String kp, NfsLookupRequest req, URI cos) throws ObjectControllerException {
        boolean directory = FileType.directory.name().equals(node.type());
        String versionId = !directory && req.hasVersionId() ? req.getVersionId() : null;
        String versioning = directory ? BlobServiceObjectCommands.VERSIONING_OFF : req.hasVersioningStatus() ? req.getVersioningStatus()
                : objectCommands.versioning(kp, UpdateMetadataRecord.getDefaultInstance());
        Map<String, String> kept = new HashMap<>();
        for (String key : new String[] { FileSystemMetadata.type, FileSystemMetadata.objname, FileSystemMetadata.parentOid,
                FileSystemMetadata.acl, FileSystemMetadata.owner }) {
            if (node.entry.sysMd.containsKey(key)) {
                kept.put(key, node.entry.sysMd.get(key));
            }
        }
        ObjectDeleteResponse deleted = objectCommands.delete(node.oid, versionId, versioning, kept, false, cos);
        if (deleted.getStatus() != DirectoryOperationStatus.SUCCESS) {
            return status(deleted.getStatus());
        }
        if (table.get(node.oid) == null) {
            table.removeListEntry(kp, dirKey(node.parentOid), node.name);
        }
        NfsLookupResponse.Builder resp = NfsLookupResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS)
                .setIsDeleteMarker(deleted.getIsDeleteMarker());
        if (deleted.hasVersionId()) {
            resp.setVersionId(deleted.getVersionId());
        }
        return resp.build();
    }

    private static void describe(NfsLookupResponse.Builder resp, Node node) {
        resp.setFileOrDirOid(node.oid).setFileOrDirFileName(node.name == null ? "" : node.name);
        if (node.type() != null) {
            resp.setFileType(node.type());
        }
        if (node.parentOid != null) {
            resp.setParentOid(node.parentOid);
        }
    }

    /**
     * The key of a directory's children in the list table.
     */
    private static String dirKey(String directoryOid) {
        return KeyHash.hashSHA256(directoryOid);
    }

    private static String now() {
        return Timestamp.getCurrentTimeMillisStr();
    }

    private static UpdateMetadataRecord sysMd(String... keysAndValues) {
        UpdateMetadataRecord.Builder record = UpdateMetadataRecord.newBuilder();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            record.addSysMd(SystemMetadata.newBuilder().setKey(keysAndValues[i]).setValue(keysAndValues[i + 1]));
        }
        return record.build();
    }

    private void update(Node node, URI cos, UpdateMetadataRecord record) throws ObjectControllerException {
        table.update(node.entry, record, cos);
    }

    /**
     * The bucket's root directory, made on first use with the default root ACL of the bucket's
     * owner and default group (of the first caller when the bucket could not be read). The root is
     * its own parent.
     */
    private Node root(String kp, NfsLookupRequest req, URI cos) throws ObjectControllerException {
        String rootOid = roots.get(kp);
        if (rootOid == null) {
            rootOid = KeyHash.hashSHA256(kp + ":" + LocalUniqueId.getNewId());
            BucketInfo bucket = bucketsToRoot.get(kp);
            String owner = bucket != null && bucket.hasOwner() ? bucket.getOwner()
                    : req.hasCred() && req.getCred().hasUid() ? req.getCred().getUid() : "root";
            String group = bucket != null && bucket.hasDefaultGroup() ? bucket.getDefaultGroup() : null;
            Map<String, String> sysMd = FileSystemMetadata.prepareSystemMD(null, FileSystemMetadata.prepareDefaultRootAcl(owner, group),
                    rootOid, "", rootOid, 0, FileType.directory, owner, kp, null);
            table.create(rootOid, UpdateMetadataRecord.newBuilder().addAllSysMd(toList(sysMd)).build(), cos);
            roots.put(kp, rootOid);
        }
        return new Node(null, "", rootOid, table.get(rootOid));
    }

    private static List<SystemMetadata> toList(Map<String, String> sysMd) {
        List<SystemMetadata> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : sysMd.entrySet()) {
            if (entry.getValue() != null) {
                list.add(SystemMetadata.newBuilder().setKey(entry.getKey()).setValue(entry.getValue()).build());
            }
        }
        return list;
    }

    /**
     * The names of a path as the object layer parses them when it names a new entry
     * (FileSystemPathParser): "a/b" is a and b, "/x" the one name "/x".
     */
    private static List<String> names(String path) {
        return Arrays.asList(FileSystemPathParser.normalizePath(path));
    }

    private Node child(String kp, Node directory, String name) {
        ListEntry entry = table.getListEntry(kp, dirKey(directory.oid), name);
        if (entry == null) {
            return null;
        }
        ObjectEntry object = table.get(entry.objectId);
        return object == null ? null : new Node(directory.oid, name, entry.objectId, object);
    }

    private Node walk(String kp, Node from, List<String> names) {
        Node node = from;
        for (String name : names) {
            if (node == null || !FileType.directory.name().equals(node.type())) {
                return null;
            }
            node = child(kp, node, name);
        }
        return node;
    }

    private Node byOid(String oid) {
        ObjectEntry entry = table.get(oid);
        if (entry == null) {
            return null;
        }
        String parentOid = entry.sysMd.get(FileSystemMetadata.parentOid);
        return new Node(oid.equals(parentOid) ? null : parentOid, entry.sysMd.get(FileSystemMetadata.objname), oid, entry);
    }

    /**
     * The name a request is about: its path, or the name under a parent directory, or the parent
     * directory itself, or an object id.
     */
    private Node find(NfsLookupRequest req, String kp, URI cos) throws ObjectControllerException {
        if (req.hasParentOid() && !req.getParentOid().isEmpty()) {
            Node parent = byOid(req.getParentOid());
            if (parent == null || !req.hasFileName()) {
                return parent;
            }
            return child(kp, parent, req.getFileName());
        }
        if (req.hasPath()) {
            return walk(kp, root(kp, req, cos), names(req.getPath()));
        }
        if (req.hasObjectId()) {
            return byOid(req.getObjectId());
        }
        return null;
    }

    /**
     * The directory a new name goes into: the parent named by object id, or by parent path, or the
     * path's directory part; missing directories on the way are made when asked.
     */
    private Node parentFor(NfsLookupRequest req, String kp, URI cos, List<String> names) throws ObjectControllerException {
        if (req.hasParentOid() && !req.getParentOid().isEmpty()) {
            return byOid(req.getParentOid());
        }
        List<String> dirNames = req.hasParentPath() ? names(req.getParentPath()) : names.subList(0, Math.max(0, names.size() - 1));
        Node node = root(kp, req, cos);
        for (String name : dirNames) {
            if (!FileType.directory.name().equals(node.type())) {
                return null;
            }
            Node next = child(kp, node, name);
            if (next == null) {
                if (!req.getCreateAncestor()) {
                    return null;
                }
                next = make(kp, cos, node, name, FileType.directory, req.hasAncestorAcl() ? req.getAncestorAcl() : null, req,
                        new HashMap<String, String>());
            }
            node = next;
        }
        return node;
    }

    private static String newName(NfsLookupRequest req, List<String> names) {
        if (req.hasFileName() && !req.getFileName().isEmpty()) {
            return req.getFileName();
        }
        return names.isEmpty() ? null : names.get(names.size() - 1);
    }

    private Node make(String kp, URI cos, Node parent, String name, FileType type, String acl, NfsLookupRequest req,
            Map<String, String> sysMd) throws ObjectControllerException {
        String oid = KeyHash.hashSHA256(LocalUniqueId.getNewId());
        String uid = req.hasUid() ? req.getUid() : (req.hasCred() ? req.getCred().getUid() : null);
        Map<String, String> allSysMd = new HashMap<>(sysMd);
        allSysMd.putAll(FileSystemMetadata.prepareSystemMD(null, null, oid, name, parent.oid, 0, type, uid, kp, null));
        if (acl != null) {
            allSysMd.put(FileSystemMetadata.acl, acl);
        } else if (parent.entry.sysMd.containsKey(FileSystemMetadata.acl)) {
            allSysMd.put(FileSystemMetadata.acl, parent.entry.sysMd.get(FileSystemMetadata.acl));
        }
        UpdateMetadataRecord.Builder record = UpdateMetadataRecord.newBuilder().addAllSysMd(toList(allSysMd));
        ObjectEntry entry = table.create(oid, record.build(), cos);
        table.putListEntry(kp, dirKey(parent.oid), name,
                new ListEntry(oid, null, type == FileType.directory ? DIR_ENTRY : FILE_ENTRY, entry.mtime), true);
        return new Node(parent.oid, name, oid, entry);
    }

    /**
     * Resolves where a new file goes. Its object and list entry are made by the object layer
     * afterwards; an existing file of the name is handed back for reuse when overwriting.
     */
    private NfsLookupResponse createFile(NfsLookupRequest req, String kp, URI cos) throws ObjectControllerException {
        List<String> names = names(req.getPath());
        Node parent = parentFor(req, kp, cos, names);
        String name = newName(req, names);
        if (parent == null || name == null) {
            return status(DirectoryOperationStatus.ERROR_KEY_NOT_FOUND);
        }
        if (!FileType.directory.name().equals(parent.type())) {
            return status(DirectoryOperationStatus.ERROR_PRECONDITION_FAILED);
        }
        NfsLookupResponse.Builder resp = NfsLookupResponse.newBuilder()
                .setStatus(DirectoryOperationStatus.SUCCESS)
                .setParentOid(parent.oid);
        String acl = req.hasAcl() ? req.getAcl() : parent.entry.sysMd.get(FileSystemMetadata.acl);
        if (acl != null) {
            resp.setAclInfo(acl);
        }
        Node existing = child(kp, parent, name);
        if (existing != null) {
            if (!FileType.regular.name().equals(existing.type()) || !req.getOverwrite()) {
                return status(DirectoryOperationStatus.ERROR_KEY_EXISTS);
            }
            resp.setFileOrDirOid(existing.oid);
        }
        return resp.build();
    }

    private NfsLookupResponse createDirectory(NfsLookupRequest req, String kp, URI cos) throws ObjectControllerException {
        List<String> names = names(req.getPath());
        Node parent = parentFor(req, kp, cos, names);
        String name = newName(req, names);
        if (parent == null || name == null) {
            return status(DirectoryOperationStatus.ERROR_KEY_NOT_FOUND);
        }
        if (!FileType.directory.name().equals(parent.type())) {
            return status(DirectoryOperationStatus.ERROR_PRECONDITION_FAILED);
        }
        if (child(kp, parent, name) != null) {
            return status(DirectoryOperationStatus.ERROR_KEY_EXISTS);
        }
        Map<String, String> sysMd = new HashMap<>();
        for (SystemMetadata md : req.getSysMdList()) {
            sysMd.put(md.getKey(), md.getValue());
        }
        Node dir = make(kp, cos, parent, name, FileType.directory, req.hasAcl() ? req.getAcl() : null, req, sysMd);
        if (req.getHeadSysMdCount() > 0 || req.getUserMdCount() > 0) {
            update(dir, cos, UpdateMetadataRecord.newBuilder().addAllHeadSysMd(req.getHeadSysMdList())
                    .addAllUserMd(req.getUserMdList()).build());
        }
        return NfsLookupResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS)
                .setParentOid(parent.oid).setFileOrDirOid(dir.oid).build();
    }

    private NfsLookupResponse createSymlink(NfsLookupRequest req, String kp, URI cos) throws ObjectControllerException {
        List<String> names = names(req.getPath());
        Node parent = parentFor(req, kp, cos, names);
        String name = newName(req, names);
        if (parent == null || name == null) {
            return status(DirectoryOperationStatus.ERROR_KEY_NOT_FOUND);
        }
        if (child(kp, parent, name) != null) {
            return status(DirectoryOperationStatus.ERROR_KEY_EXISTS);
        }
        Map<String, String> sysMd = new HashMap<>();
        sysMd.put(FileSystemMetadata.targetPath, req.getSymlinkTarget());
        sysMd.put(FileSystemMetadata.symLinkType, req.getSymLinkType());
        Node link = make(kp, cos, parent, name, FileType.symlink, req.hasAcl() ? req.getAcl() : null, req, sysMd);
        return NfsLookupResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS)
                .setParentOid(parent.oid).setFileOrDirOid(link.oid).build();
    }

    /**
     * Moves a name to the destination path, replacing a file there when overwriting.
     */
    private NfsLookupResponse rename(NfsLookupRequest req, String kp, URI cos) throws ObjectControllerException {
        Node source = find(req, kp, cos);
        if (source == null || source.parentOid == null) {
            return status(DirectoryOperationStatus.ERROR_KEY_NOT_FOUND);
        }
        List<String> destNames = names(req.getDestPath());
        if (destNames.isEmpty()) {
            return status(DirectoryOperationStatus.ERROR_PRECONDITION_FAILED);
        }
        Node destParent = walk(kp, root(kp, req, cos), destNames.subList(0, destNames.size() - 1));
        String destName = destNames.get(destNames.size() - 1);
        if (destParent == null || !FileType.directory.name().equals(destParent.type())) {
            return status(DirectoryOperationStatus.ERROR_KEY_NOT_FOUND);
        }
        for (Node up = destParent; up != null && up.parentOid != null; up = byOid(up.parentOid)) {
            if (up.oid.equals(source.oid)) {
                return status(DirectoryOperationStatus.ERROR_PRECONDITION_FAILED);
            }
        }
        Node existing = child(kp, destParent, destName);
        if (existing != null && !existing.oid.equals(source.oid)) {
            boolean emptyDir = FileType.directory.name().equals(existing.type()) && table.childNames(kp, dirKey(existing.oid)).isEmpty();
            if (!req.getOverwrite() || !(existing.type().equals(source.type()) || emptyDir)) {
                return status(DirectoryOperationStatus.ERROR_KEY_EXISTS);
            }
            table.remove(existing.oid);
        }
        ListEntry entry = table.removeListEntry(kp, dirKey(source.parentOid), source.name);
        table.putListEntry(kp, dirKey(destParent.oid), destName, entry, true);
        update(source, cos, sysMd(FileSystemMetadata.parentOid, destParent.oid, FileSystemMetadata.objname, destName,
                FileSystemMetadata.ctime, now()));
        return status(DirectoryOperationStatus.SUCCESS);
    }

    private NfsLookupResponse pathOf(NfsLookupRequest req, String kp) {
        Node node = byOid(req.getObjectId());
        if (node == null) {
            return status(DirectoryOperationStatus.ERROR_OBJECT_NOT_FOUND);
        }
        List<String> names = new ArrayList<>();
        while (node != null && node.parentOid != null) {
            names.add(0, node.name);
            node = byOid(node.parentOid);
        }
        return NfsLookupResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS)
                .setPath("/" + String.join("/", names)).build();
    }

    /**
     * A page of the directory's children after the token, with their system metadata; the token
     * of the reply is the last name of a full page.
     */
    private ListDirectoryResponse list(Node directory, String kp, NfsLookupRequest req) {
        ListDirectoryResponse.Builder listing = ListDirectoryResponse.newBuilder();
        if (!FileType.directory.name().equals(directory.type())) {
            return listing.build();
        }
        int limit = req.getLimit();
        List<Map.Entry<String, ListEntry>> page = table.listEntries(kp, dirKey(directory.oid),
                req.hasToken() && !req.getToken().isEmpty() ? req.getToken() : null, limit);
        for (Map.Entry<String, ListEntry> child : page) {
            ObjectEntry object = table.get(child.getValue().objectId);
            if (object == null) {
                continue;
            }
            String type = object.sysMd.get(FileSystemMetadata.type);
            if (req.getExcludeDirectory() && FileType.directory.name().equals(type)) {
                continue;
            }
            DirectoryEntry.Builder entry = DirectoryEntry.newBuilder().setFileName(child.getKey()).setOid(child.getValue().objectId);
            if (type != null) {
                entry.setFileType(type);
            }
            if (child.getValue().objectOwnerZone != null) {
                entry.setZone(child.getValue().objectOwnerZone);
            }
            for (Map.Entry<String, String> sysMd : object.sysMd.entrySet()) {
                entry.addSysMd(SystemMetadata.newBuilder().setKey(sysMd.getKey()).setValue(sysMd.getValue()));
            }
            listing.addChildren(entry);
        }
        if (limit > 0 && page.size() == limit) {
            String last = page.get(page.size() - 1).getKey();
            if (!table.listEntries(kp, dirKey(directory.oid), last, 1).isEmpty()) {
                listing.setToken(last);
            }
        }
        return listing.build();
    }

    /**
     * Takes, releases or tests a byte-range lock; a lock of another owner that conflicts fails the
     * request.
     */
    private NfsLookupResponse lock(Node node, NfsLookupRequest req, URI cos) throws ObjectControllerException {
        LockInfo info = req.getLock();
        LockIndex lock = LockIndex.newBuilder()
                .setLockRange(DataRange.newBuilder().setObjectOffset(info.getOffset()).setObjectLength(info.getLength()))
                .setOwner(info.getOwner())
                .setOwnerPrefix(info.getOwnerPrefix())
                .setLockType(info.getLockType().getNumber())
                .setLockOperationType(info.getLockOperationType().getNumber())
                .setIsBlocking(info.getIsBlocking())
                .build();
        boolean releases = info.getLockOperationType() == LockOperationType.Unlock || info.getLockOperationType() == LockOperationType.Cancel;
        if (!releases && table.findConflict(node.entry, lock) != null) {
            return status(info.getLockOperationType() == LockOperationType.Test ? DirectoryOperationStatus.ERROR_TESTLOCK_DENIED
                    : DirectoryOperationStatus.ERROR_PRECONDITION_FAILED);
        }
        if (info.getLockOperationType() != LockOperationType.Test) {
            update(node, cos, UpdateMetadataRecord.newBuilder().addLockIndices(lock).build());
        }
        return NfsLookupResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS).setRequestId(req.getRequestId()).build();
    }

    private LockListResponse locks(Node node, NfsLookupRequest req) {
        LockListResponse.Builder list = LockListResponse.newBuilder();
        for (LockIndex lock : node.entry.locks) {
            if (req.hasLockOwner() && !req.getLockOwner().equals(lock.getOwner())) {
                continue;
            }
            LockListEntry.Builder entry = LockListEntry.newBuilder()
                    .setLockOwner(lock.getOwner())
                    .setLockOwnerPrefix(lock.getOwnerPrefix())
                    .setObjectId(node.oid)
                    .setOffset(lock.getLockRange().getObjectOffset())
                    .setLength(lock.getLockRange().getObjectLength())
                    .setLockType(com.emc.storageos.data.object.common.LockInfoRecord.LockType.forNumber(lock.getLockType()).name());
            if (req.hasPath()) {
                entry.setPath(req.getPath());
            }
            list.addChildren(entry);
        }
        return list.build();
    }
}
