/*
 * Routes object-layer directory commands to the table that owns their key, and parses each reply
 * back into its protobuf type. Each public command builds a DirectoryKey, either from an object or
 * keypool id (objectKey) or as a LIST_ENTRY key at level 0 (listKey). It then hands that key to
 * send, together with the request, a reply parser, a zone and a performance counter. send first
 * swaps a zone that zoneFailed reports for the answer of getFinalOwner. It sends a zone that
 * remoteRequest accepts through sendGeoKVRequest, and otherwise wraps the request in a
 * FileOperationsPayload for routingClientBase. Commands that check the status call checkStatus
 * only after send has parsed and counted the reply.
 */
package com.emc.storageos.data.object.directoryService.impl;

import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.devicescanner.TempFailedZoneObserver;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryInsertKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryInsertKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListObjectsRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListObjectsResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperationStatus;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryRemoveKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryRemoveKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.NfsLookupRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.NfsLookupResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectAbortUploadRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectCompleteMPURequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectCompleteMPUResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectCreateRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectCreateResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectDeleteRequest;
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
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectMarkerUpdateRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectPrepareCopyRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectPrepareCopyResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectQueryRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectQueryResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectUpdateRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectUpdateResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectUploadPartRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectUploadPartResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.UpdateParentDirectoryRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.UpdateParentDirectoryResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryclient.DirectoryClientBase;
import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.DirectoryListResult;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;

import java.net.URI;

/**
 * The object layer's client of the blob service's tables: the object table (an object's update
 * records, metadata and data indices), the list table (the names of a bucket), the multipart
 * uploads, the file-system namespace commands, and the key/value operations of the base class
 * at level 0.
 *
 * Each request goes to the owner of the table that holds its key: the object table of the object
 * id, the list table of the bucket. A request whose zone is failed goes to the zone that took
 * over; one owned by another zone goes there over geo; the others go through this node's
 * transport to the owner in this zone.
 *
 * The commands whose callers read the status themselves (queries, listings, list entry
 * creation, copy preparation, multipart and namespace commands) return the reply as it came;
 * the others fail with the error of a status other than SUCCESS.
 */
public class DirectoryClient extends DirectoryClientBase {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(DirectoryClient.class);

    /**
     * Level handed to every base-class key/value call in this class and to listKey; objectKey
     * passes no level at all.
     */
    private static final int LEVEL = 0;

    /**
     * Each send is timed into exactly one of these counters. Object-table and multipart commands
     * share _objectCounter, list-table commands use _listCounter, and namespace commands use
     * _blobsvcCounter.
     */
    private static final PerformanceCounter _objectCounter = new PerformanceCounter("DirectoryClient.objectTable");
    private static final PerformanceCounter _listCounter = new PerformanceCounter("DirectoryClient.listTable");
    private static final PerformanceCounter _blobsvcCounter = new PerformanceCounter("DirectoryClient.remoteBlobsvcRequest");

    // ----------------------------------------------------------------------------------------
    // key/value operations at level 0
    // ----------------------------------------------------------------------------------------

    public DirectoryGetKVResponse getKV(DirectoryGetKVRequest req, URI cos, boolean singleOwner, String zone)
            throws ObjectControllerException {
        // These level-0 wrappers fix the level at LEVEL and pass singleOwner and zone through
        // unchanged.
        return getKV(req, cos, singleOwner, LEVEL, zone);
    }

    public DirectoryInsertKVResponse insertKV(DirectoryInsertKVRequest req, URI cos, boolean singleOwner, String zone)
            throws ObjectControllerException {
        return insertKV(req, cos, singleOwner, LEVEL, zone);
    }

    public DirectoryRemoveKVResponse removeKV(DirectoryRemoveKVRequest req, URI cos, boolean singleOwner)
            throws ObjectControllerException {
        // Without a zone argument, null is passed as the zone to the base class.
        return removeKV(req, cos, singleOwner, LEVEL, null);
    }

