package com.emc.storageos.blobengine.types;

/**
 * Encapsulates a blob handle. From the API perspective, we do not interpret the
 * handle but only pass around to keep the implementation decoupled from the
 * encoding scheme.
 */
public final class BlobHandle {

    /**
     * Kept exactly as given. No format check is made and null is not rejected.
     */
    private String _handle;

    /**
     * Creates a BlobHandle
     *
     * @param handle
     */
    public BlobHandle(String handle) {
        _handle = handle;
    }

    /**
     * Get the encoded or plain text blob handle which can be in turned be used
     * to input to access the associated blob
     *
     * @return handle
     */
    public String getHandle() {
        return _handle;
    }
}
