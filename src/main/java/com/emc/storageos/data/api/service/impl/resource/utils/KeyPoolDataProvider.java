/*
 * Resolves a namespace and bucket name to a fresh KeypoolData copy of the bucket's record, reading
 * the record through KeypoolOperations and caching it. getKeyPool holds the cache logic.
 * validateKeypoolAndGetKpData adds three checks in order: the hidden check, the lock check and the
 * ACL check. getKpDataWithoutHiddenCheck skips all three checks. The cache map is the only state
 * shared between calls; it is a ConcurrentHashMap keyed by the keypool id string.
 */
package com.emc.storageos.data.api.service.impl.resource.utils;

import com.emc.storageos.data.api.service.impl.resource.ApiUserContext;
import com.emc.storageos.data.keypool.KeypoolOperations;
import com.emc.storageos.data.object.dataAccess.KeyPoolAclChecker;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.HeadType;
import com.emc.storageos.objcontrol.object.shared.KeyHash;
import com.emc.storageos.objcontrol.object.shared.VersioningStatus;
import com.emc.storageos.objcontrol.object.shared.acl.AcePermission;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.keypool.KeyPoolHelper;
import com.emc.storageos.objcontrol.object.shared.keypool.KeyPoolInfoEx;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;

import java.net.URI;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The door every object API call passes: finds the bucket a request names, checks that the caller
 * may do the operation in it, and gives the request the bucket's data.
 *
 * Bucket records are read from the bucket table and kept for a short while
 * (CACHE_REFRESH_MILLIS); a read from the cache may be up to that old. A bucket whose API type is
 * INTERNAL is hidden from every other head. A locked bucket refuses every checked operation.
 */
public class KeyPoolDataProvider {
    /**
     * A cached record strictly younger than this is served: a record read at t=1,000 ms is reused
     * at 10,999 ms, but at 11,000 ms the table is read again.
     */
    static final long CACHE_REFRESH_MILLIS = 10_000L;

    @Autowired
    private KeypoolOperations keypoolOperations;

    /**
     * Entries are replaced on every table read and removed only when the table reports the bucket
     * missing. Two concurrent misses may both read the table, and the later put wins.
     */
    private final Map<String, CachedKeyPool> _cache = new ConcurrentHashMap<>();

    /**
     * Pairs the record with the wall-clock time, in milliseconds, at which its read began.
     */
    private static class CachedKeyPool {
        final KeyPoolInfoEx keyPoolInfo;
        final long readAt;

        CachedKeyPool(KeyPoolInfoEx keyPoolInfo, long readAt) {
            this.keyPoolInfo = keyPoolInfo;
            this.readAt = readAt;
        }
    }

    /**
     * Checks the caller against a record that may be up to CACHE_REFRESH_MILLIS old.
     */
    public KeypoolData validateKeypoolAndGetKpData(String namespace, String keyPoolName, ApiUserContext userContext,
            KeyPoolAclChecker.KeyPoolOperation operation) throws ObjectAccessException {
        return validateKeypoolAndGetKpData(namespace, keyPoolName, userContext, operation, true);
    }

