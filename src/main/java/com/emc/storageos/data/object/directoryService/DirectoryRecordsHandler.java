/*
 * Static factories that turn Java arguments into the protobuf requests of the directory tables.
 * They cover key/value entries, inserts, gets, removes, listings and batches, the start of DT
 * creation and deletion, the object-table commands, and the NfsLookupRequest forms of the
 * namespace commands. Optional arguments are checked for null and left unset, and boxed flags are
 * set only when given, so the receiver sees the field as absent. The overloads of one family share
 * a single builder (constructObjectQueryRequestBuilder, prepareCopyRequest, nfsRequest) before
 * adding their own fields. Credentials always go through CredHelper.toGPB.
 * convertToControllerError and constructGetKVResponse work the other way, from a status to an
 * error or a reply.
 */
package com.emc.storageos.data.object.directoryService;

import com.emc.storageos.data.object.common.LockInfoRecord;
import com.emc.storageos.data.object.common.SegmentLocationRecord.SegmentLocation;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.CrossReferenceParams;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryBatchExecKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryInsertKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryKVEntry;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperation;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperationStatus;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryRemoveKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ListEntryParams;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.NfsLookupRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectAbortUploadRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectCompleteMPURequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectCreateRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectDeleteRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectFindMPUZoneRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectId;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectListEntryCreateRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectListEntryRemoveRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectMarkerUpdateRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectParams;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectPrepareCopyRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectQueryRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectUpdateRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectUploadPartRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.StartDtCreationRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.StartDtDeletionRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.UpdateParentDirectoryRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.objType;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.opType;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.ObjectRecords.DataRange;
import com.emc.storageos.data.object.impl.ObjectRecords.SystemMetadata;
import com.emc.storageos.data.object.impl.ObjectRecords.UpdateMetadataRecord;
import com.emc.storageos.data.object.impl.ObjectRecords.UserMetadata;
import com.emc.storageos.data.object.impl.ObjectRecordsHandler;
import com.emc.storageos.data.object.impl.RepositoryFileInfo.RepoFileReferInfo;
import com.emc.storageos.data.object.impl.UserMetadataRecord;
import com.emc.storageos.data.object.ipc.protocol.Api;
import com.emc.storageos.data.object.types.SchemaKeyRecords.ListEntryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.utils.CredHelper;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.ObjectQuery.ObjectQueryFilter;
import com.emc.storageos.data.object.utils.ObjectQuery.ObjectQueryType;
import com.emc.storageos.data.object.utils.ObjectQuery.QueryMd;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.PreconditionRecord.RequestPreconditions;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Builds the requests of the directory tables and maps their statuses to errors.
 */
public class DirectoryRecordsHandler {

    /**
     * Private, so the class is used only through its static methods.
     */
    private DirectoryRecordsHandler() {
    }

    /**
     * The error of a failed directory operation.
     */
    public static ObjectControllerException.Error convertToControllerError(DirectoryOperationStatus status) {
        // Six statuses map to errors of their own, e.g. ERROR_KEY_EXISTS gives ERROR_KEY_EXIST and
        // ERROR_DIRECTORY_NOT_EMPTY gives ERROR_DELETE_DIRECTORY_NOT_EMPTY. Any other status falls
        // to ERROR_DIRECTORYTABLE_INTERNAL. A null status makes the switch throw
        // NullPointerException.
        switch (status) {
            case ERROR_KEY_NOT_FOUND:
                return ObjectControllerException.Error.ERROR_KEY_NOT_FOUND;
            case ERROR_KEY_EXISTS:
                return ObjectControllerException.Error.ERROR_KEY_EXIST;
            case ERROR_OBJECT_NOT_FOUND:
                return ObjectControllerException.Error.ERROR_OBJECT_NOT_FOUND;
            case ERROR_OBJECT_EXPIRED:
                return ObjectControllerException.Error.ERROR_OBJECT_EXPIRED;
            case ERROR_DIRECTORY_NOT_EMPTY:
                return ObjectControllerException.Error.ERROR_DELETE_DIRECTORY_NOT_EMPTY;
            case ERROR_TESTLOCK_DENIED:
                return ObjectControllerException.Error.ERROR_TESTLOCK_DENIED;
            default:
                return ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL;
        }
    }

    public static DirectoryKVEntry constructKVEntry(SchemaKey key, ByteString value) {
        // The key is set on every entry; the caller must not pass a null key.
        DirectoryKVEntry.Builder entry = DirectoryKVEntry.newBuilder().setSchemaKey(key);
        // A null value gives an entry that carries the key alone, instead of throwing from
        // setValue.
        if (value != null) {
            entry.setValue(value);
        }
        return entry.build();
    }

    public static DirectoryInsertKVRequest constructInsertKVRequest(SchemaKey key, byte[] value, boolean replaceIfExists) {
        // ByteString.copyFrom copies the array, so a null array throws here, while the ByteString
        // overload would leave the value unset.
        return constructInsertKVRequest(key, ByteString.copyFrom(value), replaceIfExists);
    }

    public static DirectoryInsertKVRequest constructInsertKVRequest(SchemaKey key, ByteString value, boolean replaceIfExists) {
        // No tag is passed, so the insert is not conditioned on the entry's current tag.
        return constructInsertKVRequest(key, value, replaceIfExists, null, null);
    }

    /**
     * @param expectedValue not used by the callers (always null)
     * @param tag the tag the entry must still have for the insert to replace it, or null
     */
    public static DirectoryInsertKVRequest constructInsertKVRequest(SchemaKey key, ByteString value, boolean replaceIfExists,
            ByteString expectedValue, String tag) {
        // replaceIfExists is set on every request, false included; of the three extra arguments
        // only the tag is used.
        DirectoryInsertKVRequest.Builder request = DirectoryInsertKVRequest.newBuilder()
                .setEntry(constructKVEntry(key, value))
                .setReplaceIfExists(replaceIfExists);
        if (tag != null) {
            request.setTag(tag);
        }
        return request.build();
    }

    public static DirectoryGetKVRequest constructGetKVRequest(SchemaKey key) {
        // The request carries no zone, unlike the overload below.
        return DirectoryGetKVRequest.newBuilder().setSchemaKey(key).build();
    }

    /**
     * A read that another zone may serve from its copy.
     */
    public static DirectoryGetKVRequest constructGetKVRequest(SchemaKey key, String zone) {
        // A null zone gives the same request as the one-argument form.
        DirectoryGetKVRequest.Builder request = DirectoryGetKVRequest.newBuilder().setSchemaKey(key);
        if (zone != null) {
            request.setZone(zone);
        }
        return request.build();
    }

    public static DirectoryRemoveKVRequest constructRemoveKVRequest(SchemaKey key) {
        // Carries no tag, so the remove does not depend on the entry's tag.
        return DirectoryRemoveKVRequest.newBuilder().setSchemaKey(key).build();
    }

