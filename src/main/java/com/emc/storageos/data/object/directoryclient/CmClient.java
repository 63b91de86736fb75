/*
 * Sends chunk, block, geo-replication and directory-table key/value requests to the node that owns
 * the matching directory, and turns each reply into a protobuf response or an
 * ObjectControllerException. Most public methods serialize a protobuf request and hand it to the
 * core communicate method. That method builds a DirectoryKey from the virtual pool, schema key
 * type, chunk id and level, wraps the bytes in a FileOperationsPayload and sends it through
 * routingClientBase with retry and ownership update. The caller then parses the reply payload and
 * checks its status. The ERCA heartbeat and the reconfiguration task skip directory routing and go
 * to an explicit IP and port. Three chunk-table methods build their payload from a directory key
 * they are given or derive from a CT id. Each call makes its own request id, so the only shared
 * state is the two injected collaborators.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryInsertKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryInsertKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperationStatus;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryRemoveKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryRemoveKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecord;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.ownership.impl.OwnershipUtil;
import com.emc.storageos.data.object.types.ChunkGcScanStatusIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkCreateRequest;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkCreateResponse;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkDeleteRequest;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkDeleteResponse;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkInfo;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkOperationStatus;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkQueryRequest;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkQueryResponse;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkSealLeaseExtendRequest;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkSealLeaseExtendResponse;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkSealRequest;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkSealResponse;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkTableGetCounterRequest;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkTableGetCounterResponse;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ClientEcEncodeCompletionRequest;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ClientEcEncodeCompletionResponse;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.CommitGeoCopyResponse;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ERCAHeartBeatRequest;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ERCAHeartBeatResponse;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.GetChunkGcProgressRequest;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ListChunkGcScanStatusRequest;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ListChunkGcScanStatusResponse;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ReportBlockErrorRequest;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ReportBlockErrorResponse;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.SetChunkStatusRequest;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.SetChunkStatusResponse;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessagesHandler;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockOperationStatus;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockReferenceConfirmRequest;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockReferenceConfirmResponse;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockStatusReport;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockStatusUpdateRequest;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockStatusUpdateResponse;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.MaintenanceQueryRequest;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.MaintenanceQueryResponse;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessagesHandler;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg.ReconfigStatus;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg.ReplicationGroupReconfigRequest;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg.ReplicationGroupReconfigResponse;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

import static com.emc.storageos.data.object.exception.ObjectControllerException.Error.ERROR_CHUNK_MANAGER_INTERNAL;
import static com.emc.storageos.data.object.exception.ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL;
import static com.emc.storageos.data.object.exception.ObjectControllerException.Error.ERROR_INTERNAL;

/**
 * Holds no per-call state; every method builds a fresh request id and payload, so the two injected
 * fields must be set before any method is called. Failures reach callers as
 * ObjectControllerException, except the precondition checks, which throw before anything is sent.
 */
public class CmClient {
    private static final ViprLogger log = ViprLoggerFactory.getLogger(CmClient.class);
    @Autowired
    private DirectoryOwnershipRecordMap dtCache;
    @Autowired
    private RoutingClientBase routingClientBase;

    /**
     * Chunk-keyed overload with no caller id and a caller-chosen timeout; a timeout of zero or
     * less falls through to the send without an explicit timeout.
     */
    private FileOperationsPayload communicate(String chunkId, byte[] req, URI vPool, int level,
            CommandType type, long timeoutMillis) throws ObjectControllerException {
        return communicate(SchemaKeyType.CHUNK, chunkId, req, vPool, level, type, null, timeoutMillis);
    }

    /**
     * Adds a schema key type and caller id while keeping retry on failure enabled, because it
     * passes false for noRetryOnFailure.
     */
    private FileOperationsPayload communicate(SchemaKeyType keyType, String chunkId, byte[] req, URI vPool, int level,
            CommandType type, String callerId, long timeoutMillis) throws ObjectControllerException {
        return communicate(keyType, chunkId, req, vPool, level, type, callerId, timeoutMillis, false);
    }

    /**
     * Core routed send: builds the directory key, builds the payload, optionally stamps the caller
     * id, and sends with retry and ownership update. For example, the overloads that pass -1L take
     * the send path with no explicit timeout, while a value such as 5000 selects the timed send.
     * Errors from the send are logged with the chunk and request ids and rethrown unchanged.
     */
    private FileOperationsPayload communicate(SchemaKeyType keyType, String chunkId, byte[] req, URI vPool, int level,
            CommandType type, String callerId, long timeoutMillis, boolean noRetryOnFailure) throws ObjectControllerException {
        FileOperationsPayload request;
        FileOperationsPayload response;
        // A fresh request id per call is logged with the chunk id so the exchange can be matched
        // in logs. The same id is reported later in failure messages through
        // response.getRequestId().
        String requestId = routingClientBase.generateRequestId();
        log.debug("chunkId {} requestId {}", chunkId, requestId);
        // The key type is an input to the key, so the same chunk id can be addressed as CHUNK,
        // BTREE_REFERENCE or CHUNK_GC_SCAN_STATUS depending on which overload the caller used.
        DirectoryKey directoryKey = routingClientBase.directoryKeyHandler.buildDirectoryKey(vPool, keyType, chunkId, level);
        // The payload header carries the key's CoS, type, hash and level next to the opaque
        // request bytes and this node's listen port. It also carries the noRetryOnFailure flag,
        // which is false on every path except checkChunkReplication.
        request = FileOperationsPayloadsHandler.constructFileOperationsPayload(type,
                requestId, directoryKey.getCoS().toString(), directoryKey.getType().toString(),
                directoryKey.getKeyHash(),
                directoryKey.getLevel(), req, routingClientBase.getListenPort(),
                noRetryOnFailure);
        // Only sealChunk passes a caller id through; every other path passes null, so the payload
        // is left as built.
        if (callerId != null) {
            request = FileOperationsPayloadsHandler.setCallerId(request, callerId);
        }
        try {
            // Zero and negative timeouts both mean the routing client's own default; there is no
            // separate "no wait" case.
            if (timeoutMillis <= 0) {
                response = routingClientBase
                        .sendAndWaitForResponseWithRetryAndUpdate(directoryKey, request);
            } else {
                response = routingClientBase
                        .sendAndWaitForResponseWithRetryAndUpdate(directoryKey, request, timeoutMillis);
            }
        } catch (ObjectControllerException  e) {
            log.error("error when communicate for chunk {}, requestID {}, ", chunkId, request.getRequestId(), e);
            throw e;
        }
        return response;
    }

