package com.emc.storageos.data.ssmanager;

import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.stats.BlockConsistencyChecker;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Processes various requests of block reallocation and its helper request messages
 */
public class BlockReallocationRequestProcessor {
    @Autowired
    private BlockConsistencyChecker blockConsistencyChecker;

    /**
     * Process block reallocation request from the parent.
     *
     * @param ssTable
     * @param operation
     * @return
     * @throws Exception
     */
    public FileOperationsPayloads.FileOperationsPayload processBlockReallocationRequest(SSTable ssTable, FileOperationsPayloads.FileOperationsPayload operation) throws Exception {
        // unmarshall request protobuf
        BlockReallocationMessages.BlockReallocationRequest reallocationRequest =
                BlockReallocationMessages.BlockReallocationRequest.parseFrom(operation.getPayload());

        // The table performs the reallocation and receives the operation's request id with the
        // parsed request. A failure surfaces as an exception from this method, not as a response
        // payload.
        BlockReallocationMessages.BlockReallocationResponse reallocationResponse =
                ssTable.reallocateBlock(reallocationRequest, operation.getRequestId());

        // The reply is built against the incoming operation and tagged as a block reallocation
        // response, with the table's result serialized as its payload.
        return SSManagerRequestProcessor.constructResponse(FileOperationsPayloads.CommandType.RESPONSE_BLOCK_REALLOCATION,
                operation, reallocationResponse.toByteString());
    }

    /**
     * Verification request from peer to verify block mediafile
     *
     * @param ssTable
     * @param operation
     * @return
     * @throws Exception
     */
    public FileOperationsPayloads.FileOperationsPayload processConfirmBlockRangeRequest(SSTable ssTable, FileOperationsPayloads.FileOperationsPayload operation) throws Exception {
        BlockReallocationMessages.BlockConfirmRangeRequest confirmRangeRequest =
                BlockReallocationMessages.BlockConfirmRangeRequest.parseFrom(operation.getPayload());

        // Range confirmation goes to the consistency checker, not to the table, and always passes
        // true as the final argument.
        BlockReallocationMessages.BlockConfirmRangeResponse confirmRangeResponse =
                blockConsistencyChecker.processConfirmBlockRangeRequest(ssTable, confirmRangeRequest,true);

        return SSManagerRequestProcessor.constructResponse(FileOperationsPayloads.CommandType.RESPONSE_CONFIRM_BLOCK_RANGE,
                operation, confirmRangeResponse.toByteString());
    }

    /**
     * Process request from the parent confirming block receiver determined by parent during a reallocation.
     * On receiving this request receiver looks up allocation in progress table and
     * marks the read of management messages completed and then sends
     * confirmation message to blockpos in parent which is storing the block.
     *
     * @param ssTable
     * @param operation
     * @return
     * @throws Exception
     */
    public FileOperationsPayloads.FileOperationsPayload processConfirmReallocationRequest(SSTable ssTable, FileOperationsPayloads.FileOperationsPayload operation) throws Exception {
        BlockReallocationMessages.BlockReallocationConfirmationRequest request =
                BlockReallocationMessages.BlockReallocationConfirmationRequest.parseFrom(operation.getPayload());

        // The table does the receiver-side confirmation. Its result is sent back tagged as a
        // reallocation confirmation response.
        BlockReallocationMessages.BlockReallocationConfirmationResponse confirmResponse =
                ssTable.confirmReallocationOnBlockReceiver(request, operation.getRequestId());

        return SSManagerRequestProcessor.constructResponse(FileOperationsPayloads.CommandType.RESPONSE_BLOCK_REALLOCATION_CONFIRMATION,
                operation, confirmResponse.toByteString());
    }

    /**
     * Process notification of block reallocation from originator
     * On receiving this notification level nodes will update journal with "a" line
     * and handle all pending requests.
     *
     * @param ssTable
     * @param operation
     * @return
     * @throws Exception
     */
    public FileOperationsPayloads.FileOperationsPayload processConfirmReallocation(SSTable ssTable, FileOperationsPayloads.FileOperationsPayload operation) throws Exception {
        BlockReallocationMessages.ConfirmBlockReallocation confirmationMsg =
                BlockReallocationMessages.ConfirmBlockReallocation.parseFrom(operation.getPayload());

        // Each listed block is completed on its own, all under the message's single source level.
        // An empty list changes nothing. If one completion throws, the blocks after it are not
        // processed.
        for (BlockReallocationMessages.BlockInfo blockInfo : confirmationMsg.getBlockInfoList()) {
            // update journal file.
            ssTable.blockReallocationComplete(
                    blockInfo.getSsId(),
                    blockInfo.getPartitionId(),
                    blockInfo.getBlockBinId(),
                    blockInfo.getOffset(),
                    confirmationMsg.getFromLevel(),
                    blockInfo.getReallocRequestId()
            );
        }

        // This notification produces no reply payload.
        return null;
    }
}