    /**
     * @param tag the tag the entry must still have to be removed, or null
     */
    public static DirectoryRemoveKVRequest constructRemoveKVRequest(SchemaKey key, String tag) {
        // A null tag gives the same request as the one-argument form.
        DirectoryRemoveKVRequest.Builder request = DirectoryRemoveKVRequest.newBuilder().setSchemaKey(key);
        if (tag != null) {
            request.setTag(tag);
        }
        return request.build();
    }

    /**
     * @param keypoolId the keypool the entry belongs to, or null
     */
    public static DirectoryRemoveKVRequest constructRemoveKVRequest(SchemaKey key, String tag, String keypoolId) {
        // Builds the tag form and copies it through toBuilder, so this request is that one plus
        // the keypool id; with both tag and keypoolId null it equals the one-argument form.
        DirectoryRemoveKVRequest.Builder request = constructRemoveKVRequest(key, tag).toBuilder();
        if (keypoolId != null) {
            request.setKeypoolId(keypoolId);
        }
        return request.build();
    }

    /**
     * Every entry under the prefix, in pages of the table's default size.
     */
    public static DirectoryListKVRequest constructListKVRequest(SchemaKey prefix) {
        // Null token and delimiter leave those fields unset, and maxKeys 0 asks for the table's
        // default page size.
        return constructListKVRequest(prefix, null, 0, null);
    }

    /**
     * Lists the entries under prefix from token on (token included), at most maxKeys of them
     * (0: the table's default).
     */
    public static DirectoryListKVRequest constructListKVRequest(SchemaKey prefix, SchemaKey token, int maxKeys, String delimiter) {
        // The prefix and maxKeys are set on every request, maxKeys even when 0, so the prefix must
        // not be null; only the token and the delimiter are optional.
        DirectoryListKVRequest.Builder request = DirectoryListKVRequest.newBuilder().setSchemaListPrefix(prefix).setMaxKeys(maxKeys);
        if (token != null) {
            request.setSchemaToken(token);
        }
        // The delimiter is passed on as given and left unset when null.
        if (delimiter != null) {
            request.setDelimiter(delimiter);
        }
        return request.build();
    }

    /**
     * @param isStaleAllowed whether a listing may be served from a copy that is not up to date
     */
    public static DirectoryListKVRequest constructListKVRequest(SchemaKey prefix, SchemaKey token, int maxKeys, String delimiter,
            boolean isStaleAllowed) {
        // Builds the four-argument request and copies it to add the flag; the flag is set even
        // when false.
        return constructListKVRequest(prefix, token, maxKeys, delimiter).toBuilder().setIsStaleAllowed(isStaleAllowed).build();
    }

    public static DirectoryListKVRequest updateListKVRequestMaxKeys(DirectoryListKVRequest request, int maxKeys) {
        // Returns a copy that differs only in maxKeys; prefix, token, delimiter and stale flag
        // carry over, and the passed request is unchanged.
        return request.toBuilder().setMaxKeys(maxKeys).build();
    }

    /**
     * The operations run at once on the table of the routing key.
     */
    public static DirectoryBatchExecKVRequest constructBatchExecKVRequest(List<DirectoryOperation> operations, SchemaKey routingKey,
            SchemaKey lockKey) {
        // The routing key is set on every batch, and the operations are added in list order; a
        // null lockKey leaves the batch without a lock key.
        DirectoryBatchExecKVRequest.Builder request = DirectoryBatchExecKVRequest.newBuilder()
                .addAllDirOperation(operations)
                .setRoutingKey(routingKey);
        if (lockKey != null) {
            request.setLockKey(lockKey);
        }
        return request.build();
    }

    /**
     * Both fields are set as given, with no null check on vArray.
     */
    public static StartDtCreationRequest constructStartDtCreationRequest(String vArray, boolean confirmReceipt) {
        return StartDtCreationRequest.newBuilder().setVArray(vArray).setConfirmReceipt(confirmReceipt).build();
    }

    public static StartDtDeletionRequest constructStartDtDeletionRequest(String vArray, boolean confirmReceipt, int fromEpoch,
            int toEpoch) {
        // Both epochs are set as passed; nothing here checks how they relate to each other.
        return StartDtDeletionRequest.newBuilder().setVArray(vArray).setConfirmReceipt(confirmReceipt)
                .setFromEpoch(fromEpoch).setToEpoch(toEpoch).build();
    }

    // ---------------------------------------------------------------------------------------
    // object table, list table, multipart uploads and the file-system namespace commands
    // ---------------------------------------------------------------------------------------

    public static ObjectParams constructObjectParams(String keypoolId, String objectName, String objectOwner) {
        // The short form; head type and file-system type stay unset.
        return constructObjectParams(keypoolId, objectName, objectOwner, null, null);
    }

    public static ObjectParams constructObjectParams(String keypoolId, String objectName, String objectOwner, String headType,
            String fsType) {
        // Each of the five strings is set only when not null, e.g. keypoolId kp with the rest null
        // gives params that hold the keypool id alone.
        ObjectParams.Builder params = ObjectParams.newBuilder();
        if (keypoolId != null) {
            params.setKeypoolId(keypoolId);
        }
        if (objectName != null) {
            params.setObjectName(objectName);
        }
        if (objectOwner != null) {
            params.setObjectOwner(objectOwner);
        }
        if (headType != null) {
            params.setHeadType(headType);
        }
        if (fsType != null) {
            params.setFsType(fsType);
        }
        return params.build();
    }

    public static ObjectId constructObjectId(String objectId, String versionId, String keyName) {
        // The object id is set on every ObjectId; version id and key name only when given.
        ObjectId.Builder id = ObjectId.newBuilder().setObjectId(objectId);
        if (versionId != null) {
            id.setVersionId(versionId);
        }
        if (keyName != null) {
            id.setKeyName(keyName);
        }
        return id.build();
    }

    public static List<ObjectId> constructObjectIdList(ObjectId objectId) {
        // Returns a mutable list with one element; a null objectId gives a list that holds null,
        // not an empty list.
        List<ObjectId> ids = new ArrayList<>();
        ids.add(objectId);
        return ids;
    }

    /**
     * @param objectIds pairs of object id and version id
     * @param objectIdNameMap the key name of each object id
     */
    public static List<ObjectId> constructObjectIdList(Iterator<Pair<String, String>> objectIds, Map<String, String> objectIdNameMap) {
        // Uses up the iterator, adding one ObjectId per pair in the order the iterator gives.
        List<ObjectId> ids = new ArrayList<>();
        while (objectIds.hasNext()) {
            Pair<String, String> id = objectIds.next();
            // The key name is looked up by the pair's left side, e.g. the pair (o1, v2) with map
            // {o1=a/b} gives id o1, version v2 and key name a/b; with an id missing from the map,
            // or no map, the key name stays unset.
            ids.add(constructObjectId(id.getLeft(), id.getRight(), objectIdNameMap == null ? null : objectIdNameMap.get(id.getLeft())));
        }
        return ids;
    }