    /**
     * Chunk-keyed overload with the default timeout, signalled by -1L, and retry on failure
     * enabled.
     */
    private FileOperationsPayload communicate(String chunkId, byte[] req, URI vPool, int level,
            CommandType type) throws ObjectControllerException {
        return communicate(SchemaKeyType.CHUNK, chunkId, req, vPool, level, type, null, -1L);
    }

    /**
     * Same as the default-timeout chunk overload but lets the caller disable retry on failure;
     * checkChunkReplication is the only caller and passes true.
     */
    private FileOperationsPayload communicate(String chunkId, byte[] req, URI vPool, int level,
            CommandType type, boolean noRetryOnFailure) throws ObjectControllerException {
        return communicate(SchemaKeyType.CHUNK, chunkId, req, vPool, level, type, null, -1L, noRetryOnFailure);
    }

    /**
     * Routes under the BTREE_REFERENCE key type with the default timeout. Used by the four btree
     * reference methods, whose chunkId argument selects the target directory while the key itself
     * travels inside the request bytes.
     */
    private FileOperationsPayload communicateBtreeRef(String chunkId, byte[] req, URI vPool, int level,
            CommandType type) throws ObjectControllerException {
        return communicate(SchemaKeyType.BTREE_REFERENCE, chunkId, req, vPool, level, type, null, -1L);
    }

    /**
     * Builds the same CHUNK directory key that the routed send would use for this chunk, without
     * sending anything.
     */
    public DirectoryKey getDirectoryKeyForChunk(String chunkId, URI vPool, int level) throws ObjectControllerException {
        DirectoryKey directoryKey = routingClientBase.directoryKeyHandler.buildDirectoryKey(vPool, SchemaKeyType.CHUNK, chunkId, level);
        return directoryKey;
    }

    /**
     * Resolves the chunk's CHUNK directory key, then asks the routing client for that directory's
     * ownership record. It returns whatever getOwnerIpAndPort yields, typed as Object.
     */
    public Object getChunkOwner(String chunkId, URI vPool, int level)
            throws ObjectControllerException {
        DirectoryKey directoryKey = getDirectoryKeyForChunk(chunkId, vPool, level);
        return routingClientBase.getDirectoryOwnershipRecord(directoryKey).getOwnerIpAndPort();
    }

