// Stand-in for the chunk client of the storage servers: the real client reads chunk bytes from
// the storage servers holding a chunk's copies, over a protocol that is not in this repository.
// Here the chunks of this node are kept whole, as the write engine (WriterUtils) sealed them; each
// has one copy, on this node's storage server. With the program's database stand-in (DbClient)
// wired in, each chunk is also written to a file, <dataDir>/chunks/<chunk id>, before the write
// that made it completes, and read back from there after a restart; without one, chunks are kept
// in memory only.
package com.emc.storageos.data.object.client;

import com.emc.storageos.data.object.directoryclient.CmClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkInfo;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.Copy;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.LocationType;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.SegmentInfo;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.SsLocation;
import com.emc.storageos.db.client.DbClient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class ChunkClient {

    @Autowired
    private CmClient cmClient;

    @Autowired(required = false)
    private DbClient dbClient;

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
        if (chunk == null && dbClient != null) {
            chunk = readChunk(chunkId);
        }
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
        if (dbClient != null) {
            writeChunk(chunkId, data);
        }
        chunks.put(chunkId, newChunk(chunkId, data));
    }

    private Chunk newChunk(String chunkId, byte[] data) {
        ChunkInfo info = ChunkInfo.newBuilder()
                .setChunkId(chunkId)
                .addCopies(Copy.newBuilder().addSegments(SegmentInfo.newBuilder()
                        .setLocationType(LocationType.STORAGE_SERVER)
                        .setSsLocation(SsLocation.newBuilder().setSsId(storageServerId))))
                .build();
        return new Chunk(info, data);
    }

    private Path chunkFile(String chunkId) {
        return Paths.get(dbClient.getDataDir(), "chunks", URLEncoder.encode(chunkId, StandardCharsets.UTF_8));
    }

    /**
     * Written beside the file and moved over it, so a reader never sees half a chunk.
     */
    private void writeChunk(String chunkId, byte[] data) {
        Path file = chunkFile(chunkId);
        try {
            Files.createDirectories(file.getParent());
            Path tmp = Files.createTempFile(file.getParent(), "tmp", null);
            Files.write(tmp, data);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot keep chunk " + chunkId, e);
        }
    }

    /**
     * The chunk kept in its file, or null when there is none.
     */
    private Chunk readChunk(String chunkId) {
        try {
            Chunk chunk = newChunk(chunkId, Files.readAllBytes(chunkFile(chunkId)));
            Chunk known = chunks.putIfAbsent(chunkId, chunk);
            return known != null ? known : chunk;
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read chunk " + chunkId, e);
        }
    }
}