    public static List<String> constructObjectIdStringList(String objectId) {
        // The string counterpart of the one-element ObjectId list, also mutable.
        List<String> ids = new ArrayList<>();
        ids.add(objectId);
        return ids;
    }

    public static List<String> constructObjectIdStringList(List<ObjectId> objectIds) {
        // Keeps only each object id, in list order, and drops the version and key name; a null
        // list gives an empty one.
        List<String> ids = new ArrayList<>();
        if (objectIds != null) {
            for (ObjectId id : objectIds) {
                ids.add(id.getObjectId());
            }
        }
        return ids;
    }

    /**
     * The data of a write, for the reference tables: the chunks and segments it used and the
     * object offset of each segment.
     */
    public static CrossReferenceParams constructCrossReferenceParameters(String crossReferenceId, Collection<String> chunkIds,
            List<SegmentLocation> segmentLocations, List<Long> objectOffsets) {
        // Each of the four parts is optional, and lists are appended in their given order, so the
        // offsets pair with the segments by index.
        CrossReferenceParams.Builder params = CrossReferenceParams.newBuilder();
        if (crossReferenceId != null) {
            params.setCrossReferenceId(crossReferenceId);
        }
        if (chunkIds != null) {
            params.addAllChunkIds(chunkIds);
        }
        if (segmentLocations != null) {
            params.addAllSegmentLocations(segmentLocations);
        }
        if (objectOffsets != null) {
            params.addAllObjectOffsets(objectOffsets);
        }
        return params.build();
    }

    public static CrossReferenceParams constructCrossReferenceParameters(String crossReferenceId, Collection<String> chunkIds,
            List<SegmentLocation> segmentLocations) {
        // Leaves the object offsets unset.
        return constructCrossReferenceParameters(crossReferenceId, chunkIds, segmentLocations, null);
    }

    public static CrossReferenceParams constructCrossReferenceParameters(List<SegmentLocation> segmentLocations, List<Long> objectOffsets) {
        // Carries only segments and offsets, with no id or chunks.
        return constructCrossReferenceParameters(null, null, segmentLocations, objectOffsets);
    }

    public static ListEntryParams constructListEntryParameters(String parentId, ListEntryKey.ListEntryType keyType, String keyName,
            boolean ignoreIfExist) {
        // keyType and ignoreIfExist are set on every request; the parent id and key name only when
        // given.
        ListEntryParams.Builder params = ListEntryParams.newBuilder().setKeyType(keyType).setIgnoreIfExist(ignoreIfExist);
        if (parentId != null) {
            params.setParentId(parentId);
        }
        if (keyName != null) {
            params.setKeyName(keyName);
        }
        return params.build();
    }

    public static ObjectCreateRequest constructObjectCreateRequest(String objectId, UpdateMetadataRecord updateRecord,
            Boolean skipExistsCheck, String versionId, boolean checkAcl, Credential cred, CrossReferenceParams crossReferenceParams,
            ListEntryParams listEntryParams, ObjectParams objectParams, long billableSize, long parentTimestamp,
            Boolean skipTimestampUpdate) {
        // The boxed flags skipExistsCheck and skipTimestampUpdate count as true only for
        // Boolean.TRUE, so null gives false. objectId, updateRecord, checkAcl, billableSize and
        // parentTimestamp are set on every request.
        ObjectCreateRequest.Builder request = ObjectCreateRequest.newBuilder()
                .setObjectId(objectId)
                .setUpdateRecord(updateRecord)
                .setSkipExistsCheck(Boolean.TRUE.equals(skipExistsCheck))
                .setCheckAcl(checkAcl)
                .setBillableSize(billableSize)
                .setParentTimestamp(parentTimestamp)
                .setSkipTimestampUpdate(Boolean.TRUE.equals(skipTimestampUpdate));
        if (versionId != null) {
            request.setVersionId(versionId);
        }
        // A credential is converted with CredHelper.toGPB only when one is given, so an anonymous
        // create carries none.
        if (cred != null) {
            request.setCred(CredHelper.toGPB(cred));
        }
        if (crossReferenceParams != null) {
            request.setCrossReferenceParams(crossReferenceParams);
        }
        if (listEntryParams != null) {
            request.setListEntryParams(listEntryParams);
        }
        if (objectParams != null) {
            request.setObjectParams(objectParams);
        }
        return request.build();
    }

    /**
     * Reserves the object's entry before its data is written.
     */
    public static ObjectCreateRequest constructPrepareCreateObjectRequest(String objectId, ObjectParams objectParams,
            ListEntryParams listEntryParams) {
        // Sets only the object id, prepareOnly and the optional params; no update record,
        // credential, billable size or cross-reference data goes into it.
        ObjectCreateRequest.Builder request = ObjectCreateRequest.newBuilder().setObjectId(objectId).setPrepareOnly(true);
        if (objectParams != null) {
            request.setObjectParams(objectParams);
        }
        if (listEntryParams != null) {
            request.setListEntryParams(listEntryParams);
        }
        return request.build();
    }

    /**
     * @param absoluteExpiryDate the expiry date in milliseconds, or a value that is no number (such
     *            as "IGNORE") for none
     */
    public static ObjectUpdateRequest constructObjectUpdateRequest(String objectId, UpdateMetadataRecord updateRecord, Credential cred,
            String versionId, String fileAccessMode, String prevFileAccessMode, Long fileAccessStartVersion, Long fileAccessEndVersion,
            RequestPreconditions requestPreconditions, String absoluteExpiryDate, Integer expiryInDays, String expiryRuleId,
            boolean isPrivilegedOperation, String ownerZone, String keypoolId, CrossReferenceParams crossReferenceParams,
            ObjectParams objectParams, long billableSize) {
        // objectId, updateRecord, the privileged flag and billableSize are set on every request;
        // each argument below is checked for null.
        ObjectUpdateRequest.Builder request = ObjectUpdateRequest.newBuilder()
                .setObjectId(objectId)
                .setUpdateRecord(updateRecord)
                .setIsPrivilegedOperation(isPrivilegedOperation)
                .setBillableSize(billableSize);
        if (cred != null) {
            request.setCred(CredHelper.toGPB(cred));
        }
        if (versionId != null) {
            request.setVersionId(versionId);
        }
        if (fileAccessMode != null) {
            request.setFileAccessMode(fileAccessMode);
        }
        if (prevFileAccessMode != null) {
            request.setPrevFileAccessMode(prevFileAccessMode);
        }
        // The file-access versions are boxed, so 0 is sent while null leaves the field unset.
        if (fileAccessStartVersion != null) {
            request.setFileAccessStartVersion(fileAccessStartVersion);
        }
        if (fileAccessEndVersion != null) {
            request.setFileAccessEndVersion(fileAccessEndVersion);
        }
        if (requestPreconditions != null) {
            request.setRequestPreconditions(requestPreconditions);
        }
        // Only a run of digits with an optional minus sign is parsed, e.g. "12345" sets the date
        // and "IGNORE" leaves it unset. A value beyond the long range still makes Long.parseLong
        // throw NumberFormatException.
        if (absoluteExpiryDate != null && absoluteExpiryDate.matches("-?\\d+")) {
            request.setAbsoluteExpiryDate(Long.parseLong(absoluteExpiryDate));
        }
        // A boxed 0 is still set; only null leaves the field out.
        if (expiryInDays != null) {
            request.setExpiryInDays(expiryInDays);
        }
        if (expiryRuleId != null) {
            request.setExpiryRuleId(expiryRuleId);
        }
        if (ownerZone != null) {
            request.setOwnerZone(ownerZone);
        }
        if (keypoolId != null) {
            request.setKeypoolId(keypoolId);
        }
        if (crossReferenceParams != null) {
            request.setCrossReferenceParams(crossReferenceParams);
        }
        if (objectParams != null) {
            request.setObjectParams(objectParams);
        }
        return request.build();
    }