    /**
     * Creates a chunk with a caller-chosen timeout; zero or less means the default. An unparsable
     * reply becomes ERROR_DIRECTORYTABLE_INTERNAL. Any status other than SUCCESS is mapped to a
     * controller error by ClientCmMessagesHandler, with the request id and responding server IP in
     * the message.
     */
    public ChunkCreateResponse createChunk(ChunkCreateRequest req, URI vPool, int level, long timeoutMillis)
            throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool, level,
                CommandType.REQUEST_CREATE_CHUNK, timeoutMillis);
        ChunkCreateResponse resp;
        try {
            resp = ChunkCreateResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }
        if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "create chunk %s failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Deletes a chunk with the default timeout. Only SUCCESS returns; every other status,
     * including one that might mean the chunk is already gone, throws.
     */
    public ChunkDeleteResponse deleteChunk(ChunkDeleteRequest req, URI vPool, int level)
            throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool, level,
                CommandType.REQUEST_DELETE_CHUNK);
        ChunkDeleteResponse resp;
        try {
            resp = ChunkDeleteResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }
        if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "delete chunk %s failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Seals a chunk with a caller id and a timeout, where zero or less means the default. Because
     * ERROR_ALREADY_DELETING comes back as a normal response, callers must inspect
     * resp.getStatus() and cannot assume a returned response means the chunk was sealed.
     */
    public ChunkSealResponse sealChunk(ChunkSealRequest req, URI vPool, int level, String callerId, long timeoutMilli)
            throws ObjectControllerException {
        FileOperationsPayload response = communicate(SchemaKeyType.CHUNK, req.getChunkId(), req.toByteArray(),
                vPool, level,
                CommandType.REQUEST_SEAL_CHUNK, callerId, timeoutMilli);
        ChunkSealResponse resp;
        try {
            resp = ChunkSealResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }

        // A chunk that is already being deleted is returned as is instead of failing the seal
        if (resp.getStatus() == ChunkOperationStatus.ERROR_ALREADY_DELETING) {
            log.debug("Chunk {} is already being deleted when client seal request was processed", req.getChunkId());
            return resp;
        } else if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "seal chunk %s failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Routes at level 1 whatever level the chunk is at, since no level parameter exists; only
     * SUCCESS returns.
     */
    public ClientEcEncodeCompletionResponse completeClientEcEncode(ClientEcEncodeCompletionRequest req, URI vPool)
            throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool,
                1, CommandType.REQUEST_CLIENT_EC_COMPLETE);
        ClientEcEncodeCompletionResponse resp;
        try {
            resp = ClientEcEncodeCompletionResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }

        if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "client complete ec encode for chunk %s failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Bypasses directory routing and sends straight to the given server IP and port, so the routed
     * retry-and-update path is not used. The reply status is not checked here; the parsed response
     * is returned for the caller to judge. A parse failure is reported as ERROR_INTERNAL.
     */
    public ERCAHeartBeatResponse sendERCAHeartBeatToCM(ERCAHeartBeatRequest req, String serverIp, int serverPort)
            throws ObjectControllerException {
        FileOperationsPayload response = communicate(serverIp, serverPort, req.toByteArray(),
                CommandType.REQUEST_ERCA_HEARTBEAT);
        try {
            ERCAHeartBeatResponse resp = ERCAHeartBeatResponse.parseFrom(response.getPayload());
            return resp;
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, serverIp " + serverIp, pbe);
            throw new ObjectControllerException(ERROR_INTERNAL, pbe, "invalid response format");
        }
    }

    /**
     * Returns only the embedded ChunkInfo. It throws when the status is not SUCCESS and also when
     * the status is SUCCESS but no chunk info is present; in that second case the SUCCESS status
     * itself is what gets passed to the error converter.
     */
    public ChunkInfo queryChunk(ChunkQueryRequest req, URI vPool, int level, long timeoutMilli)
            throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool,
                level, CommandType.REQUEST_QUERY_CHUNK, timeoutMilli);
        ChunkQueryResponse resp;
        try {
            resp = ChunkQueryResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId %s", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }
        // Both conditions share one throw, so a reply that lacks chunk info cannot be told apart
        // from a failure status by exception type alone, only by the status in the message.
        if (resp.getStatus() != ChunkOperationStatus.SUCCESS || !resp.hasChunkInfo()) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "query chunk %s failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp.getChunkInfo();
    }

    /**
     * Inserts a btree reference entry. The separate chunkId only picks the BTREE_REFERENCE
     * directory to route to. Directory-table statuses are mapped through DirectoryRecordsHandler
     * rather than the chunk-manager converter.
     */
    public DirectoryInsertKVResponse insertBtreeRef(DirectoryInsertKVRequest req, String chunkId, URI vPool, int level) throws ObjectControllerException {
        FileOperationsPayload response = communicateBtreeRef(chunkId, req.toByteArray(), vPool, level,
                CommandType.REQUEST_INSERT_ENTRY);
        DirectoryInsertKVResponse resp;
        try {
            resp = DirectoryInsertKVResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId %s", chunkId);
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }
        if (resp.getStatus() != DirectoryOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    DirectoryRecordsHandler.convertToControllerError(resp.getStatus()),
                    "insert btree ref failed for chunk %s, request id %s, serverIp %s, status %s",
                    chunkId, response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Reads a btree reference entry; any status other than SUCCESS throws, so a missing key
     * surfaces as an exception here, unlike listBtreeRef.
     */
    public DirectoryGetKVResponse getBtreeRef(DirectoryGetKVRequest req, String chunkId, URI vPool,
            int level)
            throws ObjectControllerException {
        FileOperationsPayload response = communicateBtreeRef(chunkId, req.toByteArray(), vPool, level,
                CommandType.REQUEST_GET_ENTRY);
        DirectoryGetKVResponse resp;
        try {
            resp = DirectoryGetKVResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId %s", chunkId);
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }
        if (resp.getStatus() != DirectoryOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    DirectoryRecordsHandler.convertToControllerError(resp.getStatus()),
                    "get btree ref failed to chunk %s, request id %s, serverIp %s, status %s",
                    chunkId, response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Removes a btree reference entry. The failure message names the request's schema key instead
     * of the routing chunk id, which helps when several references share one chunk.
     */
    public DirectoryRemoveKVResponse removeBtreeRef(DirectoryRemoveKVRequest req, String chunkId, URI vPool, int level)
            throws ObjectControllerException {
        FileOperationsPayload response = communicateBtreeRef(chunkId, req.toByteArray(), vPool, level,
                CommandType.REQUEST_REMOVE_ENTRY);
        DirectoryRemoveKVResponse resp;
        try {
            resp = DirectoryRemoveKVResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId %s", chunkId);
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }

        if (resp.getStatus() != DirectoryOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    DirectoryRecordsHandler.convertToControllerError(resp.getStatus()),
                    "remove reference %s failed, request id %s, serverIp %s, status %s",
                    req.getSchemaKey().toString(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Lists btree reference entries under the chunk's BTREE_REFERENCE directory.
     * ERROR_KEY_NOT_FOUND becomes a null return rather than an exception, so callers must
     * null-check; every other non-success status throws.
     */
    public DirectoryListKVResponse listBtreeRef(DirectoryListKVRequest req, String chunkId, URI vPool, int level)
            throws ObjectControllerException {
        FileOperationsPayload response = communicateBtreeRef(chunkId, req.toByteArray(), vPool, level,
                CommandType.REQUEST_LIST_ENTRY);
        DirectoryListKVResponse resp;
        try {
            resp = DirectoryListKVResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId %s", chunkId);
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }
        if (resp.getStatus() == DirectoryOperationStatus.ERROR_KEY_NOT_FOUND ) {
            // if no keys matched, return null
            return null;
        }
        // Only reached when the status was not ERROR_KEY_NOT_FOUND, so this check covers every
        // remaining failure.
        if (resp.getStatus() != DirectoryOperationStatus.SUCCESS ) {
            throw new ObjectControllerException(
                    DirectoryRecordsHandler.convertToControllerError(resp.getStatus()),
                    "query chunk %s failed, request id %s, serverIp %s, status %s",
                    chunkId, response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }
    
    /**
     * Extends a seal timeout lease with the default timeout. No status check is done: the parsed
     * response is paired with the IP of the server that answered, and the caller decides what the
     * status means.
     */
    public Pair<ChunkSealLeaseExtendResponse, String> extendChunkSealTimeoutLease(ChunkSealLeaseExtendRequest req,
            URI vPool, int level)
            throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool, level,
                CommandType.REQUEST_EXTEND_CHUNK_TIMEOUT_LEASE);
        ChunkSealLeaseExtendResponse resp;
        try {
            resp = ChunkSealLeaseExtendResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }

        // Pair order is response first, server IP second.
        return new Pair<>(resp, response.getServerIp());
    }

    /**
     * Sends an unsealed-chunk geo heartbeat routed by the chunk's directory; only SUCCESS returns.
     */
    public ClientCmMessages.GeoSendHeartBeatingResponse geoSendHeartBeating(ClientCmMessages.GeoSendHeartBeatingRequest req, URI vpool, int level)
            throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vpool, level, CommandType.REQUEST_UNSEALED_GEO_HEARTBEAT);
        ClientCmMessages.GeoSendHeartBeatingResponse resp;
        try {
            resp = ClientCmMessages.GeoSendHeartBeatingResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("Invalid response format for geo send heartbeating, chunkId {}", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }

        if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "send geo heart beating request %s failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Inserts a remote chunk record on the owner of this chunk's directory at the given level;
     * only SUCCESS returns.
     */
    public ClientCmMessages.ChunkInsertRemoteResponse insertRemoteChunk(
            ClientCmMessages.ChunkInsertRemoteRequest req, URI vPool, int level)
            throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool, level, CommandType.REQUEST_INSERT_REMOTE_CHUNK);
        ClientCmMessages.ChunkInsertRemoteResponse resp;
        try {
            resp = ClientCmMessages.ChunkInsertRemoteResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }

        if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "insert remote chunk %s failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Updates a remote chunk record; same routing and status handling as insertRemoteChunk.
     */
    public ClientCmMessages.ChunkUpdateRemoteResponse updateRemoteChunk(
            ClientCmMessages.ChunkUpdateRemoteRequest req, URI vPool, int level)
            throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool, level, CommandType.REQUEST_UPDATE_REMOTE_CHUNK);
        ClientCmMessages.ChunkUpdateRemoteResponse resp;
        try {
            resp = ClientCmMessages.ChunkUpdateRemoteResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }

        if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "update remote chunk %s failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Deletes a remote chunk record; same routing and status handling as insertRemoteChunk.
     */
    public ClientCmMessages.ChunkDeleteRemoteResponse deleteRemoteChunk(
            ClientCmMessages.ChunkDeleteRemoteRequest req, URI vPool, int level)
            throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool, level, CommandType.REQUEST_DELETE_REMOTE_CHUNK);
        ClientCmMessages.ChunkDeleteRemoteResponse resp;
        try {
            resp = ClientCmMessages.ChunkDeleteRemoteResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }

        if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "delete remote chunk %s failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Starts a geo copy for a sealed chunk. Unlike the unsealed variants,
     * ERROR_ALREADY_GEO_REPLICATED is treated as a failure here.
     */
    public ClientCmMessages.StartGeoCopyResponse startGeoCopy(
            ClientCmMessages.StartGeoCopyRequest req, URI vPool, int level)
            throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool, level,
                CommandType.REQUEST_GEO_START_COPY);
        ClientCmMessages.StartGeoCopyResponse resp;
        try {
            resp = ClientCmMessages.StartGeoCopyResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }

        if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "start geo copy for chunk %s failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Commits a geo copy and returns nothing, so a thrown exception is the only signal of failure.
     */
    public void commitGeoCopy(ClientCmMessages.CommitGeoCopyRequest req, URI vPool,
            int level) throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool, level,
                CommandType.REQUEST_GEO_COMMIT_COPY);
        CommitGeoCopyResponse resp;
        try {
            resp = CommitGeoCopyResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }

        if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "commit geo copy for chunk %s failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
    }

    /**
     * Starts an unsealed geo copy. ERROR_ALREADY_GEO_REPLICATED is accepted along with SUCCESS and
     * returned, so callers must read the status to tell the two apart.
     */
    public ClientCmMessages.StartUnsealedGeoCopyResponse startUnsealedGeoCopy(
            ClientCmMessages.StartUnsealedGeoCopyRequest req, URI vPool, int level)
            throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool, level,
                CommandType.REQUEST_UNSEALED_GEO_START_COPY);
        ClientCmMessages.StartUnsealedGeoCopyResponse resp;
        try {
            resp = ClientCmMessages.StartUnsealedGeoCopyResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }

        if (resp.getStatus() != ChunkOperationStatus.SUCCESS &&
                resp.getStatus() != ClientCmMessages.ChunkOperationStatus.ERROR_ALREADY_GEO_REPLICATED) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "start geo copy for chunk %s failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Commits one copied range of an unsealed chunk, accepting SUCCESS or
     * ERROR_ALREADY_GEO_REPLICATED. The failure message reads "start geo copy" even though this is
     * a range commit.
     */
    public ClientCmMessages.CommitUnsealedGeoCopyRangeResponse commitUnsealedGeoCopyRange(
            ClientCmMessages.CommitUnsealedGeoCopyRangeRequest req, URI vPool,
            int level) throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool, level,
                CommandType.REQUEST_UNSEALED_GEO_COMMIT_COPY_RANGE);
        ClientCmMessages.CommitUnsealedGeoCopyRangeResponse resp;
        try {
            resp = ClientCmMessages.CommitUnsealedGeoCopyRangeResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }

        if (resp.getStatus() != ChunkOperationStatus.SUCCESS &&
                resp.getStatus() != ClientCmMessages.ChunkOperationStatus.ERROR_ALREADY_GEO_REPLICATED) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "start geo copy for chunk %s failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Commits the unsealed geo copy and accepts three outcomes: SUCCESS,
     * ERROR_ALREADY_GEO_REPLICATED and ERROR_UNSEALED_TOO_MUCH_COPIES_FAILED. All three are
     * returned to the caller, who must branch on the status.
     */
    public ClientCmMessages.CommitUnsealedGeoCopyResponse commitUnsealedGeoCopy(
            ClientCmMessages.CommitUnsealedGeoCopyRequest req, URI vPool,
            int level) throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool, level,
                CommandType.REQUEST_UNSEALED_GEO_COMMIT_COPY);
        ClientCmMessages.CommitUnsealedGeoCopyResponse resp;
        try {
            resp = ClientCmMessages.CommitUnsealedGeoCopyResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }

        if (resp.getStatus() != ChunkOperationStatus.SUCCESS &&
                resp.getStatus() != ClientCmMessages.ChunkOperationStatus.ERROR_ALREADY_GEO_REPLICATED &&
                resp.getStatus() != ClientCmMessages.ChunkOperationStatus.ERROR_UNSEALED_TOO_MUCH_COPIES_FAILED)  {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "commit geo copy for chunk %s failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Removes a geo copy entry. The reply is parsed as a CommitGeoCopyResponse, and only SUCCESS
     * avoids an exception; nothing is returned.
     */
    public void removeGeoCopyEntry(ClientCmMessages.RemoveGeoCopyEntryRequest req, URI vPool,
            int level) throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool, level,
                CommandType.REQUEST_GEO_REMOVE_COPY_ENTRY);
        ClientCmMessages.CommitGeoCopyResponse resp;
        try {
            resp = ClientCmMessages.CommitGeoCopyResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }

        if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "remove geo copy for chunk %s failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
    }

    /**
     * Deletes the geo copy of a chunk routed by its directory; nothing is returned, and any status
     * but SUCCESS throws.
     */
    public void deleteGeoCopyChunk(ClientCmMessages.ChunkGeoDeleteRequest req,
            URI vPool, int level) throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool,
                level, CommandType.REQUEST_GEO_DELETE_CHUNK);
        ClientCmMessages.ChunkGeoDeleteResponse resp;
        try {
            resp = ClientCmMessages.ChunkGeoDeleteResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }

        if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "delete geo copy for chunk %s failed, request id %s, severIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
    }

    /**
     * Confirms a block reference using the block-operation status set. ERROR_NOT_REFERENCED is
     * returned like SUCCESS, so callers learn the answer from the status. Other failures are
     * mapped through CmSsmMessagesHandler.
     */
    public BlockReferenceConfirmResponse confirmReference(BlockReferenceConfirmRequest req, URI vPool, int level)
            throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool,
                level, CommandType.REQUEST_CONFIRM_BLOCK_REFERENCE);
        BlockReferenceConfirmResponse resp;
        try {
            resp = BlockReferenceConfirmResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }
        if (resp.getStatus() != BlockOperationStatus.SUCCESS &&
                resp.getStatus() != BlockOperationStatus.ERROR_NOT_REFERENCED) {
            throw new ObjectControllerException(
                    CmSsmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "confirm reference error for %s failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Reports a block error with a caller-chosen timeout, where zero or less means the default;
     * only SUCCESS returns.
     */
    public ReportBlockErrorResponse reportBlockError(ReportBlockErrorRequest req, URI vPool, int level,
            long timeoutMilli) throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool, level,
                CommandType.REQUEST_REPORT_BLOCK_ERROR, timeoutMilli);
        ReportBlockErrorResponse resp;
        try {
            resp = ReportBlockErrorResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }
        if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "report block error for %s failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Sends a batch of block status reports in one request. The reports list must be non-empty,
     * otherwise Preconditions throws IllegalArgumentException before anything is sent. The whole
     * batch is routed by the first report's chunk id: reports for chunks A and B both go to A's
     * owner.
     */
    public BlockStatusUpdateResponse updateBlockStatus(BlockStatusUpdateRequest req, URI vPool, int level)
            throws ObjectControllerException {
        List<BlockStatusReport> reports = req.getReportsList();
        // Checked first because the routing chunk id below is taken from the first report.
        Preconditions.checkArgument(!reports.isEmpty(), "no report in request");
        String chunkId = reports.get(0).getChunkId();
        FileOperationsPayload response = communicate(chunkId, req.toByteArray(), vPool, level,
                CommandType.REQUEST_BLOCK_STATUS_UPDATE);
        BlockStatusUpdateResponse resp;
        try {
            resp = BlockStatusUpdateResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {} etc", chunkId);
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }
        if (resp.getStatus() != BlockOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    CmSsmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "update block status error for %s etc failed, request id %s, serverIp %s, status %s",
                    chunkId, response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Sets a chunk's status. Any non-success reply becomes ERROR_INTERNAL instead of a
     * status-specific error, so callers cannot tell failure kinds apart by error code.
     */
    public SetChunkStatusResponse setChunkStatus(SetChunkStatusRequest req, URI vPool, int level)
            throws ObjectControllerException
    {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool, level,
                                                     CommandType.REQUEST_SET_CHUNK_STATUS);
        SetChunkStatusResponse resp;
        try {
            resp = SetChunkStatusResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {} etc", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }
        if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    ERROR_INTERNAL,
                    "set chunk status error for %s etc failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Queries maintenance for a batch of chunk ids routed by the first id. An empty list fails the
     * precondition with IllegalArgumentException before any send. For example, ids [c1, c2] are
     * all sent to c1's owner.
     */
    public MaintenanceQueryResponse queryMaintenance(MaintenanceQueryRequest req, URI vPool, int level)
            throws ObjectControllerException {
        List<String> chunkIds = req.getChunkIdsList();
        Preconditions.checkArgument(!chunkIds.isEmpty(), "no chunk id in request");
        String chunkId = chunkIds.get(0);
        FileOperationsPayload response = communicate(chunkId, req.toByteArray(), vPool, level,
                CommandType.REQUEST_MAINTENANCE_QUERY);
        MaintenanceQueryResponse resp;
        try {
            resp = MaintenanceQueryResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {} etc", chunkId);
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }
        if (resp.getStatus() != BlockOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    CmSsmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "query maintenance for %s etc failed, request id %s, serverIp %s, status %s",
                    chunkId, response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Direct send to a fixed IP and port. The routing header is left as empty CoS and type strings
     * with zero hash and level, because no directory key applies. It uses the plain
     * sendAndWaitForResponse, so there is no retry-and-ownership-update loop.
     */
    private FileOperationsPayload communicate(String serverIp, int serverPort, byte[] req,
            CommandType type) throws ObjectControllerException {
        String requestId = routingClientBase.generateRequestId();
        FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(type,
                requestId, "", "", 0, 0, req, routingClientBase.getListenPort());
        return routingClientBase.sendAndWaitForResponse(serverIp, serverPort, request);
    }

    /**
     * Sends a replication-group reconfiguration task to the current owner of the directory named
     * in the request. A malformed directory id makes URI.create throw IllegalArgumentException
     * before any send. Any non-success reply becomes ERROR_INTERNAL.
     */
    public ReconfigurationMsg.ReplicationGroupReconfigResponse insertReconfigTask(
            ReplicationGroupReconfigRequest req) throws ObjectControllerException {
        // Ownership is refreshed first so the record read next names the current owner, since this
        // path uses the direct IP-and-port send, which does not retry against a new owner.
        dtCache.updateOwnershipInfoForDirectory(URI.create(req.getDirectoryId()));
        DirectoryOwnershipRecord record = dtCache.getDirectoryOwnershipRecord(URI.create(req.getDirectoryId()));
        FileOperationsPayload response = communicate(
                record.getOwnerIp(), record.getOwnerPort(),
                req.toByteArray(), CommandType.REQUEST_REPGROUP_RECONFIG);
        ReplicationGroupReconfigResponse resp;
        try {
            resp = ReplicationGroupReconfigResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }
        if (resp.getStatus() != ReconfigStatus.SUCCESS) {
            throw new ObjectControllerException(
                    ERROR_INTERNAL,
                    "insertReconfigTask for %s failed, request id %s, serverIp %s, status %s",
                    req.getDirectoryId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Replicates a chunk for bootstrap, accepting SUCCESS or ERROR_ALREADY_GEO_REPLICATED and
     * returning either for the caller to inspect.
     */
    public ClientCmMessages.ChunkGeoReplicateResponse geoReplicateChunkForBootstrap(ClientCmMessages.ChunkGeoReplicateRequest req, URI vPool,
            int level) throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool, level, CommandType.REQUEST_GEO_REPLICATE_CHUNK);
        ClientCmMessages.ChunkGeoReplicateResponse resp;
        try {
            resp = ClientCmMessages.ChunkGeoReplicateResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }

        if (resp.getStatus() != ChunkOperationStatus.SUCCESS &&
                resp.getStatus() != ClientCmMessages.ChunkOperationStatus.ERROR_ALREADY_GEO_REPLICATED) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "georeplicate chunk %s failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Checks replication for a batch of chunk ids routed by the first id, with retry on failure
     * disabled through the noRetryOnFailure flag. An empty id list fails at getChunkIds(0) with an
     * index exception before any send.
     */
    public ClientCmMessages.ChunkReplicationCheckResponse checkChunkReplication(ClientCmMessages.ChunkReplicationCheckRequest req,
            URI vPool, int level) throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkIds(0), req.toByteArray(), vPool, level, CommandType.REQUEST_CHUNK_REPLICATION_CHECK, true);
        ClientCmMessages.ChunkReplicationCheckResponse resp;
        try {
            resp = ClientCmMessages.ChunkReplicationCheckResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            // The parse-failure log names the request id rather than a chunk id because the
            // request covers several chunks.
            log.error("invalid response format, request id {}", response.getRequestId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }

        if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "chunk replication check failed, chunks %s, request id %s, serverIp %s, status %s",
                    req.getChunkIdsList(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Queries a chunk's directory-table view with a caller-chosen timeout, where zero or less
     * means the default; only SUCCESS returns.
     */
    public ClientCmMessages.ChunkDtQueryResponse dtQueryChunk(ClientCmMessages.ChunkDtQueryRequest req, URI vPool, int level, long timeoutMilli)
            throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool,
                level, CommandType.REQUEST_DT_QUERY, timeoutMilli);
        ClientCmMessages.ChunkDtQueryResponse resp;
        try {
            resp = ClientCmMessages.ChunkDtQueryResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId %s", req.getChunkId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }
        if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "dt query chunk %s failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Computes locally, without sending anything, which chunk-table directory owns this chunk. It
     * builds the chunk's CHUNK key, reads how many CT directories the CoS has, and maps the key
     * onto one of them. The result therefore depends on the cached directory count.
     */
    public URI getChunkTableIdForChunk(URI vPool, int level, String chunkId) throws ObjectControllerException {
        DirectoryKey directoryKey = routingClientBase.directoryKeyHandler.buildDirectoryKey(vPool,
                SchemaKeyType.CHUNK, chunkId, level);
        int divisor = dtCache.getNumDirectoriesPerCoS(vPool, DirectoryType.CT_DIRECTORY);
        URI directoryId =  OwnershipUtil.getDirectoryForKey(directoryKey, divisor);
        // The guard skips building log arguments when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Found CT {} for chunk {} cos {} level {}", directoryId, chunkId, vPool, level);
        }
        return directoryId;
    }

    /**
     * Returns the garbage-collection progress value for a chunk; any status other than SUCCESS
     * throws, so no sentinel progress value is ever returned.
     */
    public long getChunkGcProgress(GetChunkGcProgressRequest req, URI vPool, int level)
            throws ObjectControllerException {
        FileOperationsPayload response = communicate(req.getChunkId(), req.toByteArray(), vPool, level,
                CommandType.REQUEST_GET_GC_PROGRESS);
        ClientCmMessages.GetChunkGcProgressResponse resp;
        try {
            resp = ClientCmMessages.GetChunkGcProgressResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, request id {}", response.getRequestId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }

        if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    ClientCmMessagesHandler.convertToControllerError(resp.getStatus()),
                    "get chunks %s gc progress failed, request id %s, serverIp %s, status %s",
                    req.getChunkId(), response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp.getProgress();
    }

    /**
     * Writes a chunk's GC scan status into the directory table under the CHUNK_GC_SCAN_STATUS key
     * type. At level 2 only, it first reads the existing entry and passes that entry's tag into
     * the insert. At other levels, or when no entry or tag exists, the tag stays null. The read
     * and the insert are two separate requests.
     */
    public DirectoryInsertKVResponse insertChunkGcScanStatus(ChunkGcScanStatusIndexKey key, ClientCmMessages.ChunkGcScanStatusValue value,
            URI vPool, int level) throws ObjectControllerException {
        String tag = null;
        // The tag lookup reuses retrieveChunkGcScanStatus, which returns null on
        // ERROR_KEY_NOT_FOUND; that is why the null check comes before hasTag.
        if (level == 2) {
            DirectoryGetKVResponse getKVResponse = retrieveChunkGcScanStatus(key, vPool, level);
            if (getKVResponse != null && getKVResponse.hasTag()) {
                tag = getKVResponse.getTag();
            }
        }

        String chunkId = key.getChunkId();
        // The value is stored as the serialized ChunkGcScanStatusValue bytes, which
        // getChunkGcScanStatus later parses back.
        DirectoryInsertKVRequest insertKVRequest = DirectoryRecordsHandler.constructInsertKVRequest(key.getSchemaKey(),
                value.toByteString(), true, null, tag);
        FileOperationsPayload response = communicate(SchemaKeyType.CHUNK_GC_SCAN_STATUS, chunkId, insertKVRequest.toByteArray(),
                vPool, level, CommandType.REQUEST_INSERT_ENTRY, null, -1L);
        DirectoryInsertKVResponse resp;
        try {
            resp = DirectoryInsertKVResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", chunkId);
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }
        if (resp.getStatus() != DirectoryOperationStatus.SUCCESS) {
            throw new ObjectControllerException(
                    DirectoryRecordsHandler.convertToControllerError(resp.getStatus()),
                    "insert GCScanStatus failed for chunk %s, request id %s, serverIp %s, status %s",
                    chunkId, response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }

    /**
     * Reads and parses a chunk's GC scan status. A missing key yields Optional.absent(). Stored
     * bytes that do not parse as ChunkGcScanStatusValue throw ERROR_DIRECTORYTABLE_INTERNAL.
     */
    public Optional<ClientCmMessages.ChunkGcScanStatusValue> getChunkGcScanStatus(ChunkGcScanStatusIndexKey key,
            URI vPool, int level) throws ObjectControllerException {
        String chunkId = key.getChunkId();
        try {
            DirectoryGetKVResponse resp = retrieveChunkGcScanStatus(key, vPool, level);
            if (resp != null) {
                return Optional.of(ClientCmMessages.ChunkGcScanStatusValue.parseFrom(resp.getEntry().getValue()));
            } else {
                return Optional.absent();
            }
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", chunkId);
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }
    }

    /**
     * Shared read used by both the getter and the level-2 insert path. It returns the raw response
     * on SUCCESS, null on ERROR_KEY_NOT_FOUND, and throws for every other status.
     */
    private DirectoryGetKVResponse retrieveChunkGcScanStatus(ChunkGcScanStatusIndexKey key, URI vPool, int level)
            throws ObjectControllerException {
        String chunkId = key.getChunkId();
        DirectoryGetKVRequest getRequest = DirectoryRecordsHandler.constructGetKVRequest(key.getSchemaKey());
        FileOperationsPayload response = communicate(SchemaKeyType.CHUNK_GC_SCAN_STATUS, chunkId, getRequest.toByteArray(), vPool, level,
                CommandType.REQUEST_GET_ENTRY, null, -1L);
        DirectoryGetKVResponse resp;
        try {
            resp = DirectoryGetKVResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, chunkId {}", chunkId);
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }
        // The null return for a missing key is what lets callers treat "not yet written"
        // differently from a real failure.
        switch (resp.getStatus()) {
            case SUCCESS:
                return resp;
            case ERROR_KEY_NOT_FOUND:
                return null;
            default:
                throw new ObjectControllerException(
                        DirectoryRecordsHandler.convertToControllerError(resp.getStatus()),
                        "get GCScanStatus failed for chunk %s, request id %s, serverIp %s, status %s",
                        chunkId, response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
    }

    /**
     * Lists GC scan tasks for one chunk table. The directory key is rebuilt from the parts encoded
     * in the CT id (CoS, directory type, number and level), not from a chunk id, and the request
     * goes out with the default timeout. Send errors propagate without being logged here.
     */
    public ListChunkGcScanStatusResponse listChunkGcScanStatus(ListChunkGcScanStatusRequest req) throws ObjectControllerException {
        FileOperationsPayload request;
        FileOperationsPayload response;

        String requestId = routingClientBase.generateRequestId();
        // This buildDirectoryKey overload takes the directory type as a string plus a directory
        // number, so the message reaches that exact CT rather than a hashed chunk location.
        DirectoryKey directoryKey = routingClientBase.directoryKeyHandler.buildDirectoryKey(
                OwnershipUtil.getCoSFromDirectoryId(req.getCtId()),
                OwnershipUtil.getDirectoryTypeFromDirectoryId(req.getCtId()).toString(),
                OwnershipUtil.getNumberFromDirectoryId(req.getCtId()),
                OwnershipUtil.getLevelFromDirectoryId(req.getCtId()));
        request = FileOperationsPayloadsHandler.constructFileOperationsPayload(CommandType.REQUEST_LIST_CHUNK_GC_SCAN_TASKS,
                requestId, directoryKey.getCoS().toString(), directoryKey.getType().toString(),
                directoryKey.getKeyHash(),
                directoryKey.getLevel(), req.toByteString(), routingClientBase.getListenPort());
        response = routingClientBase
                .sendAndWaitForResponseWithRetryAndUpdate(directoryKey, request);

        ListChunkGcScanStatusResponse resp;
        try {
            resp = ListChunkGcScanStatusResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, CT id %s", req.getCtId());
            throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL, pbe, "invalid response format");
        }
        // Any non-success status becomes ERROR_INTERNAL, and the message names the whole directory
        // key.
        if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ERROR_INTERNAL,
                    "Failed to list chunk scan tasks from table %s, request id %s, serverIp %s, status %s",
                    directoryKey, response.getRequestId(), response.getServerIp(), resp.getStatus());
        }
        return resp;
    }


    /**
     * Fetches the progress counters of the chunk table addressed by the given key, using an empty
     * counter request. A non-success status is thrown inside the try, so it is caught by the
     * ObjectControllerException branch, logged, and rethrown. A parse failure becomes
     * ERROR_CHUNK_MANAGER_INTERNAL instead of the directory-table error used elsewhere.
     */
    public List<ClientCmMessages.ChunkTableProgressCounter> getChunkTableProgress(DirectoryKey directoryKey) throws ObjectControllerException {
        FileOperationsPayload request;
        FileOperationsPayload response;
        String requestId = routingClientBase.generateRequestId();
        request = FileOperationsPayloadsHandler.constructFileOperationsPayload(CommandType.REQUEST_GET_CT_PROGRESS_COUNTER,
                requestId, directoryKey.getCoS().toString(), directoryKey.getType().toString(),
                directoryKey.getKeyHash(),
                directoryKey.getLevel(), ChunkTableGetCounterRequest.newBuilder().build().toByteArray(), routingClientBase.getListenPort());
        try {
            response = routingClientBase
                    .sendAndWaitForResponseWithRetryAndUpdate(directoryKey, request);
            ChunkTableGetCounterResponse resp = ChunkTableGetCounterResponse.parseFrom(response.getPayload());
            if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
                throw new ObjectControllerException(ERROR_INTERNAL,
                        "Failed to get chunk table progress from table %s, request id %s, serverIp %s, status %s",
                        directoryKey, response.getRequestId(), response.getServerIp(), resp.getStatus());
            }
            return resp.getCounterList();
        } catch (ObjectControllerException  e) {
            log.error("error when communicate for chunk", e);
            throw e;
        } catch (InvalidProtocolBufferException e) {
            throw new ObjectControllerException(ERROR_CHUNK_MANAGER_INTERNAL, e);
        }
    }

    /**
     * Stores a rebuild-reftable task marker on the chunk table addressed by the given key and
     * returns nothing. As in getChunkTableProgress, a non-success status is thrown inside the try,
     * then logged with the key and rethrown by the catch. A parse failure becomes
     * ERROR_CHUNK_MANAGER_INTERNAL.
     */
    public void putRefTableRebuildTaskMarker(DirectoryKey directoryKey,
            ClientCmMessages.PutRebuildRefTableTaskTasksMarkerRequest putRequest) throws ObjectControllerException {
        try {
            String requestId = routingClientBase.generateRequestId();
            FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(CommandType.REQUEST_PUT_REBUILD_REFTABLE_TASK_MARKER,
                    requestId, directoryKey.getCoS().toString(), directoryKey.getType().toString(),
                    directoryKey.getKeyHash(),
                    directoryKey.getLevel(), putRequest.toByteString(), routingClientBase.getListenPort());
            FileOperationsPayload response = routingClientBase
                    .sendAndWaitForResponseWithRetryAndUpdate(directoryKey, request);
            ClientCmMessages.PutRebuildRefTableTaskTasksMarkerResponse resp =
                    ClientCmMessages.PutRebuildRefTableTaskTasksMarkerResponse.parseFrom(response.getPayload());
            if (resp.getStatus() != ChunkOperationStatus.SUCCESS) {
                throw new ObjectControllerException(ERROR_INTERNAL,
                        "Failed to put completed tasks to table %s, request id %s, serverIp %s, status %s",
                        directoryKey, response.getRequestId(), response.getServerIp(), resp.getStatus());
            }
        } catch (ObjectControllerException  e) {
            log.error("error putting completed tasks to CT " + directoryKey.toString(), e);
            throw e;
        } catch (InvalidProtocolBufferException e) {
            throw new ObjectControllerException(ERROR_CHUNK_MANAGER_INTERNAL, e);
        }
    }

}
