/*
 * Builds the protocol buffer messages exchanged during block reallocation. Each static method
 * fills a fresh builder and returns the built message. A reallocation request names the source and
 * target levels and the space needed, and its response carries BlockInfo records made by
 * constructBlockInfo. Those records go back in the one-way or per-block confirmation messages, and
 * the confirmation reply holds only a success or failure status.
 */
package com.emc.storageos.data.ssmanager.protoc;

import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockInfo;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockReallocationConfirmationRequest;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockReallocationConfirmationResponse;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockReallocationRequest;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockReallocationResponse;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.ConfirmBlockReallocation;

import java.util.Iterator;
import java.util.List;

public class BlockReallocationMessageHandler {

    public static BlockReallocationRequest constructBlockReallocationRequest(int fromLevel, int toLevel, String ssId, long requiredSpaceInBytes,
            boolean critical, long spaceToCritical) {

        BlockReallocationRequest.Builder builder = BlockReallocationRequest.newBuilder();
        builder.setFromLevel(fromLevel).setToLevel(toLevel).setSsId(ssId).setSize(requiredSpaceInBytes).setCritical(critical);

        // spaceToCritical is written only for non-critical requests, so a critical request leaves
        // that field unset and a reader sees the protobuf default rather than the value passed in.
        if (!critical) {
            builder.setSpaceToCritical(spaceToCritical);
        }

        return builder.build();
    }

    public static BlockReallocationResponse constructBlockReallocationResponse(List<BlockInfo> blockInfos) {

        BlockReallocationResponse.Builder builder = BlockReallocationResponse.newBuilder();
        builder.addAllBlockInfo(blockInfos);

        return builder.build();
    }

    public static BlockInfo constructBlockInfo(String ssId, String partitionId, String blockBinId, long offset, long size, long freeTime,
            String reallocRequestId, int fromLevel) {

        return BlockInfo.newBuilder().setSsId(ssId).setPartitionId(partitionId).setBlockBinId(blockBinId).setOffset(offset).setSize(size)
                .setReallocRequestId(reallocRequestId).setFromLevel(fromLevel).setFreeTime(freeTime).build();
    }

    public static ConfirmBlockReallocation constructOneWayConfirmationMessage(int fromLevel, List<BlockInfo> blockInfos) {

        ConfirmBlockReallocation.Builder builder = ConfirmBlockReallocation.newBuilder();
        // Blocks are appended in list order, so the message keeps the caller's order; an empty
        // list still produces a message that carries fromLevel but no blocks.
        Iterator<BlockInfo> blockInfoItr = blockInfos.iterator();
        BlockInfo currentBlockInfo;

        while (blockInfoItr.hasNext()) {

            currentBlockInfo = blockInfoItr.next();
            builder.addBlockInfo(currentBlockInfo);
        }

        builder.setFromLevel(fromLevel);

        return builder.build();
    }

    public static BlockReallocationConfirmationRequest constructBlockReallocationConfirmationRequest(int fromLevel, BlockInfo blockInfo) {

        BlockReallocationConfirmationRequest.Builder builder = BlockReallocationConfirmationRequest.newBuilder();

        return builder.setBlockInfo(blockInfo).setFromLevel(fromLevel).build();
    }

    public static BlockReallocationConfirmationResponse constructBlockReallocationConfirmationResponse(boolean success) {

        BlockReallocationConfirmationResponse.Builder builder = BlockReallocationConfirmationResponse.newBuilder();
        // true maps to SUCCESS and false to FAILURE.
        builder.setStatus(success ? BlockReallocationConfirmationResponse.Status.SUCCESS : BlockReallocationConfirmationResponse.Status.FAILURE);

        return builder.build();
    }
}
