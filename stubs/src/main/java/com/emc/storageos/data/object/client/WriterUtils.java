// Stand-in for the client's chunk write engine: the real engine gets chunks from the chunk
// manager, writes each buffer of a write delegate to the storage servers holding the chunk's
// copies (or erasure-codes it), over a protocol that is not in this repository. Here the buffers
// of one write go, in order, into one new chunk kept by the ChunkClient stand-in; each
// buffer becomes one segment of it. Nothing is compressed or encrypted, and no erasure coding is
// done, so there are no encode buffers to hand back.
package com.emc.storageos.data.object.client;

import com.emc.storageos.data.object.buffer.BufferEntry;
import com.emc.storageos.data.object.client.utils.ClientEncodeTaskTracker;
import com.emc.storageos.data.object.common.SegmentLocationRecord.RangeInfo;
import com.emc.storageos.data.object.common.SegmentLocationRecord.SegmentLocation;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.bufferwriter.writedelegate.ObjectWriteDelegate;
import com.emc.storageos.data.object.utils.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

public class WriterUtils {

    /**
     * The pool of the encode buffers of type II chunks.
     */
    public interface EcEncodeBufferPoolManager {
        void returnChunkTypeIIBuffers(String writeId);
    }

    @Autowired
    private ChunkClient chunkClient;

    private final ClientEncodeTaskTracker clientEncodeTaskTracker = new ClientEncodeTaskTracker();

    public WriteResult repoWrite(URI cos, ObjectWriteDelegate writeDelegate, boolean isInternal)
            throws IOException, ObjectControllerException {
        return write(UUID.randomUUID().toString(), writeDelegate);
    }

    /**
     * A write into the chunk being merged; the stand-in writes it as a new chunk like any other.
     */
    public WriteResult chunkMergeWrite(URI cos, ObjectWriteDelegate writeDelegate, String chunkId)
            throws IOException, ObjectControllerException {
        return write(UUID.randomUUID().toString(), writeDelegate);
    }

    public EcEncodeBufferPoolManager getEcEncodeBufferPoolManager() {
        return null;
    }

    public ClientEncodeTaskTracker getClientEncodeTaskTracker() {
        return clientEncodeTaskTracker;
    }

    private WriteResult write(String chunkId, ObjectWriteDelegate writeDelegate) throws IOException, ObjectControllerException {
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        List<SegmentLocation> locations = new ArrayList<>();
        boolean barrierDone = false;

        while (!writeDelegate.isWriteComplete()) {
            if (!barrierDone && writeDelegate.needBarrier()) {
                writeDelegate.doBarrier(new ArrayList<>(locations));
                barrierDone = true;
            }
            Pair<Integer, Pair<Boolean, Boolean>> writeInfo = writeDelegate.getCurrentWriteInfo();
            int size = writeInfo.getLeft();
            if (size <= 0) {
                break;
            }
            BufferEntry buffer = new BufferEntry(size);
            int written = writeDelegate.write(buffer);
            if (written != size && !writeDelegate.isSizeCheckIgnored()) {
                throw new IOException(String.format("write %s gave %d bytes of %d", writeDelegate.getId(), written, size));
            }
            if (written == 0) {
                break;
            }
            if (locations.isEmpty()) {
                writeDelegate.getWriteContext().addChunk(chunkId);
            }
            long offset = chunk.size();
            chunk.write(buffer.toByteArray());
            locations.add(SegmentLocation.newBuilder()
                    .setChunkId(chunkId)
                    .setOffset(offset)
                    .setEndOffset(offset + written)
                    .setRangeInfo(RangeInfo.newBuilder().setRelativeOffset(0).setRelativeEndOffset(written))
                    .build());
        }
        if (!barrierDone && writeDelegate.needBarrier()) {
            writeDelegate.doBarrier(new ArrayList<>(locations));
        }
        if (!locations.isEmpty()) {
            chunkClient.putChunk(chunkId, chunk.toByteArray());
        }
        return new WriteResult(locations, writeDelegate.getBillableBytes());
    }
}
