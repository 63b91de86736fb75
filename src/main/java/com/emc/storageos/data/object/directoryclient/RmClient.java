/*
 * Sends typed protobuf requests for directory table work to the record-manager node that owns a
 * directory, and turns each reply into a typed response or an ObjectControllerException. Nearly
 * every public method follows one path: it serializes the request and passes it to a private
 * communicate overload. That overload derives a DirectoryKey from virtual pool, schema key type,
 * directory id and level, wraps everything in a FileOperationsPayload and hands it to
 * RoutingClientBase to send. The method then parses the reply payload and throws unless the status
 * is SUCCESS. Ownership-info calls at level 3 skip the network and go to OwnershipZkClient.
 * getDataNodes keeps a shared, time-limited list of node IPs from the coordinator, used to fan one
 * ownership query out to every node, and chunk-reference-scan progress is kept as generic
 * key-value entries whose level-2 writes and removes first read the stored tag.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.coordinator.client.service.CoordinatorClient;
import com.emc.storageos.coordinator.common.Service;
import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryInsertKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperationStatus;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryRemoveKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryRemoveKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecord;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.ownership.impl.OwnershipInfoRecords.OwnershipInfoRecord;
import com.emc.storageos.data.object.ownership.impl.OwnershipUtil;
import com.emc.storageos.data.object.types.ChunkReferenceScanProgressIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.ChunkReferenceScanProgress;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.CleanUpBPlusTreesRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.CleanUpBPlusTreesResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.DTSyncRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.DTSyncResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.DirectoryQueryBootstrapStatusRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.DirectoryQueryBootstrapStatusResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetBPlusTreeParserMarkerRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetBPlusTreeParserMarkerResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetBPlusTreeReferenceCollectionProgressRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetBPlusTreeReferenceCollectionProgressResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetBPlusTreeRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetBPlusTreeResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetIndexFormatVersionRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetIndexFormatVersionResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetIndexRecoveryTrackerRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetIndexRecoveryTrackerResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetJournalConsumptionProgressRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetJournalConsumptionProgressResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetJournalParserMarkerRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetJournalParserMarkerResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetNextCheckerMarkerPositionRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetNextCheckerMarkerPositionResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetOwnershipInfoForTypesRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetOwnershipInfoForTypesResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetOwnershipInfoRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetOwnershipInfoResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetReferenceCollectionProgressRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetReferenceCollectionProgressResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.IndexRecoveryStateTransitionRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.IndexRecoveryStateTransitionResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.InsertOBBTreeMeteringCollectorMarkerRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.InsertOBBTreeMeteringCollectorMarkerResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.InsertOwnershipInfoRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.InsertOwnershipInfoResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.InsertRecoveryPointRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.InsertRecoveryPointResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.InsertRegionRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.InsertRegionResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.InsertRemoteBTreeMarkerRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.InsertRemoteBTreeMarkerResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.InsertRemoteRegionRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.InsertRemoteRegionResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.LastRegionRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.LastRegionResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.ListBPlusTreeRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.ListBPlusTreeResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.ListRegionsRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.ListRegionsResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.RemoveOBBTreeMeteringCollectorMarkerRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.RemoveOBBTreeMeteringCollectorMarkerResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.RemoveOwnershipInfoRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.RemoveOwnershipInfoResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.RmOperationStatus;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.SetBPlusTreeParserMarkerRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.SetBPlusTreeParserMarkerResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.SetIndexFormatVersionRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.SetIndexFormatVersionResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.SetJournalParserMarkerRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.SetJournalParserMarkerResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.UpdateOwnershipInfoRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.UpdateOwnershipInfoResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.UpdateRegionsRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.UpdateRegionsResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessagesHandler;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Holds no per-request state. The only mutable fields are the cached node IP list and the time it
 * was last refreshed, and only getDataNodes touches them. Every collaborator is injected by
 * Spring, so on an instance created with plain new those fields stay null and the methods that use
 * them fail.
 */
public class RmClient {
    private final static ViprLogger log = ViprLoggerFactory.getLogger(RmClient.class);

    /**
     * Directory ownership cache. Only insertReconfigTask uses it: it refreshes one entry, then
     * reads the owner's IP and port from that entry.
     */
    @Autowired
    private DirectoryOwnershipRecordMap dtCache;

    /**
     * Supplies request ids, the directory key handler, this node's listen port and the
     * send/wait/retry transport. Every network call in this class goes through it.
     */
    @Autowired
    private RoutingClientBase routingClientBase;

    /**
     * Ownership store used in place of a remote record manager whenever an ownership operation is
     * asked for level 3. It also supplies the ZK part of the aggregated getOwnershipInfoForTypes
     * query.
     */
    @Autowired
    private OwnershipZkClient ownershipZkClient;

    /**
     * Coordinator client picked by the bean name "coordinator". Here it is used only to locate the
     * "blobsvc" service instances whose ids yield the data node IPs.
     */
    @Autowired
    @Qualifier("coordinator")
    private CoordinatorClient coordinator;

    /**
     * Used only by getCurrentZone, which returns its current zone unchanged.
     */
    @Autowired
    private ZoneScanner zoneScanner;

    /**
     * 300000 ms is 5 × 60 × 1000, i.e. five minutes. The six-argument communicate overload applies
     * it, and so does the per-node ownership query; overloads that take an explicit timeout do not
     * use it.
     */
    private final static int RM_DEFAULT_TIMEOUT_MILLIS = 300000; // 5 minutes

    // control how frequent RmClient can access coordinator to locate services
    private volatile long lastCoordinatorLocateServiceTime = 0;
    /**
     * 30 seconds in nanoseconds (30,000,000,000). getDataNodes compares it against differences of
     * System.nanoTime values, so wall-clock changes do not affect when the list is refreshed.
     */
    private final static long MAX_LOCATE_SERVICE_FREQ_NANO = TimeUnit.SECONDS.toNanos(30);
    /**
     * Cached data node IPs. A refresh replaces this reference with a newly built list and never
     * edits the old one, so a list handed out earlier does not change because of a refresh. The
     * field also serves as the lock object for refreshes.
     */
    private List<String> dataNodesIpList = new ArrayList<String>();