    public DirectoryRemoveKVResponse removeKV(DirectoryRemoveKVRequest req, URI cos, boolean singleOwner, String zone)
            throws ObjectControllerException {
        return removeKV(req, cos, singleOwner, LEVEL, zone);
    }

    public DirectoryListResult listKV(DirectoryListKVRequest req, URI cos, boolean singleOwner, String zone)
            throws ObjectControllerException {
        return listKV(req, cos, singleOwner, LEVEL, zone);
    }

    /**
     * A zone the observer knows as temporarily failed is listed here instead.
     */
    public DirectoryListResult listKV(DirectoryListKVRequest req, URI cos, boolean singleOwner, String zone,
            TempFailedZoneObserver tempFailedZoneObserver) throws ObjectControllerException {
        // When isTempFailed is true the zone is replaced by null, so the base class chooses the
        // target itself. A null observer, a null zone, or a zone that remoteRequest rejects keeps
        // the given zone.
        return listKV(req, cos, singleOwner, LEVEL, isTempFailed(cos, zone, req.getIsStaleAllowed(), tempFailedZoneObserver) ? null : zone);
    }

    /**
     * Lists the entries of every table of the prefix's type.
     */
    public DirectoryListResult listKVForAll(DirectoryListKVRequest req, URI cos, boolean singleOwner, String zone)
            throws ObjectControllerException {
        // The singleOwner argument is ignored, and false is always passed to the base class.
        return listKV(req, cos, false, LEVEL, zone);
    }

    public DirectoryListResult listKeypoolAndOwnerHistory(DirectoryListKVRequest keypoolListReq, DirectoryListKVRequest ownerHistoryListReq,
            URI cos, String keypoolOwnerZone, TempFailedZoneObserver tempFailedZoneObserver) throws ObjectControllerException {
        // Only the stale flag of the keypool request is used for the failure check; the flag of
        // the owner-history request plays no part here.
        boolean tempFailed = isTempFailed(cos, keypoolOwnerZone, keypoolListReq.getIsStaleAllowed(), tempFailedZoneObserver);
        // The check result is used twice: it nulls the keypool owner zone and is also passed on to
        // the base-class overload.
        return listKeypoolAndOwnerHistory(keypoolListReq, ownerHistoryListReq, cos, tempFailed ? null : keypoolOwnerZone, tempFailed);
    }

    private boolean isTempFailed(URI cos, String zone, boolean isStaleAllowed, TempFailedZoneObserver tempFailedZoneObserver)
            throws ObjectControllerException {
        // Short-circuit order matters: a null zone or null observer returns false before
        // remoteRequest is called, and the observer is consulted only for zones that remoteRequest
        // accepts.
        if (zone == null || tempFailedZoneObserver == null || !remoteRequest(zone)) {
            return false;
        }
        // The observer is asked per replication group, which is extracted from the class of
        // service URI.
        return tempFailedZoneObserver.isZoneFailed(RepGroupHelper.extractRepGroup(cos), zone, isStaleAllowed);
    }

    // ----------------------------------------------------------------------------------------
    // owners
    // ----------------------------------------------------------------------------------------

    /**
     * The zone that owns the object's entry now: the given one, or the zone that took over from
     * it when it failed.
     */
    public String getObjectEntryOwner(URI cos, String objectId, String zone) throws ObjectControllerException {
        return getOwner(objectKey(cos, objectId), zone);
    }

    /**
     * The zone that owns the list entry of a name in a directory now.
     */
    public String getLSEntryOwner(URI cos, String parentOid, String name, String zone) throws ObjectControllerException {
        // The name plays no part in the lookup. The key is the parent's list table, so every name
        // in one directory resolves to the same owner.
        return getOwner(listKey(cos, parentOid), zone);
    }

    private String getOwner(DirectoryKey key, String zone) throws ObjectControllerException {
        // No owner lookup happens unless zoneFailed reports the zone; otherwise the zone is
        // returned as given.
        if (zoneFailed(key.getCoS(), zone)) {
            String finalOwner = getFinalOwner(key, zone);
            // When getFinalOwner returns null, the given zone is kept rather than returned as
            // null. send, by contrast, uses the answer of getFinalOwner as it is.
            return finalOwner != null ? finalOwner : zone;
        }
        return zone;
    }

