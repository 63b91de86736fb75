/*
 * Creates, reads, lists, changes and deletes keypool records through the injected BucketClient,
 * its only state. Each method derives the record id from the namespace and name with
 * generateKeyPoolUid and makes one or more client calls with that id. It hands any
 * ObjectControllerException to KeyPoolExceptionTranslator, together with the id and the method's
 * name. Creation assembles a BucketInfo from the arguments, then sends metadata and quota as
 * separate calls. Listing turns the client's SchemaKey continuation key into a URL-safe Base64
 * marker and back. Two methods read the record first and act with the etag they read.
 */
package com.emc.storageos.data.keypool;

import com.emc.storageos.data.api.service.impl.resource.ApiUserContext;
import com.emc.storageos.data.object.directoryclient.BucketClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.HeadType;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.keypool.KeyPoolExceptionTranslator;
import com.emc.storageos.objcontrol.object.shared.keypool.KeyPoolHelper;
import com.emc.storageos.objcontrol.object.shared.keypool.KeyPoolInfoEx;
import com.google.common.base.Optional;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keypools (buckets) as the bucket table keeps them. Every call goes to the table through the
 * bucket client; a keypool is addressed by its id "namespace.bucket".
 */
public class KeypoolOperations {

    /**
     * Injected by Spring; every method calls through it, so it must be set before the first call.
     */
    @Autowired
    private BucketClient bucketClient;

    public KeyPoolInfoEx createKeyPool(String namespace, String keyPoolName, URI cos, URI repGroup, Acl acl,
            ApiUserContext userContext, boolean enableVersioning, Map<String, String> metadata, HeadType apiType,
            boolean fileSystemAccessEnabled, boolean isStaleAllowed, Optional<Long> retentionPeriod,
            Long blockSizeInGB, Long notificationSizeInGB, String isEncryptionEnabled,
            Bucket.SecondaryIndexList secondaryIndexes) throws ObjectAccessException {
        // Passes false for metadata search and moves the encryption flag to the end of the
        // argument list of the longer form.
        return createKeyPool(namespace, keyPoolName, cos, repGroup, acl, userContext, enableVersioning, metadata, apiType,
                fileSystemAccessEnabled, isStaleAllowed, retentionPeriod, blockSizeInGB, notificationSizeInGB, false,
                secondaryIndexes, isEncryptionEnabled);
    }

