package com.emc.storageos.nfs.nlm4;

import com.emc.storageos.data.object.utils.Credential;

import java.nio.ByteBuffer;

/**
 * BlobEngineByteRangeLockRequest extends the ByteRangeLockRequest with an additional fields
 * for keeping track of the namespace, bucket, and credential required for communicating with
 * BlobEngine.
 */
public class BlobEngineByteRangeLockRequest extends ByteRangeLockRequest {
    /**
     * These are passed with every BlobEngine lock call; they are fixed at construction.
     */
    private final String _namespace;
    private final String _bucket;
    private final Credential _credential;

    public String getNamespace() {
        return _namespace;
    }

    public String getBucket() {
        return _bucket;
    }

    public Credential getCredential() {
        return _credential;
    }

    public BlobEngineByteRangeLockRequest(ByteBuffer fileHandle,
            ByteBuffer requester,
            String requesterHost,
            int requesterState,
            long offset, long length,
            boolean exclusive,
            boolean shouldBlock,
            ByteBuffer requesterCookie,
            ByteBuffer requesterFileHandle,
            String namespace,
            String bucket,
            Credential credential) {
        // The lock fields go to the parent unchanged. Unlike the shorter parent constructors, this
        // one sets shouldBlock, the cookie and the requester's file handle from the caller instead
        // of defaulting them.
        super(fileHandle, requester, requesterHost, requesterState, offset, length, exclusive, shouldBlock, requesterCookie,
                requesterFileHandle);

        _namespace = namespace;
        _bucket = bucket;
        _credential = credential;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BlobEngineByteRangeLockRequest{");
        sb.append("ByteRangeLockRequest{").append(super.toString()).append("}");
        sb.append("_namespace='").append(_namespace).append('\'');
        sb.append(", _bucket='").append(_bucket).append('\'');
        sb.append(", _credential=").append(_credential);
        sb.append('}');
        return sb.toString();
    }
}
