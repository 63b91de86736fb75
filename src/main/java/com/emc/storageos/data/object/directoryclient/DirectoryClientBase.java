package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.common.GeoRESTfulHelper;
import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.devicescanner.RepGroupObserver;
import com.emc.storageos.data.object.directoryService.DirectoryClientInterface;
import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryBatchExecKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetFloorKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetFloorKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryInsertKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperationStatus;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryPaxosResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryRemoveKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.GetObTableCCMarkerRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.GetObTableCCMarkerResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.GetReferencedRepoFromBTreeRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.GetReferencedRepoFromBTreeResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryService.PaxosDirectoryClientInterface;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.DirectoryListResult;
import com.emc.storageos.data.object.impl.PagedDirectoryListResult;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecord;
import com.emc.storageos.data.object.ownership.impl.OwnershipInfoRecords.OwnershipInfoRecord;
import com.emc.storageos.data.object.ownership.impl.OwnershipInfoRecordsHandler;
import com.emc.storageos.data.object.ownership.impl.OwnershipUtil;
import com.emc.storageos.data.object.types.SchemaKeyBase;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.emc.storageos.data.object.types.TypeCoder;
import com.emc.storageos.data.object.utils.ByteUtils;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetOwnershipInfoRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetOwnershipInfoResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessagesHandler;
import com.emc.storageos.data.protocol.geo.GeoReceiverMessages.GeoHeader;
import com.emc.storageos.data.protocol.geo.GeoReceiverMessages.GeoHeaders;
import com.emc.storageos.data.protocol.geo.GeoReceiverMessages.GeoHeaders.Builder;
import com.emc.storageos.data.protocol.geo.ObCCMarkerGeoMsg.ConsistencyMarkerGetMsg;
import com.emc.storageos.data.protocol.geo.ObCCMarkerGeoMsg.ObCCMarkerGetMsg;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter.StartTime;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

/**
 * Handles KV operations, paxos operations, and routing to correct nodes.
 * Other operations that are known only to be single owner/directory share in this logic.
 * 
 */
public class DirectoryClientBase implements DirectoryClientInterface, PaxosDirectoryClientInterface {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(DirectoryClientBase.class);

    /**
     * How a metadata-index query compares an indexed value with the value asked for.
     */
    public enum CompareOp {
        START_WITH, EQUAL_TO, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL
    }

    /** reference to routing client */
    @Autowired
    public RoutingClientBase routingClientBase;

    @Autowired
    protected RepGroupObserver repGroupObserver;

    @Autowired
    protected ZoneScanner zoneScanner;

    @Autowired
    private RmClient rmClient;


    /**
     * Default constructor
     */
    public DirectoryClientBase() {
    }


    /**
     * Constructor if it is known that only a single helper service will fulfill any
     * operation. Note this does not rule out the use of paxos but only some fixed
     * configuration.
     * 
     */
    public DirectoryClientBase(RoutingClientBase routingClient) {
        this.routingClientBase = routingClient;
    }

    /**
     * Performance counter
     */
    private static final PerformanceCounter _insertKVCounter = new PerformanceCounter("DirectoryClientBase.InsertKV");

    /**
     * Inserts a key.
     * This request should be routable by the full key.
     * A prefix is not supported.
     * e.g. a client can send a key /vdc/account/namespace/bucket/object
     * e.g. a client can send a key /vdc/account
     * 
     * @param req the request required, includes the schema entry and if updates or creation only is desired.
     * @param cos vpool uri
     * @param singleOwner whether only one DT should be used
     * 
     */
    @Override
    public DirectoryInsertKVResponse insertKV(DirectoryRecords.DirectoryInsertKVRequest req, URI cos, boolean singleOwner, int level,
            String zone) throws ObjectControllerException {
        // A null request or vpool fails with IllegalArgumentException before any routing.
        Preconditions.checkArgument(req != null && cos != null, "null request or vpool");

        SchemaKeyBase key = TypeCoder.createIndexKey(req.getEntry().getSchemaKey());
        DirectoryInsertKVResponse resp = handleKVOperation(key, CommandType.REQUEST_INSERT_ENTRY, cos, DirectoryInsertKVResponse.PARSER,
                singleOwner, level, zone, req, _insertKVCounter);

        // Any status other than SUCCESS becomes an exception, so callers only ever receive
        // successful responses.
        if (resp.getStatus() != DirectoryOperationStatus.SUCCESS) {
            throw new ObjectControllerException(DirectoryRecordsHandler.convertToControllerError(resp.getStatus()),
                    "directory server returns error " + resp.getStatus(), new Object[0]);
        }

        return resp;
    }

    /**
     * Performance counter
     */
    private static final PerformanceCounter batchExecKVCounter = new PerformanceCounter("DirectoryClientBase.batchExecKV");

    /**
     * Batch insert based on the routing key
     */
    @Override
    public DirectoryBatchExecKVResponse batchExecKV(DirectoryRecords.DirectoryBatchExecKVRequest req, URI cos,
            int level) throws ObjectControllerException {
        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        Preconditions.checkArgument(req != null && cos != null, "null request or vpool");
        // A batch must hold at least one operation and a routing key.
        Preconditions.checkArgument(req.getDirOperationList() != null && !req.getDirOperationList().isEmpty(),
                "DirOperation list should not be null or empty.");
        Preconditions.checkArgument(req.getRoutingKey() != null, "lock key should not be null");

        // This id is carried in the payload and used in the logs of this call.
        String requestId = routingClientBase.generateRequestId();

        // log the request together with its request id
        _log.debug("batch insertKV request:{} requestId:{}", req, requestId);
        // The whole batch is routed by this one key, so all its operations go to one directory.
        SchemaKeyBase routingkey = TypeCoder.createIndexKey(req.getRoutingKey());
        // Build DirKey based on the routing key
        DirectoryKey directoryKey = routingClientBase.directoryKeyHandler.buildDirectoryKey(cos, routingkey.getKeyType(),
                routingkey.getKVRoutingKey(), level);
        FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(
                CommandType.REQUEST_BATCH_EXEC_ENTRY, requestId, directoryKey.getCoS().toString(), directoryKey.getType().toString(),
                directoryKey.getKeyHash(), directoryKey.getLevel(), req.toByteString(), routingClientBase.getListenPort());

        // On retries the local routing may be updated before the response comes back.
        FileOperationsPayload response = routingClientBase.sendAndWaitForResponseWithRetryAndUpdate(directoryKey, request);

        // parse the response
        DirectoryBatchExecKVResponse resp;
        try {
            resp = DirectoryBatchExecKVResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            _log.error("invalid response format, requestId {}", requestId);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format", new Object[0]);
        }

        // make sure response is received correctly
        if (resp == null) {
            String msg = "failed to get update response from server";
            _log.error("{}, requestId:{}", msg, requestId);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL, msg, new Object[0]);
        }

