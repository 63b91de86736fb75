// Stand-in for the chunk manager of this node: answers the commands of CmClient for the chunks of the
// chunk tables this node owns (chunk life cycle, remote chunks, geo copies, progress queries) and the
// storage-server manager's block status updates and reference confirmations, keeping the chunks and the
// blocks it has heard of in memory (lost on restart). The garbage-collection scan statuses are read
// from the chunk table itself, where CmClient writes them.
package com.emc.storageos.data.object.impl.cm;

import com.emc.storageos.data.object.communicator.AbstractRequestProcessor;
import com.emc.storageos.data.object.communicator.impl.RemoteDataNodeCommunicator;
import com.emc.storageos.data.object.communicator.impl.Response;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryService.DirectoryActionsInterface;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.types.ChunkGcScanStatusIndexKey;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkGcScanStatusEntry;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkGcScanStatusValue;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkInfo;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkOperationStatus;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkTableProgressCounter;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.Copy;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.LocationType;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.SegmentInfo;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.SsLocation;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockOperationStatus;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockReferenceConfirmRequest;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockReferenceConfirmResponse;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockStatusReport;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockStatusUpdateRequest;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockStatusUpdateResponse;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.MaintenanceQueryResponse;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg.ReconfigStatus;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg.ReplicationGroupReconfigResponse;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

public class ChunkManagerRequestProcessor extends AbstractRequestProcessor {

    @Autowired
    private DirectoryOwnershipRecordMap directoryOwnershipRecordMap;

    @Autowired
    private DirectoryKeyHandler directoryKeyHandler;

    /**
     * The latest report of each block, by chunk and block location.
     */
    private final Map<String, BlockStatusReport> blocks = new ConcurrentHashMap<>();

    /**
     * The stages of a chunk, as the status of its ChunkInfo carries them.
     */
    enum Stage { OPEN, SEALED, DELETING }

    /**
     * A chunk this chunk manager knows: its table, stage, and how far its geo copy went.
     */
    static final class ChunkRecord {
        final URI table;
        final boolean remote;
        volatile Stage stage;
        volatile boolean geoCopyStarted;
        volatile boolean geoReplicated;

        ChunkRecord(URI table, boolean remote, Stage stage) {
            this.table = table;
            this.remote = remote;
            this.stage = stage;
        }
    }

    private final Map<String, ChunkRecord> chunks = new ConcurrentHashMap<>();

    private static String block(String chunkId, String ssId, String partitionId, long offset) {
        return chunkId + "/" + ssId + "/" + partitionId + "/" + offset;
    }

