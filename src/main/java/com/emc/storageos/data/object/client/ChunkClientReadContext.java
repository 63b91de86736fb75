package com.emc.storageos.data.object.client;

import java.net.URI;

/**
 * What a chunk read needs besides the chunk id: the cos of the chunk and the copy to read first.
 */
public class ChunkClientReadContext {
    private final URI _cos;
    private final int _preferredCopy;

    public ChunkClientReadContext(URI cos, int preferredCopy) {
        _cos = cos;
        _preferredCopy = preferredCopy;
    }

    public URI getCos() {
        return _cos;
    }

    public int getPreferredCopy() {
        return _preferredCopy;
    }
}
