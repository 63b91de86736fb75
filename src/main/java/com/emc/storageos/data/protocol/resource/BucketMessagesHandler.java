/*
 * Turns API-layer arguments into bucket request messages, with one static factory per operation
 * and no state, so the calls need no particular order. Each factory starts a fresh builder, sets
 * the required id or record, adds optional fields only when they are non-null, and calls build.
 * Every factory that takes an ApiUserContext sends it through hasCredential. When the context
 * holds a credential, the factory converts it with CredHelper.toGPB and sets it. A null context
 * and a context without a credential therefore produce the same request. convertMetadata works in
 * the other direction, turning a message's metadata pairs back into a Java map.
 */
package com.emc.storageos.data.protocol.resource;

import com.emc.storageos.data.api.service.impl.resource.ApiUserContext;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.utils.CredHelper;
import com.emc.storageos.data.protocol.resource.BucketMessages.BucketMetadata;
import com.emc.storageos.objcontrol.object.shared.HeadMetaData.HeadMetaDataRecord.HeadMetaData;
import com.emc.storageos.objcontrol.object.shared.VersioningStatus;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the bucket resource requests. The caller's credential, when its user context has one,
 * goes with each request that changes or reads protected bucket state. A null argument leaves its
 * field unset.
 */
public final class BucketMessagesHandler {

    /**
     * The class cannot be instantiated, and every member is static.
     */
    private BucketMessagesHandler() {
    }

    /**
     * The bucket record is set whole. The only optional part is the credential, so an anonymous
     * context yields a create request with no cred field.
     */
    public static BucketMessages.CreateRequest constructCreateRequest(BucketInfo bucketInfo, ApiUserContext userContext) {
        BucketMessages.CreateRequest.Builder builder = BucketMessages.CreateRequest.newBuilder().setBucketInfo(bucketInfo);
        if (hasCredential(userContext)) {
            builder.setCred(CredHelper.toGPB(userContext.getCredential()));
        }
        return builder.build();
    }

    /**
     * Carries only the bucket id and never a credential, unlike the ACL and metadata reads below.
     */
    public static BucketMessages.GetRequest constructGetRequest(String bucketId) {
        return BucketMessages.GetRequest.newBuilder().setBucketId(bucketId).build();
    }

    /**
     * Replaces the bucket record when its etag still equals the given one.
     */
    public static BucketMessages.UpdateRequest constructUpdateRequest(BucketInfo bucketInfo, String etag) {
        // A null etag leaves the field unset, so the request carries no etag to compare. This
        // factory attaches no credential, whatever the caller's context.
        BucketMessages.UpdateRequest.Builder builder = BucketMessages.UpdateRequest.newBuilder().setBucketInfo(bucketInfo);
        if (etag != null) {
            builder.setEtag(etag);
        }
        return builder.build();
    }

    /**
     * Uses the same optional-etag rule as constructUpdateRequest and adds the credential when the
     * context holds one. The bucket is named by id here rather than by a full record.
     */
    public static BucketMessages.DeleteRequest constructDeleteRequest(String bucketId, String etag, ApiUserContext userContext) {
        BucketMessages.DeleteRequest.Builder builder = BucketMessages.DeleteRequest.newBuilder().setBucketId(bucketId);
        if (etag != null) {
            builder.setEtag(etag);
        }
        if (hasCredential(userContext)) {
            builder.setCred(CredHelper.toGPB(userContext.getCredential()));
        }
        return builder.build();
    }