    // ----------------------------------------------------------------------------------------
    // object table
    // ----------------------------------------------------------------------------------------

    public ObjectCreateResponse createObject(ObjectCreateRequest req, URI cos, String zone) throws ObjectControllerException {
        // Routed by the key of the object id. A status other than SUCCESS throws, so callers only
        // ever receive successful replies.
        ObjectCreateResponse resp = send(CommandType.REQUEST_OBJECT_CREATE, objectKey(cos, req.getObjectId()), req,
                ObjectCreateResponse.PARSER, zone, _objectCounter);
        checkStatus(resp.getStatus(), "create", req.getObjectId());
        return resp;
    }

    /**
     * Reserves the object's entry before its data is written.
     */
    public ObjectCreateResponse prepareCreateObject(ObjectCreateRequest req, URI cos) throws ObjectControllerException {
        // A null zone is passed, so routing depends only on how send's zoneFailed and
        // remoteRequest checks treat null.
        ObjectCreateResponse resp = send(CommandType.REQUEST_OBJECT_PREPARE_CREATE, objectKey(cos, req.getObjectId()), req,
                ObjectCreateResponse.PARSER, null, _objectCounter);
        checkStatus(resp.getStatus(), "prepare create", req.getObjectId());
        return resp;
    }

    /**
     * @param onlyAcl the update changes the ACL alone
     */
    public ObjectUpdateResponse updateObject(ObjectUpdateRequest req, URI cos, String zone, boolean onlyAcl)
            throws ObjectControllerException {
        // The flag is set on a rebuilt copy, since protobuf messages are immutable; the caller's
        // req keeps its own onlyAcl value.
        ObjectUpdateRequest request = req.toBuilder().setOnlyAcl(onlyAcl).build();
        // The key comes from req.getObjectId(), which the rebuilt request shares, so both name the
        // same object.
        ObjectUpdateResponse resp = send(CommandType.REQUEST_OBJECT_UPDATE, objectKey(cos, req.getObjectId()), request,
                ObjectUpdateResponse.PARSER, zone, _objectCounter);
        checkStatus(resp.getStatus(), "update", req.getObjectId());
        return resp;
    }

    public ObjectDeleteResponse deleteObject(ObjectDeleteRequest req, URI cos, String zone) throws ObjectControllerException {
        ObjectDeleteResponse resp = send(CommandType.REQUEST_OBJECT_DELETE, objectKey(cos, req.getObjectId()), req,
                ObjectDeleteResponse.PARSER, zone, _objectCounter);
        checkStatus(resp.getStatus(), "delete", req.getObjectId());
        return resp;
    }

    public ObjectQueryResponse queryObject(ObjectQueryRequest req, URI directoryId, URI cos, String zone)
            throws ObjectControllerException {
        // Delegates with checkLocal false, so the given zone is used for routing.
        return queryObject(req, directoryId, cos, zone, false);
    }

    /**
     * @param checkLocal the owner zone is failed for now: the copy of this zone is read
     */
    public ObjectQueryResponse queryObject(ObjectQueryRequest req, URI directoryId, URI cos, String zone, boolean checkLocal)
            throws ObjectControllerException {
        _log.debug("query {} objects in {}", req.getObjectIdsCount(), directoryId);
        // The whole batch is routed by one id taken from firstObjectId, so every id in a query
        // reaches the owner of that first id. checkLocal replaces the zone with null. No status
        // check is made; the reply is returned as it came.
        return send(CommandType.REQUEST_OBJECT_QUERY, objectKey(cos, firstObjectId(req)), req, ObjectQueryResponse.PARSER,
                checkLocal ? null : zone, _objectCounter);
    }

