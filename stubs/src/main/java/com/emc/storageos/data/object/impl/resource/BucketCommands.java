// Part of the resource-table stand-in (ResourceTableRequestProcessor): the bucket administration commands
// BucketClient sends, on the bucket records of the node's resource tables. The settings a bucket record
// holds (ACL, owner, stale reads, versioning, CORS, lifecycle, lock, head metadata) are changed in it with
// a new etag; the bucket's metadata, quota and versioning source are records of their own beside it.
package com.emc.storageos.data.object.impl.resource;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.types.ConfigIndexKey;
import com.emc.storageos.data.object.types.NamespaceIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.emc.storageos.data.protocol.resource.BucketMessages;
import com.emc.storageos.data.protocol.resource.BucketMessages.BucketErrorResponseType;
import com.emc.storageos.data.protocol.resource.BucketMessages.BucketMetadata;
import com.emc.storageos.objcontrol.object.shared.HeadMetaData.HeadMetaDataRecord.GenericMetaDataList;
import com.emc.storageos.objcontrol.object.shared.HeadMetaData.HeadMetaDataRecord.HeadMetaData;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

class BucketCommands {

    private static final String METADATA = "/metadata";
    private static final String QUOTA = "/quota";
    private static final String VERSIONING_SOURCE = "/versioningSource";

    private final ResourceTableRequestProcessor tables;

    BucketCommands(ResourceTableRequestProcessor tables) {
        this.tables = tables;
    }