    public static ObjectDeleteRequest constructObjectDeleteRequest(String objectId, String versionId, boolean skipExistsCheck,
            boolean checkAcl, Credential cred, ObjectParams objectParams, List<SystemMetadata> sysMds, List<UserMetadata> userMds) {
        // skipExistsCheck and checkAcl are primitives here and set on every delete, unlike the
        // boxed flag of the create request.
        ObjectDeleteRequest.Builder request = ObjectDeleteRequest.newBuilder()
                .setObjectId(objectId)
                .setSkipExistsCheck(skipExistsCheck)
                .setCheckAcl(checkAcl);
        if (versionId != null) {
            request.setVersionId(versionId);
        }
        if (cred != null) {
            request.setCred(CredHelper.toGPB(cred));
        }
        if (objectParams != null) {
            request.setObjectParams(objectParams);
        }
        // The system and user metadata lists are appended as given, and a null list adds nothing.
        if (sysMds != null) {
            request.addAllSysMd(sysMds);
        }
        if (userMds != null) {
            request.addAllUserMd(userMds);
        }
        return request.build();
    }

    public static ObjectMarkerUpdateRequest constructObjectMarkerUpdateRequest(String objectId, UpdateMetadataRecord updateRecord,
            long markerSeqNum) {
        // Every argument is set without a null check, so none may be null.
        return ObjectMarkerUpdateRequest.newBuilder().setObjectId(objectId).setUpdateRecord(updateRecord)
                .setMarkerSeqNum(markerSeqNum).build();
    }

    public static UpdateParentDirectoryRequest constructUpdateParentDirRequest(String childName, String objectId, objType objectType,
            opType operationType, UpdateMetadataRecord updateRecord, String uniqueId, ObjectParams objectParams) {
        // Child name, object id, object type, operation type and unique id are required; the
        // update record and object params are optional.
        UpdateParentDirectoryRequest.Builder request = UpdateParentDirectoryRequest.newBuilder()
                .setChildName(childName)
                .setObjectId(objectId)
                .setObjectType(objectType)
                .setOperationType(operationType)
                .setUniqueId(uniqueId);
        if (updateRecord != null) {
            request.setUpdateRecord(updateRecord);
        }
        if (objectParams != null) {
            request.setObjectParams(objectParams);
        }
        return request.build();
    }

    public static ObjectPrepareCopyRequest constructObjectPrepareCopyRequest(String objectId, String versionId, String targetObjectId,
            String targetObCos, String targetZone, String fileAccessMode, String prevFileAccessMode, Long fileAccessStartVersion,
            Long fileAccessEndVersion, Credential cred, RequestPreconditions requestPreconditions, String crossReferenceId,
            ObjectParams objectParams, RepoFileReferInfo.RepoReferenceObjectType objectType) {
        // Shares prepareCopyRequest with the ranged overload but leaves offset and length unset.
        return prepareCopyRequest(objectId, versionId, targetObjectId, targetObCos, targetZone, fileAccessMode, prevFileAccessMode,
                fileAccessStartVersion, fileAccessEndVersion, cred, requestPreconditions, crossReferenceId, objectParams, objectType)
                .build();
    }

    /**
     * Copies length bytes of the source from offset on.
     */
    public static ObjectPrepareCopyRequest constructObjectPrepareCopyRequest(String objectId, String versionId, String targetObjectId,
            String targetObCos, String targetZone, String fileAccessMode, String prevFileAccessMode, Long fileAccessStartVersion,
            Long fileAccessEndVersion, Credential cred, RequestPreconditions requestPreconditions, String crossReferenceId, long offset,
            long length, ObjectParams objectParams, RepoFileReferInfo.RepoReferenceObjectType objectType) {
        // Offset and length are set even when 0, e.g. offset 1024 and length 4096 select source
        // bytes 1024 through 5119.
        return prepareCopyRequest(objectId, versionId, targetObjectId, targetObCos, targetZone, fileAccessMode, prevFileAccessMode,
                fileAccessStartVersion, fileAccessEndVersion, cred, requestPreconditions, crossReferenceId, objectParams, objectType)
                .setOffset(offset).setLength(length).build();
    }

    private static ObjectPrepareCopyRequest.Builder prepareCopyRequest(String objectId, String versionId, String targetObjectId,
            String targetObCos, String targetZone, String fileAccessMode, String prevFileAccessMode, Long fileAccessStartVersion,
            Long fileAccessEndVersion, Credential cred, RequestPreconditions requestPreconditions, String crossReferenceId,
            ObjectParams objectParams, RepoFileReferInfo.RepoReferenceObjectType objectType) {
        // Only the object id is required; the builder is returned unbuilt so the ranged overload
        // can add offset and length.
        ObjectPrepareCopyRequest.Builder request = ObjectPrepareCopyRequest.newBuilder().setObjectId(objectId);
        if (versionId != null) {
            request.setVersionId(versionId);
        }
        if (targetObjectId != null) {
            request.setTargetObjectId(targetObjectId);
        }
        if (targetObCos != null) {
            request.setTargetObCos(targetObCos);
        }
        if (targetZone != null) {
            request.setTargetZone(targetZone);
        }
        if (fileAccessMode != null) {
            request.setFileAccessMode(fileAccessMode);
        }
        if (prevFileAccessMode != null) {
            request.setPrevFileAccessMode(prevFileAccessMode);
        }
        // The boxed versions are set only when not null, so 0 is still sent.
        if (fileAccessStartVersion != null) {
            request.setFileAccessStartVersion(fileAccessStartVersion);
        }
        if (fileAccessEndVersion != null) {
            request.setFileAccessEndVersion(fileAccessEndVersion);
        }
        if (cred != null) {
            request.setCred(CredHelper.toGPB(cred));
        }
        if (requestPreconditions != null) {
            request.setRequestPreconditions(requestPreconditions);
        }
        if (crossReferenceId != null) {
            request.setCrossReferenceId(crossReferenceId);
        }
        if (objectParams != null) {
            request.setObjectParams(objectParams);
        }
        if (objectType != null) {
            // The reference type of the copy, set only when given.
            request.setObjectType(objectType);
        }
        return request;
    }