    /**
     * Creates the bucket record, then stores the bucket's metadata and quota when given. A bucket
     * is created with versioning off; enabling it is a change of the created bucket.
     */
    public KeyPoolInfoEx createKeyPool(String namespace, String keyPoolName, URI cos, URI repGroup, Acl acl,
            ApiUserContext userContext, boolean enableVersioning, Map<String, String> metadata, HeadType apiType,
            boolean fileSystemAccessEnabled, boolean isStaleAllowed, Optional<Long> retentionPeriod,
            Long blockSizeInGB, Long notificationSizeInGB, boolean isMetadataSearchEnabled,
            Bucket.SecondaryIndexList secondaryIndexes, String isEncryptionEnabled) throws ObjectAccessException {
        // Computed once; the same id names the new record and the later metadata and quota calls.
        URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, keyPoolName);
        // isStaleEverAllowed starts out equal to isStaleAllowed. Boolean.parseBoolean gives true
        // only for "true" in any case, so a null or other string disables encryption.
        BucketInfo.Builder builder = BucketInfo.newBuilder()
                .setId(kpId.toString())
                .setNamespace(namespace)
                .setName(keyPoolName)
                .setFileSystemAccessEnabled(fileSystemAccessEnabled)
                .setIsStaleAllowed(isStaleAllowed)
                .setIsStaleEverAllowed(isStaleAllowed)
                .setIsMetadataSearchEnabled(isMetadataSearchEnabled)
                .setIsEncryptionEnabled(Boolean.parseBoolean(isEncryptionEnabled));
        if (cos != null) {
            builder.setCos(cos.toString());
        }
        if (repGroup != null) {
            builder.setReplicationGroup(repGroup.toString());
        }
        // An owner named in the ACL becomes the record's owner.
        if (acl != null) {
            builder.setAcl(acl.marshal());
            if (acl.getOwner() != null) {
                builder.setOwner(acl.getOwner());
            }
        }
        // Falls back to the caller's uid only when the ACL named no owner. Without both, the
        // record is created with no owner.
        if (!builder.hasOwner() && userContext != null && userContext.getCredential() != null
                && userContext.getCredential().getUid() != null) {
            builder.setOwner(userContext.getCredential().getUid());
        }
        // Stored as the enum's name; getKeyPools and KeyPoolDataProvider compare it by that name.
        if (apiType != null) {
            builder.setApiType(apiType.name());
        }
        // A null Optional and an absent one are treated alike: no retention period is set.
        if (retentionPeriod != null && retentionPeriod.isPresent()) {
            builder.setRetentionPeriod(retentionPeriod.get());
        }
        if (secondaryIndexes != null) {
            builder.setSecondaryIndexes(secondaryIndexes);
        }
        try {
            // The record is created first, and metadata and quota follow as separate calls. If one
            // of them fails, the bucket stays created without it.
            BucketInfo created = bucketClient.createBucket(builder.build(), userContext);
            if (metadata != null && !metadata.isEmpty()) {
                bucketClient.setBucketMetadata(kpId.toString(), metadata, userContext);
            }
            // The quota is set only when a block size is given, so a notification size given alone
            // is dropped. A missing notification size is sent as 0.
            if (blockSizeInGB != null) {
                bucketClient.updateQuota(kpId.toString(), blockSizeInGB, userContext,
                        notificationSizeInGB == null ? 0L : notificationSizeInGB);
            }
            // Wraps the record that createBucket returned, before the metadata and quota calls
            // ran.
            return new KeyPoolInfoEx(created);
        } catch (ObjectControllerException e) {
            KeyPoolExceptionTranslator.logAndThrowObjectAccessException(e, kpId, "createKeyPool");
            return null;
        }
    }

    /**
     * @return the etag of the deleted record
     */
    public String deleteKeyPool(String namespace, String keyPoolName, ApiUserContext userContext) throws ObjectAccessException {
        URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, keyPoolName);
        try {
            // Read first to obtain the record's current etag, which the delete is then given.
            BucketInfo bucketInfo = bucketClient.getBucketInfo(kpId);
            if (bucketInfo == null) {
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_KEYPOOL_NOT_FOUND,
                        "keypool %s in namespace %s not found", keyPoolName, namespace);
            }
            bucketClient.deleteBucketInfo(kpId, bucketInfo.getEtag(), userContext);
            // Returns the etag read before the delete.
            return bucketInfo.getEtag();
        } catch (ObjectControllerException e) {
            KeyPoolExceptionTranslator.logAndThrowObjectAccessException(e, kpId, "deleteKeyPool");
            return null;
        }
    }

    /**
     * @return the keypool, or null when the namespace has none of that name
     */
    public KeyPoolInfoEx getKeyPool(String namespace, String keyPoolName) throws ObjectAccessException {
        URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, keyPoolName);
        try {
            BucketInfo bucketInfo = bucketClient.getBucketInfo(kpId);
            // Returns the record as stored; there are no hidden, lock or ACL checks here.
            return bucketInfo == null ? null : new KeyPoolInfoEx(bucketInfo);
        } catch (ObjectControllerException e) {
            KeyPoolExceptionTranslator.logAndThrowObjectAccessException(e, kpId, "getKeyPool");
            return null;
        }
    }

    /**
     * One page of the namespace's keypools that follow the given head type's rules; the INTERNAL
     * head sees all of them. The marker is the one a previous page returned ("" or null for the
     * first page); the returned one is null after the last page.
     */
    public Pair<String, List<KeyPoolInfoEx>> getKeyPools(String namespace, HeadType apiType, String marker, String prefix,
            int limit, ApiUserContext userContext) throws ObjectAccessException {
        try {
            // A null or empty marker starts at the first page. Bad Base64 raises
            // IllegalArgumentException, and bytes that are not a SchemaKey raise
            // InvalidProtocolBufferException; both become ERROR_INVALID_ARGUMENT.
            SchemaKey token = (marker == null || marker.isEmpty()) ? null
                    : SchemaKey.parseFrom(Base64.getUrlDecoder().decode(marker));
            Pair<SchemaKey, List<BucketInfo>> page = bucketClient.listBuckets(namespace, token, prefix, limit, userContext);
            List<KeyPoolInfoEx> keyPools = new ArrayList<>();
            for (BucketInfo bucketInfo : page.getRight()) {
                // The filter runs after the page is fetched, so a page may hold fewer than limit
                // keypools while the marker is still non-null. For example, with limit 10 and 4
                // matching buckets, 4 are returned along with a marker. A null apiType keeps every
                // bucket.
                if (apiType == null || apiType == HeadType.INTERNAL || apiType.name().equals(bucketInfo.getApiType())) {
                    keyPools.add(new KeyPoolInfoEx(bucketInfo));
                }
            }
            // The marker wraps the client's continuation key as it is; the caller hands it back
            // unchanged for the next page.
            String nextMarker = page.getLeft() == null ? null
                    : Base64.getUrlEncoder().encodeToString(page.getLeft().toByteArray());
            return new Pair<>(nextMarker, keyPools);
        } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INVALID_ARGUMENT,
                    "invalid marker %s listing keypools of namespace %s", marker, namespace);
        } catch (ObjectControllerException e) {
            // The namespace, made into a URI, stands where other methods pass the keypool id.
            KeyPoolExceptionTranslator.logAndThrowObjectAccessException(e, URI.create(namespace), "getKeyPools");
            return null;
        }
    }

    /**
     * @return the etag of the changed record
     */
    public String setKeyPoolAcl(String namespace, String keyPoolName, Acl acl, ApiUserContext userContext)
            throws ObjectAccessException {
        URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, keyPoolName);
        try {
            // The left of the client's pair is the new etag.
            return bucketClient.setAcl(acl, kpId.toString(), userContext).getLeft();
        } catch (ObjectControllerException e) {
            KeyPoolExceptionTranslator.logAndThrowObjectAccessException(e, kpId, "setKeyPoolAcl");
            return null;
        }
    }

    public void changeKeypoolOwner(String namespace, String keyPoolName, String owner) throws ObjectAccessException {
        URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, keyPoolName);
        try {
            // Sent with a null user context, since this method takes no caller.
            bucketClient.updateOwner(kpId.toString(), owner, null);
        } catch (ObjectControllerException e) {
            KeyPoolExceptionTranslator.logAndThrowObjectAccessException(e, kpId, "changeKeypoolOwner");
        }
    }

    public void updateKeyPoolIsStaleAllowed(String namespace, String keyPoolName, boolean isStaleAllowed,
            ApiUserContext userContext) throws ObjectAccessException {
        URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, keyPoolName);
        try {
            bucketClient.updateIsStaleAllowed(kpId.toString(), isStaleAllowed, userContext);
        } catch (ObjectControllerException e) {
            KeyPoolExceptionTranslator.logAndThrowObjectAccessException(e, kpId, "updateKeyPoolIsStaleAllowed");
        }
    }

    /**
     * Rewrites the record with the flag changed, against the etag it was read with.
     */
    public void updateKeyPoolIsMetadataSearchEnabled(String namespace, String keyPoolName, boolean isMetadataSearchEnabled,
            ApiUserContext userContext) throws ObjectAccessException {
        URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, keyPoolName);
        try {
            // Read, change one flag, write back: toBuilder keeps every other field as read.
            BucketInfo bucketInfo = bucketClient.getBucketInfo(kpId);
            if (bucketInfo == null) {
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_KEYPOOL_NOT_FOUND,
                        "keypool %s in namespace %s not found", keyPoolName, namespace);
            }
            // The etag read above goes with the update, so the write is tied to that version of
            // the record.
            bucketClient.updateBucket(bucketInfo.toBuilder().setIsMetadataSearchEnabled(isMetadataSearchEnabled).build(),
                    bucketInfo.getEtag());
        } catch (ObjectControllerException e) {
            KeyPoolExceptionTranslator.logAndThrowObjectAccessException(e, kpId, "updateKeyPoolIsMetadataSearchEnabled");
        }
    }
}