    /**
     * Overload for operations whose public signature has no timeout. It forwards the five-minute
     * default, so with that positive value communicate always takes its explicit-timeout branch.
     */
    private FileOperationsPayload communicate(String directoryId, ByteString req, URI vPool, int level,
            SchemaKeyType keyType, CommandType type) throws ObjectControllerException {
        return communicate(directoryId, req, vPool, level, keyType, type, RM_DEFAULT_TIMEOUT_MILLIS);
    }

    /**
     * Core routed send. The key handler turns (vPool, keyType, directoryId, level) into a
     * DirectoryKey. The payload header then carries that key's CoS string, type name and key hash,
     * the caller's level, the opaque serialized request body and this node's listen port.
     * Everything after building the payload is delegated to RoutingClientBase's retry-and-update
     * send.
     */
    private FileOperationsPayload communicate(String directoryId, ByteString req, URI vPool,
            int level, SchemaKeyType keyType, CommandType type, long timeoutMillis) throws ObjectControllerException {
        // Each call gets its own id from generateRequestId; the id is placed in the payload header
        // built just below.
        String requestId = routingClientBase.generateRequestId();
        DirectoryKey directoryKey = routingClientBase.directoryKeyHandler.buildDirectoryKey(vPool, keyType, directoryId, level);

        FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(
                type, requestId, directoryKey.getCoS().toString(),
                directoryKey.getType().toString(), directoryKey.getKeyHash(), level,
                req, routingClientBase.getListenPort());

        FileOperationsPayload response;
        // A zero or negative timeout selects the send overload that takes no timeout, so the
        // routing layer's own default applies. For example, insertRegion(..., 0) takes this
        // branch, while any method using the short overload passes 300000 and takes the else
        // branch.
        if (timeoutMillis <= 0) {
            response = routingClientBase.sendAndWaitForResponseWithRetryAndUpdate(directoryKey, request);
        } else {
            response = routingClientBase.sendAndWaitForResponseWithRetryAndUpdate(directoryKey, request, timeoutMillis);
        }
        return response;
    }

    /**
     * Sends to a known host and port instead of routing by directory key, so the header has empty
     * CoS and type strings and a zero hash and level. insertReconfigTask uses it after reading the
     * owner's address from the ownership cache.
     */
    private FileOperationsPayload communicate(String serverIp, int port, ByteString req,
            CommandType type) throws ObjectControllerException {
        String requestId = routingClientBase.generateRequestId();

        FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(
                type, requestId, "", "", 0, 0, req, routingClientBase.getListenPort());

        // Uses the plain sendAndWaitForResponse with the given endpoint, not the retry-and-update
        // variant that the routed overloads call, and passes no timeout.
        FileOperationsPayload response = routingClientBase.sendAndWaitForResponse(serverIp, port, request);
        return response;
    }

    /**
     * Host-addressed overload with a timeout. As in the port-taking overload, the header carries
     * no directory key. DirectoryType.PR_DIRECTORY is passed to sendAndWaitForResponse where the
     * other overload passes a port.
     */
    private FileOperationsPayload communicate(String serverIp, ByteString req, CommandType type,
            long timeoutMillis) throws ObjectControllerException {
        String requestId = routingClientBase.generateRequestId();

        FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(
                type, requestId, "", "", 0, 0, req, routingClientBase.getListenPort());

        FileOperationsPayload response = routingClientBase.sendAndWaitForResponse(serverIp,
                DirectoryType.PR_DIRECTORY, request, timeoutMillis);
        return response;
    }

