/*
 * Bucket operations are turned into protobuf requests here, sent to whichever directory owns the
 * bucket, and the typed reply is parsed back. Nearly every public method follows the same path:
 * derive a DirectoryKey from the bucket id through NamespaceIndexKey, build the request with
 * BucketMessagesHandler, serialize it, pass it to the inherited sendCommand with a fresh request
 * id and a command type, then parse the returned payload with the matching response parser.
 * Listing differs: it routes by the namespace's index key rather than by a bucket id. Malformed
 * replies become ObjectControllerException with ERROR_INTERNAL. An ObjectControllerException
 * raised by sendCommand reaches the caller unchanged, except where a not-found code is turned into
 * a null result. Three static performance counters, shared by all instances, time the get, query
 * and list calls.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.api.service.impl.resource.ApiUserContext;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryclient.resource.ResourceClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.TaskScheduler;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.types.NamespaceIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.resource.BucketMessages.*;
import com.emc.storageos.data.protocol.resource.BucketMessagesHandler;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.emc.storageos.objcontrol.object.shared.HeadMetaData.HeadMetaDataRecord;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter.StartTime;
import com.emc.storageos.objcontrol.object.shared.VersioningStatus;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.cors.KeypoolCorsConfig;
import com.emc.storageos.objcontrol.object.shared.policy.KeypoolExpirationPolicy;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType.*;
import static com.emc.storageos.data.object.exception.ObjectControllerException.Error.ERROR_BUCKET_HMD_NOT_FOUND;
import static com.emc.storageos.data.object.exception.ObjectControllerException.Error.ERROR_INTERNAL;
import static com.emc.storageos.data.object.exception.ObjectControllerException.Error.ERROR_KEYPOOL_LIFECYCLE_DOESNOT_EXIST;
import static com.emc.storageos.data.object.exception.ObjectControllerException.Error.ERROR_KEYPOOL_NOT_FOUND;
import static com.emc.storageos.data.object.exception.ObjectControllerException.Error.ERROR_OWNER_NOT_FOUND;

/**
 * Holds no instance state of its own: routing client, system virtual array module and ownership
 * cache are handed to ResourceClient, and each operation relies on the inherited sendCommand,
 * generateRequestId and routingClient.
 */
public class BucketClient extends ResourceClient {
    private static final ViprLogger logger = ViprLoggerFactory.getLogger(BucketClient.class);
    private static final int LIST_MAX_ENTRIES = 100;

    /**
     * Passes all three collaborators straight to ResourceClient and does no further setup, so
     * routing behaviour is entirely whatever the superclass makes of them.
     */
    public BucketClient(RoutingClientBase routingClient, SystemVirtualArrayModule sysVAModule,
                        DirectoryOwnershipRecordMap dtCache) {
        super(routingClient, sysVAModule, dtCache);
    }

