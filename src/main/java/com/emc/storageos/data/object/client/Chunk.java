package com.emc.storageos.data.object.client;

import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkInfo;

/**
 * A chunk as its reader sees it: where its copies are, and its bytes.
 */
public class Chunk {
    private final ChunkInfo _chunkInfo;
    private final byte[] _data;

    public Chunk(ChunkInfo chunkInfo, byte[] data) {
        _chunkInfo = chunkInfo;
        _data = data;
    }

    public ChunkInfo getChunkInfo() {
        return _chunkInfo;
    }

    /**
     * length bytes from offset on; fewer when the chunk ends first.
     */
    public byte[] read(long offset, int length) {
        if (offset < 0 || offset > _data.length || length < 0) {
            throw new IndexOutOfBoundsException("read [" + offset + ", " + length + "] of a chunk of " + _data.length + " bytes");
        }
        int size = (int) Math.min(length, _data.length - offset);
        byte[] bytes = new byte[size];
        System.arraycopy(_data, (int) offset, bytes, 0, size);
        return bytes;
    }
}