    /**
     * @param onlyAcl the caller reads the ACL alone, which the system metadata of the reply holds
     */
    public ObjectQueryResponse queryObject(ObjectQueryRequest req, URI directoryId, URI cos, String zone, boolean onlyAcl,
            boolean checkLocal) throws ObjectControllerException {
        // onlyAcl is not forwarded, so the request and reply are the same as for the overload
        // without it.
        return queryObject(req, directoryId, cos, zone, checkLocal);
    }

    public ObjectPrepareCopyResponse prepareCopyObject(ObjectPrepareCopyRequest req, URI cos, String zone)
            throws ObjectControllerException {
        // Returned without checkStatus; callers read the status themselves.
        return send(CommandType.REQUEST_OBJECT_PREPARE_COPY, objectKey(cos, req.getObjectId()), req,
                ObjectPrepareCopyResponse.PARSER, zone, _objectCounter);
    }

    public UpdateParentDirectoryResponse updateParentDirectory(UpdateParentDirectoryRequest req, URI cos, String zone)
            throws ObjectControllerException {
        // Routed by the object id of the child whose parent link changes. A status other than
        // SUCCESS throws.
        UpdateParentDirectoryResponse resp = send(CommandType.REQUEST_OBJECT_UPDATE_PARENT_DIRECTORY, objectKey(cos, req.getObjectId()),
                req, UpdateParentDirectoryResponse.PARSER, zone, _objectCounter);
        checkStatus(resp.getStatus(), "update parent directory", req.getObjectId());
        return resp;
    }

    public void updateMarkerForObject(ObjectMarkerUpdateRequest req, URI cos) throws ObjectControllerException {
        // The reply is parsed as an ObjectUpdateResponse, but only its status is used and nothing
        // is returned. The zone is null.
        ObjectUpdateResponse resp = send(CommandType.REQUEST_OBJECT_UPDATE_MARKER, objectKey(cos, req.getObjectId()), req,
                ObjectUpdateResponse.PARSER, null, _objectCounter);
        checkStatus(resp.getStatus(), "update marker", req.getObjectId());
    }

    // ----------------------------------------------------------------------------------------
    // list table
    // ----------------------------------------------------------------------------------------

    public ObjectListEntryCreateResponse insertObjectListEntry(ObjectListEntryCreateRequest req, URI cos, String zone)
            throws ObjectControllerException {
        // Routed by the list-table key of the keypool id, not by the object's key. The status is
        // returned unchecked.
        return send(CommandType.REQUEST_OBJECT_LIST_ENTRY_CREATE, listKey(cos, req.getKeypoolId()), req,
                ObjectListEntryCreateResponse.PARSER, zone, _listCounter);
    }

    public void removeObjectListEntry(ObjectListEntryRemoveRequest req, URI cos, String zone) throws ObjectControllerException {
        // The reply is parsed as a remove-KV response. Routing uses the keypool id, while the
        // error message names the key name.
        DirectoryRemoveKVResponse resp = send(CommandType.REQUEST_OBJECT_LIST_ENTRY_REMOVE, listKey(cos, req.getKeypoolId()), req,
                DirectoryRemoveKVResponse.PARSER, zone, _listCounter);
        checkStatus(resp.getStatus(), "remove list entry", req.getKeyName());
    }

    public DirectoryListObjectsResponse listObjects(DirectoryListObjectsRequest req, URI cos, String keypoolId, String zone)
            throws ObjectControllerException {
        // The keypool id is a separate argument and is not read from req, so it decides the owner
        // even if the request names another.
        return send(CommandType.REQUEST_OBJECT_LIST, listKey(cos, keypoolId), req, DirectoryListObjectsResponse.PARSER, zone,
                _listCounter);
    }

    public DirectoryListObjectsResponse listKpObjectVersions(DirectoryListObjectsRequest req, URI cos, String keypoolId, String zone)
            throws ObjectControllerException {
        // Uses the same list key as listObjects, so plain and versioned listings of a keypool
        // reach the same owner.
        return send(CommandType.REQUEST_OBJECT_LIST_VERSIONS, listKey(cos, keypoolId), req, DirectoryListObjectsResponse.PARSER, zone,
                _listCounter);
    }

