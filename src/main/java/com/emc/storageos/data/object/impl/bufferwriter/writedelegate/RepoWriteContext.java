package com.emc.storageos.data.object.impl.bufferwriter.writedelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The chunks one write put its bytes into, in the order they were used, so that a failed write
 * can have them deleted.
 */
public class RepoWriteContext {
    private final Set<String> _chunks = Collections.synchronizedSet(new LinkedHashSet<String>());

    public void addChunk(String chunkId) {
        _chunks.add(chunkId);
    }

    public List<String> getChunks() {
        synchronized (_chunks) {
            return new ArrayList<>(_chunks);
        }
    }

    public Set<String> getChunkSet() {
        synchronized (_chunks) {
            return new LinkedHashSet<>(_chunks);
        }
    }

    public boolean isEmpty() {
        return _chunks.isEmpty();
    }

    public void clear() {
        _chunks.clear();
    }

    @Override
    public String toString() {
        return _chunks.toString();
    }
}