    /**
     * limit is set exactly as given, including zero or a negative number. namespace, schemaToken
     * and prefix are each optional on their own. For example, a null namespace, prefix "logs" and
     * limit 100 build a request with limit and prefix set and with namespace and token unset.
     */
    public static BucketMessages.ListRequest constructListRequest(String namespace, SchemaKey schemaToken, String prefix,
            int limit, ApiUserContext userContext) {
        BucketMessages.ListRequest.Builder builder = BucketMessages.ListRequest.newBuilder().setLimit(limit);
        if (namespace != null) {
            builder.setNamespace(namespace);
        }
        if (schemaToken != null) {
            builder.setSchemaToken(schemaToken);
        }
        if (prefix != null) {
            builder.setPrefix(prefix);
        }
        if (hasCredential(userContext)) {
            builder.setCred(CredHelper.toGPB(userContext.getCredential()));
        }
        return builder.build();
    }

    /**
     * The ACL is carried as the string that acl.marshal produces, not as a structured message. acl
     * must therefore be non-null, because marshal is called on it before any check. bucketId is
     * also set unconditionally.
     */
    public static BucketMessages.SetAclRequest constructSetAclRequest(Acl acl, String bucketId, ApiUserContext userContext) {
        BucketMessages.SetAclRequest.Builder builder = BucketMessages.SetAclRequest.newBuilder()
                .setBucketId(bucketId)
                .setAclStr(acl.marshal());
        if (hasCredential(userContext)) {
            builder.setCred(CredHelper.toGPB(userContext.getCredential()));
        }
        return builder.build();
    }

    public static BucketMessages.GetAclRequest constructGetAclRequest(String bucketId, ApiUserContext userContext) {
        BucketMessages.GetAclRequest.Builder builder = BucketMessages.GetAclRequest.newBuilder().setBucketId(bucketId);
        if (hasCredential(userContext)) {
            builder.setCred(CredHelper.toGPB(userContext.getCredential()));
        }
        return builder.build();
    }

    /**
     * Both bucketId and newOwner are set unconditionally. Only the credential depends on the
     * context.
     */
    public static BucketMessages.ChangeOwnerRequest constructChangeOwnerRequest(String bucketId, String newOwner,
            ApiUserContext userContext) {
        BucketMessages.ChangeOwnerRequest.Builder builder = BucketMessages.ChangeOwnerRequest.newBuilder()
                .setBucketId(bucketId)
                .setNewOwner(newOwner);
        if (hasCredential(userContext)) {
            builder.setCred(CredHelper.toGPB(userContext.getCredential()));
        }
        return builder.build();
    }

    /**
     * isStaleAllowed is a primitive boolean, so it is always set, and false is sent explicitly
     * rather than left out.
     */
    public static BucketMessages.ChangeIsStaleAllowedRequest constructChangeIsStaleAllowedRequest(String bucketId,
            boolean isStaleAllowed, ApiUserContext userContext) {
        BucketMessages.ChangeIsStaleAllowedRequest.Builder builder = BucketMessages.ChangeIsStaleAllowedRequest.newBuilder()
                .setBucketId(bucketId)
                .setIsStaleAllowed(isStaleAllowed);
        if (hasCredential(userContext)) {
            builder.setCred(CredHelper.toGPB(userContext.getCredential()));
        }
        return builder.build();
    }

    /**
     * The status is sent as its toString text, so versioningStatus must be non-null. The receiving
     * side sees that text, not the enum value.
     */
    public static BucketMessages.SetVersioningRequest constructSetVersioingRequest(String bucketId,
            VersioningStatus versioningStatus, ApiUserContext userContext) {
        BucketMessages.SetVersioningRequest.Builder builder = BucketMessages.SetVersioningRequest.newBuilder()
                .setBucketId(bucketId)
                .setVersioningStatus(versioningStatus.toString());
        if (hasCredential(userContext)) {
            builder.setCred(CredHelper.toGPB(userContext.getCredential()));
        }
        return builder.build();
    }

    /**
     * This request takes no user context and attaches no credential. A null sourceKeyPool leaves
     * the pool field unset.
     */
    public static BucketMessages.SetVersioningSourceRequest constructSetVersioingSourceRequest(String bucketId,
            String sourceKeyPool) {
        BucketMessages.SetVersioningSourceRequest.Builder builder = BucketMessages.SetVersioningSourceRequest.newBuilder()
                .setBucketId(bucketId);
        if (sourceKeyPool != null) {
            builder.setSourceKeyPool(sourceKeyPool);
        }
        return builder.build();
    }