    /**
     * @param operation the operation to check the caller's right to, or null to check none
     * @param fromCache whether a recently read record will do
     * @throws ObjectAccessException ERROR_KEYPOOL_NOT_FOUND for a missing or hidden bucket,
     *             ERROR_OPERATION_NOT_SUPPORTED for a locked one, ERROR_ACCESS_DENIED when the caller may
     *             not do the operation
     */
    public KeypoolData validateKeypoolAndGetKpData(String namespace, String keyPoolName, ApiUserContext userContext,
            KeyPoolAclChecker.KeyPoolOperation operation, boolean fromCache) throws ObjectAccessException {
        // Throws ERROR_KEYPOOL_NOT_FOUND when the table has no record, before any check of the
        // caller.
        KeyPoolInfoEx keyPoolInfo = getKeyPool(namespace, keyPoolName, fromCache);
        BucketInfo bucketInfo = keyPoolInfo.getBucketInfo();
        // A null context yields no head, so an INTERNAL bucket is reported missing to such a call.
        HeadType head = userContext == null ? null : userContext.getHeadType();
        // A hidden bucket gets the same error as an absent one, so a non-INTERNAL head cannot tell
        // the two apart.
        if (HeadType.INTERNAL.name().equals(bucketInfo.getApiType()) && head != HeadType.INTERNAL) {
            throw notFound(namespace, keyPoolName);
        }
        // The lock is checked only when an operation is named, so a null operation still returns a
        // locked bucket's data.
        if (operation != null && bucketInfo.getIsLocked()) {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_OPERATION_NOT_SUPPORTED,
                    "keypool %s in namespace %s is locked", keyPoolName, namespace);
        }
        // A null context passes a null credential. A record with no ACL passes a null ACL, and
        // what that permits is decided by KeyPoolAclChecker.
        Credential cred = userContext == null ? null : userContext.getCredential();
        KeyPoolAclChecker.checkAccess(keyPoolName, bucketInfo.hasAcl() ? Acl.unmarshal(bucketInfo.getAcl()) : null,
                keyPoolInfo.getOwnerUid(), cred, operation);
        // Reached only when every check passed; checkAccess refuses by throwing.
        return toKeypoolData(keyPoolInfo);
    }

    /**
     * The bucket's data with no check of the caller.
     *
     * @param getKeypoolFromDb whether to read the record from the table rather than the cache
     */
    public KeypoolData getKpDataWithoutHiddenCheck(String namespace, String keyPoolName, boolean getKeypoolFromDb)
            throws ObjectAccessException {
        // Negated because the parameter asks for a table read while getKeyPool asks for cache use.
        // A table read here still refreshes the cache entry.
        return toKeypoolData(getKeyPool(namespace, keyPoolName, !getKeypoolFromDb));
    }

    private KeyPoolInfoEx getKeyPool(String namespace, String keyPoolName, boolean fromCache) throws ObjectAccessException {
        // The cache key is the full keypool id, so the same bucket name in two namespaces gets two
        // entries.
        String fullName = KeyPoolHelper.generateKeyPoolUid(namespace, keyPoolName).toString();
        // Taken before the table read, so an entry's age counts from the start of its read.
        long now = System.currentTimeMillis();
        if (fromCache) {
            CachedKeyPool cached = _cache.get(fullName);
            if (cached != null && now - cached.readAt < CACHE_REFRESH_MILLIS) {
                return cached.keyPoolInfo;
            }
        }
        KeyPoolInfoEx keyPoolInfo = keypoolOperations.getKeyPool(namespace, keyPoolName);
        if (keyPoolInfo == null) {
            // Drops any older entry so that a deleted bucket is not served from the cache on the
            // next call.
            _cache.remove(fullName);
            throw notFound(namespace, keyPoolName);
        }
        // Every table read, including one with fromCache false, restarts the entry's age.
        _cache.put(fullName, new CachedKeyPool(keyPoolInfo, now));
        return keyPoolInfo;
    }

    private static ObjectAccessException notFound(String namespace, String keyPoolName) {
        return new ObjectAccessException(ObjectAccessException.Error.ERROR_KEYPOOL_NOT_FOUND,
                "keypool %s in namespace %s not found", keyPoolName, namespace);
    }

    /**
     * Builds a new KeypoolData on every call, so callers may change the result without touching
     * the cached record.
     */
    static KeypoolData toKeypoolData(KeyPoolInfoEx keyPoolInfo) {
        BucketInfo bucketInfo = keyPoolInfo.getBucketInfo();
        KeypoolData kpData = new KeypoolData();
        kpData.Namespace = bucketInfo.getNamespace();
        kpData.KeypoolName = bucketInfo.getName();
        kpData.KeypoolFullName = bucketInfo.getId();
        // KeypoolId is the SHA-256 hash of the full id string, while KeypoolFullName keeps the id
        // itself.
        kpData.KeypoolId = KeyHash.hashSHA256(bucketInfo.getId());
        kpData.CoS = keyPoolInfo.getCosId();
        // This and the other optional fields become null when the record lacks them.
        kpData.OwnerZone = bucketInfo.hasOwnerZone() ? bucketInfo.getOwnerZone() : null;
        kpData.ApiType = bucketInfo.hasApiType() ? bucketInfo.getApiType() : null;
        kpData.KeypoolOwner = keyPoolInfo.getOwnerUid();
        kpData.previousKpOwners = new ArrayList<>(bucketInfo.getPreviousOwnersList());
        // True whenever the record lists at least one previous owner.
        kpData.keypoolOwnerChanged = !kpData.previousKpOwners.isEmpty();
        kpData.CurrentVersion = bucketInfo.getCurrentVersion();
        // A record without a versioning status counts as OFF. A stored name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        kpData.KeypoolVersioningState = bucketInfo.hasVersioningStatus()
                ? VersioningStatus.valueOf(bucketInfo.getVersioningStatus()) : VersioningStatus.OFF;
        kpData.FileSystemAccessEnabled = bucketInfo.getFileSystemAccessEnabled();
        kpData.isStaleAllowed = bucketInfo.getIsStaleAllowed();
        kpData.isStaleEverAllowed = bucketInfo.getIsStaleEverAllowed();
        kpData.isMetadataSearchEnabled = bucketInfo.getIsMetadataSearchEnabled();
        kpData.KeypoolFileAccessMode = bucketInfo.hasFileAccessMode() ? bucketInfo.getFileAccessMode() : null;
        kpData.KeypoolPrevFileAccessMode = bucketInfo.hasPrevFileAccessMode() ? bucketInfo.getPrevFileAccessMode() : null;
        kpData.FileAccessStartVersion = bucketInfo.hasFileAccessStartVersion() ? bucketInfo.getFileAccessStartVersion() : null;
        kpData.FileAccessEndVersion = bucketInfo.hasFileAccessEndVersion() ? bucketInfo.getFileAccessEndVersion() : null;
        kpData.defaultGroupName = bucketInfo.hasDefaultGroup() ? bucketInfo.getDefaultGroup() : null;
        kpData.defaultGroupFilePermissions = toPermissions(bucketInfo.getDefaultGroupFilePermissionsList());
        kpData.defaultGroupDirPermissions = toPermissions(bucketInfo.getDefaultGroupDirPermissionsList());
        kpData.ExpirationPolicy = KeyPoolHelper.getExpirationPolicy(keyPoolInfo);
        return kpData;
    }

    /**
     * Each name must match an AcePermission constant exactly. An empty list gives an empty set,
     * and duplicate names collapse into one entry.
     */
    private static Set<AcePermission> toPermissions(List<String> names) {
        Set<AcePermission> permissions = EnumSet.noneOf(AcePermission.class);
        for (String name : names) {
            permissions.add(AcePermission.valueOf(name));
        }
        return permissions;
    }
}