    /**
     * Returns a copy of the caller's BucketInfo with only the etag and creation time taken from
     * the owner's reply; every other field is returned as the caller passed it, not as the owner
     * stored it. Routing uses bucketInfo.getId(), so the id must be set before calling.
     */
    public BucketInfo createBucket(BucketInfo bucketInfo, ApiUserContext userContext) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketInfo.getId());
            CreateRequest createBucketRequest = BucketMessagesHandler.constructCreateRequest(bucketInfo, userContext);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    REQUEST_BUCKET_CREATE, createBucketRequest.toByteArray());
            CreateResponse createResponse = CreateResponse.parseFrom(response.getPayload());
            // toBuilder works on a copy, so the argument itself is left without the etag and
            // creation time; callers must use the returned value.
            return bucketInfo.toBuilder()
                    .setEtag(createResponse.getEtag()).setCreationTime(createResponse.getCtime()).build();
        } catch (IOException ioException) {
            // The IOException catch covers the protobuf parse of the reply
            // (InvalidProtocolBufferException is an IOException); failures inside sendCommand
            // arrive as ObjectControllerException and are not caught here.
            logger.error("could not convert bucket {} to UMD due exception ", bucketInfo.getId(), ioException);
            throw new ObjectControllerException(ERROR_INTERNAL,
                    "Hit an exception while converting bucket %s to UMD", bucketInfo.getId());
        }
    }

    /**
     * Delegates using the URI's string form, so the routing key equals what the String overload
     * computes for the same text; a URI and a string that differ in form route differently.
     */
    public BucketInfo getBucketInfo(URI bucketId) throws ObjectControllerException {
        return getBucketInfo(bucketId.toString());
    }

    /**
     * Static and shared by every BucketClient; because counting happens in the finally block, it
     * records a timing sample for every getBucketInfo call, including ones that throw or return
     * null.
     */
    private static final PerformanceCounter getBucketInfoCounter = new PerformanceCounter("BucketClient.getBucketInfo");

    /**
     * Returns the bucket as the owner stores it, or null when the owner reports
     * ERROR_KEYPOOL_NOT_FOUND. Any other ObjectControllerException is rethrown unchanged, and a
     * reply that fails to parse becomes ERROR_INTERNAL, so callers must handle null as the normal
     * "no such bucket" result.
     */
    public BucketInfo getBucketInfo(String bucketId) throws ObjectControllerException {
        StartTime startTime = new StartTime();
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketId);
            GetRequest getRequest = BucketMessagesHandler.constructGetRequest(bucketId);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    REQUEST_BUCKET_GET, getRequest.toByteArray());
            GetResponse getResponse = GetResponse.parseFrom(response.getPayload());
            return getResponse.getBucketInfo();
        } catch (IOException ioException) {
            logger.error("could not convert get bucket response due to", ioException);
            throw new ObjectControllerException(ERROR_INTERNAL, "Hit an exception while converting get bucket response");
        } catch (ObjectControllerException objectControllerException) {
            // Only the keypool-not-found code is swallowed; control then leaves the try, the
            // finally still counts the call, and the method reaches the trailing return null.
            if (ObjectControllerException.Error.ERROR_KEYPOOL_NOT_FOUND != objectControllerException.getError()) {
                throw objectControllerException;
            }
        } finally {
            getBucketInfoCounter.count(startTime);
        }
        return null;
    }


    /**
     * Unlike the getBucketInfo counter, this one is updated only after a successful send and
     * parse, so failed or not-found queries add no timing sample.
     */
    private static final PerformanceCounter queryBucketsCounter = new PerformanceCounter("BucketClient.queryBuckets");
    /**
     * Sends the query to the owner of the first bucket id in the request.
     *
     * @param bucketQueryRequest the query request
     * @return the query response, or null if the keypool was not found
     * @throws ObjectControllerException
     */
    public BucketQueryResponse queryBuckets(BucketQueryRequest bucketQueryRequest) throws ObjectControllerException {
        BucketQueryResponse bucketQueryResponse;
        try {
            StartTime startTime = new StartTime();
            // Only the first id chooses the destination, so the request must carry at least one
            // bucket id (index 0 of an empty repeated field fails before anything is sent), and
            // any further ids go to that same owner.
            DirectoryKey directoryKey = buildDirectoryKey(bucketQueryRequest.getBucketId(0));
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(), REQUEST_BUCKET_QUERY,
                    bucketQueryRequest.toByteArray());
            bucketQueryResponse = BucketQueryResponse.parseFrom(response.getPayload());
            // Counting sits inside the try after parsing; an exception from either step skips it.
            queryBucketsCounter.count(startTime);
        } catch (IOException ie) {
            logger.error( "couldn't retrieve BucketQueryResponse due to ", ie);
            throw new ObjectControllerException(ERROR_INTERNAL, "Hit an Exception while retrieving BucketQueryResponse");
        }
        catch (ObjectControllerException oce){
            // Keypool-not-found yields null, matching getBucketInfo; every other error code is
            // rethrown, so callers must check for null as well as catch.
            if (ERROR_KEYPOOL_NOT_FOUND != oce.getError()) {
                throw oce;
            }
            return null;
        }
        return bucketQueryResponse;
    }

    /**
     * Resolves which directory owns the bucket's routing key without sending it any command. A
     * null from the routing client is turned into ERROR_OWNER_NOT_FOUND carrying the key's text,
     * so this method never returns null.
     */
    public URI getDirectoryId(URI bucketId) throws ObjectControllerException {
        String bucketIdStr = bucketId.toString();
        DirectoryKey directoryKey = buildDirectoryKey(bucketIdStr);
        URI directoryId = routingClient.getDirectoryId(directoryKey);
        if (directoryId == null) {
            throw new ObjectControllerException(ERROR_OWNER_NOT_FOUND, "owner not found for key %s", directoryKey.toString());
        }
        return directoryId;
    }

    /**
     * Hands back the routing client's scheduler unchanged; this class neither wraps it nor
     * schedules anything on it itself.
     */
    public TaskScheduler getTaskScheduler() {
        return routingClient.getTaskScheduler();
    }

    /**
     * Sends the whole BucketInfo along with the caller's etag and returns a copy whose etag is
     * replaced by the one in the reply; unlike createBucket, the creation time stays as passed in.
     */
    public BucketInfo updateBucket(BucketInfo bucketInfo, String etag) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketInfo.getId());
            UpdateRequest updateRequest = BucketMessagesHandler.constructUpdateRequest(bucketInfo, etag);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    REQUEST_BUCKET_UPDATE, updateRequest.toByteArray());
            UpdateResponse updateResponse = UpdateResponse.parseFrom(response.getPayload());
            return bucketInfo.toBuilder().setEtag(updateResponse.getEtag()).build();
        } catch (IOException ioException) {
            logger.error("could not convert bucket {} to UMD due exception ", bucketInfo.getId(), ioException);
            throw new ObjectControllerException(ERROR_INTERNAL,
                    "Hit an exception while converting bucket %s to UMD", bucketInfo.getId());
        }
    }

    /**
     * Returns nothing; the reply is parsed only to check that it is a well-formed DeleteResponse.
     * Only that parse error is converted to ERROR_INTERNAL here; any ObjectControllerException
     * from sendCommand, including a not-found code, reaches the caller.
     */
    public void deleteBucketInfo(URI bucketId, String etag, ApiUserContext userContext) throws ObjectControllerException {
        String bucketIdStr = bucketId.toString();
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketIdStr);
            DeleteRequest deleteRequest = BucketMessagesHandler.constructDeleteRequest(bucketIdStr, etag, userContext);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    REQUEST_BUCKET_DELETE, deleteRequest.toByteArray());
            // The parsed response is discarded on purpose: a successful parse is the only success
            // signal this method checks.
            DeleteResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException invalidProtocolBufferException) {
            logger.error("could not convert delete bucket response due to", invalidProtocolBufferException);
            throw new ObjectControllerException(ERROR_INTERNAL, "Hit an exception while converting delete bucket response");
        }
    }


    /**
     * Counted only when a listing completes; an exception from sendListRequest skips the counter.
     */
    private static final PerformanceCounter listBucketsCounter = new PerformanceCounter("BucketClient.listBuckets");
    /**
     * Routes by the index key of the namespace itself, not of any bucket, so one directory answers
     * the whole namespace listing. Returns the continuation token and the page of buckets, in that
     * order. schemaToken, prefix and numOfBuckets are handed to BucketMessagesHandler as given;
     * nothing here caps numOfBuckets or loops over pages, so callers pass the returned token back
     * in to continue.
     */
    public Pair<SchemaKey, List<BucketInfo>> listBuckets(String namespace, SchemaKey schemaToken, String prefix, int numOfBuckets,
                                                         ApiUserContext apiUserContext) throws ObjectControllerException {
        StartTime startTime = new StartTime();
        ListRequest listRequest = BucketMessagesHandler.constructListRequest(namespace, schemaToken, prefix,
                numOfBuckets, apiUserContext);
        DirectoryKey directoryKey = buildDirectoryKey(NamespaceIndexKey.createIndexKey(namespace));
        ListResponse response = sendListRequest(directoryKey, listRequest);
        listBucketsCounter.count(startTime);
        return new Pair<SchemaKey, List<BucketInfo>>(
                response.hasSchemaToken() ? response.getSchemaToken() : null,
                response.getBucketInfoList()
        );
    }

    /**
     * Returns the new etag and the bucket-id SHA-256 reported by the owner, in that order; the Acl
     * is handed to the handler as given.
     */
    public Pair<String, String> setAcl(Acl acl, String bucketId, ApiUserContext apiUserContext) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketId);
            SetAclRequest setAclRequest = BucketMessagesHandler.constructSetAclRequest(acl, bucketId, apiUserContext);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    REQUEST_BUCKET_SET_ACL, setAclRequest.toByteArray());
            SetAclResponse setAclResponse = SetAclResponse.parseFrom(response.getPayload());
            return new Pair<>(setAclResponse.getEtag(), setAclResponse.getBucketIdSHA256());
        } catch (IOException ioException) {
            logger.error("could not convert bucket {} to UMD due exception ", bucketId, ioException);
            throw new ObjectControllerException(ERROR_INTERNAL,
                    "Hit an exception while converting bucketId %s to UMD", bucketId);
        }
    }

    /**
     * The owner returns the ACL as a string, which Acl.unmarshal turns back into an Acl; a reply
     * that fails protobuf parsing becomes ERROR_INTERNAL.
     */
    public Acl getAcl(String bucketId, ApiUserContext userContext) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketId);
            GetAclRequest getAclRequest = BucketMessagesHandler.constructGetAclRequest(bucketId, userContext);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    REQUEST_BUCKET_GET_ACL, getAclRequest.toByteArray());
            GetAclResponse getAclResponse = GetAclResponse.parseFrom(response.getPayload());
            return Acl.unmarshal(getAclResponse.getAclStr());
        } catch (IOException ioException) {
            logger.error("could not convert bucket {} to UMD due exception ", bucketId, ioException);
            throw new ObjectControllerException(ERROR_INTERNAL,
                    "Hit an exception while converting bucketId %s to UMD", bucketId);
        }
    }

    /**
     * Only the etag from the reply is returned; the new owner is not read back, so callers that
     * need it must fetch the bucket again.
     */
    public String updateOwner(String bucketId, String newOwner, ApiUserContext apiUserContext) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketId);
            ChangeOwnerRequest changeOwnerRequest = BucketMessagesHandler.constructChangeOwnerRequest(bucketId, newOwner, apiUserContext);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    REQUEST_BUCKET_CHANGE_OWNER, changeOwnerRequest.toByteArray());
            ChangeOwnerResponse changeOwnerResponse = ChangeOwnerResponse.parseFrom(response.getPayload());
            return changeOwnerResponse.getEtag();
        } catch (IOException ioException) {
            logger.error("could not convert bucket {} to UMD due exception ", bucketId, ioException);
            throw new ObjectControllerException(ERROR_INTERNAL,
                    "Hit an exception while converting bucketId %s to UMD", bucketId);
        }
    }

    /**
     * Follows the common setter path and returns the owner's new etag; the flag is sent as given
     * in both directions, true or false.
     */
    public String updateIsStaleAllowed(String bucketId, boolean isStaleAllowed, ApiUserContext apiUserContext)
            throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketId);
            ChangeIsStaleAllowedRequest changeIsStaleAllowedRequest = BucketMessagesHandler.constructChangeIsStaleAllowedRequest(
                    bucketId, isStaleAllowed, apiUserContext);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    REQUEST_BUCKET_CHANGE_ISSTALEALLOWED, changeIsStaleAllowedRequest.toByteArray());
            ChangeIsStaleAllowedResponse changeIsStaleAllowedResponse = ChangeIsStaleAllowedResponse.parseFrom(response.getPayload());
            return changeIsStaleAllowedResponse.getEtag();
        } catch (IOException ioException) {
            logger.error("could not convert bucket {} to UMD due exception ", bucketId, ioException);
            throw new ObjectControllerException(ERROR_INTERNAL,
                    "Hit an exception while converting bucketId %s to UMD", bucketId);
        }
    }

    /**
     * Returns the owner's new etag after the versioning change; the status is handed to the
     * handler without checks here.
     */
    public String setBucketVersioning(String bucketId, VersioningStatus newVersioingStatus, ApiUserContext apiUserContext) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketId);
            SetVersioningRequest setVersioningRequest = BucketMessagesHandler.constructSetVersioingRequest(bucketId,
                    newVersioingStatus, apiUserContext);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    REQUEST_BUCKET_SET_VERSIONING, setVersioningRequest.toByteArray());
            SetVersioningResponse setVersioningResponse = SetVersioningResponse.parseFrom(response.getPayload());
            return setVersioningResponse.getEtag();
        } catch (IOException ioException) {
            logger.error("could not convert bucket {} to UMD due exception ", bucketId, ioException);
            throw new ObjectControllerException(ERROR_INTERNAL,
                    "Hit an exception while converting bucketId %s to UMD", bucketId);
        }
    }

    /**
     * The CORS configuration is marshalled before sending, so what the owner receives is that
     * marshalled form; the reply carries only the new etag.
     */
    public String setBucketCorsConfiguration(String bucketId, KeypoolCorsConfig newCorsConfig, ApiUserContext apiUserContext) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketId);
            SetCorsConfigurationRequest setCorsConfigRequest = BucketMessagesHandler.constructSetCorsConfigurationRequest(bucketId,
                    newCorsConfig.marshal(), apiUserContext);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    REQUEST_BUCKET_SET_CORS_CONF, setCorsConfigRequest.toByteArray());
            SetCorsConfigurationResponse setCorsConfigResponse = SetCorsConfigurationResponse.parseFrom(response.getPayload());
            return setCorsConfigResponse.getEtag();
        } catch (IOException ioException) {
            logger.error("could not convert bucket {} to UMD due exception ", bucketId, ioException);
            throw new ObjectControllerException(ERROR_INTERNAL,
                    "Hit an exception while converting bucketId %s to UMD", bucketId);
        }
    }


    /**
     * Returns the etag from the reply; unlike deleteBucketExpirationPolicy, no error type in the
     * response is inspected, so any "nothing to delete" case is not distinguished here.
     */
    public String deleteBucketCorsConfiguration(String bucketId, ApiUserContext apiUserContext) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketId);
            DeleteCorsConfigurationRequest deleteCorsConfigRequest = BucketMessagesHandler.constructDeleteCorsConfigurationRequest(bucketId, apiUserContext);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    REQUEST_BUCKET_DELETE_CORS_CONF, deleteCorsConfigRequest.toByteArray());
            DeleteCorsConfigurationResponse deleteCorsConfigResponse = DeleteCorsConfigurationResponse.parseFrom(response.getPayload());
            return deleteCorsConfigResponse.getEtag();
        } catch (IOException ioException) {
            logger.error("could not convert bucket {} to UMD due exception ", bucketId, ioException);
            throw new ObjectControllerException(ERROR_INTERNAL,
                    "Hit an exception while converting bucketId %s to UMD", bucketId);
        }
    }

    /**
     * The policy is marshalled before sending, mirroring setBucketCorsConfiguration; only the
     * resulting etag is returned.
     */
    public String setBucketExpirationPolicy(String bucketId, KeypoolExpirationPolicy expirationPolicy, ApiUserContext apiUserContext)
            throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketId);
            SetExpirationPolicyRequest setExpirationPolicyRequest = BucketMessagesHandler.constructSetExpirationPolicyRequest(bucketId,
                    expirationPolicy.marshal(), apiUserContext);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    REQUEST_BUCKET_SET_EXPIRATION_POLICY, setExpirationPolicyRequest.toByteArray());
            SetExpirationPolicyResponse setExpirationPolicyResponse = SetExpirationPolicyResponse.parseFrom(response.getPayload());
            return setExpirationPolicyResponse.getEtag();
        } catch (IOException ioException) {
            logger.error("could not convert bucket {} to UMD due exception ", bucketId, ioException);
            throw new ObjectControllerException(ERROR_INTERNAL,
                    "Hit an exception while converting bucketId %s to UMD", bucketId);
        }
    }

    /**
     * Besides the usual path, this inspects the reply for a lifecycle-missing error and raises it
     * as an exception instead of returning an etag.
     */
    public String deleteBucketExpirationPolicy(String bucketId, ApiUserContext apiUserContext) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketId);
            DeleteExpirationPolicyRequest deleteExpirationPolicyRequest = BucketMessagesHandler.constructDeleteExpirationPolicyRequest(bucketId, apiUserContext);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    REQUEST_BUCKET_DELETE_EXPIRATION_POLICY, deleteExpirationPolicyRequest.toByteArray());
            DeleteExpirationPolicyResponse deleteExpirationPolicyResponse = DeleteExpirationPolicyResponse.parseFrom(response.getPayload());
            // The has-check keeps an unset error field, whose getter returns a default value, from
            // being compared against ERROR_LIFECYCLE_DOES_NOT_EXIST.
            if (deleteExpirationPolicyResponse.hasErrorResponseType() && deleteExpirationPolicyResponse.getErrorResponseType() ==
                    BucketErrorResponseType.ERROR_LIFECYCLE_DOES_NOT_EXIST) {
                // Thrown inside the try but not an IOException, so it passes the catch below and
                // reaches the caller with ERROR_KEYPOOL_LIFECYCLE_DOESNOT_EXIST.
                throw new ObjectControllerException(ERROR_KEYPOOL_LIFECYCLE_DOESNOT_EXIST,
                        "Unable to delete lifecycle configuration for keypool %s as lifecycle doesnot exist for the bucket", bucketId);
            }
            return deleteExpirationPolicyResponse.getEtag();
        } catch (IOException ioException) {
            logger.error("could not convert bucket {} to UMD due exception ", bucketId, ioException);
            throw new ObjectControllerException(ERROR_INTERNAL,
                    "Hit an exception while converting bucketId %s to UMD", bucketId);
        }
    }

    /**
     * Unlike the other setters, no user context is sent: the request carries only the bucket id
     * and the source keypool name, and the new etag is returned.
     */
    public String setBucketVersioningSource(String bucketId, String sourceKeyPool) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketId);
            SetVersioningSourceRequest setVersioningSourceRequest = BucketMessagesHandler.constructSetVersioingSourceRequest(bucketId,
                    sourceKeyPool);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    REQUEST_BUCKET_SET_VERSIONING_SOURCE, setVersioningSourceRequest.toByteArray());
            SetVersioningSourceResponse setVersioningSourceResponse = SetVersioningSourceResponse.parseFrom(response.getPayload());
            return setVersioningSourceResponse.getEtag();
        } catch (IOException ioException) {
            logger.error("could not convert bucket {} to UMD due exception ", bucketId, ioException);
            throw new ObjectControllerException(ERROR_INTERNAL,
                    "Hit an exception while converting bucketId %s to UMD", bucketId);
        }
    }

    /**
     * The whole metadata map is handed to the handler as given; the method returns only the
     * owner's new etag.
     */
    public String setBucketMetadata(String bucketId, Map<String, String> newMetadata, ApiUserContext userContext) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketId);
            SetMetadataRequest setMetadataRequest = BucketMessagesHandler.constructSetMetadataRequest(bucketId, newMetadata, userContext);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(), REQUEST_BUCKET_SET_METADATA,
                    setMetadataRequest.toByteArray());
            SetMetadataResponse setMetadataResponse = SetMetadataResponse.parseFrom(response.getPayload());
            return setMetadataResponse.getEtag();
        } catch (IOException ioException) {
            logger.error("could not convert bucket {} to UMD due exception ", bucketId, ioException);
            throw new ObjectControllerException(ERROR_INTERNAL,
                    "Hit an exception while converting bucketId %s to UMD", bucketId);
        }
    }

    /**
     * The requested keys go to the handler as given, and the reply's metadata list is turned into
     * a map by BucketMessagesHandler.convertMetadata before being returned.
     */
    public Map<String, String> getBucketMetadata(String bucketId, Set<String> keys, ApiUserContext userContext)
            throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketId);
            GetMetadataRequest getMetadataRequest = BucketMessagesHandler.constructGetMetadataRequest(bucketId, keys, userContext);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    REQUEST_BUCKET_GET_METADATA, getMetadataRequest.toByteArray());
            GetMetadataResponse getMetadataResponse = GetMetadataResponse.parseFrom(response.getPayload());
            return BucketMessagesHandler.convertMetadata(getMetadataResponse.getMetadataList());
        } catch (IOException ioException) {
            logger.error("could not convert bucket {} to UMD due exception ", bucketId, ioException);
            throw new ObjectControllerException(ERROR_INTERNAL,
                    "Hit an exception while converting bucketId %s to UMD", bucketId);
        }
    }
    /**
     * Every per-bucket method routes through here: the bucket id becomes a namespace index key,
     * which the inherited overload turns into a DirectoryKey, so the same id always produces the
     * same routing input.
     */
    private DirectoryKey buildDirectoryKey(String bucketId) throws ObjectControllerException {
        return buildDirectoryKey(NamespaceIndexKey.createIndexKey(bucketId));
    }

    /**
     * sendCommand sits outside the try, so its ObjectControllerException passes straight through;
     * only a malformed payload is converted to ERROR_INTERNAL.
     */
    private ListResponse sendListRequest(DirectoryKey directoryKey, ListRequest listRequest) throws ObjectControllerException {
        FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                REQUEST_BUCKET_LIST, listRequest.toByteArray());
        ListResponse listResponse;
        try {
            listResponse = ListResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException invalidProtoBufException) {
            logger.error("failed to parse bucket list response ", invalidProtoBufException);
            throw new ObjectControllerException(ERROR_INTERNAL, "could not parse namesapce list response");
        }
        return listResponse;
    }

    /**
     * Sends head metadata without any user context and returns the owner's new etag.
     */
    public String setHeadMetadata(String bucketId, HeadMetaDataRecord.HeadMetaData metaData) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketId);
            SetHeadMetadataRequest setHeadMetadataRequest = BucketMessagesHandler.constructSetHeadMetadataRequest(bucketId, metaData);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(), REQUEST_BUCKET_SET_HEAD_METADATA,
                    setHeadMetadataRequest.toByteArray());
            SetHeadMetadataResponse setHeadMetadataResponse = SetHeadMetadataResponse.parseFrom(response.getPayload());
            return setHeadMetadataResponse.getEtag();
        } catch (IOException ioException) {
            logger.error("could not convert bucket {} to UMD due exception ", bucketId, ioException);
            throw new ObjectControllerException(ERROR_INTERNAL,
                    "Hit an exception while converting bucketId %s to UMD", bucketId);
        }
    }

    /**
     * Returns the head metadata of the given type, or null when the owner reports
     * ERROR_BUCKET_HMD_NOT_FOUND; other ObjectControllerExceptions are rethrown and parse failures
     * become ERROR_INTERNAL.
     */
    public HeadMetaDataRecord.HeadMetaData getHeadMetadata(String bucketId, String HeadType) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketId);
            GetHeadMetadataRequest setHeadMetadataRequest = BucketMessagesHandler.constructGetHeadMetadataRequest(bucketId, HeadType);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(), REQUEST_BUCKET_GET_HEAD_METADATA,
                    setHeadMetadataRequest.toByteArray());
            GetHeadMetadataResponse getHeadMetadataResponse = GetHeadMetadataResponse.parseFrom(response.getPayload());
            return getHeadMetadataResponse.getHeadMetadata();
        } catch (IOException ioException) {
            logger.error("could not convert bucket {} to UMD due exception ", bucketId, ioException);
            throw new ObjectControllerException(ERROR_INTERNAL,
                    "Hit an exception while converting bucketId %s to UMD", bucketId);
        } catch (ObjectControllerException objectControllerException) {
            // Only the head-metadata-not-found code is swallowed, letting control fall through to
            // the trailing return null.
            if (ERROR_BUCKET_HMD_NOT_FOUND != objectControllerException.getError()) {
                throw objectControllerException;
            }
        }
        return null;
    }


    /**
     * Sends the lock flag as given and returns the owner's new etag; no lock state is read back.
     */
    public String updateLock(String bucketId, boolean isLocked, ApiUserContext apiUserContext) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketId);
            SetBucketLockRequest setBucketLockRequest = BucketMessagesHandler.constructSetLockRequest(bucketId, isLocked, apiUserContext);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(), REQUEST_BUCKET_SET_LOCK,
                    setBucketLockRequest.toByteArray());
            SetBucketLockResponse setBucketLockResponse = SetBucketLockResponse.parseFrom(response.getPayload());
            return setBucketLockResponse.getEtag();
        } catch (IOException ioException) {
            logger.error("could not convert bucket {} to UMD due exception ", bucketId, ioException);
            throw new ObjectControllerException(ERROR_INTERNAL,
                    "Hit an exception while converting bucketId %s to UMD", bucketId);
        }
    }

    /**
     * Argument order differs from the handler's: this method takes the user context before the
     * notification size, while constructSetQuotaRequest receives the notification size before the
     * context. Keep that mapping when changing either signature. Both sizes are passed on without
     * range checks here, and only the new etag is returned.
     */
    public String updateQuota(String bucketId, long blockSizeInGb, ApiUserContext apiUserContext, long notificationSizeInGB)
            throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(bucketId);
            SetBucketQuotaRequest setBucketQuotaRequest = BucketMessagesHandler.constructSetQuotaRequest(bucketId, blockSizeInGb,
                    notificationSizeInGB, apiUserContext);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(), REQUEST_SET_BUCKET_QUOTA,
                    setBucketQuotaRequest.toByteArray());
            SetBucketQuotaResponse setBucketQuotaResponse = SetBucketQuotaResponse.parseFrom(response.getPayload());
            return setBucketQuotaResponse.getEtag();
        } catch (IOException ioException) {
            logger.error("could not convert bucket {} to UMD due exception ", bucketId, ioException);
            throw new ObjectControllerException(ERROR_INTERNAL,
                    "Hit an exception while converting bucketId %s to UMD", bucketId);
        }
    }

}
