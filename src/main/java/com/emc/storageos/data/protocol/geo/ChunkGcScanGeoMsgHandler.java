package com.emc.storageos.data.protocol.geo;

import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkGcScanStatusValue;
import com.emc.storageos.data.protocol.geo.ChunkGcScanGeoMsg.ChunkGcScanGeoSendMsg;
import com.emc.storageos.data.protocol.geo.ChunkGcScanGeoMsg.ChunkGcScanGeoSendMsg.MsgType;

/**
 * Builds the chunk garbage-collection scan messages sent to another zone. One message type
 * carries the three requests; its type says which one it is.
 */
public final class ChunkGcScanGeoMsgHandler {

    private ChunkGcScanGeoMsgHandler() {
    }

    /**
     * The scan tasks of the replication group at the level.
     */
    public static ChunkGcScanGeoSendMsg ConstructGetChunkGcScanTasksRequest(String rgId, int level) {
        return ChunkGcScanGeoSendMsg.newBuilder()
                .setType(MsgType.GET_TASKS)
                .setRgId(rgId)
                .setLevel(level)
                .build();
    }

    /**
     * The scan status of the chunk in the directory of the cos at the level.
     */
    public static ChunkGcScanGeoSendMsg ConstructGetChunkGcScanStatusRequest(String chunkId, String cos,
            String directoryId, int level) {
        return ChunkGcScanGeoSendMsg.newBuilder()
                .setType(MsgType.GET_STATUS)
                .setChunkId(chunkId)
                .setCos(cos)
                .setDirectoryId(directoryId)
                .setLevel(level)
                .build();
    }

    public static ChunkGcScanGeoSendMsg ConstructInsertChunkGcScanStatusRequest(String chunkId, String cos,
            String directoryId, ChunkGcScanStatusValue value, int level) {
        return ChunkGcScanGeoSendMsg.newBuilder()
                .setType(MsgType.INSERT_STATUS)
                .setChunkId(chunkId)
                .setCos(cos)
                .setDirectoryId(directoryId)
                .setValue(value)
                .setLevel(level)
                .build();
    }
}
