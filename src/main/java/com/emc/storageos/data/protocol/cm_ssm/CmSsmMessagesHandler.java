/*
 * Builds the protobuf messages the chunk manager and the storage-server manager exchange about
 * blocks: allocating, confirming an allocation, freeing, and checking which chunk a block belongs
 * to. It also reduces a block status to a controller error. Request factories set identifying
 * fields unconditionally and optional ones only when non-null. Response factories either take an
 * explicit status or derive one from a success flag through toStatus. No state is kept, and every
 * method is an independent static builder call.
 */
package com.emc.storageos.data.protocol.cm_ssm;

import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockAllocateResponse;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockAssignmentConfirmResponse;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockAssignmentResult;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockConfirmAllocateRequest;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockConfirmAllocateResponse;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockFreeRequest;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockFreeResponse;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockOperationStatus;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockReferenceConfirmRequest;
import com.google.protobuf.ByteString;

import java.util.List;

/**
 * Builds the messages between the chunk manager and the storage-server manager and maps their
 * statuses to controller errors. A null argument leaves its field unset.
 */
public final class CmSsmMessagesHandler {

    private CmSsmMessagesHandler() {
    }

    /**
     * A failed allocation is the manager's allocation failure; any other failure is internal.
     */
    public static Error convertToControllerError(BlockOperationStatus status) {
        // Only the allocation failure has its own controller error; every other status, SUCCESS
        // included, yields ERROR_INTERNAL, so call this only with a failed status.
        if (status == BlockOperationStatus.ERROR_ALLOCATE_FAIL) {
            return Error.SSM_ALLOCATION_FAIL;
        }
        return Error.ERROR_INTERNAL;
    }

    /**
     * The block allocated on this storage server.
     */
    public static BlockAllocateResponse constructBlockAllocateResponse(String ssId, String partitionId,
            String blockBinId, long offset) {
        // The primitive offset is boxed to a non-null Long here, so a successful response always
        // carries an offset; the ids still pass through the null checks of the general form.
        return constructBlockAllocateResponse(ssId, partitionId, blockBinId, offset, BlockOperationStatus.SUCCESS);
    }

    public static BlockAllocateResponse constructBlockAllocateResponse(String ssId, String partitionId,
            String blockBinId, Long offset, BlockOperationStatus status) {
        // offset is a boxed Long so that a failure response can omit it; with a primitive the
        // field would always be written.
        BlockAllocateResponse.Builder builder = BlockAllocateResponse.newBuilder().setStatus(status);
        if (ssId != null) {
            builder.setSsId(ssId);
        }
        if (partitionId != null) {
            builder.setPartitionId(partitionId);
        }
        if (blockBinId != null) {
            builder.setBlockBinId(blockBinId);
        }
        if (offset != null) {
            builder.setOffset(offset);
        }
        return builder.build();
    }

    public static BlockConfirmAllocateResponse constructBlockConfirmAllocateResponse(boolean success) {
        // A false flag becomes ERROR_INTERNAL, not ERROR_ALLOCATE_FAIL, so
        // convertToControllerError on such a response gives ERROR_INTERNAL.
        return BlockConfirmAllocateResponse.newBuilder().setStatus(toStatus(success)).build();
    }

    public static BlockFreeResponse constructBlockFreeResponse(boolean success) {
        return BlockFreeResponse.newBuilder().setStatus(toStatus(success)).build();
    }

    /**
     * One block of the chunk manager's list: whether the manager's busy record agrees, and the
     * chunk and size it holds there (foundChunkId null: none).
     */
    public static BlockAssignmentResult constructBlockAssignmentResult(String chunkId, String partitionId,
            String filename, long offset, boolean success, String foundChunkId, long foundSize) {
        // offset, success and foundSize are primitives and always written; foundSize is sent as
        // passed even when foundChunkId is null.
        BlockAssignmentResult.Builder builder = BlockAssignmentResult.newBuilder()
                .setOffset(offset)
                .setSuccess(success)
                .setFoundSize(foundSize);
        if (chunkId != null) {
            builder.setChunkId(chunkId);
        }
        if (partitionId != null) {
            builder.setPartitionId(partitionId);
        }
        if (filename != null) {
            builder.setFilename(filename);
        }
        if (foundChunkId != null) {
            builder.setFoundChunkId(foundChunkId);
        }
        return builder.build();
    }

    public static BlockAssignmentConfirmResponse constructBlockAssignmentConfirmResponse(BlockOperationStatus status,
            String ssId, List<BlockAssignmentResult> results) {
        // A null results list leaves the response with only status and server id, which on the
        // wire is the same as an empty list.
        BlockAssignmentConfirmResponse.Builder builder = BlockAssignmentConfirmResponse.newBuilder().setStatus(status);
        if (ssId != null) {
            builder.setSsId(ssId);
        }
        if (results != null) {
            builder.addAllResults(results);
        }
        return builder.build();
    }

    /**
     * Asks the chunk manager whether the chunk refers to the block; opaque is what it gave with
     * the allocation (null: nothing).
     */
    public static BlockReferenceConfirmRequest constructBlockReferenceConfirmRequest(String chunkId, String ssId,
            String partitionId, String blockBinId, long offset, ByteString opaque) {
        // chunkId, ssId, partitionId and blockBinId are set unconditionally and must be non-null,
        // unlike the free request, where partitionId is optional.
        BlockReferenceConfirmRequest.Builder builder = BlockReferenceConfirmRequest.newBuilder()
                .setChunkId(chunkId)
                .setSsId(ssId)
                .setPartitionId(partitionId)
                .setBlockBinId(blockBinId)
                .setOffset(offset);
        if (opaque != null) {
            builder.setOpaque(opaque);
        }
        return builder.build();
    }

    public static BlockConfirmAllocateRequest constructBlockConfirmAllocateRequest(String chunkId, String ssId,
            String partitionId, String blockBinId, long offset) {
        // Every field is required here; a null id throws NullPointerException from the builder.
        return BlockConfirmAllocateRequest.newBuilder()
                .setChunkId(chunkId)
                .setSsId(ssId)
                .setPartitionId(partitionId)
                .setBlockBinId(blockBinId)
                .setOffset(offset)
                .build();
    }

    public static BlockFreeRequest constructBlockFreeRequest(String ssId, String partitionId, String blockBinId,
            long offset, String chunkId) {
        // ssId and blockBinId are required, while partitionId and chunkId may be null and are then
        // left unset.
        BlockFreeRequest.Builder builder = BlockFreeRequest.newBuilder()
                .setSsId(ssId)
                .setBlockBinId(blockBinId)
                .setOffset(offset);
        if (partitionId != null) {
            builder.setPartitionId(partitionId);
        }
        if (chunkId != null) {
            builder.setChunkId(chunkId);
        }
        return builder.build();
    }

    private static BlockOperationStatus toStatus(boolean success) {
        // Collapses any failure into ERROR_INTERNAL; a specific failure status can be sent only
        // through the factories that take a status argument.
        return success ? BlockOperationStatus.SUCCESS : BlockOperationStatus.ERROR_INTERNAL;
    }
}