    /**
     * Queries one object (or one version of it).
     *
     * @param isReadRequest true when the data of the object is read
     */
    public static ObjectQueryRequest constructObjectQueryRequest(String objectId, ObjectId objectVersionId, boolean getAllSysMd,
            Set<String> sysMdKeys, boolean getAllUmd, Set<String> umdKeys, boolean getAllHeadSmd, Set<String> headSmdKeys,
            boolean getDataIndices, List<DataRange> dataRanges, Credential cred, String fileAccessMode, String prevFileAccessMode,
            Long fileAccessStartVersion, Long fileAccessEndVersion, ObjectParams objectParams, boolean isReadRequest) {
        // Wraps the id and the version in one-element lists, passes no filters, and sets
        // skipExpiryCheck, skipFileAccessCheck, skipOldVersions and getVersions to false;
        // isReadRequest is added on the returned builder.
        return constructObjectQueryRequestBuilder(constructObjectIdStringList(objectId), constructObjectIdList(objectVersionId),
                getAllSysMd, sysMdKeys, getAllUmd, umdKeys, getAllHeadSmd, headSmdKeys, getDataIndices, dataRanges, cred, false, null,
                fileAccessMode, prevFileAccessMode, fileAccessStartVersion, fileAccessEndVersion, false, objectParams, false, false)
                .setIsReadRequest(isReadRequest).build();
    }

    public static ObjectQueryRequest constructObjectQueryRequest(String objectId, ObjectId objectVersionId, boolean getAllSysMd,
            Set<String> sysMdKeys, boolean getAllUmd, Set<String> umdKeys, boolean getAllHeadSmd, Set<String> headSmdKeys,
            boolean getDataIndices, List<DataRange> dataRanges, Credential cred, String fileAccessMode, String prevFileAccessMode,
            Long fileAccessStartVersion, Long fileAccessEndVersion, boolean skipFileAccessCheck, ObjectParams objectParams) {
        // Like the form above, but the caller chooses skipFileAccessCheck, and isReadRequest is
        // left unset.
        return constructObjectQueryRequestBuilder(constructObjectIdStringList(objectId), constructObjectIdList(objectVersionId),
                getAllSysMd, sysMdKeys, getAllUmd, umdKeys, getAllHeadSmd, headSmdKeys, getDataIndices, dataRanges, cred, false, null,
                fileAccessMode, prevFileAccessMode, fileAccessStartVersion, fileAccessEndVersion, skipFileAccessCheck, objectParams,
                false, false).build();
    }

    /**
     * Also asks for the lock indices of lockRanges.
     */
    public static ObjectQueryRequest constructObjectQueryRequest(String objectId, ObjectId objectVersionId, boolean getAllSysMd,
            Set<String> sysMdKeys, boolean getAllUmd, Set<String> umdKeys, boolean getAllHeadSmd, Set<String> headSmdKeys,
            boolean getDataIndices, List<DataRange> dataRanges, boolean getLockIndices, List<DataRange> lockRanges, Credential cred,
            String fileAccessMode, String prevFileAccessMode, Long fileAccessStartVersion, Long fileAccessEndVersion,
            ObjectParams objectParams, boolean isReadRequest) {
        // The shared fields are filled first, with the same fixed false flags as the single-object
        // forms.
        ObjectQueryRequest.Builder request = constructObjectQueryRequestBuilder(constructObjectIdStringList(objectId),
                constructObjectIdList(objectVersionId), getAllSysMd, sysMdKeys, getAllUmd, umdKeys, getAllHeadSmd, headSmdKeys,
                getDataIndices, dataRanges, cred, false, null, fileAccessMode, prevFileAccessMode, fileAccessStartVersion,
                fileAccessEndVersion, false, objectParams, false, false);
        // getLockIndices and isReadRequest are set even when false, and lockRanges is appended
        // only when not null.
        request.setGetLockIndices(getLockIndices).setIsReadRequest(isReadRequest);
        if (lockRanges != null) {
            request.addAllLockRanges(lockRanges);
        }
        return request.build();
    }

    /**
     * Queries several objects, without file-access state.
     */
    public static ObjectQueryRequest constructObjectQueryRequest(List<String> objectIds, List<ObjectId> objectVersionIds,
            boolean getAllSysMd, Set<String> sysMdKeys, boolean getAllUmd, Set<String> umdKeys, boolean getAllHeadSmd,
            Set<String> headSmdKeys, boolean getDataIndices, List<DataRange> dataRanges, Credential cred, boolean skipExpiryCheck,
            List<ObjectQueryFilter> filterConditions, ObjectParams objectParams, boolean skipOldVersions) {
        // The multi-object form passes no file-access mode or versions, and sets
        // skipFileAccessCheck and getVersions to false; the caller chooses the expiry check, the
        // filters and skipOldVersions.
        return constructObjectQueryRequestBuilder(objectIds, objectVersionIds, getAllSysMd, sysMdKeys, getAllUmd, umdKeys,
                getAllHeadSmd, headSmdKeys, getDataIndices, dataRanges, cred, skipExpiryCheck, filterConditions, null, null, null, null,
                false, objectParams, skipOldVersions, false).build();
    }

