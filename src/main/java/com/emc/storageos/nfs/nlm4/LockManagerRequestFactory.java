/*
 * Builds BlobEngineByteRangeLockRequest objects from the three NLMv4 request kinds: lock, unlock
 * and test. Each static method checks the lock manager type, pulls an export id and an object id
 * out of the raw NLM file handle, resolves the export path to a namespace and bucket, fetches the
 * caller's credential and adjusts the length. It then constructs the request. The three methods
 * differ only in the state, exclusive and block values they pass to the constructor.
 */
package com.emc.storageos.nfs.nlm4;

import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.nfs.common.nfs.Nfs3Utils;
import com.emc.storageos.nfs.common.nfs.NfsPath;
import com.emc.storageos.nfs.common.nlm.nlm4.request.LOCK4Request;
import com.emc.storageos.nfs.common.nlm.nlm4.request.TEST4Request;
import com.emc.storageos.nfs.common.nlm.nlm4.request.UNLOCK4Request;
import com.emc.storageos.nfs.common.oncrpc.security.SecurityHandler;
import com.emc.storageos.nfs.common.tenant.ExportsService;
import com.emc.storageos.nfs.nfs3.handler.FileHandleHelper;
import com.emc.storageos.nfs.nfs3.handler.FileHelper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Helper class to create ByteRangeLockRequests based on incoming variations of NLMv4 lock requests
 *
 */
public class LockManagerRequestFactory {

    /**
     * Builds the request for an NLM LOCK. This is the only method that keeps the client's state
     * number and blocking flag. A blocking request that conflicts with an active lock can
     * therefore be queued as pending, and removeLocksByHost later compares this state.
     */
    public static ByteRangeLockRequest createLockRequest(LOCK4Request request, SecurityHandler securityHandler, InetAddress client,
            LockManager lockManager) throws IOException {
        // Guava's checkState throws IllegalStateException for any other LockManager type, so these
        // requests are never built for a manager that cannot take BlobEngine requests.
        Preconditions.checkState(lockManager instanceof BlobEngineLockManager, "Unsupported lock manager: "
                + lockManager.getClass().getCanonicalName());

        // Both ids below are parsed from the raw bytes of the NLM handle; the unchanged handle is
        // also passed to the constructor further down.
        byte[] fhArray = request.getAlock().getFileHandle().array();

        String exportId = FileHandleHelper.getExportIdFromFileHandle(fhArray);
        String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);
        // The object id string, not the raw NLM handle, becomes the ByteBuffer key that the lock
        // request is stored under.
        String fileHandle = FileHandleHelper.getOidFromFileHandle(fhArray);

        // The export path is sanitised before NfsPath splits it into the namespace and bucket used
        // below.
        NfsPath nfsExportPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));

        String namespace = nfsExportPath.getNamespace();
        String bucket = nfsExportPath.getBucket();

        // The credential is looked up per export and client address, so the same user on two
        // exports may get different credentials.
        Credential credential = FileHelper.getUserCredential(securityHandler, exportId, client);

        long offset = request.getAlock().getOffset();
        // A zero length becomes Long.MAX_VALUE, so the range runs to end of file; for example
        // (offset 10, length 0) gives length Long.MAX_VALUE, while (10, 5) stays 5.
        long length = Nlm4Helper.getAdjustedLockLength(offset, request.getAlock().getLength());

        ByteRangeLockRequest lockRequest = new BlobEngineByteRangeLockRequest(ByteBuffer.wrap(fileHandle.getBytes()),
                request.getAlock().getCallerInfo(), request.getAlock().getCallerName(), request.getState(), offset, length,
                request.isExclusive(), request.isBlock(), ByteBuffer.wrap(request.getCookie().getOpaque()),
                request.getAlock().getFileHandle(), namespace, bucket, credential);

        return lockRequest;
    }

    /**
     * Unlock requests carry state 0 and are neither exclusive nor blocking; only the owner and
     * range fields are left to identify the lock to release.
     */
    public static ByteRangeLockRequest createUnlockRequest(UNLOCK4Request request, SecurityHandler securityHandler, InetAddress client,
            LockManager lockManager) throws IOException {
        Preconditions.checkState(lockManager instanceof BlobEngineLockManager, "Unsupported lock manager: "
                + lockManager.getClass().getCanonicalName());

        byte[] fhArray = request.getAlock().getFileHandle().array();

        String exportId = FileHandleHelper.getExportIdFromFileHandle(fhArray);
        String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);
        String fileHandle = FileHandleHelper.getOidFromFileHandle(fhArray);

        NfsPath nfsExportPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));

        String namespace = nfsExportPath.getNamespace();
        String bucket = nfsExportPath.getBucket();

        Credential credential = FileHelper.getUserCredential(securityHandler, exportId, client);

        long offset = request.getAlock().getOffset();
        long length = Nlm4Helper.getAdjustedLockLength(offset, request.getAlock().getLength());

        ByteRangeLockRequest lockRequest = new BlobEngineByteRangeLockRequest(ByteBuffer.wrap(fileHandle.getBytes()),
                request.getAlock().getCallerInfo(), request.getAlock().getCallerName(), 0,
                offset,
                length, false, false, ByteBuffer.wrap(request.getCookie().getOpaque()),
                request.getAlock().getFileHandle(), namespace, bucket, credential);

        return lockRequest;
    }

    /**
     * Builds the request for an NLM TEST. It keeps the exclusive flag, because a shared test must
     * not report conflicts with other shared locks, but it never blocks.
     */
    public static ByteRangeLockRequest createTestLockRequest(TEST4Request request, SecurityHandler securityHandler, InetAddress client,
            LockManager lockManager) throws IOException {
        Preconditions.checkState(lockManager instanceof BlobEngineLockManager, "Unsupported lock manager: "
                + lockManager.getClass().getCanonicalName());

        byte[] fhArray = request.getAlock().getFileHandle().array();

        String exportId = FileHandleHelper.getExportIdFromFileHandle(fhArray);
        String exportPath = ExportsService.getInstance().getExportPathByExportId(exportId);
        String fileHandle = FileHandleHelper.getOidFromFileHandle(fhArray);

        NfsPath nfsExportPath = new NfsPath(Nfs3Utils.sanitizeExportForNfsPath(exportPath));

        String namespace = nfsExportPath.getNamespace();
        String bucket = nfsExportPath.getBucket();

        Credential credential = FileHelper.getUserCredential(securityHandler, exportId, client);

        long offset = request.getAlock().getOffset();
        long length = Nlm4Helper.getAdjustedLockLength(offset, request.getAlock().getLength());

        // With block set to false, a test request is never put on a pending queue; it is only
        // compared against the active locks.
        ByteRangeLockRequest lockRequest = new BlobEngineByteRangeLockRequest(ByteBuffer.wrap(fileHandle.getBytes()),
                request.getAlock().getCallerInfo(), request.getAlock().getCallerName(), 0,
                offset,
                length, request.isExclusive(), false, ByteBuffer.wrap(request.getCookie().getOpaque()),
                request.getAlock().getFileHandle(), namespace, bucket, credential);

        return lockRequest;
    }
}
