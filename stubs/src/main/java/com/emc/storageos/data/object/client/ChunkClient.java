// Stand-in for the chunk client of the storage servers: the real client reads chunk bytes from
// the storage servers holding a chunk's copies, over a protocol that is not in this repository.
// Here the chunks of this node are kept in memory, whole, as the write engine (WriterUtils)
// sealed them; each has one copy, on this node's storage server.
package com.emc.storageos.data.object.client;

import com.emc.storageos.data.object.directoryclient.CmClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkInfo;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.Copy;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.LocationType;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.SegmentInfo;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.SsLocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class ChunkClient {

    @Autowired
    private CmClient cmClient;

    /**
     * The storage server of this node, which holds every chunk written here.
     */
    @Value("#{objectProperties['object.NodeIp']}")
    private String storageServerId;

    private final Map<String, Chunk> chunks = new ConcurrentHashMap<>();

    public CmClient getCmClient() {
        return cmClient;
    }

    public Chunk getChunk(String chunkId, ChunkClientReadContext readContext) throws ObjectControllerException {
        Chunk chunk = chunks.get(chunkId);
        if (chunk == null) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "chunk %s not found", chunkId);
        }
        return chunk;
    }

    /**
     * Keeps the bytes of a sealed chunk.
     */
    void putChunk(String chunkId, byte[] data) {
        ChunkInfo info = ChunkInfo.newBuilder()
                .setChunkId(chunkId)
                .addCopies(Copy.newBuilder().addSegments(SegmentInfo.newBuilder()
                        .setLocationType(LocationType.STORAGE_SERVER)
                        .setSsLocation(SsLocation.newBuilder().setSsId(storageServerId))))
                .build();
        chunks.put(chunkId, new Chunk(info, data));
    }
}