    /**
     * A key set that is null or empty asks for none of that metadata unless its getAll flag is
     * set.
     */
    public static ObjectQueryRequest.Builder constructObjectQueryRequestBuilder(List<String> objectIds, List<ObjectId> objectVersionIds,
            boolean getAllSysMd, Set<String> sysMdKeys, boolean getAllUmd, Set<String> umdKeys, boolean getAllHeadSmd,
            Set<String> headSmdKeys, boolean getDataIndices, List<DataRange> dataRanges, Credential cred, boolean skipExpiryCheck,
            List<ObjectQueryFilter> filterConditions, String fileAccessMode, String prevFileAccessMode, Long fileAccessStartVersion,
            Long fileAccessEndVersion, boolean skipFileAccessCheck, ObjectParams objectParams, boolean skipOldVersions,
            boolean getVersions) {
        // The eight boolean flags are set on every request. Each collection and reference after
        // them is added only when not null, and collections are appended in their iteration order.
        ObjectQueryRequest.Builder request = ObjectQueryRequest.newBuilder()
                .setGetAllSysMd(getAllSysMd)
                .setGetAllUmd(getAllUmd)
                .setGetAllHeadSmd(getAllHeadSmd)
                .setGetDataIndices(getDataIndices)
                .setSkipExpiryCheck(skipExpiryCheck)
                .setSkipFileAccessCheck(skipFileAccessCheck)
                .setSkipOldVersions(skipOldVersions)
                .setGetVersions(getVersions);
        if (objectIds != null) {
            request.addAllObjectIds(objectIds);
        }
        if (objectVersionIds != null) {
            request.addAllObjectVersionIds(objectVersionIds);
        }
        // Keys go in the set's iteration order, so a TreeSet from constructMdKeys sends them
        // sorted.
        if (sysMdKeys != null) {
            request.addAllSysMdKeys(sysMdKeys);
        }
        if (umdKeys != null) {
            request.addAllUmdKeys(umdKeys);
        }
        if (headSmdKeys != null) {
            request.addAllHeadSmdKeys(headSmdKeys);
        }
        if (dataRanges != null) {
            request.addAllDataRanges(dataRanges);
        }
        // The credential is converted only when given.
        if (cred != null) {
            request.setCred(CredHelper.toGPB(cred));
        }
        // Filters are appended in list order, and null adds none.
        if (filterConditions != null) {
            request.addAllFilterConditions(filterConditions);
        }
        if (fileAccessMode != null) {
            request.setFileAccessMode(fileAccessMode);
        }
        if (prevFileAccessMode != null) {
            request.setPrevFileAccessMode(prevFileAccessMode);
        }
        if (fileAccessStartVersion != null) {
            request.setFileAccessStartVersion(fileAccessStartVersion);
        }
        if (fileAccessEndVersion != null) {
            request.setFileAccessEndVersion(fileAccessEndVersion);
        }
        if (objectParams != null) {
            request.setObjectParams(objectParams);
        }
        return request;
    }

    /**
     * The metadata keys of the given type among the queried ones.
     */
    public static Set<String> constructMdKeys(List<QueryMd> queryMds, ObjectQueryType type) {
        // The TreeSet sorts and removes duplicates: two SYSMD entries with keys [b, a] and [a, c]
        // give {a, b, c}. Entries of other types are skipped, and a null list gives an empty set.
        Set<String> keys = new TreeSet<>();
        if (queryMds != null) {
            for (QueryMd queryMd : queryMds) {
                if (queryMd.getType() == type) {
                    keys.addAll(queryMd.getKeysList());
                }
            }
        }
        return keys;
    }

    /**
     * Gives one QueryMd per non-null set, in the order system, user, head. An empty set still
     * yields a QueryMd with no keys, while null yields none, so constructMdKeys reads the keys
     * back by type.
     */
    public static List<QueryMd> constructQueryMd(Set<String> sysMdKeys, Set<String> userMdKeys, Set<String> headMdKeys) {
        List<QueryMd> queryMds = new ArrayList<>();
        if (sysMdKeys != null) {
            queryMds.add(QueryMd.newBuilder().setType(ObjectQueryType.SYSMD).addAllKeys(sysMdKeys).build());
        }
        if (userMdKeys != null) {
            queryMds.add(QueryMd.newBuilder().setType(ObjectQueryType.USERMD).addAllKeys(userMdKeys).build());
        }
        if (headMdKeys != null) {
            queryMds.add(QueryMd.newBuilder().setType(ObjectQueryType.HEADMD).addAllKeys(headMdKeys).build());
        }
        return queryMds;
    }

    public static ObjectListEntryCreateRequest constructObjectListEntryCreateRequest(String keypoolId, String parentId, String keyName,
            String objectId, String objectOwnerZone, String keypoolOwnerZone, String keyType, boolean ignoreIfExist, Credential cred) {
        // keypoolId, keyName and objectId are required, and ignoreIfExist is set on every request;
        // keyType is a plain string here, not the enum that ListEntryParams takes.
        ObjectListEntryCreateRequest.Builder request = ObjectListEntryCreateRequest.newBuilder()
                .setKeypoolId(keypoolId)
                .setKeyName(keyName)
                .setObjectId(objectId)
                .setIgnoreIfExist(ignoreIfExist);
        if (parentId != null) {
            request.setParentId(parentId);
        }
        if (objectOwnerZone != null) {
            request.setObjectOwnerZone(objectOwnerZone);
        }
        if (keypoolOwnerZone != null) {
            request.setKeypoolOwnerZone(keypoolOwnerZone);
        }
        if (keyType != null) {
            request.setKeyType(keyType);
        }
        if (cred != null) {
            request.setCred(CredHelper.toGPB(cred));
        }
        return request.build();
    }

    public static ObjectListEntryRemoveRequest constructObjectListEntryRemoveRequest(String keypoolHashId, String keyName,
            String keypoolId, String keypoolOwnerZone, long timestamp) {
        // Hash id, key name, keypool id and timestamp are required; only the owner zone may be
        // null.
        ObjectListEntryRemoveRequest.Builder request = ObjectListEntryRemoveRequest.newBuilder()
                .setKeypoolHashId(keypoolHashId)
                .setKeyName(keyName)
                .setKeypoolId(keypoolId)
                .setTimestamp(timestamp);
        if (keypoolOwnerZone != null) {
            request.setKeypoolOwnerZone(keypoolOwnerZone);
        }
        return request.build();
    }

    public static ObjectUploadPartRequest constructObjectUploadPartRequest(String objectId, int partNum, UpdateMetadataRecord updateRecord,
            String keypoolId, String uploadId, String crossReferenceId, Collection<String> chunkSet, String keyName, Credential cred,
            long billableSize, String targetZone, CrossReferenceParams crossReferenceParams) {
        // Object id, part number, update record, keypool id, upload id and billable size are
        // required; the chunk ids are appended in the collection's iteration order.
        ObjectUploadPartRequest.Builder request = ObjectUploadPartRequest.newBuilder()
                .setObjectId(objectId)
                .setPartNum(partNum)
                .setUpdateRecord(updateRecord)
                .setKeypoolId(keypoolId)
                .setUploadId(uploadId)
                .setBillableSize(billableSize);
        if (crossReferenceId != null) {
            request.setCrossReferenceId(crossReferenceId);
        }
        if (chunkSet != null) {
            request.addAllChunkSet(chunkSet);
        }
        if (keyName != null) {
            request.setKeyName(keyName);
        }
        if (cred != null) {
            request.setCred(CredHelper.toGPB(cred));
        }
        if (targetZone != null) {
            request.setTargetZone(targetZone);
        }
        if (crossReferenceParams != null) {
            request.setCrossReferenceParams(crossReferenceParams);
        }
        return request.build();
    }

    public static ObjectCompleteMPURequest constructObjectCompleteMPURequest(String objectId, UpdateMetadataRecord updateRecord,
            String keypoolId, String uploadId, String keyName, Credential cred, String targetZone,
            CrossReferenceParams crossReferenceParams) {
        // Object id, update record, keypool id and upload id are required; the other four are
        // optional.
        ObjectCompleteMPURequest.Builder request = ObjectCompleteMPURequest.newBuilder()
                .setObjectId(objectId)
                .setUpdateRecord(updateRecord)
                .setKeypoolId(keypoolId)
                .setUploadId(uploadId);
        if (keyName != null) {
            request.setKeyName(keyName);
        }
        if (cred != null) {
            request.setCred(CredHelper.toGPB(cred));
        }
        if (targetZone != null) {
            request.setTargetZone(targetZone);
        }
        if (crossReferenceParams != null) {
            request.setCrossReferenceParams(crossReferenceParams);
        }
        return request.build();
    }