    // ----------------------------------------------------------------------------------------
    // multipart uploads
    // ----------------------------------------------------------------------------------------

    public ObjectUploadPartResponse uploadPart(ObjectUploadPartRequest req, URI cos) throws ObjectControllerException {
        // The request's own target zone steers routing. zoneOf turns the empty string that an
        // unset protobuf string field yields into null.
        return send(CommandType.REQUEST_MPU_UPLOAD_PART, objectKey(cos, req.getObjectId()), req, ObjectUploadPartResponse.PARSER,
                zoneOf(req.getTargetZone()), _objectCounter);
    }

    public ObjectCompleteMPUResponse completeMPU(ObjectCompleteMPURequest req, URI cos) throws ObjectControllerException {
        // Routed like uploadPart, by object id and the request's target zone, so both reach the
        // same owner for the same object and zone.
        return send(CommandType.REQUEST_MPU_COMPLETE, objectKey(cos, req.getObjectId()), req, ObjectCompleteMPUResponse.PARSER,
                zoneOf(req.getTargetZone()), _objectCounter);
    }

    public void abortUpload(ObjectAbortUploadRequest req, URI cos, String zone) throws ObjectControllerException {
        // The reply is parsed as a remove-KV response, and a failure names the upload id rather
        // than the object id.
        DirectoryRemoveKVResponse resp = send(CommandType.REQUEST_MPU_ABORT, objectKey(cos, req.getObjectId()), req,
                DirectoryRemoveKVResponse.PARSER, zone, _objectCounter);
        checkStatus(resp.getStatus(), "abort upload", req.getUploadId());
    }

    public ObjectListPartsResponse listParts(ObjectListPartsRequest req, URI cos, String zone) throws ObjectControllerException {
        // Returned unchecked, like the other listings.
        return send(CommandType.REQUEST_MPU_LIST_PARTS, objectKey(cos, req.getObjectId()), req, ObjectListPartsResponse.PARSER, zone,
                _objectCounter);
    }

    public ObjectListUploadsResponse listUploads(ObjectListUploadsRequest req, String keypoolId, URI cos, String zone)
            throws ObjectControllerException {
        // The keypool id is fed to objectKey, the object-table key builder, not to listKey. Note
        // the argument order (req, keypoolId, cos, zone), which differs from findMPU's (req, cos,
        // keypoolId, zone).
        return send(CommandType.REQUEST_MPU_LIST_UPLOADS, objectKey(cos, keypoolId), req, ObjectListUploadsResponse.PARSER, zone,
                _objectCounter);
    }

    public ObjectFindMPUZoneResponse findMPU(ObjectFindMPUZoneRequest req, URI cos, String keypoolId, String zone)
            throws ObjectControllerException {
        // Uses the same objectKey of the keypool id as listUploads, so both reach one owner for a
        // keypool.
        return send(CommandType.REQUEST_MPU_FIND_ZONE, objectKey(cos, keypoolId), req, ObjectFindMPUZoneResponse.PARSER, zone,
                _objectCounter);
    }

    public void insertMPUList(ObjectInsertMPUListEntryRequest req, String keypoolId, URI cos) throws ObjectControllerException {
        // Also keyed by objectKey of the keypool id with a null zone. A status other than SUCCESS
        // throws and names the upload id.
        DirectoryInsertKVResponse resp = send(CommandType.REQUEST_MPU_INSERT_LIST, objectKey(cos, keypoolId), req,
                DirectoryInsertKVResponse.PARSER, null, _objectCounter);
        checkStatus(resp.getStatus(), "insert upload", req.getUploadId());
    }

    // ----------------------------------------------------------------------------------------
    // file-system namespace commands
    // ----------------------------------------------------------------------------------------