        if (resp.getStatus() != DirectoryOperationStatus.SUCCESS) {
            throw new ObjectControllerException(DirectoryRecordsHandler.convertToControllerError(resp.getStatus()),
                    "directory server returns error", new Object[0]);
        }

        // Unlike the single-key operations, this counter is only updated when the call succeeds.
        batchExecKVCounter.count(startTime);
        return resp;

    }

    /**
     * Performance counter
     */
    private static final PerformanceCounter _getKVCounter = new PerformanceCounter("DirectoryClientBase.getKV");

    /**
     * Get key. This request should be routable by the full key.
     * e.g. a client can request /vdc/account/namespace/bucket/object
     * e.g. a client can request /vdc/account
     * 
     * @param req the request required, includes the schema entry.
     * @param cos the vpool uri
     * @param singleOwner whether only a single owner (index) will respond, and not all owners (objects)
     * @param level the directory level to place this entry in, only supported in leaf nodes when all owners are required
     * @param zone the zone that most recently owned this object
     */
    @Override
    public DirectoryGetKVResponse getKV(DirectoryGetKVRequest req, URI cos, boolean singleOwner, int level, String zone)
            throws ObjectControllerException {
        Preconditions.checkArgument(req != null && cos != null, "null request or vpool");

        SchemaKeyBase key = TypeCoder.createIndexKey(req.getSchemaKey());
        DirectoryGetKVResponse resp = handleKVOperation(key, CommandType.REQUEST_GET_ENTRY, cos, DirectoryGetKVResponse.PARSER,
                singleOwner, level, zone, req, _getKVCounter);

        // Any status other than SUCCESS becomes an exception, including the one for a missing key.
        if (resp.getStatus() != DirectoryOperationStatus.SUCCESS) {
            throw new ObjectControllerException(DirectoryRecordsHandler.convertToControllerError(resp.getStatus()),
                    "directory server returns error " + resp.getStatus(), new Object[0]);
        }

        return resp;
    }

    /**
     * Performance counter
     */
    private static final PerformanceCounter _getFloorKVCounter = new PerformanceCounter("DirectoryClientBase.getFloorKV");

    /**
     * Get floor key. This request should be routable by the full key.
     * e.g. a client can request /vdc/account/namespace/bucket/object
     * e.g. a client can request /vdc/account
     * 
     * @param req the request required, includes the schema entry.
     * @param cos the vpool uri
     * @param singleOwner whether only a single owner (index) will respond, and not all owners (objects)
     * @param level the directory level to place this entry in, only supported in leaf nodes when all owners are required
     * @param zone the zone that most recently owned this object
     */
    @Override
    public DirectoryGetFloorKVResponse getFloorKV(DirectoryGetFloorKVRequest req, URI cos, boolean singleOwner, int level, String zone)
            throws ObjectControllerException {
        Preconditions.checkArgument(req != null && cos != null, "null request or vpool");

        SchemaKeyBase key = TypeCoder.createIndexKey(req.getKey());
        DirectoryGetFloorKVResponse resp = handleKVOperation(key, CommandType.REQUEST_GET_FLOOR_ENTRY, cos,
                DirectoryGetFloorKVResponse.PARSER, singleOwner, level, zone, req, _getFloorKVCounter);

        // Any status other than SUCCESS becomes an exception, so no floor found is reported as an
        // error.
        if (resp.getStatus() != DirectoryOperationStatus.SUCCESS) {
            throw new ObjectControllerException(DirectoryRecordsHandler.convertToControllerError(resp.getStatus()),
                    "directory server returns error " + resp.getStatus(), new Object[0]);
        }

        return resp;
    }

    /**
     * Performance counter
     */
    private static final PerformanceCounter _removeKVCounter = new PerformanceCounter("DirectoryClientBase.removeKV");

    /**
     * Remove key. This request should be routable by the full key.
     * e.g. a client can request /vdc/account/namespace/bucket/object
     * e.g. a client can request /vdc/account
     * 
     * @param req the request required, includes the schema entry and any version enforcement expected
     * @param cos the vpool uri
     * @param singleOwner whether only a single owner (index) will respond, and not all owners (objects)
     * @param level the directory level to place this entry in, only supported in leaf nodes when all owners are required
     * @param zone the zone that most recently owned this object
     */
    @Override
    public DirectoryRemoveKVResponse removeKV(DirectoryRecords.DirectoryRemoveKVRequest req, URI cos, boolean singleOwner, int level,
            String zone) throws ObjectControllerException {
        Preconditions.checkArgument(req != null && cos != null, "null request or vpool");

        SchemaKeyBase key = TypeCoder.createIndexKey(req.getSchemaKey());
        DirectoryRemoveKVResponse resp = handleKVOperation(key, CommandType.REQUEST_REMOVE_ENTRY, cos, DirectoryRemoveKVResponse.PARSER,
                singleOwner, level, zone, req, _removeKVCounter);

        // Any status other than SUCCESS becomes an exception, so a failed version check surfaces
        // as an error.
        if (resp.getStatus() != DirectoryOperationStatus.SUCCESS) {
            throw new ObjectControllerException(DirectoryRecordsHandler.convertToControllerError(resp.getStatus()),
                    "directory server returns error " + resp.getStatus(), new Object[0]);
        }

        return resp;
    }

    /**
     * Common handling for single key KV operations, like insert, get, and remove.
     * 
     * If the owner zone has failed, the final owner zone is resolved first;
     * requests owned by a remote zone are sent over geo, others go to the local owner.
     * 
     */
    private <TResponse> TResponse handleKVOperation(SchemaKeyBase key, CommandType commandType, URI cos, Parser<TResponse> parser,
            boolean singleOwner, int level, String zone, GeneratedMessageV3 req, PerformanceCounter perfCounter)
            throws ObjectControllerException {
        StartTime startTime = new StartTime();
        try {
            _log.debug("handleKVOperation {} for key {}", commandType, key);
            // find responsible server
            String routingKey = key.getKVRoutingKey();

            DirectoryKey directoryKey;
            // A single-owner key is routed by its full routing key alone. Multi-owner keys also
            // use the relative key to choose among the owners.
            if (singleOwner) {
                directoryKey = routingClientBase.directoryKeyHandler.buildDirectoryKey(cos, key.getKeyType(), routingKey, level);
            } else {
                String relativeKey = key.getKVRelativeRoutingKey();
                directoryKey = routingClientBase.directoryKeyHandler.buildDirectoryKey(cos, key.getKeyType(), routingKey, relativeKey,
                        level);
            }

            // Failover is resolved before the remote check, so a failed owner zone is replaced by
            // its final owner. If getFinalOwner returns null, remoteRequest treats the request as
            // local.
            if (zoneFailed(cos, zone)) {
                zone = getFinalOwner(directoryKey, zone);
            }

            // A remote reply is returned as parsed, without a local request id. The public callers
            // still check its status.
            if (remoteRequest(zone)) {
                return sendGeoKVRequest(cos, commandType, parser, singleOwner, zone, req);
            }

            // generate requestId
            String requestId = routingClientBase.generateRequestId();

            FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(commandType, requestId,
                    directoryKey.getCoS().toString(), directoryKey.getType().toString(), directoryKey.getKeyHash(),
                    directoryKey.getLevel(), req.toByteString(), routingClientBase.getListenPort());

            FileOperationsPayload response = routingClientBase.sendAndWaitForResponseWithRetryAndUpdate(directoryKey, request);

            // parse the response
            try {
                return parser.parseFrom(response.getPayload());
            } catch (InvalidProtocolBufferException pbe) {
                _log.error("invalid response format, requestId {}", requestId);
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                        "invalid response format", new Object[0]);
            }
        } finally {
            // The counter runs in finally, so failed and remote calls are timed as well.
            perfCounter.count(startTime);
        }
    }

    /**
     * Performance counter
     */
    private static final PerformanceCounter _listKVCounter = new PerformanceCounter("DirectoryClientBase.listKV");

    /**
     * List keys.
     * This request should be routable at least by the immediate parent path in full.
     * Prefix searching is not supported.
     * Valid examples:
     * e.g. /vdc/account/namespace/bucket should return objects in /vdc/account/namespace/bucket/object_1 ...
     * 
     * @param req the request required, includes the schema entry
     * @param cos vpool uri
     * @param singleOwner whether only one DT should be used (true) or a list needs to be constructed from multiple DTs (false)
     * @param level the directory level to place this entry in, only supported in leaf nodes when singleOwner is false
     * @param zone the most recent owner zone of this particular directory
     */
    @Override
    public PagedDirectoryListResult listPagedKV(DirectoryListKVRequest req, URI cos, boolean singleOwner, int level, String zone) {
        // The result object receives this client and the request; no listing is sent from here.
        return new PagedDirectoryListResult(this, req, cos, singleOwner, level, zone);
    }

    @Override
    public DirectoryListResult listKV(DirectoryListKVRequest req, URI cos, boolean singleOwner, int level, String zone)
            throws ObjectControllerException {
        StartTime startTime = new StartTime();

        Preconditions.checkArgument(req != null && cos != null, "null request or vpool");

        SchemaKeyBase prefix = TypeCoder.createIndexKey(req.getSchemaListPrefix());
        String routingKey = prefix.getKVRoutingKey();

        DirectoryKey directoryKey = routingClientBase.directoryKeyHandler.buildDirectoryKey(cos, prefix.getKeyType(), routingKey, level);

        List<DirectoryKey> directoryKeyList = new ArrayList<DirectoryKey>();
        // A single owner lists only its own directory. Otherwise every listing key derived from
        // the prefix's directory key is queried.
        if (singleOwner) {
            directoryKeyList.add(directoryKey);
        } else {
            directoryKeyList.addAll(routingClientBase.directoryKeyHandler.buildListingKeys(directoryKey, level));
        }

        DirectoryListResult listResult = doListKV(req, directoryKeyList, zone);

        _listKVCounter.count(startTime);

        _log.debug("listResult {} req {}", listResult, req);

        return listResult;
    }

    private DirectoryKey getDirectoryKey(DirectoryListKVRequest request, URI cos) throws ObjectControllerException {
        SchemaKeyBase prefix = TypeCoder.createIndexKey(request.getSchemaListPrefix());
        // The listing level here is always 0, whatever level the caller of listKV would use.
        return routingClientBase.directoryKeyHandler.buildDirectoryKey(cos, prefix.getKeyType(), prefix.getKVRoutingKey(),
                0);
    }

    /**
     * List keypool and owner history together
     * 
     * @param keypoolListReq list keypool request
     * @param ownerHistoryListReq list owner history request
     * @param cos cos id
     * @param keypoolOwnerZone keypool owner zone
     *            if keypool owner zone is failed, it will be set as null
     * @param isTempFailedZone if keypool owner zone is failed, this flag should set to indicate it's
     *            temporarily failed or not
     * @return listResult
     * @throws ObjectControllerException
     */
    public DirectoryListResult listKeypoolAndOwnerHistory(DirectoryListKVRequest keypoolListReq,
            DirectoryListKVRequest ownerHistoryListReq, URI cos, String keypoolOwnerZone, boolean isTempFailedZone)
            throws ObjectControllerException {
        Preconditions.checkArgument(keypoolListReq != null && ownerHistoryListReq != null && cos != null, "null request or vpool");

        List<DirectoryKey> directoryKeyList = new ArrayList<>();
        List<ListKVTask> listTasks = new ArrayList<>();

        directoryKeyList
                .addAll(routingClientBase.directoryKeyHandler.buildListingKeys(getDirectoryKey(ownerHistoryListReq, cos), 0));
        // Owner history is listed with a null zone, so all of its tasks stay local.
        listTasks.addAll(scheduleListKVTasks(ownerHistoryListReq, directoryKeyList, null));

        // The key list can be reused because the tasks are built from individual keys while
        // scheduling runs, not from the list itself.
        directoryKeyList.clear();
        directoryKeyList.addAll(routingClientBase.directoryKeyHandler.buildListingKeys(getDirectoryKey(keypoolListReq, cos), 0));
        // A temporarily failed keypool owner is listed locally (null zone). Otherwise the given
        // owner zone is used, and it may be failed over or sent remote.
        if (isTempFailedZone) {
            listTasks.addAll(scheduleListKVTasks(keypoolListReq, directoryKeyList, null));
        } else {
            listTasks.addAll(scheduleListKVTasks(keypoolListReq, directoryKeyList, keypoolOwnerZone));
        }

        // Tasks from both listings are waited on together, and the keypool request is the one
        // passed for result handling.
        DirectoryListResult listResult = DirectoryClientUtils.waitAndHandleListTasks(listTasks, keypoolListReq);

        _log.debug("listResult {} keypoolListReq {} ownerHistoryListReq {}", listResult, keypoolListReq, ownerHistoryListReq);

        return listResult;
    }

    /**
     * Perform the actual response/retry logic for a listkv request.
     * This request may be executed multiple times for logic requests which need to be sent to multiple vdc's.
     */
    public DirectoryListKVResponse sendListKVRequest(DirectoryListKVRequest req, DirectoryKey key) throws ObjectControllerException {
        // generate requestId
        String requestId = routingClientBase.generateRequestId();

        if (_log.isDebugEnabled()) {
            URI directoryId = routingClientBase.getDirectoryId(key);
            _log.debug("add listKV request to directoryId {} requestId {}", directoryId, requestId);
        }
        // Each call builds a fresh request id, so one logical listing sent to several directories
        // has one id per directory.
        FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(CommandType.REQUEST_LIST_ENTRY,
                requestId, key.getCoS().toString(), key.getType().toString(), key.getKeyHash(), key.getLevel(), req.toByteString(),
                routingClientBase.getListenPort());

        // send request to remote p2p service to get response
        FileOperationsPayload response = routingClientBase.sendAndWaitForResponseWithRetryAndUpdate(key, request);

        // parse the response
        DirectoryListKVResponse resp;
        try {
            resp = DirectoryListKVResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            _log.error("invalid response format, prefix {} requestId {}", req.getSchemaListPrefix(), requestId);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format", new Object[0]);
        }

        // make sure response is received correctly
        if (resp == null) {
            String msg = "failed to get update response from server";
            _log.error("prefix {}, {} requestId {}", new Object[] { req.getSchemaListPrefix(), msg, requestId });
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL, msg, new Object[0]);
        }

        // A missing key is accepted for listing, so an empty directory returns a response instead
        // of failing.
        if (resp.getStatus() != DirectoryOperationStatus.SUCCESS
                && resp.getStatus() != DirectoryOperationStatus.ERROR_KEY_NOT_FOUND) {
            throw new ObjectControllerException(DirectoryRecordsHandler.convertToControllerError(resp.getStatus()),
                    "directory server returns error", new Object[0]);
        }

        return resp;
    }

    /**
     * Start and compile responses to a list operation. This particular method is synchronous.
     * 
     * This comprehends possibly multiple destinations that a list request must be sent to
     * when listing multi-owner objects, as in namespace listing.
     * 
     * @param req the request to be sent to potentially multiple owners.
     * @param directoryKeyList list of directory keys for this request
     * @param zone most recent owner for this directory
     */
    public DirectoryListResult doListKV(DirectoryListKVRequest req, List<DirectoryKey> directoryKeyList, String zone)
            throws ObjectControllerException {
        List<ListKVTask> listTasks = scheduleListKVTasks(req, directoryKeyList, zone);

        return DirectoryClientUtils.waitAndHandleListTasks(listTasks, req);
    }

    /**
     * Prepare for and schedule the tasks for a multi part list operation
     * for specific list keys.
     * 
     * @param req the specific list request information
     * @param directoryKeyList the list of directory keys that is expected
     * @param zone the last known owner vdc for this namespace and/or bucket, if not, this is null.
     * @return the list of scheduled list tasks
     * @throws ObjectControllerException
     */
    private List<ListKVTask> scheduleListKVTasks(DirectoryListKVRequest req, List<DirectoryKey> directoryKeyList, String zone)
            throws ObjectControllerException {
        // Requests above 1024 are clamped. For example, 5000 becomes 1024, while 1024 itself is
        // kept.
        if (req.hasMaxKeys() && req.getMaxKeys() > 1024) {
            _log.debug("adjusting maxKeys - requested maxKeys {} exceeds limit of {}", req.getMaxKeys(),
                    1024);
            // update request with the valid maxKeys
            req = DirectoryRecordsHandler.updateListKVRequestMaxKeys(req, 1024);
        }

        // Zero is valid 'protobuff format' for java and indicates a default value should be applied.
        if ((req.hasMaxKeys() && req.getMaxKeys() == 0) || !req.hasMaxKeys()) {
            _log.debug("Set maxKeys as {} for those zero or empty maxKeys request.", 1024);
            req = DirectoryRecordsHandler.updateListKVRequestMaxKeys(req, 1024);
        }

        List<ListKVTask> listTasks = new LinkedList<ListKVTask>();

        boolean zoneFailed = false;
        if (zone != null) {
            // All vdc/cos ids in a list request should be equivalent, as they must also be equivalent
            // in the history.. so use the first.
            zoneFailed = zoneFailed(directoryKeyList.get(0).getCoS(), zone);
        }

        Set<URI> checkedDirectoryIds = new HashSet<URI>();
        Set<String> remoteZoneList = new HashSet<String>();
        for (DirectoryKey key : directoryKeyList) {
            URI directoryId = routingClientBase.getDirectoryOwnershipRecord(key).getId();
            // Several listing keys can map to the same directory; only the first key for each
            // directory id gets a task.
            if (!checkedDirectoryIds.add(directoryId)) {
                // already seen this request
                continue;
            }

            String destOwnerZone = zone;
            if (zoneFailed) {
                destOwnerZone = getFinalOwner(key, zone);
                if (_log.isDebugEnabled()) {
                    _log.debug("directoryId {} srcZone {} destZone {}", directoryId, zone, destOwnerZone);
                }

                // For a failed zone a final owner must be found. Without one there is no zone to
                // route to, so the list fails here.
                Preconditions.checkNotNull(destOwnerZone);
            }

            ListKVTask listTask;
            if (!remoteRequest(destOwnerZone)) {
                listTask = new ListKVTask(req, this, key);
            } else {
                // All keys owned by one remote zone share a single remote task; later keys for
                // that zone are skipped.
                if (!remoteZoneList.add(destOwnerZone)) {
                    // already seen this request
                    continue;
                }

                _log.debug("new remote request zone {} key {}", destOwnerZone, key);
                // The flag is true only when the list holds exactly one key, telling the remote
                // side whether this is a single-owner listing.
                listTask = new RemoteListKVTask(req, this, key, directoryKeyList.size() == 1, destOwnerZone);
            }
            listTasks.add(listTask);
            // Each task is scheduled as soon as it is created; the caller waits on the returned
            // tasks.
            listTask.schedule(routingClientBase.getTaskScheduler());
        } // end for all keys to check owner

        return listTasks;
    }

    @Override
    public DirectoryPaxosResponse paxosRequest(CommandType commandType, SchemaKey key, URI cos, int level, ByteString reqPayload,
            String target, String requestId) throws ObjectControllerException {

        SchemaKeyBase schemaKeyBase = TypeCoder.createIndexKey(key);

        if (_log.isDebugEnabled()) {
            _log.debug("paxos {} request for key {}, request id {}", commandType, schemaKeyBase, requestId);
        }

        DirectoryKey directoryKey = null;

        // List entries are routed with the relative key too, as multi-owner keys are in
        // handleKVOperation.
        if (schemaKeyBase.getKeyType() == SchemaKeyType.LIST_ENTRY) {
            directoryKey = routingClientBase.directoryKeyHandler.buildDirectoryKey(cos, schemaKeyBase.getKeyType(),
                    schemaKeyBase.getKVRoutingKey(), schemaKeyBase.getKVRelativeRoutingKey(), level);
        } else {
            directoryKey = routingClientBase.directoryKeyHandler.buildDirectoryKey(cos, schemaKeyBase.getKeyType(),
                    schemaKeyBase.getKVRoutingKey(), level);
        }

        // The caller's vpool is sent as given, not the one taken from the directory key.
        FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(commandType, requestId,
                cos.toString(), directoryKey.getType().toString(), directoryKey.getKeyHash(), directoryKey.getLevel(), reqPayload,
                routingClientBase.getListenPort());

        // send request to remote p2p service to get response
        FileOperationsPayload response = routingClientBase.sendAndWaitForResponseWithRetryAndUpdate(directoryKey, request);

        // parse the response
        DirectoryPaxosResponse resp;
        try {
            resp = DirectoryPaxosResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            _log.error("invalid response format, key {} request id {}", key, requestId);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format " + request.getRequestId(), new Object[0]);
        }

        // make sure response is received correctly
        if (resp.getStatus() != DirectoryOperationStatus.SUCCESS) {
            throw new ObjectControllerException(DirectoryRecordsHandler.convertToControllerError(resp.getStatus()),
                    "error %s, key %s, request id %s", new Object[] { resp.getStatus(), key, requestId });
        }

        return resp;
    }

    /**
     * Get the directory/ownership table uri for the requested key.
     * 
     */
    public URI getDirectoryId(URI cos, String objectId) throws ObjectControllerException {
        DirectoryKey directoryKey = routingClientBase.directoryKeyHandler.buildDirectoryKey(cos, objectId);

        URI directoryId = routingClientBase.getDirectoryId(directoryKey);

        // Same rule as in getReferencedRepoFromBTree: no owner means ERROR_OWNER_NOT_FOUND rather
        // than a null return.
        if (directoryId == null) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_OWNER_NOT_FOUND,
                    "owner not found for key %s", new Object[] { directoryKey.toString() });
        }

        return directoryId;
    }

    public Map<URI, DirectoryOwnershipRecord> getAllDirectoriesOfTypeByCos(URI cos, DirectoryType type) {
        return routingClientBase.directoryOwnershipRecordMap.getAllDirectoriesOfTypeByCos(cos, type);
    }

    /**
     * Get the consistency marker of a directory from a remote zone.
     */
    public DirectoryGetKVResponse getRemoteConsistencyMarker(URI rg, URI zone, String directoryId) throws ObjectControllerException {

        // Geo requests use a random UUID as request id rather than the routing client's generator.
        String requestId = UUID.randomUUID().toString();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-emc-replication-group", rg.toString());
        headers.put("x-emc-request-id", requestId);

        RemoteResult result = sendRemoteRequest(zone.toString(), "POST",
                "consistencyMarker/" + CommandType.REQUEST_GET_ENTRY, headers,
                ConsistencyMarkerGetMsg.newBuilder().setDirectoryId(directoryId).build().toByteArray(), zoneScanner);

        try {
            return DirectoryGetKVResponse.parseFrom(result.getInputStream());
        } catch (IOException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e,
                    "getRemoteConsistencyMarker %s", new Object[] { requestId });
        } finally {
            // The connection is released whether parsing succeeds or throws.
            result.done();
        }
    }

    /**
     * Get OB Commit Consistency Marker
     * 
     * Consistency controller in obSvc notice this request should use
     * pureCos(the one created by user) instead of obCos
     * 
     * @param request
     * @param pureCos the user created cos; the obSvc cos like
     *            'urn:storageos:VirtualDataCenterData:--uuid--:vpool:--uuid--:rg:rg1' is derived from it
     * @param rg rg used to find whether zone belongs to rg
     * @param zone can be local or remote, might need sending request to other rack to get the owner
     * @return GetObTableCCMarkerResponse
     * @throws ObjectControllerException
     * @throws java.net.URISyntaxException
     */
    public GetObTableCCMarkerResponse getObDtCCMarker(GetObTableCCMarkerRequest request, URI pureCos, URI rg, URI zone)
            throws ObjectControllerException, URISyntaxException {

        // Failure checks and routing use the derived ob vpool, not the user's one.
        URI obCos = RepGroupHelper.createVirtualCosId(pureCos, rg);

        URI directoryIdUri = new URI(request.getDirectoryId());

        // A null zone means no known owner, so the request stays local.
        String destOwnerZone = zone == null ? null : zone.toString();
        if (zoneFailed(obCos, destOwnerZone)) {
            destOwnerZone = getFinalOwner(directoryIdUri, obCos, DirectoryType.OBJECT_DIRECTORY.toString(), destOwnerZone);
        }

        if (remoteRequest(destOwnerZone)) {
            return sendObCCMarkerGeoRequest(obCos, CommandType.REQUEST_GET_ENTRY,
                    GetObTableCCMarkerResponse.PARSER, destOwnerZone,
                    ObCCMarkerGetMsg.newBuilder().setDirectoryId(request.getDirectoryId()).build());
        }

        // The directory key comes from the parts of the directory id itself, not from hashing an
        // object key.
        DirectoryKey directoryKey = routingClientBase.directoryKeyHandler.buildDirectoryKey(obCos.toString(),
                OwnershipUtil.getDirectoryTypeFromDirectoryId(directoryIdUri.toString()).toString(),
                OwnershipUtil.getNumberFromDirectoryId(directoryIdUri.toString()),
                OwnershipUtil.getLevelFromDirectoryId(directoryIdUri.toString()));

        FileOperationsPayload fileOperationsPayload = FileOperationsPayloadsHandler.constructFileOperationsPayload(
                CommandType.REQUEST_GET_OB_CC_MARKER,
                routingClientBase.generateRequestId(),
                obCos.toString(), DirectoryType.OBJECT_DIRECTORY.toString(),
                directoryKey.getKeyHash(), directoryKey.getLevel(), request.toByteString(), routingClientBase.getListenPort());

        FileOperationsPayload response;
        response = routingClientBase.sendAndWaitForResponseWithRetryAndUpdate(directoryKey, fileOperationsPayload);

        GetObTableCCMarkerResponse resp;
        try {
            resp = GetObTableCCMarkerResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            _log.error("invalid response format, dt {} requestId {}", directoryIdUri, fileOperationsPayload.getRequestId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format", new Object[0]);
        }

        if (resp.getStatus() != DirectoryOperationStatus.SUCCESS) {
            throw new ObjectControllerException(DirectoryRecordsHandler.convertToControllerError(resp.getStatus()),
                    "directory server returns error " + resp.getStatus(), new Object[0]);
        }

        return resp;
    }

    /**
     * Get referenced repo(objectid-md5 of the whole object) from btree
     * 
     * @param cos
     * @param request GetReferencedRepoFromBTreeRequest
     * @return GetReferencedRepoFromBTreeResponse
     * @throws ObjectControllerException
     */
    public GetReferencedRepoFromBTreeResponse getReferencedRepoFromBTree(URI cos, GetReferencedRepoFromBTreeRequest request)
            throws ObjectControllerException {

        // Check point
        Preconditions.checkArgument(request.getObjectIdCount() > 0);

        // Routing uses only the first object id; the whole request goes to that id's directory.
        String objectId = request.getObjectId(0);

        DirectoryKey directoryKey = routingClientBase.directoryKeyHandler.buildDirectoryKey(cos, objectId);
        URI directoryIdUri = routingClientBase.getDirectoryId(directoryKey);

        // No owner for the directory is reported as ERROR_OWNER_NOT_FOUND before anything is sent.
        if (directoryIdUri == null) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_OWNER_NOT_FOUND,
                    "owner not found for key %s", new Object[] { directoryKey.toString() });
        }

        FileOperationsPayload fileOperationsPayload = FileOperationsPayloadsHandler.constructFileOperationsPayload(
                CommandType.REQUEST_GET_REFERENCED_REPO_FROM_BTREE,
                routingClientBase.generateRequestId(),
                directoryKey.getCoS().toString(), directoryKey.getType().toString(),
                directoryKey.getKeyHash(), directoryKey.getLevel(), request.toByteString(),
                routingClientBase.getListenPort());

        FileOperationsPayload response;
        response = routingClientBase.sendAndWaitForResponseWithRetryAndUpdate(directoryKey, fileOperationsPayload);
        GetReferencedRepoFromBTreeResponse resp;
        try {
            resp = GetReferencedRepoFromBTreeResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            _log.error("invalid response format, dt {} requestId {}", directoryIdUri, fileOperationsPayload.getRequestId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format", new Object[0]);
        }

        if (resp.getStatus() != DirectoryOperationStatus.SUCCESS) {
            throw new ObjectControllerException(DirectoryRecordsHandler.convertToControllerError(resp.getStatus()),
                    "directory server returns error " + resp.getStatus(), new Object[0]);
        }

        return resp;
    }

    // ----------------------------------------------------------------------------------------
    // remote request handling
    // ----------------------------------------------------------------------------------------

    public boolean zoneFailed(URI cos, String zone) throws ObjectControllerException {
        // A zone counts as failed only if it is known, is not the current zone, the vpool carries
        // a replication group, and the observer lists it as failed.
        if (zone == null) {
            // with no known owner -> no failure.
            return false;
        }
        if (zoneScanner.isCurrentZone(zone)) {
            // owner is current zone means it's local request ->no fail-over;
            return false;
        }
        String rgId = RepGroupHelper.extractRepGroup(cos);
        if (rgId == null) {
            // with no rg uri -> no need to check
            return false;
        }

        // failed when the zone is among the known failed zones
        return repGroupObserver.getFailedZones().contains(URI.create(zone));
    }

    /**
     * Looks up the directory id for the key, then resolves the final owner as below.
     */
    protected String getFinalOwner(DirectoryKey key, String currentOwner) throws ObjectControllerException {
        URI directoryId = routingClientBase.getDirectoryOwnershipRecord(key).getId();
        return getFinalOwner(directoryId, key.getCoS(), key.getType().toString(), currentOwner);
    }

    /**
     * Get final owner zone given current owner
     *
     * @return final owner's zone, otherwise null
     */
    public String getFinalOwner(URI directoryId, URI cos, String type, String currentOwner) throws ObjectControllerException {

        _log.debug("getFinalOwner directoryId {} currentOwner {}", directoryId, currentOwner);
        GetOwnershipInfoRequest ownershipReq = ClientRmMessagesHandler
                .constructGetOwnershipInfoRequest(directoryId.toString(), type);
        GetOwnershipInfoResponse ownershipResp = rmClient.getOwnershipInfo(ownershipReq, RepGroupHelper.extractRealCos(cos), 1);
        // A response without ownership info is passed on as null, leaving the result to
        // getFinalZoneFromZoneMapping.
        OwnershipInfoRecord ownershipInfo = ownershipResp.hasOwnershipInfo() ? ownershipResp.getOwnershipInfo() : null;

        return OwnershipInfoRecordsHandler.getFinalZoneFromZoneMapping(ownershipInfo, currentOwner);
    }

    /**
     * Sends a single-key operation to another zone over the geo REST path keyvalue/<command>. The
     * reply body is parsed with the given parser.
     */
    protected <T> T sendGeoKVRequest(URI cos, CommandType type, Parser<T> parser, boolean singleOwner, String zone, GeneratedMessageV3 msg)
            throws ObjectControllerException {
        String requestId = UUID.randomUUID().toString();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-emc-replication-group", RepGroupHelper.extractRepGroup(cos));
        headers.put("x-emc-request-id", requestId);
        // Tells the remote zone whether to route by the full key only or by the relative key as
        // well.
        headers.put("x-emc-single-owner", String.valueOf(singleOwner));

        RemoteResult result = sendRemoteRequest(zone, "POST", "keyvalue/" + type,
                headers, msg.toByteArray(), zoneScanner);

        try {
            return parser.parseFrom(result.getInputStream());
        } catch (IOException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e,
                    "sendGeoKVRequest %s", new Object[] { requestId });
        } finally {
            // The connection is released whether parsing succeeds or throws.
            result.done();
        }
    }

    /**
     * Same flow as sendGeoKVRequest, on the obCCMarker/<command> path and without a single-owner
     * header.
     */
    protected <T> T sendObCCMarkerGeoRequest(URI cos, CommandType type, Parser<T> parser, String zone, ObCCMarkerGetMsg msg)
            throws ObjectControllerException {

        String requestId = UUID.randomUUID().toString();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("x-emc-replication-group", RepGroupHelper.extractRepGroup(cos));
        headers.put("x-emc-request-id", requestId);

        RemoteResult result = sendRemoteRequest(zone, "POST", "obCCMarker/" + type,
                headers, msg.toByteArray(), zoneScanner);

        try {
            return parser.parseFrom(result.getInputStream());
        } catch (IOException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e,
                    "sendObCCMarkerGeoRequest %s", new Object[] { requestId });
        } finally {
            result.done();
        }
    }

    /**
     * Returns whether to remotely send a request.
     *
     * @param ownerZone current owner zone
     * @return true if to send remote request otherwise false
     */
    public boolean remoteRequest(String ownerZone) {
        // A null owner means local. Otherwise the request is remote exactly when the owner differs
        // from the current zone's string form.
        return (ownerZone != null && !zoneScanner.getCurrentZone().toString().equals(ownerZone));
    }

    /**
     * Class encapsulates a http connection and provides standard methods
     * to hide the workflow.
     * 
     */
    public static class RemoteResult {
        /**
         * Wraps a connection that has passed the status and error checks. The holder must call
         * done() once finished.
         */
        private HttpURLConnection connection;

        public RemoteResult(HttpURLConnection connection) {
            this.connection = connection;
        }

        /**
         * Reads the whole response body into memory; the stream is then used up.
         */
        public byte[] toByteArray() throws IOException {
            return ByteString.readFrom(connection.getInputStream()).toByteArray();
        }

        public InputStream getInputStream() throws IOException {
            return connection.getInputStream();
        }

        public void done() {
            // done() may run after the stream was already consumed or failed; close errors are
            // ignored so disconnect still runs.
            if (connection != null) {
                try {
                    connection.getInputStream().close();
                } catch (Exception ignore) {
                }
                connection.disconnect();
            }
        }
    }

    /**
     * Sends a request to a remote zone using a Protobuffer.
     * 
     * @param headers optional or null - headers that need to be sent
     *            in the io request
     * 
     * @param zoneScanner
     * 
     * @return the remote result wrapping the connection.
     * 
     * @throws ObjectControllerException
     */
    public static RemoteResult sendRemoteRequest(String zone, String method, String resource, Map<String, String> headers,
            final byte[] request, ZoneScanner zoneScanner) throws ObjectControllerException {
        int connectionAttempt = 0;
        // The first address for the zone; the loop below may swap it once.
        Pair<String, Integer> address = GeoRESTfulHelper.ipForZone(zoneScanner, zone);
        // retried once with another address when the first connection is refused
        while (true) {
            String targetURL = GeoRESTfulHelper.constructTargetURL(address, resource);

            _log.debug("sendRemoteRequest [url] {}", targetURL);

            HttpURLConnection httpConnection;
            try {
                httpConnection = GeoRESTfulHelper.getConnection(targetURL, method, zone, zoneScanner, null);
                // Output must be enabled before getOutputStream() is used to write the framed
                // request.
                httpConnection.setDoOutput(true);
                httpConnection.setDoInput(true);
                // The same source zone is also added to the framed headers below.
                httpConnection.setRequestProperty("x-emc-source-zone", zoneScanner.getCurrentZone().toString());

                httpConnection.connect();
            } catch (ConnectException e) {
                // The address is marked before the second lookup so that lookup can account for
                // it. The loop does not advance past this point until a connection is made.
                zoneScanner.unreachable(address); // mark this address as unreachable
                // Only the first refused connection is retried, and only if the fresh lookup gives
                // a different host. A second refusal, or the same host coming back, ends in an
                // exception.
                if (connectionAttempt++ == 0) {
                    Pair<String, Integer> newAddr = GeoRESTfulHelper.ipForZone(zoneScanner, zone);
                    if (!newAddr.getLeft().equals(address.getLeft())) {
                        address = newAddr;
                        _log.debug("try again with {}", address);
                        continue;
                    }
                }
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e,
                        "sendRemoteRequest error url %s", new Object[] { targetURL });
            } catch (IOException e) {
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e,
                        "sendRemoteRequest error url %s", new Object[] { targetURL });
            }
            try {
                // add headers
                {
                    // Headers may be null; an empty map is used so the source-zone header is still
                    // sent.
                    if (headers == null) {
                        headers = new HashMap<String, String>();
                    }
                    // This writes into the caller's map, so a map passed in gets the
                    // x-emc-source-zone entry added. The source zone travels both as an HTTP
                    // request property and inside the framed headers.
                    headers.put("x-emc-source-zone", zoneScanner.getCurrentZone().toString());
                    Builder builder = GeoHeaders.newBuilder();
                    for (Entry<String, String> header : headers.entrySet()) {
                        builder.addHeaders(GeoHeader.newBuilder().setKey(header.getKey()).setValue(header.getValue()));
                    }
                    GeoHeaders geoHeaders = builder.build();

                    // The 4 is the length prefix written just below; the rest is headers plus
                    // body. For example, headers serializing to 120 bytes and a 300-byte body give
                    // 4 + 120 + 300 = 424. The value is only logged and is not set as a content
                    // length.
                    int clen = 4 + geoHeaders.getSerializedSize() + (request == null ? 0 : request.length);

                    _log.debug("write {} bytes to request", clen);

                    // The body is framed as the header block's size, then the serialized
                    // GeoHeaders, then the raw request bytes. The leading size is what lets the
                    // receiver split headers from payload, so this order must not change.
                    ByteUtils.putInt(httpConnection.getOutputStream(), geoHeaders.getSerializedSize());
                    geoHeaders.writeTo(httpConnection.getOutputStream());
                }

                // and fill out the request data
                if (request != null) {
                    httpConnection.getOutputStream().write(request);
                }

                int resp = httpConnection.getResponseCode();

                // Only 200 counts as success; any other status, including other 2xx codes, becomes
                // an exception. 400 is reported separately as a bad request.
                if (resp != HttpStatus.OK.value()) {
                    if (resp == HttpStatus.BAD_REQUEST.value()) {
                        throw new ObjectControllerException(ObjectControllerException.Error.ERROR_GEO_BAD_REQUEST,
                                "sendRemoteRequest bad request %d url %s", new Object[] { resp, targetURL });
                    } else {
                        throw new ObjectControllerException(ObjectControllerException.Error.ERROR_GEO_SEND_FAILED,
                                "sendRemoteRequest unexpected http status of %d url %s", new Object[] { resp, targetURL });
                    }
                }

                // A remote error can come back with HTTP 200. It is signalled by this header,
                // whose value must be the name of an ObjectControllerException.Error constant for
                // valueOf to map it. An unknown name is reported as an internal error.
                if (httpConnection.getHeaderField("x-emc-error") != null) {
                    ObjectControllerException.Error remoteError;
                    try {
                        remoteError = ObjectControllerException.Error.valueOf(httpConnection.getHeaderField("x-emc-error"));
                    } catch (IllegalArgumentException e) {
                        remoteError = ObjectControllerException.Error.ERROR_INTERNAL;
                    }
                    throw new ObjectControllerException(
                            remoteError,
                            "remote zone error %s",
                            new Object[] { zone });
                }

                // From here the connection belongs to the returned RemoteResult. The caller must
                // call done() to close the stream and disconnect; the callers in this class do so
                // in a finally block.
                return new RemoteResult(httpConnection);
            } catch (IOException e) {
                // No RemoteResult is returned on failure, so the connection is released here
                // before rethrowing.
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e,
                        "sendRemoteRequest error url %s", new Object[] { targetURL });
            } catch (ObjectControllerException e) {
                // This covers the status and x-emc-error checks above, so their connections are
                // not left open either.
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
                throw e;
            }
        }
    }

}