    public static ObjectAbortUploadRequest constructObjectAbortUploadRequest(String objectId, String keypoolId, String uploadId,
            SchemaKey tEntryKey, Credential cred) {
        // The upload is named by object id, keypool id and upload id; tEntryKey and the credential
        // are optional.
        ObjectAbortUploadRequest.Builder request = ObjectAbortUploadRequest.newBuilder()
                .setObjectId(objectId)
                .setKeypoolId(keypoolId)
                .setUploadId(uploadId);
        if (tEntryKey != null) {
            request.setTEntryKey(tEntryKey);
        }
        if (cred != null) {
            request.setCred(CredHelper.toGPB(cred));
        }
        return request.build();
    }

    public static ObjectFindMPUZoneRequest constructObjectFindMPUZoneRequest(boolean findLocally, String keypoolId, String uploadId,
            String keyName, boolean broadcastIfNeeded, boolean createOwnerIfNeeded) {
        // The three flags are set on every request, and only the key name may be null.
        ObjectFindMPUZoneRequest.Builder request = ObjectFindMPUZoneRequest.newBuilder()
                .setFindLocally(findLocally)
                .setKeypoolId(keypoolId)
                .setUploadId(uploadId)
                .setBroadcastIfNeeded(broadcastIfNeeded)
                .setCreateOwnerIfNeeded(createOwnerIfNeeded);
        if (keyName != null) {
            request.setKeyName(keyName);
        }
        return request.build();
    }

    // ---------- the file-system namespace commands (NfsLookupRequest) ----------

    /**
     * Truncation and multipart parts: the new length of the file, or the upload and the page of
     * its parts.
     */
    public static NfsLookupRequest constructNfsLookupRequest(String path, String keypoolId, Credential cred, long length,
            String uploadId, String headType, int maxParts, int partNumberMarker) {
        // The three numbers are primitives and set on every request, even when 0; only the upload
        // id and head type are optional.
        NfsLookupRequest.Builder request = nfsRequest(path, keypoolId, cred)
                .setLength(length)
                .setMaxParts(maxParts)
                .setPartNumberMarker(partNumberMarker);
        if (uploadId != null) {
            request.setUploadId(uploadId);
        }
        if (headType != null) {
            request.setHeadType(headType);
        }
        return request.build();
    }

    /**
     * A lookup of a file by its parent directory and name, or of a version of it.
     */
    public static NfsLookupRequest constructNfsLookupRequest(String path, String parentOid, String parentOwnerZone, String fileName,
            Credential cred, String uid, String keypoolId, Boolean isDirectory, String versionId, String versioningStatus) {
        // The path, the parent and name, and the remaining fields are each set only when not null,
        // so both ways of naming the file can appear together.
        NfsLookupRequest.Builder request = nfsRequest(path, keypoolId, cred);
        setParent(request, parentOid, parentOwnerZone, fileName);
        if (uid != null) {
            request.setUid(uid);
        }
        if (isDirectory != null) {
            request.setIsDirectory(isDirectory);
        }
        if (versionId != null) {
            request.setVersionId(versionId);
        }
        if (versioningStatus != null) {
            request.setVersioningStatus(versioningStatus);
        }
        return request.build();
    }

    /**
     * A lookup, or a directory listing: recursive or not, without the directories, a page of at
     * most limit entries from token on.
     */
    public static NfsLookupRequest constructNfsLookupRequest(String path, String keypoolId, Credential cred, String parentOid,
            String parentOwnerZone, String fileName, Boolean isDirectory, Boolean recursive, Boolean excludeDirectory, int limit,
            String token) {
        // limit is set even when 0; recursive and excludeDirectory are boxed, so null leaves them
        // unset rather than false.
        NfsLookupRequest.Builder request = nfsRequest(path, keypoolId, cred).setLimit(limit);
        setParent(request, parentOid, parentOwnerZone, fileName);
        if (isDirectory != null) {
            request.setIsDirectory(isDirectory);
        }
        if (recursive != null) {
            request.setRecursive(recursive);
        }
        if (excludeDirectory != null) {
            request.setExcludeDirectory(excludeDirectory);
        }
        if (token != null) {
            request.setToken(token);
        }
        return request.build();
    }

    /**
     * The metadata, retention and ACL commands on a file or directory named by path or by parent
     * and name.
     *
     * @param metaKeys the metadata keys to get or delete
     * @param userMd user metadata to set
     */
    public static NfsLookupRequest constructNfsLookupRequest(String path, String keypoolId, Credential cred, String parentOid,
            String parentOwnerZone, String fileName, Boolean isDirectory, String versionId, String retentionInfo, String acl,
            Set<String> metaKeys, Boolean coreSmd, Boolean isPrivilegedOperation, Map<String, String> sysMd,
            Set<UserMetadataRecord> userMd, RequestPreconditions requestPreconditions) {
        // The file may be named by path, by parent and name, or both.
        NfsLookupRequest.Builder request = nfsRequest(path, keypoolId, cred);
        setParent(request, parentOid, parentOwnerZone, fileName);
        if (isDirectory != null) {
            request.setIsDirectory(isDirectory);
        }
        if (versionId != null) {
            request.setVersionId(versionId);
        }
        if (retentionInfo != null) {
            request.setRetentionInfo(retentionInfo);
        }
        if (acl != null) {
            request.setAcl(acl);
        }
        // The keys are appended in the set's iteration order.
        if (metaKeys != null) {
            request.addAllMetaKeys(metaKeys);
        }
        if (coreSmd != null) {
            request.setCoreSmd(coreSmd);
        }
        if (isPrivilegedOperation != null) {
            request.setIsPrivilegedOperation(isPrivilegedOperation);
        }
        // sysMd and userMd are converted by ObjectRecordsHandler on every call, with no null check
        // here, and the results are appended.
        request.addAllSysMd(ObjectRecordsHandler.constructSystemMetadata(sysMd));
        request.addAllUserMd(ObjectRecordsHandler.constructUserMetadata(userMd));
        if (requestPreconditions != null) {
            request.setRequestPreconditions(requestPreconditions);
        }
        return request.build();
    }