    /**
     * A file-system command (one of REQUEST_NFS*) to the blob service that keeps the bucket's
     * namespace.
     */
    public Message remoteBlobsvcRequest(NfsLookupRequest req, CommandType commandType, URI cos, String path,
            Parser<NfsLookupResponse> parser) throws ObjectControllerException {
        _log.debug("{} {} in {}", commandType, path, req.getKeypoolId());
        // The owner comes from objectKey of the keypool id, and the zone is always null. The
        // caller's parser fixes the reply type to NfsLookupResponse even though Message is
        // returned.
        return send(commandType, objectKey(cos, req.getKeypoolId()), req, parser, null, _blobsvcCounter);
    }

    // ----------------------------------------------------------------------------------------

    private DirectoryKey objectKey(URI cos, String objectId) {
        // Only the class of service and the id are given here; unlike listKey, no type or level is
        // passed to the builder.
        return routingClientBase.directoryKeyHandler.buildDirectoryKey(cos, objectId);
    }

    private DirectoryKey listKey(URI cos, String routingKey) {
        // Builds a LIST_ENTRY key at LEVEL from the routing key, which is a keypool id or a parent
        // object id.
        return routingClientBase.directoryKeyHandler.buildDirectoryKey(cos, SchemaKeyType.LIST_ENTRY, routingKey, LEVEL);
    }

    /**
     * Examples: ids [a, b] gives a; no ids but versions [{objectId v}] gives v; neither gives the
     * empty string, which then becomes the routing key.
     */
    private static String firstObjectId(ObjectQueryRequest req) {
        if (req.getObjectIdsCount() > 0) {
            return req.getObjectIds(0);
        }
        return req.getObjectVersionIdsCount() > 0 ? req.getObjectVersionIds(0).getObjectId() : "";
    }

    private static String zoneOf(String zone) {
        // Examples: null gives null, an empty string gives null, and "z1" gives "z1".
        return zone == null || zone.isEmpty() ? null : zone;
    }

    private static void checkStatus(DirectoryOperationStatus status, String operation, String key) throws ObjectControllerException {
        // Example: a status of X while deleting obj1 throws the error mapped from X with the
        // message "delete of obj1 failed with X".
        if (status != DirectoryOperationStatus.SUCCESS) {
            throw new ObjectControllerException(DirectoryRecordsHandler.convertToControllerError(status),
                    "%s of %s failed with %s", operation, key, status);
        }
    }

    private <T> T send(CommandType commandType, DirectoryKey key, GeneratedMessageV3 req, Parser<T> parser, String zone,
            PerformanceCounter counter) throws ObjectControllerException {
        // Taken before the failed-zone lookup, so routing time is part of the measured time.
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        try {
            // Reassigning the zone before remoteRequest means the zone judged remote or local is
            // the successor, not the failed zone.
            if (zoneFailed(key.getCoS(), zone)) {
                zone = getFinalOwner(key, zone);
            }
            if (remoteRequest(zone)) {
                // A remote zone goes out over the base class's geo path, using the same parser as
                // the local path.
                return sendGeoKVRequest(key.getCoS(), commandType, parser, true, zone, req);
            }
            // A new request id tags the payload and is logged if parsing the reply fails.
            String requestId = routingClientBase.generateRequestId();
            // The payload carries the key's class of service, type, hash and level, the serialized
            // request and this node's listen port.
            FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(commandType, requestId,
                    key.getCoS().toString(), key.getType().toString(), key.getKeyHash(), key.getLevel(), req.toByteString(),
                    routingClientBase.getListenPort());
            // The retrying send is keyed by the DirectoryKey, which the routing client uses to
            // reach the owner.
            FileOperationsPayload response = routingClientBase.sendAndWaitForResponseWithRetryAndUpdate(key, request);
            try {
                // Only a protobuf parse failure is converted, into ERROR_DIRECTORYTABLE_INTERNAL
                // with the cause attached; exceptions from the transport pass through unchanged.
                return parser.parseFrom(response.getPayload());
            } catch (InvalidProtocolBufferException e) {
                _log.error("invalid response format, command {} requestId {}", commandType, requestId);
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL, e,
                        "invalid response format of %s", commandType);
            }
        } finally {
            // In finally, so failed and thrown calls are timed into the counter too.
            counter.count(startTime);
        }
    }
}