    /**
     * The CORS configuration is carried as a single string and set unconditionally alongside the
     * bucket id.
     */
    public static BucketMessages.SetCorsConfigurationRequest constructSetCorsConfigurationRequest(String bucketId,
            String corsConfig, ApiUserContext userContext) {
        BucketMessages.SetCorsConfigurationRequest.Builder builder = BucketMessages.SetCorsConfigurationRequest.newBuilder()
                .setBucketId(bucketId)
                .setCorsConfig(corsConfig);
        if (hasCredential(userContext)) {
            builder.setCred(CredHelper.toGPB(userContext.getCredential()));
        }
        return builder.build();
    }

    /**
     * Names the bucket only. Apart from the optional credential, it carries nothing about which
     * rules to remove.
     */
    public static BucketMessages.DeleteCorsConfigurationRequest constructDeleteCorsConfigurationRequest(String bucketId,
            ApiUserContext userContext) {
        BucketMessages.DeleteCorsConfigurationRequest.Builder builder =
                BucketMessages.DeleteCorsConfigurationRequest.newBuilder().setBucketId(bucketId);
        if (hasCredential(userContext)) {
            builder.setCred(CredHelper.toGPB(userContext.getCredential()));
        }
        return builder.build();
    }

    /**
     * The expiration policy is carried as one string and set unconditionally. Its format is
     * whatever the caller supplies.
     */
    public static BucketMessages.SetExpirationPolicyRequest constructSetExpirationPolicyRequest(String bucketId,
            String expirationPolicy, ApiUserContext userContext) {
        BucketMessages.SetExpirationPolicyRequest.Builder builder = BucketMessages.SetExpirationPolicyRequest.newBuilder()
                .setBucketId(bucketId)
                .setExpirationPolicy(expirationPolicy);
        if (hasCredential(userContext)) {
            builder.setCred(CredHelper.toGPB(userContext.getCredential()));
        }
        return builder.build();
    }

    /**
     * Has the same shape as the CORS delete: the bucket id plus the credential when the context
     * holds one.
     */
    public static BucketMessages.DeleteExpirationPolicyRequest constructDeleteExpirationPolicyRequest(String bucketId,
            ApiUserContext userContext) {
        BucketMessages.DeleteExpirationPolicyRequest.Builder builder =
                BucketMessages.DeleteExpirationPolicyRequest.newBuilder().setBucketId(bucketId);
        if (hasCredential(userContext)) {
            builder.setCred(CredHelper.toGPB(userContext.getCredential()));
        }
        return builder.build();
    }