    /**
     * The reply to a bucket command, or null for a command of another kind.
     */
    Message serve(CommandType type, DirectoryTableInterface table, ByteString payload)
            throws IOException, ObjectControllerException {
        switch (type) {
            case REQUEST_BUCKET_LIST: {
                // the client asks the namespace's table: the answer holds the buckets of every resource table
                BucketMessages.ListRequest request = BucketMessages.ListRequest.parseFrom(payload);
                String prefix = request.hasPrefix() ? request.getPrefix() : "";
                List<BucketInfo> page = new ArrayList<>();
                SchemaKey next = ResourceRecords.page(tables.listAll(SchemaKeyType.NAMESPACE_KEY,
                        request.hasSchemaToken() ? request.getSchemaToken() : null), request.getLimit(), (key, value) -> {
                            BucketInfo bucket = BucketInfo.parseFrom(value);
                            return bucket.hasNamespace() && bucket.getNamespace().equals(request.getNamespace())
                                    && bucket.getName().startsWith(prefix) ? bucket : null;
                        }, page);
                BucketMessages.ListResponse.Builder response = BucketMessages.ListResponse.newBuilder().addAllBucketInfo(page);
                if (next != null) {
                    response.setSchemaToken(next);
                }
                return response.build();
            }
            case REQUEST_BUCKET_QUERY: {
                // each bucket from its own table; the ones that are not there are left out
                BucketMessages.BucketQueryResponse.Builder response = BucketMessages.BucketQueryResponse.newBuilder();
                for (String bucketId : BucketMessages.BucketQueryRequest.parseFrom(payload).getBucketIdList()) {
                    NamespaceIndexKey key = NamespaceIndexKey.createIndexKey(bucketId);
                    BucketInfo bucket = ResourceRecords.find(tables.tableFor(key), key, BucketInfo.parser());
                    if (bucket != null && bucket.hasNamespace()) {
                        response.addBucketInfo(bucket);
                    }
                }
                return response.build();
            }
            case REQUEST_BUCKET_UPDATE: {
                BucketInfo update = BucketMessages.UpdateRequest.parseFrom(payload).getBucketInfo();
                BucketInfo bucket = getBucket(table, update.getId());
                return BucketMessages.UpdateResponse.newBuilder()
                        .setEtag(put(table, update.toBuilder().setEtag(bucket.getEtag()).setCreationTime(bucket.getCreationTime())))
                        .build();
            }
            case REQUEST_BUCKET_DELETE: {
                String bucketId = BucketMessages.DeleteRequest.parseFrom(payload).getBucketId();
                getBucket(table, bucketId);
                table.remove(NamespaceIndexKey.createIndexKey(bucketId));
                for (String setting : new String[] { METADATA, QUOTA, VERSIONING_SOURCE }) {
                    table.remove(ConfigIndexKey.createIndexKey(bucketId + setting));
                }
                return BucketMessages.DeleteResponse.getDefaultInstance();
            }
            case REQUEST_BUCKET_SET_ACL: {
                BucketMessages.SetAclRequest request = BucketMessages.SetAclRequest.parseFrom(payload);
                String etag = put(table, getBucket(table, request.getBucketId()).toBuilder().setAcl(request.getAclStr()));
                return BucketMessages.SetAclResponse.newBuilder().setEtag(etag)
                        .setBucketIdSHA256(DigestUtils.sha256Hex(request.getBucketId())).build();
            }
            case REQUEST_BUCKET_GET_ACL: {
                String bucketId = BucketMessages.GetAclRequest.parseFrom(payload).getBucketId();
                return BucketMessages.GetAclResponse.newBuilder().setAclStr(getBucket(table, bucketId).getAcl()).build();
            }
            case REQUEST_BUCKET_CHANGE_OWNER: {
                BucketMessages.ChangeOwnerRequest request = BucketMessages.ChangeOwnerRequest.parseFrom(payload);
                BucketInfo.Builder bucket = getBucket(table, request.getBucketId()).toBuilder();
                if (bucket.hasOwner()) {
                    bucket.addPreviousOwners(bucket.getOwner());
                }
                return BucketMessages.ChangeOwnerResponse.newBuilder().setEtag(put(table, bucket.setOwner(request.getNewOwner())))
                        .build();
            }
            case REQUEST_BUCKET_CHANGE_ISSTALEALLOWED: {
                BucketMessages.ChangeIsStaleAllowedRequest request = BucketMessages.ChangeIsStaleAllowedRequest.parseFrom(payload);
                BucketInfo.Builder bucket = getBucket(table, request.getBucketId()).toBuilder()
                        .setIsStaleAllowed(request.getIsStaleAllowed());
                bucket.setIsStaleEverAllowed(bucket.getIsStaleEverAllowed() || request.getIsStaleAllowed());
                return BucketMessages.ChangeIsStaleAllowedResponse.newBuilder().setEtag(put(table, bucket)).build();
            }
            case REQUEST_BUCKET_SET_VERSIONING: {
                BucketMessages.SetVersioningRequest request = BucketMessages.SetVersioningRequest.parseFrom(payload);
                BucketInfo.Builder bucket = getBucket(table, request.getBucketId()).toBuilder()
                        .setVersioningStatus(request.getVersioningStatus());
                return BucketMessages.SetVersioningResponse.newBuilder().setEtag(put(table, bucket)).build();
            }
            case REQUEST_BUCKET_SET_CORS_CONF: {
                BucketMessages.SetCorsConfigurationRequest request = BucketMessages.SetCorsConfigurationRequest.parseFrom(payload);
                BucketInfo.Builder bucket = getBucket(table, request.getBucketId()).toBuilder().setCorsConfig(request.getCorsConfig());
                return BucketMessages.SetCorsConfigurationResponse.newBuilder().setEtag(put(table, bucket)).build();
            }
            case REQUEST_BUCKET_DELETE_CORS_CONF: {
                String bucketId = BucketMessages.DeleteCorsConfigurationRequest.parseFrom(payload).getBucketId();
                BucketInfo.Builder bucket = getBucket(table, bucketId).toBuilder().clearCorsConfig();
                return BucketMessages.DeleteCorsConfigurationResponse.newBuilder().setEtag(put(table, bucket)).build();
            }
            case REQUEST_BUCKET_SET_EXPIRATION_POLICY: {
                BucketMessages.SetExpirationPolicyRequest request = BucketMessages.SetExpirationPolicyRequest.parseFrom(payload);
                BucketInfo.Builder bucket = getBucket(table, request.getBucketId()).toBuilder()
                        .setExpirationPolicy(request.getExpirationPolicy());
                return BucketMessages.SetExpirationPolicyResponse.newBuilder().setEtag(put(table, bucket)).build();
            }
            case REQUEST_BUCKET_DELETE_EXPIRATION_POLICY: {
                String bucketId = BucketMessages.DeleteExpirationPolicyRequest.parseFrom(payload).getBucketId();
                BucketInfo bucket = getBucket(table, bucketId);
                BucketMessages.DeleteExpirationPolicyResponse.Builder response = BucketMessages.DeleteExpirationPolicyResponse
                        .newBuilder().setEtag(bucket.getEtag());
                if (!bucket.hasExpirationPolicy()) {
                    return response.setErrorResponseType(BucketErrorResponseType.ERROR_LIFECYCLE_DOES_NOT_EXIST).build();
                }
                return response.setEtag(put(table, bucket.toBuilder().clearExpirationPolicy())).build();
            }
            case REQUEST_BUCKET_SET_LOCK: {
                BucketMessages.SetBucketLockRequest request = BucketMessages.SetBucketLockRequest.parseFrom(payload);
                BucketInfo.Builder bucket = getBucket(table, request.getBucketId()).toBuilder().setIsLocked(request.getIsLocked());
                return BucketMessages.SetBucketLockResponse.newBuilder().setEtag(put(table, bucket)).build();
            }
            case REQUEST_BUCKET_SET_HEAD_METADATA: {
                // one head metadata per head type, carried in the bucket record
                BucketMessages.SetHeadMetadataRequest request = BucketMessages.SetHeadMetadataRequest.parseFrom(payload);
                BucketInfo.Builder bucket = getBucket(table, request.getBucketId()).toBuilder();
                GenericMetaDataList.Builder list = bucket.getGenericMDList().toBuilder();
                int index = indexOfHead(list.getHeadMetaDataList(), request.getHeadMetadata().getHeadType());
                if (index >= 0) {
                    list.setHeadMetaData(index, request.getHeadMetadata());
                } else {
                    list.addHeadMetaData(request.getHeadMetadata());
                }
                return BucketMessages.SetHeadMetadataResponse.newBuilder().setEtag(put(table, bucket.setGenericMDList(list)))
                        .build();
            }
            case REQUEST_BUCKET_GET_HEAD_METADATA: {
                BucketMessages.GetHeadMetadataRequest request = BucketMessages.GetHeadMetadataRequest.parseFrom(payload);
                List<HeadMetaData> heads = getBucket(table, request.getBucketId()).getGenericMDList().getHeadMetaDataList();
                int index = indexOfHead(heads, request.getHeadType());
                if (index < 0) {
                    throw new ObjectControllerException(Error.ERROR_BUCKET_HMD_NOT_FOUND, "bucket %s has no %s head metadata",
                            request.getBucketId(), request.getHeadType());
                }
                return BucketMessages.GetHeadMetadataResponse.newBuilder().setHeadMetadata(heads.get(index)).build();
            }
            case REQUEST_BUCKET_SET_METADATA: {
                BucketMessages.SetMetadataRequest request = BucketMessages.SetMetadataRequest.parseFrom(payload);
                String etag = put(table, getBucket(table, request.getBucketId()).toBuilder());
                ResourceRecords.put(table, ConfigIndexKey.createIndexKey(request.getBucketId() + METADATA),
                        BucketMessages.GetMetadataResponse.newBuilder().addAllMetadata(request.getMetadataList()).build());
                return BucketMessages.SetMetadataResponse.newBuilder().setEtag(etag).build();
            }
            case REQUEST_BUCKET_GET_METADATA: {
                // the asked keys (all when none is asked)
                BucketMessages.GetMetadataRequest request = BucketMessages.GetMetadataRequest.parseFrom(payload);
                getBucket(table, request.getBucketId());
                BucketMessages.GetMetadataResponse metadata = ResourceRecords.find(table,
                        ConfigIndexKey.createIndexKey(request.getBucketId() + METADATA), BucketMessages.GetMetadataResponse.parser());
                BucketMessages.GetMetadataResponse.Builder response = BucketMessages.GetMetadataResponse.newBuilder();
                if (metadata != null) {
                    for (BucketMetadata entry : metadata.getMetadataList()) {
                        if (request.getKeysCount() == 0 || request.getKeysList().contains(entry.getKey())) {
                            response.addMetadata(entry);
                        }
                    }
                }
                return response.build();
            }
            case REQUEST_SET_BUCKET_QUOTA: {
                BucketMessages.SetBucketQuotaRequest request = BucketMessages.SetBucketQuotaRequest.parseFrom(payload);
                String etag = put(table, getBucket(table, request.getBucketId()).toBuilder());
                ResourceRecords.put(table, ConfigIndexKey.createIndexKey(request.getBucketId() + QUOTA), request.toBuilder()
                        .clearCred().build());
                return BucketMessages.SetBucketQuotaResponse.newBuilder().setEtag(etag).build();
            }
            case REQUEST_BUCKET_SET_VERSIONING_SOURCE: {
                BucketMessages.SetVersioningSourceRequest request = BucketMessages.SetVersioningSourceRequest.parseFrom(payload);
                String etag = put(table, getBucket(table, request.getBucketId()).toBuilder());
                ResourceRecords.put(table, ConfigIndexKey.createIndexKey(request.getBucketId() + VERSIONING_SOURCE), request);
                return BucketMessages.SetVersioningSourceResponse.newBuilder().setEtag(etag).build();
            }
            default:
                return null;
        }
    }

    private static BucketInfo getBucket(DirectoryTableInterface table, String bucketId)
            throws IOException, ObjectControllerException {
        BucketInfo bucket = ResourceRecords.find(table, NamespaceIndexKey.createIndexKey(bucketId), BucketInfo.parser());
        if (bucket == null || !bucket.hasNamespace()) {
            throw new ObjectControllerException(Error.ERROR_KEYPOOL_NOT_FOUND, "bucket %s not found", bucketId);
        }
        return bucket;
    }

    /**
     * Writes the bucket with the next etag.
     *
     * @return the new etag
     */
    private static String put(DirectoryTableInterface table, BucketInfo.Builder bucket) throws IOException, ObjectControllerException {
        bucket.setEtag(ResourceRecords.nextEtag(bucket.getEtag()));
        ResourceRecords.put(table, NamespaceIndexKey.createIndexKey(bucket.getId()), bucket.build());
        return bucket.getEtag();
    }

    private static int indexOfHead(List<HeadMetaData> heads, String headType) {
        for (int i = 0; i < heads.size(); i++) {
            if (heads.get(i).getHeadType().equals(headType)) {
                return i;
            }
        }
        return -1;
    }
}