    /**
     * Serializes the request, routes it under the DIRECTORYTABLE_RECORD key of req's directory id
     * with REQUEST_INSERT_REGION, parses the reply and returns it only when the status is SUCCESS.
     * There are two local failure kinds. An unparseable payload becomes
     * ERROR_DIRECTORYTABLE_INTERNAL. A non-success status is mapped by
     * ClientRmMessagesHandler.convertToControllerError, and the directory id is put into the
     * message. The caller's timeout follows communicate's rule, where a value of zero or less
     * falls back to the routing layer's default.
     */
    public InsertRegionResponse insertRegion(InsertRegionRequest req, URI vPool, int level,
            long timeoutMillis) throws ObjectControllerException {
        InsertRegionResponse resp;
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_INSERT_REGION, timeoutMillis);
        try {
            resp = InsertRegionResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    pbe, "invalid response format");
        }
        // Any status other than SUCCESS throws, so a caller never receives a response object that
        // reports a failure from this method.
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getDirectoryId());
        }
        return resp;
    }

    /**
     * The directory id comes from the nested region key (getRegionKey().getDtId()), not from a
     * top-level field. An empty id is rejected with IllegalArgumentException before any request id
     * is generated or any key is built, so nothing is sent.
     */
    public InsertRemoteRegionResponse insertRemoteRegion(InsertRemoteRegionRequest req,
            URI vPool, int level, long timeoutMillis) throws ObjectControllerException {
        InsertRemoteRegionResponse resp;
        String directoryId = req.getRegionKey().getDtId();
        Preconditions.checkArgument(directoryId != null && !directoryId.isEmpty());

        FileOperationsPayload response = communicate(directoryId, req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_INSERT_REMOTE_REGION, timeoutMillis);
        try {
            resp = InsertRemoteRegionResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            // The whole region key is logged because this request has no top-level directory id.
            log.error("invalid response format, key {}", req.getRegionKey());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    pbe, "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getRegionKey());
        }
        return resp;
    }

    /**
     * Lists a directory's regions with REQUEST_LIST_REGION under the record key. It uses the same
     * parse and status handling as insertRegion and the same rule for zero or negative timeouts.
     */
    public ListRegionsResponse listRegions(ListRegionsRequest req, URI vPool, int level,
            long timeoutMillis) throws ObjectControllerException {
        ListRegionsResponse resp;
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_LIST_REGION, timeoutMillis);
        try {
            resp = ListRegionsResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    pbe, "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getDirectoryId());
        }
        return resp;
    }

    /**
     * Fetches B+ tree data for the directory with REQUEST_GET_BPLUSTREE under the record key. The
     * caller's timeout is forwarded, so a value of zero or less means the routing layer's default.
     */
    public GetBPlusTreeResponse getBPlusTree(GetBPlusTreeRequest req, URI vPool, int level,
            long timeoutMillis) throws ObjectControllerException {
        GetBPlusTreeResponse resp;
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_GET_BPLUSTREE, timeoutMillis);
        try {
            resp = GetBPlusTreeResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    pbe, "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getDirectoryId());
        }
        return resp;
    }

    /**
     * Has no timeout parameter, so the short overload applies the five-minute default. When the
     * payload cannot be parsed, the thrown exception does not carry the parse exception as its
     * cause, unlike insertRegion.
     */
    public ListBPlusTreeResponse listBPlusTree(ListBPlusTreeRequest req, URI vPool, int level) throws ObjectControllerException {
        ListBPlusTreeResponse resp;
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_LIST_BPLUSTREE);
        try {
            resp = ListBPlusTreeResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getDirectoryId());
        }
        return resp;
    }

    /**
     * Sends REQUEST_DT_SYNC for the directory under the record key with the five-minute default
     * timeout. It returns the parsed response only when the status is SUCCESS.
     */
    public DTSyncResponse sync(DTSyncRequest req, URI vPool, int level) throws ObjectControllerException {
        DTSyncResponse resp;
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_DT_SYNC);
        try {
            resp = DTSyncResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    pbe, "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getDirectoryId());
        }
        return resp;
    }

    /**
     * Sends REQUEST_UPDATE_REGIONS with the caller's timeout. Like the other routed calls it does
     * not retry or update anything here; all of that is done inside RoutingClientBase.
     */
    public UpdateRegionsResponse updateRegions(UpdateRegionsRequest req, URI vPool, int level,
            long timeoutMillis) throws ObjectControllerException {
        UpdateRegionsResponse resp;
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_UPDATE_REGIONS, timeoutMillis);
        try {
            resp = UpdateRegionsResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    pbe, "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getDirectoryId());
        }
        return resp;
    }

    /**
     * Reads the directory's B+ tree parser marker with REQUEST_GET_BPLUSTREE_PARSER_MARKER,
     * five-minute default timeout and record key. Any non-success status is turned into a
     * controller error.
     */
    public GetBPlusTreeParserMarkerResponse getBPlusTreeParserMarker(GetBPlusTreeParserMarkerRequest req,
            URI vPool, int level) throws ObjectControllerException {
        GetBPlusTreeParserMarkerResponse resp;
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_GET_BPLUSTREE_PARSER_MARKER);
        try {
            resp = GetBPlusTreeParserMarkerResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    pbe, "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getDirectoryId());
        }
        return resp;
    }

    /**
     * Writes the B+ tree parser marker with REQUEST_SET_BPLUSTREE_PARSER_MARKER. It uses the same
     * key, timeout and error handling as the matching getter, so a rejected update surfaces as an
     * exception, not as a returned status.
     */
    public SetBPlusTreeParserMarkerResponse setBPlusTreeParserMarker(SetBPlusTreeParserMarkerRequest req,
            URI vPool, int level) throws ObjectControllerException {
        SetBPlusTreeParserMarkerResponse resp;
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_SET_BPLUSTREE_PARSER_MARKER);
        try {
            resp = SetBPlusTreeParserMarkerResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    pbe, "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getDirectoryId());
        }
        return resp;
    }

    /**
     * Reads the journal parser marker with REQUEST_GET_JOURNAL_PARSER_MARKER under the record key
     * and the five-minute default timeout.
     */
    public GetJournalParserMarkerResponse getJournalParserMarker(GetJournalParserMarkerRequest req,
            URI vPool, int level) throws ObjectControllerException {
        GetJournalParserMarkerResponse resp;
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_GET_JOURNAL_PARSER_MARKER);
        try {
            resp = GetJournalParserMarkerResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    pbe, "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getDirectoryId());
        }
        return resp;
    }

    /**
     * Writes the journal parser marker with REQUEST_SET_JOURNAL_PARSER_MARKER. It pairs with
     * getJournalParserMarker and routes the same way, by the request's directory id at the
     * caller's level.
     */
    public SetJournalParserMarkerResponse setJournalParserMarker(SetJournalParserMarkerRequest req,
            URI vPool, int level) throws ObjectControllerException {
        SetJournalParserMarkerResponse resp;
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_SET_JOURNAL_PARSER_MARKER);
        try {
            resp = SetJournalParserMarkerResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    pbe, "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getDirectoryId());
        }
        return resp;
    }

    /**
     * Routed without vPool or level arguments. CoS, directory type, number and level are all taken
     * from the PR DT id through OwnershipUtil, and the key's own level goes into the header. The
     * retry-and-update send is called without a timeout, so communicate's five-minute default does
     * not apply and the routing layer's default is used.
     */
    public GetReferenceCollectionProgressResponse getReferenceCollectionProgress(GetReferenceCollectionProgressRequest req)
            throws ObjectControllerException {
        GetReferenceCollectionProgressResponse resp;
        String requestId = routingClientBase.generateRequestId();
        DirectoryKey directoryKey = routingClientBase.directoryKeyHandler.
                buildDirectoryKey(OwnershipUtil.getCoSFromDirectoryId(req.getPrDtId()),
                    OwnershipUtil.getDirectoryTypeFromDirectoryId(req.getPrDtId()).toString(),
                    OwnershipUtil.getNumberFromDirectoryId(req.getPrDtId()),
                    OwnershipUtil.getLevelFromDirectoryId(req.getPrDtId()));
        FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(
                CommandType.REQUEST_GET_REFERENCE_COLLECTION_PROGRESS, requestId,
                directoryKey.getCoS().toString(), directoryKey.getType().toString(),
                directoryKey.getKeyHash(), directoryKey.getLevel(), req.toByteString(),
                routingClientBase.getListenPort());
        // The same payload object is handed to the retry-and-update send, so the request id
        // generated above stays with this request.
        FileOperationsPayload response = routingClientBase.sendAndWaitForResponseWithRetryAndUpdate(directoryKey, request);
        try {
            resp = GetReferenceCollectionProgressResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, PR DT Id {}", req.getPrDtId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getPrDtId());
        }
        return resp;
    }

    /**
     * Same derived-key routing as getReferenceCollectionProgress: every key part comes from the PR
     * DT id, the routing layer's default timeout applies, and parse failures are reported with
     * that id.
     */
    public GetJournalConsumptionProgressResponse getJournalConsumptionProgress(GetJournalConsumptionProgressRequest req)
            throws ObjectControllerException {
        GetJournalConsumptionProgressResponse resp;
        String requestId = routingClientBase.generateRequestId();
        DirectoryKey directoryKey = routingClientBase.directoryKeyHandler.
                buildDirectoryKey(OwnershipUtil.getCoSFromDirectoryId(req.getPrDtId()),
                        OwnershipUtil.getDirectoryTypeFromDirectoryId(req.getPrDtId()).toString(),
                        OwnershipUtil.getNumberFromDirectoryId(req.getPrDtId()),
                        OwnershipUtil.getLevelFromDirectoryId(req.getPrDtId()));

        FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(
                CommandType.REQUEST_GET_JOURNAL_CONSUMPTION_PROGRESS, requestId,
                directoryKey.getCoS().toString(), directoryKey.getType().toString(),
                directoryKey.getKeyHash(), directoryKey.getLevel(), req.toByteString(), routingClientBase.getListenPort());
        FileOperationsPayload response = routingClientBase.sendAndWaitForResponseWithRetryAndUpdate(directoryKey, request);
        try {
            resp = GetJournalConsumptionProgressResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, PR DT Id {}", req.getPrDtId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getPrDtId());
        }
        return resp;
    }

    /**
     * Same derived-key routing again, with REQUEST_GET_BPLUSTREE_REFERENCE_COLLECTION_PROGRESS.
     * Only the command type and the response type differ from the two methods above.
     */
    public GetBPlusTreeReferenceCollectionProgressResponse getBPlusTreeReferenceCollectionProgress(GetBPlusTreeReferenceCollectionProgressRequest req)
            throws ObjectControllerException {
        GetBPlusTreeReferenceCollectionProgressResponse resp;
        String requestId = routingClientBase.generateRequestId();
        DirectoryKey directoryKey = routingClientBase.directoryKeyHandler.
                buildDirectoryKey(OwnershipUtil.getCoSFromDirectoryId(req.getPrDtId()),
                        OwnershipUtil.getDirectoryTypeFromDirectoryId(req.getPrDtId()).toString(),
                        OwnershipUtil.getNumberFromDirectoryId(req.getPrDtId()),
                        OwnershipUtil.getLevelFromDirectoryId(req.getPrDtId()));

        FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(
                CommandType.REQUEST_GET_BPLUSTREE_REFERENCE_COLLECTION_PROGRESS, requestId,
                directoryKey.getCoS().toString(), directoryKey.getType().toString(),
                directoryKey.getKeyHash(), directoryKey.getLevel(), req.toByteString(), routingClientBase.getListenPort());
        FileOperationsPayload response = routingClientBase.sendAndWaitForResponseWithRetryAndUpdate(directoryKey, request);
        try {
            resp = GetBPlusTreeReferenceCollectionProgressResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, PR DT Id {}", req.getPrDtId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getPrDtId());
        }
        return resp;
    }

    /**
     * At level 3 the record is inserted through ownershipZkClient and wrapped in a response with
     * status SUCCESS; there is no record-manager round trip and vPool is not used. Errors there
     * propagate as whatever ownershipZkClient throws. Other levels are routed with
     * DIRECTORYTABLE_OWNER as the schema key type, not DIRECTORYTABLE_RECORD.
     */
    public InsertOwnershipInfoResponse insertOwnershipInfo(InsertOwnershipInfoRequest req,
            URI vPool, int level) throws ObjectControllerException {
        InsertOwnershipInfoResponse resp;
        if (level == 3) {
            OwnershipInfoRecord ownershipInfo =
                       ownershipZkClient.insertOwnershipInfo(req.getDirectoryType(),
                                                             req.getDirectoryId(),
                                                             req.getOwnershipInfo());
            resp = ClientRmMessagesHandler.constructInsertOwnershipInfoResponse(ownershipInfo,
                            RmOperationStatus.SUCCESS);
            return resp;
        }
        // Levels other than 3, such as 1 or 2, reach this point and are sent over the network with
        // the five-minute default timeout.
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_OWNER,
                CommandType.REQUEST_INSERT_OWNERSHIP_INFO);

        try {
            resp = InsertOwnershipInfoResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getDirectoryId());
        }
        return resp;
    }

    /**
     * At level 3, SUCCESS is reported once ownershipZkClient.removeOwnershipInfo returns without
     * throwing. Other levels go to the record manager under the owner key type, and any
     * non-success reply throws.
     */
    public RemoveOwnershipInfoResponse removeOwnershipInfo(RemoveOwnershipInfoRequest req,
            URI vPool, int level) throws ObjectControllerException {
        RemoveOwnershipInfoResponse resp;
        if (level == 3) {
            ownershipZkClient.removeOwnershipInfo(req.getDirectoryType(), req.getDirectoryId());
            resp = ClientRmMessagesHandler.constructRemoveOwnershipInfoResponse(
                            RmOperationStatus.SUCCESS);
            return resp;
        }
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_OWNER,
                CommandType.REQUEST_REMOVE_OWNERSHIP_INFO);
        try {
            resp = RemoveOwnershipInfoResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getDirectoryId());
        }
        return resp;
    }

    /**
     * At level 3 the record read from ownershipZkClient is wrapped in a SUCCESS response as it is.
     * Other levels are fetched over the network under DIRECTORYTABLE_OWNER with the five-minute
     * default timeout.
     */
    public GetOwnershipInfoResponse getOwnershipInfo(GetOwnershipInfoRequest req,
            URI vPool, int level) throws ObjectControllerException {
        GetOwnershipInfoResponse resp;
        if (level == 3) {
            OwnershipInfoRecord ownershipInfo =
                           ownershipZkClient.getOwnershipInfo(req.getDirectoryType(), req.getDirectoryId());
            resp = ClientRmMessagesHandler.constructGetOwnershipInfoResponse(ownershipInfo,
                    RmOperationStatus.SUCCESS);
            return resp;
        }
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_OWNER,
                CommandType.REQUEST_GET_OWNERSHIP_INFO);
        try {
            resp = GetOwnershipInfoResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getDirectoryId());
        }
        return resp;
    }

    /**
     * Get data node IP list
     *
     * @return a list of data node IPs
     *
     * @throws ObjectControllerException
     */
    public List<String> getDataNodes() throws ObjectControllerException {
        try {
            // The time is read once, before the lock is taken. It is reused for the inner check
            // and as the new refresh stamp.
            long curTime = System.nanoTime();
            // Refreshes when the list is empty or the last refresh is over 30 seconds old. For
            // example, with the last refresh at t=100 s, a call at t=131 s sees 31 s > 30 s and
            // asks the coordinator, while a call at t=120 s returns the cached list. If the
            // coordinator reports no services, the list stays empty and every later call queries
            // again.
            if (dataNodesIpList.size() == 0 ||
                curTime - lastCoordinatorLocateServiceTime > MAX_LOCATE_SERVICE_FREQ_NANO) {
                // acquire coordinator to locate node ips
                synchronized (dataNodesIpList) {
                    // check again in case another thread may have updated the dataNodesIpList
                    if (dataNodesIpList.size() == 0 ||
                        curTime - lastCoordinatorLocateServiceTime > MAX_LOCATE_SERVICE_FREQ_NANO) {
                        // Service name and version are fixed, so only instances registered as
                        // "blobsvc" version "1" count as data nodes.
                        String serviceName = "blobsvc";
                        String serviceVersion = "1";
                        log.info(serviceName);
                        // Asks the coordinator for all matching instances, with both remaining
                        // arguments null.
                        List<Service> services = coordinator.locateAllServices(serviceName, serviceVersion, null, null);
                        List<String> ips = new ArrayList<>();

                        Iterator<Service> iterator = services.iterator();
                        while (iterator.hasNext()) {
                            Service service = iterator.next();
                            String id = service.getId();
                            // The IP is the second '-'-separated field of the service id; an id
                            // "x-y-z" yields "y". An id with no '-' makes items[1] throw
                            // ArrayIndexOutOfBoundsException. The outer catch turns that into
                            // ERROR_INTERNAL, and the old list and stamp stay in place.
                            String[] items = id.split("-");
                            log.info(items[1]);
                            ips.add(items[1]);
                        }

                        // The stamp and the list are written only after every service has been
                        // parsed, so a failed refresh leaves both unchanged. The stamp is
                        // volatile, so the unlocked outer check in other threads reads its latest
                        // value.
                        lastCoordinatorLocateServiceTime = curTime;
                        dataNodesIpList = ips;
                    }
                }
            }
            // Returns the shared list itself, not a copy; a later refresh replaces the field and
            // leaves this list as it was.
            return dataNodesIpList;
        } catch (Exception e) {
            // Any exception, whether from the coordinator or from id parsing, is logged with its
            // stack trace and rethrown as ERROR_INTERNAL with the original as cause.
            log.error("getDataNodes() failed with exception ", e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e);
        }
    }


    /*
     * This is an aggregated query. If level 2 is the highest level of the requested types,
     * ZK is queried as well; all data nodes are always queried.
     */
    public GetOwnershipInfoForTypesResponse getOwnershipInfoForTypes(GetOwnershipInfoForTypesRequest req)
            throws ObjectControllerException {
        GetOwnershipInfoForTypesResponse resp;
        List<OwnershipInfoRecord> result = new ArrayList<>();

        // highLevel is the largest high level over the requested types. For example, types whose
        // (low, high) pairs are (1,1) and (1,2) give 2. Starting from 0 means an empty type list
        // gives 0, so ZK is skipped and only the nodes are asked.
        int highLevel = 0;
        for (String type : req.getTypeList()) {
            Pair<Integer, Integer> lowHighLevel = DirectoryKeyHandler.getLowHighLevelForDirectoryType(DirectoryType.getTypeFromString(type));
            highLevel = Math.max(highLevel, lowHighLevel.getRight());
        }

        // if level 2 is involved, query ZK
        if (highLevel == 2) {
            // Only a highest level of exactly 2 adds ZK records, and they are placed ahead of the
            // node results. A highest level of 3 does not query ZK here.
            result.addAll(ownershipZkClient.getOwnershipInfoForTypes(req.getTypeList()));
        }

        // query all Ats nodes to collect result
        List<String> serverIpList = getDataNodes();
        // Nodes are queried one after another, each with up to the five-minute timeout. The first
        // node that fails throws and discards everything collected so far. Results are appended as
        // they come, and records reported both by ZK and by a node, or by several nodes, are not
        // merged.
        for (String serverIp : serverIpList) {
            resp = getOwnershipInfoForTypes(serverIp, req);
            result.addAll(resp.getOwnershipInfoList());
        }

        // The combined response is always SUCCESS, because every failure above has already thrown.
        resp = ClientRmMessagesHandler.constructGetOwnershipInfoForTypesResponse(result, RmOperationStatus.SUCCESS);
        return resp;
    }

    /**
     * Per-node query sent straight to serverIp through the PR_DIRECTORY host overload, with no
     * directory key in the header. Its error messages name no directory, because one request
     * covers whole types, not a single directory.
     */
    private GetOwnershipInfoForTypesResponse getOwnershipInfoForTypes(String serverIp,
            GetOwnershipInfoForTypesRequest req) throws ObjectControllerException {
        GetOwnershipInfoForTypesResponse resp;
        // set timeout to 5 minutes
        FileOperationsPayload response = communicate(serverIp, req.toByteString(),
                CommandType.REQUEST_GET_OWNERSHIP_INFO_FOR_TYPES, RM_DEFAULT_TIMEOUT_MILLIS);
        try {
            resp = GetOwnershipInfoForTypesResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error");
        }
        return resp;
    }


    public UpdateOwnershipInfoResponse updateOwnershipInfo(UpdateOwnershipInfoRequest req,
            URI vPool, int level) throws ObjectControllerException {
        UpdateOwnershipInfoResponse resp;
        // At level 3 the expected owner is always passed. Each optional field (expected ZK epoch,
        // new owner, ZK epoch, version, creation-completed) is passed as null when the request
        // does not set it. Protobuf getters return 0, false or empty for unset fields, so the hasX
        // checks keep such defaults from being passed as real values.
        if (level == 3) {
            // isUpdated starts false and is handed to ownershipZkClient as an out-parameter. Its
            // final value is copied into the response, so a SUCCESS status alone does not say
            // whether the record changed.
            MutableBoolean isUpdated = new MutableBoolean(false);
            OwnershipInfoRecord resultOwnershipInfo =
                    ownershipZkClient.updateOwnershipInfo(
                           req.getDirectoryType(),
                           req.getDirectoryId(),
                           req.getExpectedOwner(),
                           req.hasExpectedZkEpoch() ? req.getExpectedZkEpoch() : null,
                           req.hasNewOwner() ? req.getNewOwner() : null,
                           req.hasZkEpoch() ? req.getZkEpoch() : null,
                           req.hasVersion() ? req.getVersion() : null,
                           req.hasCreationCompleted() ? req.getCreationCompleted() : null,
                           isUpdated);
            resp = ClientRmMessagesHandler.constructUpdateOwnershipInfoResponse(
                                                               resultOwnershipInfo,
                                                               RmOperationStatus.SUCCESS,
                                                               isUpdated.booleanValue());
            return resp;
        }

        // Levels other than 3 send the whole request to the record manager under
        // DIRECTORYTABLE_OWNER. There, whether the record changed is whatever the parsed response
        // says.
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_OWNER,
                CommandType.REQUEST_UPDATE_OWNERSHIP_INFO);
        try {
            resp = UpdateOwnershipInfoResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getDirectoryId());
        }
        return resp;
    }

    /**
     * Reads the directory's index format version under the record key with the five-minute default
     * timeout. A parse failure throws without logging the directory id.
     */
    public GetIndexFormatVersionResponse getIndexFormatVersion(GetIndexFormatVersionRequest req,
            URI vPool, int level) throws ObjectControllerException {
        GetIndexFormatVersionResponse resp;
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_GET_INDEX_FORMAT_VERSION);
        try {
            resp = GetIndexFormatVersionResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getDirectoryId());
        }
        return resp;
    }

    /**
     * Writes the index format version under the record key. Any non-success status throws, with
     * the directory id in the message.
     */
    public SetIndexFormatVersionResponse setIndexFormatVersion(SetIndexFormatVersionRequest req,
            URI vPool, int level) throws ObjectControllerException {
        SetIndexFormatVersionResponse resp;
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_SET_INDEX_FORMAT_VERSION);
        try {
            resp = SetIndexFormatVersionResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getDirectoryId());
        }
        return resp;
    }

    public ReconfigurationMsg.ReplicationGroupReconfigResponse insertReconfigTask(ReconfigurationMsg.ReplicationGroupReconfigRequest req)
            throws ObjectControllerException {
        // The cache entry is refreshed before it is read, so the owner IP and port used below
        // reflect the latest ownership data the cache could fetch. Reading first would risk
        // sending to an earlier owner.
        dtCache.updateOwnershipInfoForDirectory(URI.create(req.getDirectoryId()));
        DirectoryOwnershipRecord record = dtCache.getDirectoryOwnershipRecord(URI.create(req.getDirectoryId()));
        // Sent straight to the owner's IP and port, not routed by directory key, so no key is
        // built and no retry-and-update send is involved.
        FileOperationsPayload response = communicate(record.getOwnerIp(), record.getOwnerPort(), req.toByteString(),
                CommandType.REQUEST_REPGROUP_RECONFIG);

        ReconfigurationMsg.ReplicationGroupReconfigResponse resp;

        try {
            resp = ReconfigurationMsg.ReplicationGroupReconfigResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    pbe, "invalid response format");
        }

        // Reconfiguration replies use ReconfigurationMsg.ReconfigStatus, not RmOperationStatus. A
        // failure is therefore reported as ERROR_INTERNAL, with the directory id, the reply's
        // request id and the status name in the message.
        if (resp.getStatus() != ReconfigurationMsg.ReconfigStatus.SUCCESS) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "insertReconfigTask for %s failed, request id %s, status %s", req.getDirectoryId(), response.getRequestId(), resp.getStatus().toString());
        }

        return resp;
    }

    /**
     * The directory id comes from the marker key's DT id. An empty id is rejected with
     * IllegalArgumentException before anything is sent. The caller's timeout is forwarded, so a
     * value of zero or less means the routing layer's default.
     */
    public InsertRemoteBTreeMarkerResponse insertRemoteBTreeMarker(InsertRemoteBTreeMarkerRequest req,
            URI vPool, int level, long timeoutMillis) throws ObjectControllerException {
        InsertRemoteBTreeMarkerResponse resp;
        String directoryId = req.getKey().getDtId();
        Preconditions.checkArgument(directoryId != null && !directoryId.isEmpty());

        FileOperationsPayload response = communicate(directoryId, req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_INSERT_REMOTE_BTREE_MARKER, timeoutMillis);
        try {
            resp = InsertRemoteBTreeMarkerResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, key {}", req.getKey());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    pbe, "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getKey());
        }
        return resp;
    }

    /**
     * Asks for the next checker marker position under the record key with the five-minute default
     * timeout. It returns the parsed response only on SUCCESS.
     */
    public GetNextCheckerMarkerPositionResponse getNextCheckerMarkerPosition(GetNextCheckerMarkerPositionRequest req,
            URI vPool, int level) throws ObjectControllerException {
        GetNextCheckerMarkerPositionResponse resp;
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_GET_NEXT_CHECKER_MARKER_POSITION);
        try {
            resp = GetNextCheckerMarkerPositionResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getDirectoryId());
        }
        return resp;
    }

    /**
     * Sends a state transition request for index recovery. Both the directory id and the zone are
     * logged on a parse failure and included in the error message.
     */
    public IndexRecoveryStateTransitionResponse indexRecoveryStateTransition(IndexRecoveryStateTransitionRequest req,
            URI vPool, int level) throws ObjectControllerException {
        IndexRecoveryStateTransitionResponse resp;
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_INDEX_RECOVERY_STATE_TRANSITION);
        try {
            resp = IndexRecoveryStateTransitionResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {} zone {}", req.getDirectoryId(), req.getZone());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s %s", req.getDirectoryId(), req.getZone());
        }
        return resp;
    }

    /**
     * Fetches the index recovery tracker for the directory and zone named in the request, routed
     * by directory id at the caller's level under the record key.
     */
    public GetIndexRecoveryTrackerResponse getIndexRecoveryTracker(GetIndexRecoveryTrackerRequest req,
            URI vPool, int level) throws ObjectControllerException {
        GetIndexRecoveryTrackerResponse resp;
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_GET_INDEX_RECOVERY_TRACKER);
        try {
            resp = GetIndexRecoveryTrackerResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {} zone {}", req.getDirectoryId(), req.getZone());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s %s", req.getDirectoryId(), req.getZone());
        }
        return resp;
    }

    /**
     * Inserts a recovery point. It uses the same routing, five-minute default timeout and
     * zone-aware error messages as the other index recovery calls.
     */
    public InsertRecoveryPointResponse insertRecoveryPoint(InsertRecoveryPointRequest req,
            URI vPool, int level) throws ObjectControllerException {
        InsertRecoveryPointResponse resp;
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_INSERT_RECOVERY_POINT);
        try {
            resp = InsertRecoveryPointResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {} zone {}", req.getDirectoryId(), req.getZone());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s %s", req.getDirectoryId(), req.getZone());
        }
        return resp;
    }

    /**
     * Asks the record manager to clean up B+ trees for the directory. Any non-success status is
     * mapped to a controller error that names the directory and the zone.
     */
    public CleanUpBPlusTreesResponse cleanUpBPlusTrees(CleanUpBPlusTreesRequest req,
            URI vPool, int level) throws ObjectControllerException {
        CleanUpBPlusTreesResponse resp;
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_CLEAN_UP_BPLUS_TREES);
        try {
            resp = CleanUpBPlusTreesResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {} zone {}", req.getDirectoryId(), req.getZone());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s %s", req.getDirectoryId(), req.getZone());
        }
        return resp;
    }

    public DirectoryQueryBootstrapStatusResponse queryDTBootstrapStatus(DirectoryQueryBootstrapStatusRequest req,
            URI vPool) throws ObjectControllerException {
        // The level is fixed at 1 for every caller, so the key is always built for level 1 of the
        // request's directory id.
        final int FIXED_LEVEL = 1;
        DirectoryQueryBootstrapStatusResponse resp;
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, FIXED_LEVEL, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_DT_BOOTSTRAP_QUERY);
        try {
            resp = DirectoryQueryBootstrapStatusResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, {}", req.getDirectoryId(), req.getDstZone(),
                    req.getSrcZone(), req.getRgID(), req.getCos());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        // A non-success status is logged before the throw. The exception message then lists the
        // directory id, the destination and source zones, the replication group id and the CoS.
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            log.error("queryDTBootstrapStatus error, status {}", resp.getStatus());
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s %s %s %s %s",
                    req.getDirectoryId(), req.getDstZone(), req.getSrcZone(), req.getRgID(), req.getCos());
        }
        return resp;
    }

    /**
     * Returns zoneScanner's current zone unchanged; no request is sent.
     */
    public URI getCurrentZone() {
        return zoneScanner.getCurrentZone();
    }

    /**
     * Fetches the last journal region for the directory, with the zone added to errors. It uses
     * the five-minute default timeout.
     */
    public LastRegionResponse getLastJournalRegion(LastRegionRequest req,
            URI vPool, int level) throws ObjectControllerException {
        LastRegionResponse resp;
        FileOperationsPayload response = communicate(req.getDirectoryId(), req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_GET_LAST_JOURNAL_REGION);
        try {
            resp = LastRegionResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {} zone {}", req.getDirectoryId(), req.getZone());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s %s", req.getDirectoryId(), req.getZone());
        }
        return resp;
    }

    /**
     * Stores progress as a generic key-value entry under the CHUNK_REFERENCE_SCAN_PROGRESS key
     * type with REQUEST_INSERT_ENTRY. At level 2 this takes two round trips: the stored entry's
     * tag is read first and included in the insert. At other levels, or when no tagged entry
     * exists, the tag is null. Statuses here are DirectoryOperationStatus values, mapped through
     * DirectoryRecordsHandler.
     */
    public void insertChunkReferenceScanProgress(ChunkReferenceScanProgressIndexKey key,
            ChunkReferenceScanProgress value, URI vPool, int level) throws ObjectControllerException {
        DirectoryInsertKVResponse resp;
        String tag = retrieveChunkReferenceScanProgressTag(key, vPool, level);

        DirectoryRecords.DirectoryInsertKVRequest request = DirectoryRecordsHandler.constructInsertKVRequest(
                key.getSchemaKey(), value.toByteString(), true, null, tag);
        // Routing uses the key's own DT id and the chunk-reference-scan-progress key type, so this
        // entry is addressed separately from the directory table record key of the same id.
        FileOperationsPayload response = communicate(key.getDtId(), request.toByteString(),
                vPool, level, SchemaKeyType.CHUNK_REFERENCE_SCAN_PROGRESS,
                CommandType.REQUEST_INSERT_ENTRY);
        try {
            resp = DirectoryInsertKVResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", key.getDtId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        if (resp.getStatus() != DirectoryOperationStatus.SUCCESS) {
            throw new ObjectControllerException(DirectoryRecordsHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", key.getDtId());
        }
    }

    /**
     * Returns null only for ERROR_KEY_NOT_FOUND, and any other non-success status throws. That
     * throw sits inside the try, but it is not an InvalidProtocolBufferException, so it passes
     * through the catch unchanged.
     */
    private DirectoryRecords.DirectoryGetKVResponse retrieveChunkReferenceScanProgress(ChunkReferenceScanProgressIndexKey key,
            URI vPool, int level) throws ObjectControllerException {
        DirectoryRecords.DirectoryGetKVResponse resp;
        DirectoryGetKVRequest getRequest = DirectoryRecordsHandler.constructGetKVRequest(key.getSchemaKey());
        FileOperationsPayload response = communicate(key.getDtId(), getRequest.toByteString(),
                vPool, level, SchemaKeyType.CHUNK_REFERENCE_SCAN_PROGRESS,
                CommandType.REQUEST_GET_ENTRY);
        try {
            resp = DirectoryGetKVResponse.parseFrom(response.getPayload());
            if (resp.getStatus() == DirectoryOperationStatus.ERROR_KEY_NOT_FOUND) {
                // Entry not found, just return null;
                return null;
            } else if (resp.getStatus() != DirectoryOperationStatus.SUCCESS) {
                throw new ObjectControllerException(DirectoryRecordsHandler.convertToControllerError(resp.getStatus()),
                        "record manager returns error %s", key.getDtId());
            }
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", key.getDtId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }
        return resp;
    }

    private String retrieveChunkReferenceScanProgressTag(ChunkReferenceScanProgressIndexKey key, URI vPool, int level)
            throws ObjectControllerException {
        // Only at level 2 is the stored entry's tag looked up and sent along with the request.
        if (level == 2) {
            DirectoryRecords.DirectoryGetKVResponse resp = retrieveChunkReferenceScanProgress(key, vPool, level);
            // A missing entry (null response) and an entry without a tag both yield null, so the
            // first write of a key at level 2 sends no tag.
            if (resp != null && resp.hasTag()) {
                return resp.getTag();
            }
        }
        return null;
    }

    /**
     * Returns the raw stored value bytes, or null when the key is absent; parsing them into
     * ChunkReferenceScanProgress is left to the caller. It is a single round trip with no tag
     * lookup.
     */
    public ByteString getChunkReferenceScanProgress(ChunkReferenceScanProgressIndexKey key, URI vPool, int level)
            throws ObjectControllerException {
        DirectoryRecords.DirectoryGetKVResponse resp = retrieveChunkReferenceScanProgress(key, vPool, level);
        if (resp != null) {
            return resp.getEntry().getValue();
        }
        return null;
    }

    public void removeChunkReferenceScanProgress(ChunkReferenceScanProgressIndexKey key, URI vPool, int level)
            throws ObjectControllerException {
        DirectoryRemoveKVResponse resp;
        // At level 2 the current tag is read first and placed in the remove request, just as
        // insertChunkReferenceScanProgress does, so the remove costs two round trips there.
        String tag = retrieveChunkReferenceScanProgressTag(key, vPool, level);
        DirectoryRemoveKVRequest removeRequest = DirectoryRecordsHandler.constructRemoveKVRequest(key.getSchemaKey(), tag);
        FileOperationsPayload response = communicate(key.getDtId(), removeRequest.toByteString(),
                vPool, level, SchemaKeyType.CHUNK_REFERENCE_SCAN_PROGRESS,
                CommandType.REQUEST_REMOVE_ENTRY);
        try {
            resp = DirectoryRemoveKVResponse.parseFrom(response.getPayload());
            // Removing is idempotent. ERROR_KEY_NOT_FOUND counts as success, so removing a missing
            // key twice returns normally both times, and only other statuses throw.
            switch (resp.getStatus()) {
                case SUCCESS:
                case ERROR_KEY_NOT_FOUND: {
                    // Don't complain if we didn't find an entry to remove.
                    break;
                }
                default: {
                    throw new ObjectControllerException(DirectoryRecordsHandler.convertToControllerError(resp.getStatus()),
                            "record manager returns error %s", key.getDtId());
                }
            }
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", key.getDtId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    "invalid response format");
        }

    }

    /**
     * Inserts an OB B-tree metering collector marker, routed by the marker key's DT id under the
     * record key. An empty id is rejected with IllegalArgumentException before sending, and the
     * caller's timeout follows communicate's rule for zero or negative values.
     */
    public InsertOBBTreeMeteringCollectorMarkerResponse insertOBBTreeMeteringCollectorMarker(InsertOBBTreeMeteringCollectorMarkerRequest req,
            URI vPool, int level, long timeoutMillis) throws ObjectControllerException {
        InsertOBBTreeMeteringCollectorMarkerResponse resp;
        String directoryId = req.getKey().getDtId();
        Preconditions.checkArgument(directoryId != null && !directoryId.isEmpty());

        FileOperationsPayload response = communicate(directoryId, req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_INSERT_OBMETERCOLLECTOR_BTREE_MARKER, timeoutMillis);
        try {
            resp = InsertOBBTreeMeteringCollectorMarkerResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, key {}", req.getKey());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    pbe, "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getKey());
        }
        return resp;
    }

    /**
     * Removes the OB B-tree metering collector marker, with the same id check and routing as the
     * insert. Unlike removeChunkReferenceScanProgress, any non-SUCCESS status throws, including
     * when nothing was found to remove.
     */
    public RemoveOBBTreeMeteringCollectorMarkerResponse removeOBBTreeMeteringCollectorMarker(RemoveOBBTreeMeteringCollectorMarkerRequest req,
            URI vPool, int level, long timeoutMillis) throws ObjectControllerException {
        RemoveOBBTreeMeteringCollectorMarkerResponse resp;
        String directoryId = req.getKey().getDtId();
        Preconditions.checkArgument(directoryId != null && !directoryId.isEmpty());

        FileOperationsPayload response = communicate(directoryId, req.toByteString(),
                vPool, level, SchemaKeyType.DIRECTORYTABLE_RECORD,
                CommandType.REQUEST_REMOVE_OBMETERCOLLECTOR_BTREE_MARKER, timeoutMillis);
        try {
            resp = RemoveOBBTreeMeteringCollectorMarkerResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, key {}", req.getKey());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    pbe, "invalid response format");
        }
        if (resp.getStatus() != RmOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ClientRmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "record manager returns error %s", req.getKey());
        }
        return resp;
    }
}