    /**
     * The bucket's user metadata becomes exactly the given pairs.
     */
    public static BucketMessages.SetMetadataRequest constructSetMetadataRequest(String bucketId, Map<String, String> metadata,
            ApiUserContext userContext) {
        // Each map entry becomes one BucketMetadata pair, in the map's iteration order. A null
        // value leaves that pair's value unset instead of dropping the pair, so convertMetadata
        // later maps that key back to null. For example, {a=1, b=null} becomes pairs (a, 1) and
        // (b, no value). A null map adds no pairs.
        BucketMessages.SetMetadataRequest.Builder builder = BucketMessages.SetMetadataRequest.newBuilder().setBucketId(bucketId);
        if (metadata != null) {
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                BucketMetadata.Builder pair = BucketMetadata.newBuilder().setKey(entry.getKey());
                if (entry.getValue() != null) {
                    pair.setValue(entry.getValue());
                }
                builder.addMetadata(pair);
            }
        }
        if (hasCredential(userContext)) {
            builder.setCred(CredHelper.toGPB(userContext.getCredential()));
        }
        return builder.build();
    }

    /**
     * Reads the metadata of the given keys; null or no keys reads all of it.
     */
    public static BucketMessages.GetMetadataRequest constructGetMetadataRequest(String bucketId, Set<String> keys,
            ApiUserContext userContext) {
        // The keys are appended in the set's iteration order. A null set and an empty set both
        // leave the key list empty, which the comment above treats as reading all metadata.
        BucketMessages.GetMetadataRequest.Builder builder = BucketMessages.GetMetadataRequest.newBuilder().setBucketId(bucketId);
        if (keys != null) {
            builder.addAllKeys(keys);
        }
        if (hasCredential(userContext)) {
            builder.setCred(CredHelper.toGPB(userContext.getCredential()));
        }
        return builder.build();
    }

    /**
     * The pairs in their order; a pair without a value maps to null.
     */
    public static Map<String, String> convertMetadata(List<BucketMetadata> metadata) {
        // A LinkedHashMap keeps the pairs in message order. If a key repeats, the later value wins
        // but the key keeps its first position, so pairs (a,1), (b,2), (a,3) give {a=3, b=2}.
        // hasValue separates an absent value, which maps to null, from a value that was set.
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (BucketMetadata pair : metadata) {
            result.put(pair.getKey(), pair.hasValue() ? pair.getValue() : null);
        }
        return result;
    }

    /**
     * Both the id and the head metadata record are set unconditionally, and no credential is
     * attached.
     */
    public static BucketMessages.SetHeadMetadataRequest constructSetHeadMetadataRequest(String bucketId, HeadMetaData headMetadata) {
        return BucketMessages.SetHeadMetadataRequest.newBuilder()
                .setBucketId(bucketId)
                .setHeadMetadata(headMetadata)
                .build();
    }

    /**
     * headType is optional. When it is null, the request names only the bucket.
     */
    public static BucketMessages.GetHeadMetadataRequest constructGetHeadMetadataRequest(String bucketId, String headType) {
        BucketMessages.GetHeadMetadataRequest.Builder builder = BucketMessages.GetHeadMetadataRequest.newBuilder()
                .setBucketId(bucketId);
        if (headType != null) {
            builder.setHeadType(headType);
        }
        return builder.build();
    }

    /**
     * isLocked is primitive, so the lock flag is always set, with false sent explicitly.
     */
    public static BucketMessages.SetBucketLockRequest constructSetLockRequest(String bucketId, boolean isLocked,
            ApiUserContext userContext) {
        BucketMessages.SetBucketLockRequest.Builder builder = BucketMessages.SetBucketLockRequest.newBuilder()
                .setBucketId(bucketId)
                .setIsLocked(isLocked);
        if (hasCredential(userContext)) {
            builder.setCred(CredHelper.toGPB(userContext.getCredential()));
        }
        return builder.build();
    }

    /**
     * Both sizes are set as given, in gigabytes, and are not compared with each other here. For
     * example, 100 and 80 are sent as 100 and 80.
     */
    public static BucketMessages.SetBucketQuotaRequest constructSetQuotaRequest(String bucketId, long blockSizeInGb,
            long notificationSizeInGb, ApiUserContext userContext) {
        BucketMessages.SetBucketQuotaRequest.Builder builder = BucketMessages.SetBucketQuotaRequest.newBuilder()
                .setBucketId(bucketId)
                .setBlockSizeInGb(blockSizeInGb)
                .setNotificationSizeInGb(notificationSizeInGb);
        if (hasCredential(userContext)) {
            builder.setCred(CredHelper.toGPB(userContext.getCredential()));
        }
        return builder.build();
    }

    /**
     * Returns true only when both the context and its credential exist. This one check guards
     * every toGPB call, so toGPB never receives a null credential.
     */
    private static boolean hasCredential(ApiUserContext userContext) {
        return userContext != null && userContext.getCredential() != null;
    }
}
