package com.emc.storageos.data.object.client.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The erasure-coding runs the client does itself for chunks of type II: which chunks have one
 * running or done, and whether it succeeded. The write engine tracks a chunk when it starts
 * encoding it; a write that encodes nothing leaves the tracker empty.
 */
public class ClientEncodeTaskTracker {

    private enum Status {
        RUNNING, SUCCEEDED, FAILED
    }

    private final Map<String, Status> _chunks = new ConcurrentHashMap<>();

    public boolean isTrackedTypeIIChunk(String chunkId) {
        return _chunks.containsKey(chunkId);
    }

    /**
     * True only once the encoding finished well.
     */
    public boolean isTypeIIChunkEncodeSucceed(String chunkId) {
        return _chunks.get(chunkId) == Status.SUCCEEDED;
    }

    public void untrackTypeIIChunkEncodeStatus(String chunkId) {
        _chunks.remove(chunkId);
    }
}
