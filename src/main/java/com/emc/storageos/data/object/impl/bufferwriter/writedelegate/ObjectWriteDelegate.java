package com.emc.storageos.data.object.impl.bufferwriter.writedelegate;

import com.emc.storageos.data.object.buffer.BufferEntry;
import com.emc.storageos.data.object.client.utils.ClientProperties;
import com.emc.storageos.data.object.common.SegmentLocationRecord.SegmentLocation;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.utils.LocalUniqueId;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.objcontrol.object.shared.RequestIdHelper;

import java.io.IOException;
import java.security.Key;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

/**
 * The source of the bytes of one write to the repository. The write engine asks it how much to
 * write next (getCurrentWriteInfo), hands it a buffer of that size to fill (write), and, when it
 * asks for one, stops at a barrier between its parts to tell it where the bytes before went
 * (doBarrier). The delegate's payload is written in order, from offset 0 up to payloadSize().
 */
public abstract class ObjectWriteDelegate {
    private static final String CIPHER_ALGORITHM = "AES";

    private final String _id;
    private final RepoWriteContext _writeContext;

    /**
     * Whether the engine may compress the bytes of the current write.
     */
    protected boolean _compressionEnabled = false;

    /**
     * The most bytes one write to storage carries.
     */
    protected int _maxSizePerWrite;

    /**
     * How many bytes of the payload were written so far.
     */
    protected long _offset = 0;

    /**
     * The key the data is encrypted with, or null.
     */
    protected Key _cipherKey = null;

    /**
     * Set once the payload no longer has to be written in the sizes getCurrentWriteInfo gave, such
     * as when the input ended before the length it announced.
     */
    protected boolean _shouldIgnoreSizeCheck = false;

    protected ObjectWriteDelegate(ClientProperties clientProperties, RepoWriteContext writeContext) {
        String requestId = RequestIdHelper.getRequestId();
        _id = requestId != null ? requestId : LocalUniqueId.getNewId();
        _writeContext = writeContext;
        _maxSizePerWrite = clientProperties.getMaxSizePerWrite();
    }

    /**
     * The id of the write, the request's id where there is one.
     */
    public String getId() {
        return _id;
    }

    public RepoWriteContext getWriteContext() {
        return _writeContext;
    }

    public void setCipherKey(Key key) {
        _cipherKey = key;
    }

    public void setCipherKey(byte[] key) {
        _cipherKey = key == null ? null : new SecretKeySpec(key, CIPHER_ALGORITHM);
    }

    public Key getSipherKey() {
        return _cipherKey;
    }


    public boolean isSizeCheckIgnored() {
        return _shouldIgnoreSizeCheck;
    }

    /**
     * Fills the buffer from the current offset on and moves the offset past the bytes written.
     *
     * @return the number of bytes written
     */
    public int write(BufferEntry bufferEntry) throws IOException, ObjectControllerException {
        int written = handleWrite(bufferEntry, _offset);
        _offset += written;
        return written;
    }

    /**
     * Whether the whole payload was written.
     */
    public boolean isWriteComplete() {
        return _offset >= payloadSize();
    }

    /**
     * How many bytes of the part that ends at end can be written from offset on into room bytes.
     */
    protected int getWriteSizeForPart(long offset, int room, long end) {
        if (offset >= end || room <= 0) {
            return 0;
        }
        return (int) Math.min(room, end - offset);
    }

    /**
     * The bytes of the payload that are billed.
     */
    public abstract long getBillableBytes();

    /**
     * The size of the whole payload; Long.MAX_VALUE while it is not known yet.
     */
    public abstract long payloadSize();

    /**
     * The size of the next write, and whether it may be compressed and must be encrypted.
     */
    public abstract Pair<Integer, Pair<Boolean, Boolean>> getCurrentWriteInfo();

    /**
     * Whether the engine must call doBarrier before the next write.
     */
    public abstract boolean needBarrier();

    /**
     * Tells the delegate where the bytes written so far went.
     */
    public abstract void doBarrier(List<SegmentLocation> dataLocations) throws IOException;

    /**
     * Writes the payload from offset on into the buffer, at most as many bytes as it has room for.
     *
     * @return the number of bytes written
     * @throws IOException if the write can be retried
     * @throws ObjectControllerException if the write must fail
     */
    protected abstract int handleWrite(BufferEntry bufferEntry, long offset) throws IOException, ObjectControllerException;
}