    /**
     * The lock commands: a file named by path or object id, the locks of an owner, or one lock.
     */
    public static NfsLookupRequest constructNfsLookupRequest(String path, String parentOid, String keypoolId, String fileName,
            Credential cred, String parentOwnerZone, Boolean isDirectory, String versionId, String retentionInfo, String acl,
            String uid, String token, String headType, String objectId, String lockOwner, LockInfoRecord.LockInfo lock) {
        // The path, the parent and name, or objectId can each name the file; all are optional.
        NfsLookupRequest.Builder request = nfsRequest(path, keypoolId, cred);
        setParent(request, parentOid, parentOwnerZone, fileName);
        if (isDirectory != null) {
            request.setIsDirectory(isDirectory);
        }
        if (versionId != null) {
            request.setVersionId(versionId);
        }
        if (retentionInfo != null) {
            request.setRetentionInfo(retentionInfo);
        }
        if (acl != null) {
            request.setAcl(acl);
        }
        if (uid != null) {
            request.setUid(uid);
        }
        if (token != null) {
            request.setToken(token);
        }
        if (headType != null) {
            request.setHeadType(headType);
        }
        if (objectId != null) {
            request.setObjectId(objectId);
        }
        if (lockOwner != null) {
            request.setLockOwner(lockOwner);
        }
        // A single lock, set only when given; lockOwner alone names the owner's locks.
        if (lock != null) {
            request.setLock(lock);
        }
        return request.build();
    }

    /**
     * A copy from the source path of one bucket to the destination path of another.
     */
    public static NfsLookupRequest constructNfsLookupRequest(String srcPath, String destPath, String srcKeypoolId, String destKeypoolId,
            Credential cred, String ancestorAcl, String acl, Map<String, String> sysMd, Set<UserMetadataRecord> userMd,
            String destKeyName, String sourceVersionId, String metadataDirective, RequestPreconditions requestPreconditions,
            Boolean overwrite, Boolean createAncestor, Boolean isPrivilegedOperation) {
        // The source path and keypool go into the common path and keypool fields through
        // nfsRequest, and the destination has its own fields.
        NfsLookupRequest.Builder request = nfsRequest(srcPath, srcKeypoolId, cred);
        if (destPath != null) {
            request.setDestPath(destPath);
        }
        if (destKeypoolId != null) {
            request.setDestKeypoolId(destKeypoolId);
        }
        if (ancestorAcl != null) {
            request.setAncestorAcl(ancestorAcl);
        }
        if (acl != null) {
            request.setAcl(acl);
        }
        // As in the metadata form, both maps are converted with no null check here.
        request.addAllSysMd(ObjectRecordsHandler.constructSystemMetadata(sysMd));
        request.addAllUserMd(ObjectRecordsHandler.constructUserMetadata(userMd));
        if (destKeyName != null) {
            request.setDestKeyName(destKeyName);
        }
        if (sourceVersionId != null) {
            request.setSourceVersionId(sourceVersionId);
        }
        if (metadataDirective != null) {
            request.setMetadataDirective(metadataDirective);
        }
        if (requestPreconditions != null) {
            request.setRequestPreconditions(requestPreconditions);
        }
        if (overwrite != null) {
            request.setOverwrite(overwrite);
        }
        if (createAncestor != null) {
            request.setCreateAncestor(createAncestor);
        }
        if (isPrivilegedOperation != null) {
            request.setIsPrivilegedOperation(isPrivilegedOperation);
        }
        return request.build();
    }

    /**
     * The commands that create or move a name: a file or directory (with its parent directory and
     * first metadata), a rename (target is the destination path), a symbolic link (target is what
     * it points to, with its type).
     */
    public static NfsLookupRequest constructNfsLookupRequest(String path, String keypoolId, Credential cred, String ancestorAcl,
            Boolean createAncestor, String parentPath, String uuidFactoryType, String headType, String fileName, Boolean overwrite,
            String requestId, String acl, String uid, Map<String, String> sysMd, Map<String, String> headSysMd,
            Set<UserMetadataRecord> userMd, String target, Api.SymLinkType symLinkType, String parentOid) {
        // Every argument after the credential is optional and set only when not null.
        NfsLookupRequest.Builder request = nfsRequest(path, keypoolId, cred);
        if (ancestorAcl != null) {
            request.setAncestorAcl(ancestorAcl);
        }
        if (createAncestor != null) {
            request.setCreateAncestor(createAncestor);
        }
        if (parentPath != null) {
            request.setParentPath(parentPath);
        }
        if (uuidFactoryType != null) {
            request.setUuidFactoryType(uuidFactoryType);
        }
        if (headType != null) {
            request.setHeadType(headType);
        }
        if (fileName != null) {
            request.setFileName(fileName);
        }
        if (overwrite != null) {
            request.setOverwrite(overwrite);
        }
        if (requestId != null) {
            request.setRequestId(requestId);
        }
        if (acl != null) {
            request.setAcl(acl);
        }
        if (uid != null) {
            request.setUid(uid);
        }
        // headSysMd is null-checked and converted by its own helper, while sysMd and userMd are
        // always converted.
        request.addAllSysMd(ObjectRecordsHandler.constructSystemMetadata(sysMd));
        if (headSysMd != null) {
            request.addAllHeadSysMd(ObjectRecordsHandler.constructHeadSystemMetadata(headSysMd));
        }
        request.addAllUserMd(ObjectRecordsHandler.constructUserMetadata(userMd));
        // Where target goes depends on symLinkType: with a type it becomes symlinkTarget, e.g. a
        // link to ../a; without one it becomes destPath, as for a rename. A type with no target
        // sets only the type.
        if (target != null) {
            if (symLinkType != null) {
                request.setSymlinkTarget(target);
            } else {
                request.setDestPath(target);
            }
        }
        if (symLinkType != null) {
            // The enum is sent by its name, as a string.
            request.setSymLinkType(symLinkType.name());
        }
        if (parentOid != null) {
            request.setParentOid(parentOid);
        }
        return request.build();
    }

    private static NfsLookupRequest.Builder nfsRequest(String path, String keypoolId, Credential cred) {
        // The shared start of every NfsLookupRequest form; path, keypool and credential are each
        // optional.
        NfsLookupRequest.Builder request = NfsLookupRequest.newBuilder();
        if (path != null) {
            request.setPath(path);
        }
        if (keypoolId != null) {
            request.setKeypoolId(keypoolId);
        }
        if (cred != null) {
            request.setCred(CredHelper.toGPB(cred));
        }
        return request;
    }

    /**
     * Sets parent oid, parent owner zone and file name, each only when not null, so the file can
     * be named by parent and name alongside or instead of a path.
     */
    private static void setParent(NfsLookupRequest.Builder request, String parentOid, String parentOwnerZone, String fileName) {
        if (parentOid != null) {
            request.setParentOid(parentOid);
        }
        if (parentOwnerZone != null) {
            request.setParentOwnerZone(parentOwnerZone);
        }
        if (fileName != null) {
            request.setFileName(fileName);
        }
    }

    /**
     * A get reply with the status alone, as for a key that is not there.
     */
    public static DirectoryGetKVResponse constructGetKVResponse(DirectoryOperationStatus status) {
        // Only the status is set; the reply carries no entry.
        return DirectoryGetKVResponse.newBuilder().setStatus(status).build();
    }
}