    @Override
    public Response handleRequest(RemoteDataNodeCommunicator communicator, FileOperationsPayload operation, boolean isLocal)
            throws ObjectControllerException {
        MessageLite reply;
        try {
            switch (operation.getCommandType()) {
                case REQUEST_BLOCK_STATUS_UPDATE:
                    checkServed(operation);
                    reply = updateBlockStatus(BlockStatusUpdateRequest.parseFrom(operation.getPayload()));
                    break;
                case REQUEST_CONFIRM_BLOCK_REFERENCE:
                    checkServed(operation);
                    reply = confirmReference(BlockReferenceConfirmRequest.parseFrom(operation.getPayload()));
                    break;
                case REQUEST_MAINTENANCE_QUERY:
                    checkServed(operation);
                    reply = MaintenanceQueryResponse.newBuilder().setStatus(BlockOperationStatus.SUCCESS).build();
                    break;
                // the chunk life cycle
                case REQUEST_CREATE_CHUNK: {
                    String chunkId = ClientCmMessages.ChunkCreateRequest.parseFrom(operation.getPayload()).getChunkId();
                    // a chunk created again stays as it is
                    chunks.putIfAbsent(chunkId, new ChunkRecord(checkServed(operation), false, Stage.OPEN));
                    reply = ClientCmMessages.ChunkCreateResponse.newBuilder().setStatus(ChunkOperationStatus.SUCCESS).build();
                    break;
                }
                case REQUEST_QUERY_CHUNK: {
                    checkServed(operation);
                    String chunkId = ClientCmMessages.ChunkQueryRequest.parseFrom(operation.getPayload()).getChunkId();
                    ClientCmMessages.ChunkQueryResponse.Builder response = ClientCmMessages.ChunkQueryResponse.newBuilder()
                            .setStatus(found(chunkId));
                    if (chunks.containsKey(chunkId)) {
                        response.setChunkInfo(chunkInfo(chunkId));
                    }
                    reply = response.build();
                    break;
                }
                case REQUEST_SEAL_CHUNK: {
                    checkServed(operation);
                    String chunkId = ClientCmMessages.ChunkSealRequest.parseFrom(operation.getPayload()).getChunkId();
                    ChunkOperationStatus status = found(chunkId);
                    ChunkRecord chunk = chunks.get(chunkId);
                    if (chunk != null) {
                        synchronized (chunk) {
                            if (chunk.stage == Stage.DELETING) {
                                status = ChunkOperationStatus.ERROR_ALREADY_DELETING;
                            } else {
                                chunk.stage = Stage.SEALED;
                            }
                        }
                    }
                    reply = ClientCmMessages.ChunkSealResponse.newBuilder().setStatus(status).build();
                    break;
                }
                case REQUEST_SET_CHUNK_STATUS:
                    checkServed(operation);
                    // the request names the chunk only: there is nothing to set but on a chunk that exists
                    reply = ClientCmMessages.SetChunkStatusResponse.newBuilder().setStatus(
                            found(ClientCmMessages.SetChunkStatusRequest.parseFrom(operation.getPayload()).getChunkId())).build();
                    break;
                case REQUEST_DELETE_CHUNK: {
                    checkServed(operation);
                    ChunkRecord chunk = chunks.get(ClientCmMessages.ChunkDeleteRequest.parseFrom(operation.getPayload()).getChunkId());
                    if (chunk != null) {
                        chunk.stage = Stage.DELETING;
                    }
                    reply = ClientCmMessages.ChunkDeleteResponse.newBuilder().setStatus(found(chunk)).build();
                    break;
                }
                case REQUEST_EXTEND_CHUNK_TIMEOUT_LEASE:
                    checkServed(operation);
                    reply = ClientCmMessages.ChunkSealLeaseExtendResponse.newBuilder().setStatus(
                            found(ClientCmMessages.ChunkSealLeaseExtendRequest.parseFrom(operation.getPayload()).getChunkId())).build();
                    break;
                case REQUEST_CLIENT_EC_COMPLETE:
                    checkServed(operation);
                    reply = ClientCmMessages.ClientEcEncodeCompletionResponse.newBuilder().setStatus(
                            found(ClientCmMessages.ClientEcEncodeCompletionRequest.parseFrom(operation.getPayload()).getChunkId()))
                            .build();
                    break;
                case REQUEST_REPORT_BLOCK_ERROR: {
                    checkServed(operation);
                    String chunkId = ClientCmMessages.ReportBlockErrorRequest.parseFrom(operation.getPayload()).getChunkId();
                    ClientCmMessages.ReportBlockErrorResponse.Builder response = ClientCmMessages.ReportBlockErrorResponse
                            .newBuilder().setStatus(found(chunkId));
                    if (chunks.containsKey(chunkId)) {
                        response.setChunkInfo(chunkInfo(chunkId));
                    }
                    reply = response.build();
                    break;
                }
                case REQUEST_DT_QUERY:
                    checkServed(operation);
                    reply = ClientCmMessages.ChunkDtQueryResponse.newBuilder().setStatus(
                            found(ClientCmMessages.ChunkDtQueryRequest.parseFrom(operation.getPayload()).getChunkId())).build();
                    break;
                // the chunks of other zones
                case REQUEST_INSERT_REMOTE_CHUNK:
                    chunks.putIfAbsent(ClientCmMessages.ChunkInsertRemoteRequest.parseFrom(operation.getPayload()).getChunkId(),
                            new ChunkRecord(checkServed(operation), true, Stage.SEALED));
                    reply = ClientCmMessages.ChunkInsertRemoteResponse.newBuilder().setStatus(ChunkOperationStatus.SUCCESS).build();
                    break;
                case REQUEST_UPDATE_REMOTE_CHUNK:
                    checkServed(operation);
                    reply = ClientCmMessages.ChunkUpdateRemoteResponse.newBuilder().setStatus(
                            found(ClientCmMessages.ChunkUpdateRemoteRequest.parseFrom(operation.getPayload()).getChunkId())).build();
                    break;
                case REQUEST_DELETE_REMOTE_CHUNK:
                    checkServed(operation);
                    reply = ClientCmMessages.ChunkDeleteRemoteResponse.newBuilder().setStatus(found(chunks.remove(
                            ClientCmMessages.ChunkDeleteRemoteRequest.parseFrom(operation.getPayload()).getChunkId()))).build();
                    break;
                // geo copies
                case REQUEST_GEO_START_COPY:
                    checkServed(operation);
                    reply = ClientCmMessages.StartGeoCopyResponse.newBuilder().setStatus(startGeoCopy(
                            ClientCmMessages.StartGeoCopyRequest.parseFrom(operation.getPayload()).getChunkId())).build();
                    break;
                case REQUEST_UNSEALED_GEO_START_COPY:
                    checkServed(operation);
                    reply = ClientCmMessages.StartUnsealedGeoCopyResponse.newBuilder().setStatus(startGeoCopy(
                            ClientCmMessages.StartUnsealedGeoCopyRequest.parseFrom(operation.getPayload()).getChunkId())).build();
                    break;
                case REQUEST_GEO_COMMIT_COPY: {
                    checkServed(operation);
                    ChunkRecord chunk = chunks.get(ClientCmMessages.CommitGeoCopyRequest.parseFrom(operation.getPayload()).getChunkId());
                    if (chunk != null) {
                        chunk.geoReplicated = true;
                    }
                    reply = ClientCmMessages.CommitGeoCopyResponse.newBuilder().setStatus(found(chunk)).build();
                    break;
                }
                case REQUEST_UNSEALED_GEO_COMMIT_COPY:
                    checkServed(operation);
                    reply = ClientCmMessages.CommitUnsealedGeoCopyResponse.newBuilder().setStatus(geoReplicate(
                            ClientCmMessages.CommitUnsealedGeoCopyRequest.parseFrom(operation.getPayload()).getChunkId())).build();
                    break;
                case REQUEST_GEO_REPLICATE_CHUNK:
                    checkServed(operation);
                    reply = ClientCmMessages.ChunkGeoReplicateResponse.newBuilder().setStatus(geoReplicate(
                            ClientCmMessages.ChunkGeoReplicateRequest.parseFrom(operation.getPayload()).getChunkId())).build();
                    break;
                case REQUEST_UNSEALED_GEO_COMMIT_COPY_RANGE: {
                    checkServed(operation);
                    ChunkRecord chunk = chunks.get(
                            ClientCmMessages.CommitUnsealedGeoCopyRangeRequest.parseFrom(operation.getPayload()).getChunkId());
                    reply = ClientCmMessages.CommitUnsealedGeoCopyRangeResponse.newBuilder().setStatus(chunk != null
                            && chunk.geoReplicated ? ChunkOperationStatus.ERROR_ALREADY_GEO_REPLICATED : found(chunk)).build();
                    break;
                }
                case REQUEST_UNSEALED_GEO_HEARTBEAT:
                    checkServed(operation);
                    reply = ClientCmMessages.GeoSendHeartBeatingResponse.newBuilder().setStatus(
                            found(ClientCmMessages.GeoSendHeartBeatingRequest.parseFrom(operation.getPayload()).getChunkId())).build();
                    break;
                case REQUEST_GEO_REMOVE_COPY_ENTRY: {
                    checkServed(operation);
                    ChunkRecord chunk = chunks.get(
                            ClientCmMessages.RemoveGeoCopyEntryRequest.parseFrom(operation.getPayload()).getChunkId());
                    if (chunk != null) {
                        chunk.geoCopyStarted = false;
                    }
                    reply = ClientCmMessages.CommitGeoCopyResponse.newBuilder().setStatus(found(chunk)).build();
                    break;
                }
                case REQUEST_GEO_DELETE_CHUNK: {
                    checkServed(operation);
                    ChunkRecord chunk = chunks.get(ClientCmMessages.ChunkGeoDeleteRequest.parseFrom(operation.getPayload()).getChunkId());
                    if (chunk != null) {
                        chunk.geoCopyStarted = false;
                        chunk.geoReplicated = false;
                    }
                    reply = ClientCmMessages.ChunkGeoDeleteResponse.newBuilder().setStatus(found(chunk)).build();
                    break;
                }
                case REQUEST_CHUNK_REPLICATION_CHECK: {
                    checkServed(operation);
                    ClientCmMessages.ChunkReplicationCheckResponse.Builder response = ClientCmMessages.ChunkReplicationCheckResponse
                            .newBuilder().setStatus(ChunkOperationStatus.SUCCESS);
                    for (String chunkId : ClientCmMessages.ChunkReplicationCheckRequest.parseFrom(operation.getPayload())
                            .getChunkIdsList()) {
                        ChunkRecord chunk = chunks.get(chunkId);
                        if (chunk == null || !chunk.geoReplicated) {
                            response.addNotReplicated(chunkId);
                        }
                    }
                    reply = response.build();
                    break;
                }
                // progress of the chunk tables
                case REQUEST_GET_GC_PROGRESS: {
                    String chunkId = ClientCmMessages.GetChunkGcProgressRequest.parseFrom(operation.getPayload()).getChunkId();
                    ChunkGcScanStatusValue scanStatus = gcScanStatuses(operation).get(chunkId);
                    reply = ClientCmMessages.GetChunkGcProgressResponse.newBuilder().setStatus(found(chunkId))
                            .setProgress(scanStatus == null ? 0 : scanStatus.getProgress()).build();
                    break;
                }
                case REQUEST_LIST_CHUNK_GC_SCAN_TASKS: {
                    ClientCmMessages.ListChunkGcScanStatusRequest request = ClientCmMessages.ListChunkGcScanStatusRequest
                            .parseFrom(operation.getPayload());
                    ClientCmMessages.ListChunkGcScanStatusResponse.Builder response = ClientCmMessages.ListChunkGcScanStatusResponse
                            .newBuilder().setStatus(ChunkOperationStatus.SUCCESS);
                    for (Map.Entry<String, ChunkGcScanStatusValue> entry : gcScanStatuses(operation).entrySet()) {
                        if (request.getMaxKeys() > 0 && response.getEntriesCount() == request.getMaxKeys()) {
                            break;
                        }
                        response.addEntries(ChunkGcScanStatusEntry.newBuilder().setChunkId(entry.getKey()).setValue(entry.getValue()));
                    }
                    reply = response.build();
                    break;
                }
                case REQUEST_GET_CT_PROGRESS_COUNTER: {
                    URI table = checkServed(operation);
                    Map<Stage, Long> counts = new TreeMap<>();
                    for (ChunkRecord chunk : chunks.values()) {
                        if (table.equals(chunk.table)) {
                            counts.merge(chunk.stage, 1L, Long::sum);
                        }
                    }
                    ClientCmMessages.ChunkTableGetCounterResponse.Builder response = ClientCmMessages.ChunkTableGetCounterResponse
                            .newBuilder().setStatus(ChunkOperationStatus.SUCCESS);
                    for (Map.Entry<Stage, Long> count : counts.entrySet()) {
                        response.addCounter(ChunkTableProgressCounter.newBuilder().setName(count.getKey().name())
                                .setValue(count.getValue()));
                    }
                    reply = response.build();
                    break;
                }
                case REQUEST_PUT_REBUILD_REFTABLE_TASK_MARKER:
                    checkServed(operation);
                    reply = ClientCmMessages.PutRebuildRefTableTaskTasksMarkerResponse.newBuilder()
                            .setStatus(ChunkOperationStatus.SUCCESS).build();
                    break;
                // sent to this node by address, not by table
                case REQUEST_ERCA_HEARTBEAT:
                    reply = ClientCmMessages.ERCAHeartBeatResponse.newBuilder().setStatus(ChunkOperationStatus.SUCCESS).build();
                    break;
                case REQUEST_REPGROUP_RECONFIG:
                    reply = ReplicationGroupReconfigResponse.newBuilder().setStatus(ReconfigStatus.SUCCESS).build();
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

    /**
     * The chunk table the request is routed to, which this node must serve.
     */
    private URI checkServed(FileOperationsPayload operation) throws ObjectControllerException {
        URI directoryId = directoryOwnershipRecordMap.getDirectoryId(directoryKey(operation));
        if (!directoryOwnershipRecordMap.isEffectiveOwnerForDirectory(directoryId)) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_NOT_SERVED,
                    "this node does not serve %s", directoryId);
        }
        return directoryId;
    }

    private DirectoryKey directoryKey(FileOperationsPayload operation) {
        return directoryKeyHandler.buildDirectoryKey(operation.getCos(), operation.getType(), operation.getKeyHash(),
                operation.getLevel());
    }

    private ChunkOperationStatus found(String chunkId) {
        return found(chunks.get(chunkId));
    }

    private static ChunkOperationStatus found(ChunkRecord chunk) {
        return chunk == null ? ChunkOperationStatus.ERROR_CHUNK_NOT_FOUND : ChunkOperationStatus.SUCCESS;
    }

    /**
     * The chunk, its stage as status, and one copy on each storage server that reported blocks of it.
     */
    private ChunkInfo chunkInfo(String chunkId) {
        ChunkInfo.Builder info = ChunkInfo.newBuilder().setChunkId(chunkId).setStatus(chunks.get(chunkId).stage.ordinal());
        TreeSet<String> storageServers = new TreeSet<>();
        for (BlockStatusReport report : blocks.values()) {
            if (report.getChunkId().equals(chunkId)) {
                storageServers.add(report.getSsId());
            }
        }
        for (String ssId : storageServers) {
            info.addCopies(Copy.newBuilder().addSegments(SegmentInfo.newBuilder().setLocationType(LocationType.STORAGE_SERVER)
                    .setSsLocation(SsLocation.newBuilder().setSsId(ssId))));
        }
        return info.build();
    }

    /**
     * A geo copy starts on a chunk that is not geo replicated yet.
     */
    private ChunkOperationStatus startGeoCopy(String chunkId) {
        ChunkRecord chunk = chunks.get(chunkId);
        if (chunk == null || chunk.geoReplicated) {
            return chunk == null ? ChunkOperationStatus.ERROR_CHUNK_NOT_FOUND : ChunkOperationStatus.ERROR_ALREADY_GEO_REPLICATED;
        }
        chunk.geoCopyStarted = true;
        return ChunkOperationStatus.SUCCESS;
    }

    /**
     * A chunk is geo replicated once.
     */
    private ChunkOperationStatus geoReplicate(String chunkId) {
        ChunkRecord chunk = chunks.get(chunkId);
        if (chunk == null) {
            return ChunkOperationStatus.ERROR_CHUNK_NOT_FOUND;
        }
        synchronized (chunk) {
            if (chunk.geoReplicated) {
                return ChunkOperationStatus.ERROR_ALREADY_GEO_REPLICATED;
            }
            chunk.geoReplicated = true;
        }
        return ChunkOperationStatus.SUCCESS;
    }

    /**
     * The garbage-collection scan statuses that CmClient wrote into the chunk table the request is
     * routed to, by chunk id.
     */
    private Map<String, ChunkGcScanStatusValue> gcScanStatuses(FileOperationsPayload operation)
            throws ObjectControllerException {
        checkServed(operation);
        DirectoryActionsInterface table = directoryOwnershipRecordMap.getDirectoryTableForKey(directoryKey(operation));
        Map<String, ChunkGcScanStatusValue> statuses = new TreeMap<>();
        if (table == null || table.getDirectoryTable() == null) {
            return statuses;
        }
        try {
            for (Map.Entry<IndexKey, IndexValue> entry : table.getDirectoryTable().list(null, 0).entryList.entrySet()) {
                if (entry.getKey() instanceof ChunkGcScanStatusIndexKey) {
                    statuses.put(((ChunkGcScanStatusIndexKey) entry.getKey()).getChunkId(),
                            ChunkGcScanStatusValue.parseFrom(entry.getValue().serializeToByteString()));
                }
            }
        } catch (IOException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e,
                    "chunk table failure for request %s", operation.getRequestId());
        }
        return statuses;
    }

    /**
     * Keeps each report unless a report of the block with a higher status sequence number came
     * before it.
     */
    private BlockStatusUpdateResponse updateBlockStatus(BlockStatusUpdateRequest request) {
        for (BlockStatusReport report : request.getReportsList()) {
            blocks.merge(block(report.getChunkId(), report.getSsId(), report.getPartitionId(), report.getOffset()), report,
                    (old, update) -> update.getStatusSn() >= old.getStatusSn() ? update : old);
        }
        return BlockStatusUpdateResponse.newBuilder().setStatus(BlockOperationStatus.SUCCESS).build();
    }

    /**
     * A block is referenced when its chunk is known to hold it.
     */
    private BlockReferenceConfirmResponse confirmReference(BlockReferenceConfirmRequest request) {
        boolean referenced = blocks.containsKey(
                block(request.getChunkId(), request.getSsId(), request.getPartitionId(), request.getOffset()));
        return BlockReferenceConfirmResponse.newBuilder()
                .setStatus(referenced ? BlockOperationStatus.SUCCESS : BlockOperationStatus.ERROR_NOT_REFERENCED).build();
    }
}
