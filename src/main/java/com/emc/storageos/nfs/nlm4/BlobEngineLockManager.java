/*
 * Serves NLM lock, unlock and test requests by turning each BlobEngineByteRangeLockRequest into a
 * LockOperationInfo and sending it through a ClientAPIWrapper. Each call is addressed by the
 * request's namespace, bucket and file handle. getLockOperationInfo builds the payload all three
 * share: the lock type from the exclusive flag, an owner from the requester bytes plus a
 * host-state prefix, the cookie, the range and the blocking flag. lock and unlock return the
 * call's success flag. testLock returns null when the lock can be granted, or else a request that
 * describes the conflicting holder.
 */
package com.emc.storageos.nfs.nlm4;

import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.data.object.request.ObjectWriteResponse;
import com.emc.storageos.data.object.request.lock.LockTypes;
import com.emc.storageos.data.object.request.lock.TestLockResponse;
import com.emc.storageos.data.object.utils.rangeMap.LockInfo;
import com.emc.storageos.nfs.common.nfs.ClientAPIWrapper;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The BlobEngineLockManager implements the LockManager interface supporting communication
 * with the BlobEngine to perform lock operations.
 */
public class BlobEngineLockManager implements LockManager {
    private static final Logger _log = LoggerFactory.getLogger(BlobEngineLockManager.class);

    /**
     * One wrapper is created per manager and shared by the lock, unlock and test calls.
     */
    private final ClientAPIWrapper _clientAPIWrapper = new ClientAPIWrapper();

    @Override
    public boolean lock(final ByteRangeLockRequest lockRequest) {
        // The cast comes before the null check. A null request passes the cast and then fails the
        // precondition with a NullPointerException, while a plain ByteRangeLockRequest fails the
        // cast with a ClassCastException.
        final BlobEngineByteRangeLockRequest request = (BlobEngineByteRangeLockRequest) lockRequest;
        Preconditions.checkNotNull(request, "request cannot be null");

        final LockTypes.LockOperationInfo lockOperationInfo = getLockOperationInfo(request,
                LockTypes.LockOperationType.LOCK);

        _log.debug("Sending lock request: {}", request);
        // The blob key is the file handle's whole backing array decoded with the platform default
        // charset. unlock and testLock build the key the same way, so a lock and its later unlock
        // address the same blob.
        final Result<ObjectWriteResponse> result = _clientAPIWrapper.updateBlobLock(request.getNamespace(),
                request.getBucket(),
                null,
                new String(request.getFileHandle().array()), // Key
                request.getCredential(),
                lockOperationInfo);

        // An unsuccessful result is reported as a denial, whatever its cause, rather than thrown.
        if (result.isSuccess()) {
            _log.debug("Lock request granted for request: {}", request);
            return true;
        } else {
            _log.debug("Lock request denied for request: {}", request);
            return false;
        }
    }

    @Override
    public boolean unlock(final ByteRangeLockRequest unlockRequest) {
        final BlobEngineByteRangeLockRequest request = (BlobEngineByteRangeLockRequest) unlockRequest;
        Preconditions.checkNotNull(request, "request cannot be null");

        final LockTypes.LockOperationInfo lockOperationInfo = getLockOperationInfo(request,
                LockTypes.LockOperationType.UNLOCK);

        _log.debug("Sending unlock request: {}", request);
        final Result<ObjectWriteResponse> result = _clientAPIWrapper.updateBlobLock(request.getNamespace(),
                request.getBucket(),
                null,
                new String(request.getFileHandle().array()), // Key
                request.getCredential(),
                lockOperationInfo);

        if (result.isSuccess()) {
            _log.debug("UnLock request granted for request: {}", request);
            return true;
        } else {
            _log.debug("UnLock request denied for request: {}", request);
            return false;
        }
    }

    @Override
    public boolean cancelLock(ByteRangeLockRequest cancelRequest) {
        return false;
    }

    @Override
    public ByteRangeLockRequest testLock(final ByteRangeLockRequest testRequest) {
        final BlobEngineByteRangeLockRequest request = (BlobEngineByteRangeLockRequest) testRequest;
        Preconditions.checkNotNull(request, "request cannot be null");

        final LockTypes.LockOperationInfo lockOperationInfo = getLockOperationInfo(request,
                LockTypes.LockOperationType.TEST);

        final Result<TestLockResponse> result = _clientAPIWrapper.testBlobLock(request.getNamespace(),
                request.getBucket(),
                null,
                new String(request.getFileHandle().array()), // Key
                request.getCredential(),
                lockOperationInfo);

        // Returning null tells the caller there is no conflicting holder and the lock would be
        // granted.
        if (result.result().isLockCanBeGranted()) {
            return null;
        }

        // The lock cannot be granted: the conflicting holder is reported, its requester being the
        // holder's owner string and its length that of its closed range. A holder gone since the
        // test leaves none.
        final LockInfo holder = result.result().getConflictingLock();
        if (holder == null) {
            return null;
        }
        // For a holder with range start 100 and end 149, the reported length is 149 - 100 + 1 =
        // 50. Host and state are not taken from the holder and are left as null and 0.
        return new ByteRangeLockRequest(request.getFileHandle(),
                ByteBuffer.wrap(holder.getOwner().getBytes()),
                null,
                0,
                holder.getRange().start,
                holder.getRange().end - holder.getRange().start + 1,
                holder.isExclusive());
    }

    @Override
    public void processPendingLocks(final ByteBuffer fh) {
    }

    @Override
    public void removeLocksByHost(String host, int state) {
    }

    /**
     * The operation type is the only part of the payload that the caller chooses.
     */
    private LockTypes.LockOperationInfo getLockOperationInfo(final BlobEngineByteRangeLockRequest request,
            final LockTypes.LockOperationType lockOperationType) {
        LockTypes.LockType lockType;
        if (request.isExclusive()) {
            lockType = LockTypes.LockType.EXCLUSIVE;
        } else {
            lockType = LockTypes.LockType.SHARED;
        }
        final String owner = new String(request.getRequester().array());
        // Host h1 in requester state 3 gives the prefix h1-3, so the same requester bytes sent
        // from that host in another state get a different prefix.
        final String ownerPrefix = request.getRequesterHost() + "-" + request.getRequesterState();
        final LockTypes.LockOwnerInfo ownerInfo = new LockTypes.LockOwnerInfo(owner, ownerPrefix);
        // The requester cookie must be non-null here because its array is read. The parent's
        // shorter constructors leave it null. The blocking flag is the request's shouldBlock
        // value.
        return new LockTypes.LockOperationInfo(lockOperationType,
                ownerInfo,
                lockType,
                new String(request.getRequesterCookie().array()),
                request.getOffset(),
                request.getLength(),
                request.isBlock());
    }
}
