// Stand-in for the chunk manager of this node: answers the storage-server manager's block status
// updates and reference confirmations for the chunks of the chunk tables this node owns, keeping the
// blocks it has heard of in memory (lost on restart).
package com.emc.storageos.data.object.impl.cm;

import com.emc.storageos.data.object.communicator.AbstractRequestProcessor;
import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.communicator.impl.RemoteDataNodeCommunicator;
import com.emc.storageos.data.object.communicator.impl.Response;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockOperationStatus;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockReferenceConfirmRequest;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockReferenceConfirmResponse;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockStatusReport;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockStatusUpdateRequest;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockStatusUpdateResponse;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.net.URI;
import java.util.Map;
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
                default:
                    return null;
            }
        } catch (InvalidProtocolBufferException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_ARGUMENT, e,
                    "invalid %s request %s", operation.getCommandType(), operation.getRequestId());
        }
        return new Response(FileOperationsPayloadsHandler.constructFileOperationsPayload(operation.getCommandType(),
                operation.getRequestId(), operation.getCos(), operation.getType(), operation.getKeyHash(),
                operation.getLevel(), reply.toByteString()), operation.getResponsePort());
    }

    private void checkServed(FileOperationsPayload operation) throws ObjectControllerException {
        URI directoryId = directoryOwnershipRecordMap.getDirectoryId(directoryKeyHandler.buildDirectoryKey(operation.getCos(),
                operation.getType(), operation.getKeyHash(), operation.getLevel()));
        if (!directoryOwnershipRecordMap.isEffectiveOwnerForDirectory(directoryId)) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_NOT_SERVED,
                    "this node does not serve %s", directoryId);
        }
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
