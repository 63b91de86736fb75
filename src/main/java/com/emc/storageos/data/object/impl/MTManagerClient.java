/*
 * Sends metering writes and billing queries to the metering directory tables through the routing
 * client, and turns their protobuf replies into billing API responses. Each insert builds a
 * per-bucket request and can wrap it in a reconstruct-mode envelope. It then routes the request by
 * namespace.bucket to an MT2 record on the given virtual array, while the public billing reads go
 * to aggregated MT2AGG records on the system virtual pool. Every round trip passes through
 * communicate, and each caller then checks the reply's command type, parses the payload and checks
 * its status. Namespace queries either fetch one namespace-wide summary or page through up to 1000
 * buckets, query each bucket and sum the totals into a response that is rebuilt after each step.
 * Other private variants fan out over every metering directory, or over buckets grouped by owning
 * directory, and sum the replies the same way.
 */
package com.emc.storageos.data.object.impl;

import com.emc.storageos.data.api.service.impl.resource.utils.KeyPoolInfoAccess;
import com.emc.storageos.data.keypool.KeypoolOperations;
import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryclient.RoutingClientBase;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.BillingOperationStatus;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.BucketBillingInfo;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetBucketBillingInfoRequest;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetBucketBillingInfoResponse;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetBucketBillingSampleRequest;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetBucketBillingSampleResponse;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetNamespaceBillingInfoRequest;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetNamespaceBillingInfoResponse;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetNamespaceBillingSampleRequest;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetNamespaceBillingSampleResponse;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipConfigHelper;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.TimeUtils;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.metering.MeteringMessages;
import com.emc.storageos.data.protocol.metering.MeteringMessages.GetBucketBillingInfoInternalResponse;
import com.emc.storageos.data.protocol.metering.MeteringMessages.GetBucketBillingSampleInternalResponse;
import com.emc.storageos.data.protocol.metering.MeteringMessages.GetNamesapceBillingInfoInternalResponse;
import com.emc.storageos.data.protocol.metering.MeteringMessages.GetNamesapceBillingSampleInternalResponse;
import com.emc.storageos.data.protocol.metering.MeteringMessages.InsertBandwidthDataResponse;
import com.emc.storageos.data.protocol.metering.MeteringMessages.InsertNegativeRefsOnDiskDeltaRequest;
import com.emc.storageos.data.protocol.metering.MeteringMessages.InsertNegativeRefsOnDiskDeltaResponse;
import com.emc.storageos.data.protocol.metering.MeteringMessages.InsertPositiveRefsOnDiskDeltaResponse;
import com.emc.storageos.data.protocol.metering.MeteringMessagesHandler;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.metering.BillingAPIGPBFactory;
import com.emc.storageos.objcontrol.object.shared.HeadMetaData.HeadMetaDataRecord.GenericMetaDataList;
import com.emc.storageos.objcontrol.object.shared.HeadType;
import com.emc.storageos.objcontrol.object.shared.keypool.KeyPoolHelper;
import com.emc.storageos.objcontrol.object.shared.keypool.KeyPoolInfoEx;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Keeps no per-call state in fields: apart from the injected collaborators and the two reconstruct
 * settings read from configuration, every method works on locals and on the shared static
 * constants below.
 */
public class MTManagerClient {

    private static final ViprLogger _log = ViprLoggerFactory.getLogger(MTManagerClient.class);
    private static final int THREAD_POOL_SIZE = 5;
    private static final String NS_BUCKET_SEPERATOR = ".";
    /**
     * String.split takes a regular expression, and an unquoted "." would match any character, so
     * every split of a bucket id uses this quoted form to break only at a literal dot.
     */
    private static final String NS_BUCKET_SEPERATOR_REGEX = Pattern.quote(NS_BUCKET_SEPERATOR);
    /**
     * Directory level used for every directory key this class builds, whether for raw MT2 records,
     * aggregated MT2AGG records or explicit METERING2 directory numbers.
     */
    private static final int MT_DT_LEVEL = 0;
    /**
     * Page size passed to the keypool and bucket listings, so one namespace call with bucket
     * detail covers at most 1000 buckets and returns a marker for the next page.
     */
    private static final int MAX_BUCKTETS_IN_RESPONSE = 1000;
    /**
     * Shared list passed as the bucket list of namespace requests that should name no particular
     * bucket; callers pass it straight into request builders and never add to it here.
     */
    private static final List<String> EMPTY_BUCKET_LIST = new ArrayList<String>();
    /**
     * Builds directory keys from a CoS, record type, id and level, generates request ids, supplies
     * the listen port put into each payload, and performs the blocking send with retry.
     */
    @Autowired
    private RoutingClientBase routingClientBase;

    /**
     * Source of every virtual CoS id and of the number of METERING2 directories per CoS, used by
     * the variants that fan out over all metering directories.
     */
    @Autowired
    private DirectoryOwnershipConfigHelper _directoryOwnershipConfigHelper;

    /**
     * Reads a bucket's keypool record by keypool uid (CoS id, replication group id, generic
     * metadata) and lists a namespace's buckets a page at a time.
     */
    @Autowired
    private KeyPoolInfoAccess keyPoolInfoAccess;

    /**
     * Used only by getBucketsByDtKeys, to page through a namespace's keypools with an INTERNAL
     * head type.
     */
    @Autowired
    private KeypoolOperations keypoolOperations;

    /**
     * Supplies the system virtual pool that communicateAggMT turns into the CoS of every
     * aggregated-record key.
     */
    @Autowired
    private SystemVirtualArrayModule _systemVarryModule;

    /**
     * The SpEL Elvis default makes this false when the property is absent; when true, each of the
     * three insert methods wraps its request in a ReconstructModeRequest instead of sending it
     * bare.
     */
    @Value("#{objectProperties['object.metering.ReconstructMeteringData'] ?: false}")
    private boolean reconstructMeteringData;

    /**
     * Run number written into each ReconstructModeRequest; defaults to 0 when the property is
     * absent and is ignored while reconstructMeteringData is false.
     */
    @Value("#{objectProperties['object.metering.ReconstructMeteringDataRun'] ?: 0}")
    private int reconstructMeteringDataRunNumber;

    /**
     * Routes to the raw MT2 record of mtId on the virtual array the caller names. Every caller in
     * this class passes namespace + "." + bucket as mtId and MT_DT_LEVEL as level, so all deltas
     * and bandwidth samples of one bucket on one array land on the same directory key.
     */
    private FileOperationsPayload communicateRawMT(String mtId, ByteString req, URI varray, int level, CommandType type) throws ObjectControllerException {
        DirectoryKey directoryKey = routingClientBase.directoryKeyHandler.buildDirectoryKey(
                varray,  SchemaKeyType.MT2_RECORD, mtId, level);
        return communicate(directoryKey, req, type);
    }

    // Aggregated metering records live on the system virtual pool's replication group
    private FileOperationsPayload communicateAggMT(String mtId, ByteString req, int level, CommandType type) throws ObjectControllerException {
        // The CoS is the same for every call, so only mtId changes the resulting key:
        // namespace-wide queries pass the namespace alone, bucket queries pass namespace.bucket.
        URI virtualCos = RepGroupHelper.createVirtualCosId(_systemVarryModule.getSystemVirtualPool(), RepGroupHelper.SYSTEM_RG_ID);
        DirectoryKey directoryKey = routingClientBase.directoryKeyHandler.buildDirectoryKey(
                virtualCos,  SchemaKeyType.MT2AGG_RECORD, mtId, level);
        return communicate(directoryKey, req, type);
    }

    /**
     * Single choke point for every round trip in this class: it wraps an already serialized
     * protobuf request in a file operations payload addressed by the key and blocks until the
     * routing client returns a reply.
     */
    private FileOperationsPayload communicate(DirectoryKey directoryKey, ByteString req, CommandType commandType) throws ObjectControllerException {
        // A fresh request id per call, so a retried or repeated query can be told apart in the
        // logs that print response.getRequestId().
        String requestId = routingClientBase.generateRequestId();

        // The key is flattened into its CoS string, type name, key hash and level, and the routing
        // client's listen port is added; the request bytes are carried unchanged as the payload.
        FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(commandType,
                requestId, directoryKey.getCoS().toString(), directoryKey.getType().toString(), directoryKey.getKeyHash(), directoryKey.getLevel(),
                req, routingClientBase.getListenPort());
        // A reply whose command type is RESPONSE_FAILURE is handed back as a value, which is why
        // every caller checks getCommandType before parsing the payload.
        return routingClientBase.sendAndWaitForResponseWithRetryAndUpdate(directoryKey, request);
    }
    /**
     * Get a namespace.bucket vpoolId
     *
     * @param namespace
     * @param bucketName
     * @return replication group id
     * @throws ObjectAccessException  thrown if the bucket does not exist or got exception trying to get the id
     */
    private URI getVPoolId(String namespace, String bucketName) throws ObjectAccessException {

        // The null check throws inside this try, so its ObjectAccessException is caught just below
        // as well; both a missing keypool and a lookup error are logged and end in the same
        // ERROR_INTERNAL exception.
        try {
            // The keypool uid is derived from namespace and bucket name alone, so the same pair
            // always looks up the same keypool record.
            URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, bucketName);
            KeyPoolInfoEx keyPoolInfo = keyPoolInfoAccess.getKeyPoolInfo(kpId);
            if (keyPoolInfo == null) {
                throw new ObjectAccessException(
                        ObjectAccessException.Error.ERROR_INTERNAL, "Bucket appears to be deleted as failed to get vpool id for %s", new String[]{namespace + '.' + bucketName});
            }
            // The replication group id is what billing responses report as the bucket's vpool id.
            return keyPoolInfo.getReplicationGroupId();
        } catch (ObjectAccessException | ObjectControllerException e) {
            _log.error("Trying to get vpoolid for {}.{} hit an error", namespace, bucketName, e);
            throw new ObjectAccessException(
                    ObjectAccessException.Error.ERROR_INTERNAL, "Bucket appears to be deleted as failed to get vpool id for %s", new String[]{namespace + '.' + bucketName});
        }
    }

    /**
     * Returns the bucket's CoS id. Any exception from the lookup and a missing keypool both become
     * an ERROR_INTERNAL ObjectAccessException naming namespace.bucket, and the underlying
     * exception is not logged or attached.
     */
    private URI getArrayId(String namespace, String bucketName) throws ObjectAccessException {

        KeyPoolInfoEx keyPoolInfo;

        URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, bucketName);
        try {
            keyPoolInfo = keyPoolInfoAccess.getKeyPoolInfo(kpId);
        } catch (Exception e) {
            _log.error("Trying to get getArrayId for {}.{} hit an error", namespace, bucketName);
            throw new ObjectAccessException(
                    ObjectAccessException.Error.ERROR_INTERNAL, String.format("Failure trying to get varray id for %s.%s", namespace, bucketName), new String[0]);
        }
        if (keyPoolInfo == null) {
            _log.warn("Trying to get getArrayId for {}.{} hit an error", namespace, bucketName);
            throw new ObjectAccessException(
                    ObjectAccessException.Error.ERROR_INTERNAL, String.format("Failure trying to get varray id for %s.%s", namespace, bucketName), new String[0]);
        }

        return keyPoolInfo.getCosId();
    }

    /**
     * Records bytes and objects added for one journal range of a bucket. The request is built,
     * optionally wrapped for reconstruct mode, sent to the bucket's MT2 record on vArrayId, and
     * its reply checked in three steps: command type, payload parse, then metering status.
     */
    public void insertPositiveOnDiskDelta(String namespace, String bucketName, long timeStamp,
            String dtId, String journalIdMajor, long startOffset, long endOffset, String vArrayId,
            long numberOfBytesAdded, long numberOfObjectsCreated) throws ObjectControllerException {

        MeteringMessages.InsertPositiveRefsOnDiskDeltaRequest positiveRefsOnDiskDeltaRequest = MeteringMessagesHandler.constructInsertPositiveRefsOnDiskDeltaRequest(namespace, bucketName, timeStamp,
                dtId, journalIdMajor, startOffset, endOffset, numberOfBytesAdded, numberOfObjectsCreated);

        ByteString payload;
        // In reconstruct mode the delta travels inside a ReconstructModeRequest together with the
        // configured run number; otherwise the delta message itself is the payload. The same
        // choice is made in every insert method.
        if (reconstructMeteringData) {
            payload = MeteringMessages.ReconstructModeRequest.newBuilder()
                    .setInsertPositiveRefsOnDiskDeltaRequest(positiveRefsOnDiskDeltaRequest)
                    .setReconstructRunNumber(reconstructMeteringDataRunNumber)
                    .build()
                    .toByteString();
        } else {
            payload = positiveRefsOnDiskDeltaRequest.toByteString();
        }

        _log.debug("Processing insertPositiveOnDiskDelta for namespace {} bucket {}", namespace, bucketName);

        // vArrayId must be a valid URI string: URI.create throws IllegalArgumentException for
        // malformed input before any request is sent.
        FileOperationsPayload response = communicateRawMT(namespace + "." + bucketName,
                payload, URI.create(vArrayId), MT_DT_LEVEL, CommandType.REQUEST_INSERT_POSIVITIVE_ON_DISK_DELTA);

        // A transport-level failure becomes ERROR_INTERNAL, which is kept apart from the metering
        // status check below.
        if (response.getCommandType() == CommandType.RESPONSE_FAILURE) {
            throw new ObjectControllerException(Error.ERROR_INTERNAL,
                    "insertion of positive references on disk delta failed for bucket %s, namespace ID %s",
                    new String[] {bucketName, namespace});
        } else {
            InsertPositiveRefsOnDiskDeltaResponse resp;

            try {
                resp = MeteringMessages.InsertPositiveRefsOnDiskDeltaResponse.parseFrom(response.getPayload());
            } catch (InvalidProtocolBufferException pbe) {
                _log.error("invalid response format", pbe);
                // An unparsable reply is reported as ERROR_DIRECTORYTABLE_INTERNAL, unlike the
                // ERROR_INTERNAL used for a failed command.
                throw new ObjectControllerException(Error.ERROR_DIRECTORYTABLE_INTERNAL, "invalid response format", new String[0]);
            }

            // Any non-SUCCESS metering status is mapped to a controller error code by
            // MeteringMessagesHandler, so the caller sees the metering service's reason and not a
            // generic internal error.
            if (resp.getStatus() != MeteringMessages.MeteringOperationStatus.SUCCESS) {
                throw new ObjectControllerException(MeteringMessagesHandler.convertToControllerError(resp.getStatus()),
                        "insertion of positive references on disk delta failed for bucket %s, namespace ID %s",
                        new String[] {bucketName, namespace});
            }
        }
    }

    /**
     * Records bytes and objects removed by one object update. Unlike the positive insert, dtId
     * comes first in the parameter list, and vArrayId goes both into the request message and into
     * the routing key.
     */
    public void insertNegativeOnDiskDelta(String dtId, String namespace, String bucketName, long timeStamp,
            String objectId, long updateSequenceNumber, String vArrayId, long numberOfBytesRemoved, long numberOfObjectsDeleted) throws ObjectControllerException {
        _log.debug(
                "Processing insertNegativeOnDiskDelta for namespace {} bucket {} timestamp {} objectID {} seqNumber {} varray {} bytesRemoved {} objectsDeleted {}",
                namespace, bucketName, timeStamp, objectId, updateSequenceNumber, vArrayId, numberOfBytesRemoved, numberOfObjectsDeleted);
        InsertNegativeRefsOnDiskDeltaRequest negativeRefsOnDiskDeltaRequest = MeteringMessagesHandler.constructInsertNegativeRefsOnDiskDeltaRequest(namespace, bucketName, timeStamp,
                objectId, updateSequenceNumber, dtId, vArrayId, numberOfBytesRemoved, numberOfObjectsDeleted);

        ByteString payload;
        if (reconstructMeteringData) {
            payload = MeteringMessages.ReconstructModeRequest.newBuilder()
                    .setInsertNegativeRefsOnDiskDeltaRequest(negativeRefsOnDiskDeltaRequest)
                    .setReconstructRunNumber(reconstructMeteringDataRunNumber)
                    .build()
                    .toByteString();
        } else {
            payload = negativeRefsOnDiskDeltaRequest.toByteString();
        }

        // Same MT2 routing as the positive insert, so positive and negative deltas of one bucket
        // on one array reach the same directory key.
        FileOperationsPayload response = communicateRawMT(namespace + "." + bucketName,
                payload, URI.create(vArrayId), MT_DT_LEVEL, CommandType.REQUEST_INSERT_NEGATIIVE_ON_DISK_DELTA);

        if (response.getCommandType() == CommandType.RESPONSE_FAILURE) {
            throw new ObjectControllerException(Error.ERROR_INTERNAL,
                    "insertion of negative references on disk delta failed for bucket %s, namespace ID %s",
                    new String[] {bucketName, namespace});
        } else {
            InsertNegativeRefsOnDiskDeltaResponse resp;

            try {
                resp = MeteringMessages.InsertNegativeRefsOnDiskDeltaResponse.parseFrom(response.getPayload());
            } catch (InvalidProtocolBufferException pbe) {
                _log.error("invalid response format", pbe);
                throw new ObjectControllerException(Error.ERROR_DIRECTORYTABLE_INTERNAL, "invalid response format", new String[0]);
            }

            if (resp.getStatus() != MeteringMessages.MeteringOperationStatus.SUCCESS) {
                throw new ObjectControllerException(MeteringMessagesHandler.convertToControllerError(resp.getStatus()),
                        "insertion of negative references on disk delta failed for bucket %s, namespace ID %s",
                        new String[] {bucketName, namespace});
            }
        }
    }

    /**
     * Records bytes written and read by one node for a bucket. cos is used only to route the
     * request and is not passed into the bandwidth message, while timeReported is passed through
     * as the caller supplied it.
     */
    public void insertBandwidthData(String namespace, String bucketName,
            String cos, long timeStamp, String nodeId, long bytedWritten,
            long bytesRead, String timeReported) throws ObjectControllerException {

        _log.debug(
                "Processing insertBandwidthData for namespace {} bucketname {} cos {} timestamp {} nodeid {} bytesWritten {} bytesRead {} timeReported {}",
                namespace, bucketName, cos, timeStamp, nodeId, bytedWritten, bytesRead, timeReported);

        MeteringMessages.InsertBandwidthData bandwidthDataRequest = MeteringMessagesHandler.constructInsertBandwidthData(namespace, bucketName, timeStamp,
                nodeId, bytedWritten, bytesRead, timeReported);

        ByteString payload;
        if (reconstructMeteringData) {
            payload = MeteringMessages.ReconstructModeRequest.newBuilder()
                    .setInsertBandwidthData(bandwidthDataRequest)
                    .setReconstructRunNumber(reconstructMeteringDataRunNumber)
                    .build()
                    .toByteString();
        } else {
            payload = bandwidthDataRequest.toByteString();
        }

        // cos plays the role vArrayId plays in the delta inserts and must likewise be a valid URI
        // string.
        FileOperationsPayload response = communicateRawMT(namespace + "." + bucketName,
                payload, URI.create(cos), MT_DT_LEVEL, CommandType.REQUEST_INSERT_BANDWIDTH_DATA);

        if (response.getCommandType() == CommandType.RESPONSE_FAILURE) {
            _log.error("Insertion of bandwidth data for {}.{} failed with error {}", namespace, bucketName, response.getCommandType());
            throw new ObjectControllerException(Error.ERROR_INTERNAL,
                    "insertion of bandwidth data on disk failed for bucket %s, namespace ID %s",
                    new String[] {bucketName, namespace});
        } else {
            InsertBandwidthDataResponse resp;

            try {
                resp = MeteringMessages.InsertBandwidthDataResponse.parseFrom(response.getPayload());
            } catch (InvalidProtocolBufferException pbe) {
                _log.error("invalid response format", pbe);
                throw new ObjectControllerException(Error.ERROR_DIRECTORYTABLE_INTERNAL, "invalid response format", new String[0]);
            }

            if (resp.getStatus() != MeteringMessages.MeteringOperationStatus.SUCCESS) {
                throw new ObjectControllerException(MeteringMessagesHandler.convertToControllerError(resp.getStatus()),
                        "insertion of bandwidth data failed for bucket %s, namespace ID %s",
                        new String[] {bucketName, namespace});
            }
        }
    }

    /**
     * Only the first bucket name of the request is used, so the request must carry at least one. A
     * size unit is forwarded only when the field is set; otherwise null lets the metering side
     * pick its default.
     */
    public GetBucketBillingInfoResponse getBucketBillingInfo(GetBucketBillingInfoRequest bucketBillingRequest) throws ObjectControllerException, ObjectAccessException {

        _log.debug("getBucketBillingInfo for namespace {} bucket {}", bucketBillingRequest.getNamespace(), bucketBillingRequest.getBucketName(0));
        return getBucketBillingInfo(bucketBillingRequest.getNamespace(), bucketBillingRequest.getBucketName(0),
                bucketBillingRequest.hasSizeOnDiskUnit() ? bucketBillingRequest.getSizeOnDiskUnit() : null);
    }

    /**
     * Both times are parsed before any lookup, so a malformed time fails first. The keypool is
     * then read so a missing bucket fails with ERROR_BUCKET_NOT_FOUND before any metering request,
     * and its generic metadata is copied into the reply.
     */
    public GetBucketBillingSampleResponse getBucketBillingSample(GetBucketBillingSampleRequest bucketBillingRequest) throws ObjectControllerException, ObjectAccessException {
        _log.debug("getBucketBillingSample for namespace {} bucket {} startTime {} endTime {}", bucketBillingRequest.getNamespace(),
                bucketBillingRequest.getBucketName(0), bucketBillingRequest.getStartTime(), bucketBillingRequest.getEndTime());
        long startTime = getDateInLongFormat(bucketBillingRequest.getStartTime());
        long endTime = getDateInLongFormat(bucketBillingRequest.getEndTime());
        String namespace = bucketBillingRequest.getNamespace();
        String bucket = bucketBillingRequest.getBucketName(0);
        URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, bucket);
        KeyPoolInfoEx keyPoolInfo = keyPoolInfoAccess.getKeyPoolInfo(kpId);
        if (keyPoolInfo == null) {
            throw new ObjectAccessException(
                    ObjectAccessException.Error.ERROR_BUCKET_NOT_FOUND, "Bucket not found, failed to get metering sample info for %s", new String[]{namespace + '.' + bucket});
        }
        GenericMetaDataList genericMDList = keyPoolInfo.getGenericMDList();
        return getBucketBillingSample(namespace, bucket, startTime, endTime,
                bucketBillingRequest.hasSizeOnDiskUnit() ? bucketBillingRequest.getSizeOnDiskUnit() : null, genericMDList);
    }

    /**
     * Only the first namespace of the request is used. With ignoreBucket set, one aggregated
     * summary is fetched; otherwise one page of buckets is returned, starting at the request's
     * marker when present.
     */
    public GetNamespaceBillingInfoResponse getNamespaceBillingInfo(GetNamespaceBillingInfoRequest nsBillingRequest, boolean ignoreBucket) throws ObjectControllerException, ObjectAccessException{
        _log.info("getNamespaceBillingInfo for namespace {} ignoreBucket {}", nsBillingRequest.getNamespace(0), ignoreBucket);
        if (ignoreBucket){
            return getNamespaceSummaryBillingInfoAggMT(nsBillingRequest.getNamespace(0), nsBillingRequest.hasSizeOnDiskUnit() ? nsBillingRequest.getSizeOnDiskUnit() : null);
        } else {
            return getNamespaceBillingInfoWithBucketAggMT(nsBillingRequest.getNamespace(0),
                    nsBillingRequest.hasMarker() ? nsBillingRequest.getMarker() : null, nsBillingRequest.hasSizeOnDiskUnit() ? nsBillingRequest.getSizeOnDiskUnit() : null );
        }
    }

    /**
     * Times are parsed to epoch milliseconds before dispatch, so both paths work on the same
     * numeric range, and both variants are the aggregated-record ones.
     */
    public GetNamespaceBillingSampleResponse getNamespaceBillingSample(GetNamespaceBillingSampleRequest nsBillingRequest, boolean ignoreBucket) throws ObjectControllerException, ObjectAccessException {
        _log.info("getNamespaceBillingSample for namespace {} ignoreBucket {} startTime {} endTime {}", nsBillingRequest.getNamespace(0),
                ignoreBucket, nsBillingRequest.getStartTime(), nsBillingRequest.getEndTime());
        long startTime = getDateInLongFormat(nsBillingRequest.getStartTime());
        long endTime = getDateInLongFormat(nsBillingRequest.getEndTime());
        if (ignoreBucket){
            return getNamespaceSummaryBillingSampleAggMT(nsBillingRequest.getNamespace(0), startTime, endTime, nsBillingRequest.hasSizeOnDiskUnit() ? nsBillingRequest.getSizeOnDiskUnit() : null);
        } else {
            return getNamespaceBillingSamplesWithBucketAggMT(nsBillingRequest.getNamespace(0), nsBillingRequest.hasMarker() ? nsBillingRequest.getMarker() : null, startTime, endTime, nsBillingRequest.hasSizeOnDiskUnit() ? nsBillingRequest.getSizeOnDiskUnit() : null);
        }
    }

    /**
     * Groups one page of buckets by the directory key that owns their MT2 records and sends one
     * request per owner naming its buckets. Per-owner replies are merged into a single response
     * carrying the page's next marker.
     */
    private GetNamespaceBillingInfoResponse getNamespaceBillingInfoWithBucket(String namespace, String marker) throws ObjectControllerException, ObjectAccessException {
        GetNamesapceBillingInfoInternalResponse nsResponse = null;
        GetNamespaceBillingInfoResponse apiResponse = null;
        List<BucketBillingInfo> bucketBillingInfos = new ArrayList<BucketBillingInfo>();
        // The pair's left side is the next-page marker from the keypool listing, and its right
        // side maps each owner key to bucket names.
        Pair<String, HashMap<DirectoryKey, List<String>>> bucketsByOwnersAndMarker = getBucketsByDtKeys(namespace, marker);
        HashMap<DirectoryKey, List<String>> bucketsByOwners = bucketsByOwnersAndMarker.getRight();
        // Iteration follows HashMap order, so the order of buckets in the response depends on how
        // owner keys hash, not on listing order.
        for (DirectoryKey key : bucketsByOwners.keySet()) {

            // Clearing keeps only this owner's buckets in the list before it is merged with
            // earlier owners' entries below.
            bucketBillingInfos.clear();
            MeteringMessages.GetNamespaceBillingInfoInternalRequest request = MeteringMessagesHandler.constructNamespaceBillingInfoRequest(namespace,
                    null, bucketsByOwners.get(key), null);

            FileOperationsPayload response = communicate(key, request.toByteString(), CommandType.REQUEST_NAMESPACE_BILLING_INFO);
            if (response.getCommandType() == CommandType.RESPONSE_FAILURE) {
                _log.warn("Request to get namespace billing info for Namespace {} DirKey {} failed with error {} request ID {}",
                        namespace, key, response.getFailure(), response.getRequestId());
                throw new ObjectControllerException(Error.ERROR_INTERNAL,
                        "Request to metering service for NS billing info failed", new String[0]);
            } else {
                try {
                    nsResponse = MeteringMessages.GetNamesapceBillingInfoInternalResponse.parseFrom(response.getPayload());
                    _log.debug("Received deatils about {} buckets from metering service for namespace {}", nsResponse.getBucketsList().size(), namespace);
                } catch (InvalidProtocolBufferException e) {
                    _log.error("Cannot parse the namespace billing info response due to exception ", e);
                    throw new ObjectControllerException(Error.ERROR_INTERNAL, e.getMessage(), new String[0]);
                }
                for (GetBucketBillingInfoInternalResponse bucket : nsResponse.getBucketsList()) {
                    // getVPoolId throws if a bucket's keypool is gone, and nothing here catches
                    // it, so one vanished bucket aborts the whole call.
                    BucketBillingInfo bucketBillingInfo = BillingAPIGPBFactory.constructBucketBillingInfo(bucket.getNamespace(), bucket.getBucketName(),
                            getVPoolId(bucket.getNamespace(), bucket.getBucketName()).toString(), bucket.getTotalSize(), bucket.getTotalSizeUnit(), bucket.getTotalObjects(), null);
                    bucketBillingInfos.add(bucketBillingInfo);
                }
                // The first owner's reply seeds the response. Each later owner rebuilds it with
                // summed totals and the concatenated bucket list, keeping the first reply's size
                // unit; for example, owners reporting 4 and 6 objects give 10.
                if (apiResponse == null) {
                    apiResponse = BillingAPIGPBFactory.constructNamespaceBillingInfoResponseInternal(namespace, nsResponse.getTotalSize(),
                            nsResponse.getTotalSizeUnit(), nsResponse.getTotalObjects(), bucketBillingInfos, bucketsByOwnersAndMarker.getLeft(), BillingOperationStatus.SUCCESS);
                } else {
                    List<BucketBillingInfo> originalBuckets = new ArrayList<BucketBillingInfo>(apiResponse.getBucketBillingInfoList());
                    originalBuckets.addAll(bucketBillingInfos);
                    apiResponse = BillingAPIGPBFactory.constructNamespaceBillingInfoResponseInternal(namespace, apiResponse.getTotalSize() + nsResponse.getTotalSize(),
                            apiResponse.getTotalSizeUnit(), apiResponse.getTotalObjects() + nsResponse.getTotalObjects(), originalBuckets,
                            bucketsByOwnersAndMarker.getLeft(), BillingOperationStatus.SUCCESS);
                }
            }
        }
        _log.info("Responding to getnamespacebillinginfo with response {}", apiResponse);

        // Stays null when the page has no buckets, because the loop body never runs.
        return apiResponse;
    }

    /**
     * Sums one namespace's totals over every METERING2 directory of every virtual CoS, sending one
     * request per directory. It returns null when no virtual CoS ids are configured.
     */
    private GetNamespaceBillingInfoResponse getNamespaceSummaryBillingInfo(String namespace) throws ObjectControllerException {
        List<String> vArrays = _directoryOwnershipConfigHelper.getAllVirtualCoSIds();
        GetNamesapceBillingInfoInternalResponse nsResponse = null;
        GetNamespaceBillingInfoResponse apiResponse = null;

        if (vArrays == null) {
            _log.info("Could not find any provisioned varray in the system");
            return null;
        }

        for (String virtualArray : vArrays) {
            URI vArray = URI.create(virtualArray);
            _log.info("Getting namespace summary info for {} from {}", namespace, virtualArray);
            // A CoS reporting zero directories is skipped entirely, and if every CoS reports zero
            // the method returns null.
            int totalDirectories = _directoryOwnershipConfigHelper.getNumDirectoriesPerCoS(vArray, DirectoryType.METERING2_DIRECTORY);

            for (int dtNumber = 0; dtNumber < totalDirectories; ++dtNumber) {

                // Directories are addressed by their number here, not by hashing a record id, so
                // every directory of the CoS is asked in turn.
                DirectoryKey dirKey = new DirectoryKey(vArray, DirectoryType.METERING2_DIRECTORY, dtNumber, MT_DT_LEVEL);

                // Passing the empty bucket list and no size unit asks each directory for its
                // namespace-wide figures only.
                MeteringMessages.GetNamespaceBillingInfoInternalRequest request = MeteringMessagesHandler.constructNamespaceBillingInfoRequest(namespace,
                        null, EMPTY_BUCKET_LIST, null);
                FileOperationsPayload response = communicate(dirKey, request.toByteString(), CommandType.REQUEST_NAMESPACE_BILLING_INFO);
                if (response.getCommandType() == CommandType.RESPONSE_FAILURE) {
                    _log.warn("Request to get namespace billing info for Namespace {} DirKey {} failed with error {} request ID {}",
                            namespace, dirKey, response.getFailure(), response.getRequestId());
                    throw new ObjectControllerException(Error.ERROR_INTERNAL,
                            "Request to metering service for NS billing info failed", new String[0]);
                }

                try {
                    nsResponse = MeteringMessages.GetNamesapceBillingInfoInternalResponse.parseFrom(response.getPayload());
                    _log.debug("Got response {} for {} from varray {} dtNumber {}", nsResponse, namespace, virtualArray, dtNumber);
                } catch (InvalidProtocolBufferException e) {
                    _log.error("Cannot parse the namespace billing info response due to exception ", e);
                    throw new ObjectControllerException(Error.ERROR_INTERNAL, e.getMessage(), new String[0]);
                }

                // Totals are summed across directories while the unit is taken from the latest
                // reply; directories reporting 5 and 7 objects yield 12.
                if (apiResponse == null) {
                    apiResponse = BillingAPIGPBFactory.constructNamespaceBillingInfoResponseInternal(namespace, nsResponse.getTotalSize(),
                            nsResponse.getTotalSizeUnit(), nsResponse.getTotalObjects(), null, null, BillingOperationStatus.SUCCESS);
                } else {
                    apiResponse = BillingAPIGPBFactory.constructNamespaceBillingInfoResponseInternal(namespace, apiResponse.getTotalSize() + nsResponse.getTotalSize(),
                            nsResponse.getTotalSizeUnit(), apiResponse.getTotalObjects() + nsResponse.getTotalObjects(), null, null, BillingOperationStatus.SUCCESS);
                }

            }
        }
        _log.info("Responding to getnamespacebillinginfo with response {}", apiResponse);

        return apiResponse;
    }

    /**
     * Reads the namespace summary from a single aggregated record keyed by the namespace name, so
     * one round trip replaces the per-directory fan-out.
     */
    private GetNamespaceBillingInfoResponse getNamespaceSummaryBillingInfoAggMT(String namespace, String sizeOnDiskUnit)
        throws ObjectControllerException{
        GetNamesapceBillingInfoInternalResponse nsResponse = null;
        GetNamespaceBillingInfoResponse apiResponse = null;
        _log.info("Getting namespace summary info for {}", namespace);
        // sizeOnDiskUnit is forwarded to the metering service, and stays null when the client did
        // not ask for a unit.
        MeteringMessages.GetNamespaceBillingInfoInternalRequest request = MeteringMessagesHandler.constructNamespaceBillingInfoRequest(namespace,
        null, EMPTY_BUCKET_LIST, sizeOnDiskUnit);
        FileOperationsPayload response = communicateAggMT(namespace, request.toByteString(),
                MT_DT_LEVEL, CommandType.REQUEST_NAMESPACE_BILLING_INFO);
        if (response.getCommandType() == CommandType.RESPONSE_FAILURE) {
            _log.warn("Request to get namespace billing info for Namespace {} failed with error {} request ID {}",
                    namespace, response.getFailure(), response.getRequestId());
            throw new ObjectControllerException(Error.ERROR_INTERNAL,
                    "Request to metering service for NS billing info failed", new String[0]);
        }

        try {
            nsResponse = MeteringMessages.GetNamesapceBillingInfoInternalResponse.parseFrom(response.getPayload());
            _log.debug("Got response {} for {}", nsResponse, namespace);
        } catch (InvalidProtocolBufferException e) {
            _log.error("Cannot parse the namespace billing info response due to exception ", e);
            throw new ObjectControllerException(Error.ERROR_INTERNAL, e.getMessage(), new String[0]);
        }
        // A summary carries neither a bucket list nor a next marker, hence the two nulls.
        apiResponse = BillingAPIGPBFactory.constructNamespaceBillingInfoResponseInternal(namespace, nsResponse.getTotalSize(),
        nsResponse.getTotalSizeUnit(), nsResponse.getTotalObjects(), null, null, BillingOperationStatus.SUCCESS);
        _log.info("Responding to getnamespacebillinginfo with response {}", apiResponse);

        return apiResponse;
    }

    /**
     * Sample counterpart of getNamespaceBillingInfoWithBucket. It groups buckets by owner key,
     * asks each owner for the given time range and merges counts, sizes and traffic into one
     * response with the page's marker.
     */
    private GetNamespaceBillingSampleResponse getNamespaceBillingSamplesWithBucket(String namespace, String marker, long startTime, long endTime) throws ObjectControllerException, ObjectAccessException {

        GetNamesapceBillingSampleInternalResponse nsResponse = null;
        GetNamespaceBillingSampleResponse apiResponse = null;
        List<GetBucketBillingSampleResponse> bucketBilingSamples = new ArrayList<GetBucketBillingSampleResponse>();
        Pair<String, HashMap<DirectoryKey, List<String>>> bucketsByOwnersAndMarker = getBucketsByDtKeys(namespace, marker);
        HashMap<DirectoryKey, List<String>> bucketsByOwners = bucketsByOwnersAndMarker.getRight();

        for (DirectoryKey key : bucketsByOwners.keySet()) {

            // Reset per owner, for the same reason as in the billing info variant: only this
            // owner's samples get appended below.
            bucketBilingSamples.clear();
            MeteringMessages.GetNamespaceBillingSampleInternalRequest request = MeteringMessagesHandler.constructNamespaceBillingSampleRequest(namespace,
                    startTime, endTime, bucketsByOwners.get(key), null);

            FileOperationsPayload response = communicate(key, request.toByteString(), CommandType.REQUEST_NAMESPACE_BILLING_SAMPLE);
            if (response.getCommandType() == CommandType.RESPONSE_FAILURE) {
                _log.warn("Request to get namespace billing info for Namespace {} DirKey {} failed with error {} request ID {}",
                        namespace, key, response.getFailure(), response.getRequestId());
                throw new ObjectControllerException(Error.ERROR_INTERNAL,
                        "Request to metering service for NS billing info failed", new String[0]);
            } else {
                try {
                    nsResponse = MeteringMessages.GetNamesapceBillingSampleInternalResponse.parseFrom(response.getPayload());
                    _log.debug("Received deatils about {} buckets from metering service for namespace {}", nsResponse.getBucketsList().size(), namespace);
                } catch (InvalidProtocolBufferException e) {
                    _log.error("Cannot parse the namespace billing info response due to exception ", e);
                    throw new ObjectControllerException(Error.ERROR_INTERNAL, e.getMessage(), new String[0]);
                }
                for (GetBucketBillingSampleInternalResponse bucket : nsResponse.getBucketsList()) {

                    // Per-bucket start and end are formatted from the request's range, not read
                    // from the reply, and a missing keypool in getVPoolId aborts the whole call.
                    GetBucketBillingSampleResponse bucketBillingSampleResponse = BillingAPIGPBFactory.constructBucketBillingSampleResponseInternal(bucket.getNamespace(), bucket.getBucketName(), getVPoolId(bucket.getNamespace(), bucket.getBucketName()).toString(),
                            TimeUtils.getTimeNoMillisIsoStr(startTime), TimeUtils.getTimeNoMillisIsoStr(endTime), bucket.getObjectsCreated(),
                            bucket.getObjectsDeleted(), bucket.getBytesDelta(), bucket.getTotalSize(), bucket.getTotalSizeUnit(),
                            bucket.getTotalObjects(), bucket.getBytesIngress(), bucket.getBytesEgress(), null, BillingOperationStatus.SUCCESS, null);

                    bucketBilingSamples.add(bucketBillingSampleResponse);
                }
                // The namespace name of the first reply seeds the response; later owners keep that
                // name, the range and the unit, and add created, deleted, delta, size, object,
                // ingress and egress figures.
                if (apiResponse == null) {
                    apiResponse = BillingAPIGPBFactory.constructNamespaceBillingSampleResponseInternal(nsResponse.getNamespace(),
                            TimeUtils.getTimeNoMillisIsoStr(startTime), TimeUtils.getTimeNoMillisIsoStr(endTime), nsResponse.getObjectsCreated(),
                            nsResponse.getObjectsDeleted(), nsResponse.getBytesDelta(), nsResponse.getTotalSize(), nsResponse.getTotalSizeUnit(),
                            nsResponse.getTotalObjects(), nsResponse.getBytesIngress(), nsResponse.getBytesEgress(), null, bucketBilingSamples, bucketsByOwnersAndMarker.getLeft(),
                            BillingOperationStatus.SUCCESS);
                } else {
                    List<GetBucketBillingSampleResponse> originalBuckets = new ArrayList<GetBucketBillingSampleResponse>(apiResponse.getBillingSampleList());
                    originalBuckets.addAll(bucketBilingSamples);
                    apiResponse = BillingAPIGPBFactory.constructNamespaceBillingSampleResponseInternal(apiResponse.getNamespace(), apiResponse.getStartTime(), apiResponse.getEndTime(),
                            apiResponse.getObjectsCreated() + nsResponse.getObjectsCreated(), apiResponse.getObjectsDeleted() + nsResponse.getObjectsDeleted(),
                            apiResponse.getBytesDelta() + nsResponse.getBytesDelta(), apiResponse.getTotalSize() + nsResponse.getTotalSize(), apiResponse.getTotalSizeUnit(),
                            apiResponse.getTotalObjects() + nsResponse.getTotalObjects(), apiResponse.getTotalIngress() + nsResponse.getBytesIngress(), apiResponse.getTotalEgress()
                                    + nsResponse.getBytesEgress(), null, originalBuckets, bucketsByOwnersAndMarker.getLeft(), BillingOperationStatus.SUCCESS);
                }
            }
        }
        _log.info("Responding to getnamespacebillingsample with buckets with response {}", apiResponse);

        return apiResponse;
    }

    /**
     * Sample counterpart of getNamespaceSummaryBillingInfo. It asks each numbered METERING2
     * directory of each virtual CoS for the range, sums the figures, and returns null when no
     * virtual CoS ids exist.
     */
    private GetNamespaceBillingSampleResponse getNamespaceSummaryBillingSample(String namespace, long startTime, long endTime) throws ObjectControllerException {

        List<String> vArrays = _directoryOwnershipConfigHelper.getAllVirtualCoSIds();
        GetNamesapceBillingSampleInternalResponse nsResponse = null;
        GetNamespaceBillingSampleResponse apiResponse = null;

        if (vArrays == null) {
            _log.info("Could not find any provisioned varray in the system");
            return null;
        }

        for (String virtualArray : vArrays) {
            URI vArray = URI.create(virtualArray);
            _log.info("Getting namespace summary sample for {} from {}", namespace, virtualArray);
            int totalDirectories = _directoryOwnershipConfigHelper.getNumDirectoriesPerCoS(vArray, DirectoryType.METERING2_DIRECTORY);

            for (int dtNumber = 0; dtNumber < totalDirectories; ++dtNumber) {

                DirectoryKey dirKey = new DirectoryKey(vArray, DirectoryType.METERING2_DIRECTORY, dtNumber, MT_DT_LEVEL);

                MeteringMessages.GetNamespaceBillingSampleInternalRequest request = MeteringMessagesHandler.constructNamespaceBillingSampleRequest(namespace,
                        startTime, endTime, EMPTY_BUCKET_LIST, null);
                FileOperationsPayload response = communicate(dirKey, request.toByteString(), CommandType.REQUEST_NAMESPACE_BILLING_SAMPLE);
                if (response.getCommandType() == CommandType.RESPONSE_FAILURE) {
                    _log.warn("Request to get namespace billing sample for Namespace {} DirKey {} failed with error {} request ID {}",
                            namespace, dirKey, response.getFailure(), response.getRequestId());
                    throw new ObjectControllerException(Error.ERROR_INTERNAL,
                            "Request to metering service for NS billing sample failed", new String[0]);
                }

                try {
                    nsResponse = MeteringMessages.GetNamesapceBillingSampleInternalResponse.parseFrom(response.getPayload());
                    _log.debug("Got response {} for {} from varray {} dtNumber {}", nsResponse, namespace, virtualArray, dtNumber);
                } catch (InvalidProtocolBufferException e) {
                    _log.error("Cannot parse the namespace billing sample response due to exception ", e);
                    throw new ObjectControllerException(Error.ERROR_INTERNAL, e.getMessage(), new String[0]);
                }

                if (apiResponse == null) {
                    apiResponse = BillingAPIGPBFactory.constructNamespaceBillingSampleResponseInternal(namespace,
                            TimeUtils.getTimeNoMillisIsoStr(startTime), TimeUtils.getTimeNoMillisIsoStr(endTime), nsResponse.getObjectsCreated(),
                            nsResponse.getObjectsDeleted(), nsResponse.getBytesDelta(), nsResponse.getTotalSize(), nsResponse.getTotalSizeUnit(),
                            nsResponse.getTotalObjects(), nsResponse.getBytesIngress(), nsResponse.getBytesEgress(), null, null, null, BillingOperationStatus.SUCCESS);
                } else {
                    // As in the info summary, counts and bytes accumulate while the size unit
                    // comes from the latest directory's reply.
                    apiResponse = BillingAPIGPBFactory.constructNamespaceBillingSampleResponseInternal(apiResponse.getNamespace(), apiResponse.getStartTime(), apiResponse.getEndTime(),
                            apiResponse.getObjectsCreated() + nsResponse.getObjectsCreated(), apiResponse.getObjectsDeleted() + nsResponse.getObjectsDeleted(),
                            apiResponse.getBytesDelta() + nsResponse.getBytesDelta(), apiResponse.getTotalSize() + nsResponse.getTotalSize(), nsResponse.getTotalSizeUnit(),
                            apiResponse.getTotalObjects() + nsResponse.getTotalObjects(), apiResponse.getTotalIngress() + nsResponse.getBytesIngress(), apiResponse.getTotalEgress()
                                    + nsResponse.getBytesEgress(), null, null, null, BillingOperationStatus.SUCCESS);
                }

            }
        }
        _log.info("Responding to getnamespacebillingsample without buckets with response {}", apiResponse);

        return apiResponse;
    }

    /**
     * Fetches one range sample from the namespace's aggregated record in a single round trip; the
     * response's range is formatted from the requested times.
     */
    private GetNamespaceBillingSampleResponse getNamespaceSummaryBillingSampleAggMT(String namespace, long startTime, long endTime, String sizeOnDiskUnit)
        throws ObjectControllerException{
        GetNamesapceBillingSampleInternalResponse nsResponse = null;
        GetNamespaceBillingSampleResponse apiResponse = null;

        MeteringMessages.GetNamespaceBillingSampleInternalRequest request = MeteringMessagesHandler.constructNamespaceBillingSampleRequest(namespace,
                startTime, endTime, EMPTY_BUCKET_LIST, sizeOnDiskUnit);
        FileOperationsPayload response = communicateAggMT(namespace, request.toByteString(),
                MT_DT_LEVEL, CommandType.REQUEST_NAMESPACE_BILLING_SAMPLE);
        if (response.getCommandType() == CommandType.RESPONSE_FAILURE) {
            _log.warn("Request to get namespace billing sample for Namespace {} failed with error {} request ID {}",
                    namespace, response.getFailure(), response.getRequestId());
            throw new ObjectControllerException(Error.ERROR_INTERNAL,
                    "Request to metering service for NS billing sample failed", new String[0]);
        }

        try {
            nsResponse = MeteringMessages.GetNamesapceBillingSampleInternalResponse.parseFrom(response.getPayload());
            _log.debug("Got response {} for {} from varray {}", nsResponse, namespace);
        } catch (InvalidProtocolBufferException e) {
        _log.error("Cannot parse the namespace billing sample response due to exception ", e);
        throw new ObjectControllerException(Error.ERROR_INTERNAL, e.getMessage(), new String[0]);
        }

        // No per-bucket samples and no marker are attached, so only namespace-wide figures are
        // returned.
        apiResponse = BillingAPIGPBFactory.constructNamespaceBillingSampleResponseInternal(namespace,
                TimeUtils.getTimeNoMillisIsoStr(startTime), TimeUtils.getTimeNoMillisIsoStr(endTime), nsResponse.getObjectsCreated(),
                nsResponse.getObjectsDeleted(), nsResponse.getBytesDelta(), nsResponse.getTotalSize(), nsResponse.getTotalSizeUnit(),
                nsResponse.getTotalObjects(), nsResponse.getBytesIngress(), nsResponse.getBytesEgress(), null, null, null, BillingOperationStatus.SUCCESS);
        _log.info("Responding to getnamespacebillingsample without buckets with response {}", apiResponse);

        return apiResponse;
    }

    /**
     * Lists one page of a namespace's keypools and groups bucket names by the directory key their
     * MT2 records hash to, returning the listing's next marker alongside the map. Any failure
     * inside, including from the listing, becomes an ERROR_INTERNAL ObjectControllerException.
     */
    private Pair<String, HashMap<DirectoryKey, List<String>>> getBucketsByDtKeys(String namespace, String marker) throws ObjectControllerException{

        try {
            List<String> vArrays = _directoryOwnershipConfigHelper.getAllVirtualCoSIds();
            _log.info("Now processing request to get billing info without bucket for namespace {} token {}", namespace, marker);

            if (vArrays == null) {
                _log.info("Could not find any provisioned varray in the system");
                return null;
            }

            // A null marker becomes "", which the listing takes as the first page; at most
            // MAX_BUCKTETS_IN_RESPONSE keypools are returned.
            Pair<String, List<KeyPoolInfoEx>> keyPools = keypoolOperations.getKeyPools(namespace, HeadType.INTERNAL, marker == null ? "" : marker, null, MAX_BUCKTETS_IN_RESPONSE, null);
            _log.debug("Found {} buckets for namespace {} with nextMarker {}", keyPools.getRight().size(), namespace, keyPools.getLeft());
            HashMap<DirectoryKey, List<String>> bucketsByOwners = new HashMap<DirectoryKey, List<String>>();
            for(KeyPoolInfoEx keyPoolInfoEx : keyPools.getRight()) {
                // The key is built the way communicateRawMT builds insert keys: the bucket's CoS,
                // MT2_RECORD, the bucket id and level 0. Buckets whose keys are equal therefore
                // share one map entry and one request.
                DirectoryKey key = routingClientBase.directoryKeyHandler.buildDirectoryKey(keyPoolInfoEx.getCosId(), SchemaKeyType.MT2_RECORD, keyPoolInfoEx.getBucketInfo().getId(), MT_DT_LEVEL);
                List<String> buckets = bucketsByOwners.get(key);
                if (buckets == null){
                    buckets = new ArrayList<String>();
                    bucketsByOwners.put(key, buckets);
                }
                String bucketId = keyPoolInfoEx.getBucketInfo().getId();
                // Splitting without a limit keeps only the second dot-separated piece, so an id of
                // ns1.photos yields photos.
                String bucketName = bucketId.split(NS_BUCKET_SEPERATOR_REGEX)[1];
                bucketsByOwners.get(key).add(bucketName);
                _log.debug("Adding bucket {} to dt-key {}", bucketName, key);
            }
            return new Pair<String, HashMap<DirectoryKey, List<String>>>(keyPools.getLeft(), bucketsByOwners);
        } catch(Exception e ){
            _log.error("Failed to get buckets for namespace {}",namespace, e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, String.format("Failed to get buckets for namesapce %s", namespace), new Object[]{e});
        }
    }

    /**
     * Turns a request time into epoch milliseconds. The pattern reads year, month, day, a literal
     * T, then hour and minute; unparsable text becomes an ERROR_INTERNAL
     * ObjectControllerException.
     */
    private long getDateInLongFormat(String date) throws ObjectControllerException{
        // A new formatter per call because SimpleDateFormat keeps mutable parse state and is not
        // safe to share across threads.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        try {
            // DateFormat.parse(String) reads from the start and may stop before the end, so
            // trailing seconds or a zone suffix are ignored. The parsed minutes are interpreted in
            // the JVM's default time zone.
            Date dateValue = df.parse(date);
            return dateValue.getTime();
        } catch (ParseException e) {
            _log.error("Failed to formate date in long format {}", e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, String.format("Failed to formate date in long format %s", date), new Object[]{e});
        }
    }

    /**
     * Builds one page of per-bucket billing info from the bucket listing. Each bucket costs a
     * round trip to its aggregated record, and the namespace totals are the sum of the bucket
     * totals, returned with the listing's next marker.
     */
    private GetNamespaceBillingInfoResponse getNamespaceBillingInfoWithBucketAggMT(String namespace, String marker, String sizeOnDiskUnit)
        throws ObjectControllerException, ObjectAccessException{
        GetNamespaceBillingInfoResponse apiResponse = null;
        List<BucketBillingInfo> bucketBillingInfos = new ArrayList<BucketBillingInfo>();
        Pair<String, List<BucketInfo>> responsePair = null;
        try{
            _log.info("Request to get namespace billing info with bucket for Namespace {}", namespace);

            // A null marker starts from the first page; the listing returns at most 1000 buckets
            // and the next marker on its left side.
            responsePair = keyPoolInfoAccess.listBuckets(namespace,
                    marker == null ? "" : marker,null, MAX_BUCKTETS_IN_RESPONSE, null);

            if(null == responsePair){
                _log.error("Request to get namespace billing info with bucket for Namespace {} failed to get bucket list", namespace);
                throw new ObjectControllerException(Error.ERROR_INTERNAL,
                        "Request to metering service for NS billing info with bucket failed", new String[0]);
            }
            List<BucketInfo> buckets = responsePair.getRight();
            // An empty page is reported as ERROR_BUCKET_NOT_FOUND, and the catch below passes it
            // through unchanged.
            if(buckets.isEmpty()){
                _log.debug("Request to get namespace billing info with bucket_detail for Namespace {} found a namespace with no buckets", namespace);
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_BUCKET_NOT_FOUND,
                        "There are no buckets in namespace " + namespace, new String[0]);
            }
            for(BucketInfo bucketInfo : buckets){
                // Cleared each pass, so the list holds only the current bucket when it is appended
                // to the earlier entries.
                bucketBillingInfos.clear();
                String bucketId = bucketInfo.getId();
                // The limit of 2 splits only at the first dot, so ns1.a.b yields a.b; everything
                // after the namespace is kept as the bucket name.
                String bucketName = bucketId.split(NS_BUCKET_SEPERATOR_REGEX, 2)[1];
                GenericMetaDataList genericMDList = bucketInfo.hasGenericMDList() ? bucketInfo.getGenericMDList() : null;
                // Throws ERROR_BUCKET_NOT_FOUND when a listed bucket's keypool has vanished, which
                // ends the whole page rather than skipping the bucket.
                GetBucketBillingInfoResponse bucketInfoResponse = getBucketBillingInfo(namespace, bucketName, sizeOnDiskUnit);
                String vpoolIdStr = "";
                // A failed vpool lookup is only logged, leaving "" as the vpool id in this
                // bucket's entry.
                try {
                    URI vpoolId = getVPoolId(namespace, bucketName);
                    vpoolIdStr = vpoolId.toString();
                } catch (ObjectAccessException e) {
                    _log.warn("Failed to get vpoolId for bucket {}.{} due to error", namespace, bucketName, e);
                }
                BucketBillingInfo bucketBillingInfo = BillingAPIGPBFactory.constructBucketBillingInfo(namespace, bucketName ,
                        vpoolIdStr, bucketInfoResponse.getTotalSize(),
                        bucketInfoResponse.getTotalSizeUnit(), bucketInfoResponse.getTotalObjects(), genericMDList);
                _log.info("Adding bucket {} billingInfo to bucketBillingInfos list", bucketName);
                bucketBillingInfos.add(bucketBillingInfo);
                // The first bucket seeds the response and later buckets are added in; buckets with
                // 10 and 20 objects give a namespace total of 30, reported in the first bucket's
                // unit.
                if (apiResponse == null) {
                    apiResponse = BillingAPIGPBFactory.constructNamespaceBillingInfoResponseInternal(namespace, bucketInfoResponse.getTotalSize(),
                            bucketInfoResponse.getTotalSizeUnit(), bucketInfoResponse.getTotalObjects(), bucketBillingInfos, responsePair.getLeft(), BillingOperationStatus.SUCCESS);
                } else {
                    List<BucketBillingInfo> originalBuckets = new ArrayList<BucketBillingInfo>(apiResponse.getBucketBillingInfoList());
                    originalBuckets.addAll(bucketBillingInfos);
                    apiResponse = BillingAPIGPBFactory.constructNamespaceBillingInfoResponseInternal(namespace, apiResponse.getTotalSize() + bucketInfoResponse.getTotalSize(),
                            apiResponse.getTotalSizeUnit(), apiResponse.getTotalObjects() + bucketInfoResponse.getTotalObjects(), originalBuckets,
                            responsePair.getLeft(), BillingOperationStatus.SUCCESS);
                }
            }
            if(null == apiResponse){
                _log.error("Request to get namespace billing info with bucket for Namespace {} failed to get apiResponse", namespace);
                throw new ObjectControllerException(Error.ERROR_INTERNAL,
                        "Request to metering service for NS billing info with bucket failed", new String[0]);
            }
            _log.info("Responding to getNamespaceBillingInfoWithBucket with response {}", apiResponse);

            return apiResponse;
        } catch(ObjectAccessException oa){
            throw oa;
        } catch(Exception e ){
            _log.error("Got exception when tried to process the namespace billing info with bucket due to ", e);
            throw new ObjectControllerException(Error.ERROR_INTERNAL, e.getMessage(), new String[0]);
        }
    }

    /**
     * Builds one page of per-bucket range samples and their namespace sums. Unlike the info
     * variant, a null listing or an empty page yields a zero-filled response rather than an error.
     */
    private GetNamespaceBillingSampleResponse getNamespaceBillingSamplesWithBucketAggMT(String namespace, String marker, long startTime, long endTime, String sizeOnDiskUnit)
        throws ObjectControllerException, ObjectAccessException{
        GetNamespaceBillingSampleResponse apiResponse = null;
        List<GetBucketBillingSampleResponse> bucketBilingSamples = new ArrayList<GetBucketBillingSampleResponse>();
        Pair<String, List<BucketInfo>> responsePair = null;
        try{
            _log.info("Request to get namespace billing sample info with bucket for Namespace {}, startTime {}, endTime {}", namespace, startTime, endTime);
            // Seeds a zero-filled response over the requested range, in GB when no unit was asked
            // for, so the loop can always add to an existing response.
            apiResponse = BillingAPIGPBFactory.constructNamespaceBillingSampleResponseInternal(namespace,
                    TimeUtils.getTimeNoMillisIsoStr(startTime), TimeUtils.getTimeNoMillisIsoStr(endTime), 0, 0,
                    0, 0, sizeOnDiskUnit == null ? "GB" : sizeOnDiskUnit, 0, 0, 0, null, bucketBilingSamples, null, BillingOperationStatus.SUCCESS);
            responsePair = keyPoolInfoAccess.listBuckets(namespace,
                        marker == null ? "" : marker, null, MAX_BUCKTETS_IN_RESPONSE, null);
            // With no listing the zero seed is returned as is, with no next marker.
            if(null != responsePair){
                List<BucketInfo> buckets = responsePair.getRight();
                if(buckets.isEmpty()){
                    _log.info("Request to get namespace billing sample with bucket_detail for Namespace {} found a namespace with no buckets", namespace);
                }
                for(BucketInfo bucketInfo : buckets){
                    // Cleared each pass so only the current bucket's sample is appended to the
                    // earlier ones.
                    bucketBilingSamples.clear();
                    String bucketId = bucketInfo.getId();
                    String bucketName = bucketId.split(NS_BUCKET_SEPERATOR_REGEX, 2)[1];
                    GenericMetaDataList genericMDList = bucketInfo.hasGenericMDList() ? bucketInfo.getGenericMDList() : null;
                    // Passes the listed bucket's own generic metadata, so this path needs no extra
                    // keypool lookup.
                    GetBucketBillingSampleResponse response = getBucketBillingSample(namespace, bucketName, startTime, endTime, sizeOnDiskUnit ,genericMDList);
                    _log.info("Adding bucket {} response to bucketBilingSamples list", bucketName);

                    bucketBilingSamples.add(response);
                    // Each bucket adds its counts, bytes and traffic to the running sums; for
                    // example, ingress of 100 and 50 gives 150. The size unit is replaced by the
                    // latest bucket's unit, and the marker comes from the listing.
                    List<GetBucketBillingSampleResponse> originalBuckets = new ArrayList<GetBucketBillingSampleResponse>(apiResponse.getBillingSampleList());
                    originalBuckets.addAll(bucketBilingSamples);
                    apiResponse = BillingAPIGPBFactory.constructNamespaceBillingSampleResponseInternal(
                            apiResponse.getNamespace(), apiResponse.getStartTime(), apiResponse.getEndTime(),
                            apiResponse.getObjectsCreated() + response.getObjectsCreated(), apiResponse.getObjectsDeleted() + response.getObjectsDeleted(),
                            apiResponse.getBytesDelta() + response.getBytesDelta(), apiResponse.getTotalSize() + response.getTotalSize(), response.getTotalSizeUnit(),
                            apiResponse.getTotalObjects() + response.getTotalObjects(), apiResponse.getTotalIngress() + response.getIngress(), apiResponse.getTotalEgress() + response.getEgress(),
                            null, originalBuckets, responsePair.getLeft(), BillingOperationStatus.SUCCESS);
                }

            }
            return apiResponse;
        }catch (ObjectAccessException oa){
            // Logged and passed through with its original code.
            _log.error("Got ObjectAccessException when processing bucket detail for namespace \"{}\" sample", namespace);
            throw oa;
        }catch(Exception e ){
            // Any other failure, including a per-bucket ObjectControllerException, becomes
            // ERROR_INTERNAL with only the message kept.
            _log.error("Got internal exception when processing bucket detail for namespace \"{}\" sample", namespace);
            throw new ObjectControllerException(Error.ERROR_INTERNAL, e.getMessage(), new String[0]);
        }
    }

    /**
     * Reads a bucket's billing info from its aggregated record keyed by namespace.bucket. It then
     * requires the bucket's keypool to exist, to attach its generic metadata and to report a
     * missing bucket as ERROR_BUCKET_NOT_FOUND.
     */
    private GetBucketBillingInfoResponse getBucketBillingInfo(String namespace, String bucket, String sizeOnDiskUnit) throws ObjectControllerException, ObjectAccessException {
        _log.info("getBucketBillingInfo for namespace {} bucket {}", namespace, bucket);

        // The vpool id is best effort: a failed lookup leaves "" and the query still goes ahead.
        String vpoolIdStr = "";
        try {
            URI vpoolId = getVPoolId(namespace, bucket);
            vpoolIdStr = vpoolId.toString();
        } catch (ObjectAccessException e) {
            _log.warn("Failed to get vpoolId for bucket {}.{} due to error", namespace, bucket, e);
        }

        MeteringMessages.GetBucketBillingInfoInternalRequest request = MeteringMessagesHandler.constructBucketBillingInfoRequest(namespace,
                bucket, sizeOnDiskUnit);
        FileOperationsPayload response = communicateAggMT(namespace + "." + bucket, request.toByteString(),
                MT_DT_LEVEL, CommandType.REQUEST_BUCKET_BILLING_INFO);

        // The request id from the reply is put into the message to tie the error to the routed
        // request.
        if (response.getCommandType() == CommandType.RESPONSE_FAILURE) {
            throw new ObjectControllerException(Error.ERROR_INTERNAL,
                    "get of bucket billing details failed for bucket %s, namespace ID %s, request id %s",
                    new String[] {bucket, namespace, response.getRequestId()});
        } else {
            GetBucketBillingInfoInternalResponse resp;

            try {
                resp = MeteringMessages.GetBucketBillingInfoInternalResponse.parseFrom(response.getPayload());
            } catch (InvalidProtocolBufferException pbe) {
                _log.error("invalid response format", pbe);
                // Unlike the insert methods, a parse failure here is ERROR_INTERNAL.
                throw new ObjectControllerException(Error.ERROR_INTERNAL, "invalid response format", new String[0]);
            }

            // A non-SUCCESS status is reported as ERROR_INTERNAL, not mapped through
            // convertToControllerError as the inserts do.
            if (resp.getStatus() != MeteringMessages.MeteringOperationStatus.SUCCESS) {
                throw new ObjectControllerException(Error.ERROR_INTERNAL,
                        "get of bucket billing details failed for bucket %s, namespace ID %s, request id %s",
                        new String[] {bucket, namespace, response.getRequestId()});
            }

            // Read after a successful metering reply, so a bucket deleted since the vpool lookup
            // is still reported as not found.
            URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, bucket);
            KeyPoolInfoEx keyPoolInfo = keyPoolInfoAccess.getKeyPoolInfo(kpId);
            if (keyPoolInfo == null) {
                throw new ObjectAccessException(
                        ObjectAccessException.Error.ERROR_BUCKET_NOT_FOUND, "Bucket not found, failed to get metering info for %s", new String[]{namespace + '.' + bucket});
            }
            GenericMetaDataList genericMDList = keyPoolInfo.getGenericMDList();
            // The reported timestamp is the reply's, formatted without milliseconds.
            GetBucketBillingInfoResponse apiResp = BillingAPIGPBFactory.constructBucketBillingInfoResponseInternal(namespace, bucket, vpoolIdStr,
                    resp.getTotalSize(), resp.getTotalSizeUnit(), resp.getTotalObjects(), TimeUtils.getTimeNoMillisIsoStr(resp.getTimeStamp()),
                    BillingOperationStatus.SUCCESS, genericMDList);
            return apiResp;
        }
    }

    /**
     * Fetches one bucket's range sample from its aggregated record. The caller supplies times in
     * epoch milliseconds and the generic metadata to attach, and a failed vpool lookup only leaves
     * "".
     */
    public GetBucketBillingSampleResponse getBucketBillingSample(String namespace, String bucket, long startTime, long endTime, String sizeOnDiskUnit, GenericMetaDataList genericMDList) throws ObjectControllerException, ObjectAccessException {
        _log.info("getBucketBillingSample for namespace {} bucket {} startTime {} endTime {}", namespace, bucket, startTime, endTime);

        String vpoolIdStr = "";
        try {
            URI vpoolId = getVPoolId(namespace, bucket);
            vpoolIdStr = vpoolId.toString();
        } catch (ObjectAccessException e) {
            _log.warn("Failed to get vpoolId for bucket {}.{} due to error", namespace, bucket, e);
        }

        MeteringMessages.GetBucketBillingSampleInternalRequest request =  MeteringMessagesHandler.constructBucketBillingInfoSampleRequest(namespace, bucket, startTime, endTime, sizeOnDiskUnit);
        FileOperationsPayload response = communicateAggMT(namespace + "." + bucket, request.toByteString(),
                MT_DT_LEVEL, CommandType.REQUEST_BUCKET_BILLING_SAMPLE);
        // Start and end are logged in the message as raw millisecond values, next to the routed
        // request id.
        if (response.getCommandType() == CommandType.RESPONSE_FAILURE) {
            throw new ObjectControllerException(Error.ERROR_INTERNAL,
                    "get of bucket billing sample failed for bucket %s, namespace ID %s, and time range [%s - %s] request id %s",
                    new Object[]{bucket, namespace,startTime, endTime, response.getRequestId()});
        } else {
            GetBucketBillingSampleInternalResponse resp;

            try {
                resp =  MeteringMessages.GetBucketBillingSampleInternalResponse.parseFrom(response.getPayload());
            } catch (InvalidProtocolBufferException pbe) {
                _log.error("invalid response format", pbe);
                // A parse failure here uses ERROR_DIRECTORYTABLE_INTERNAL, while a non-SUCCESS
                // status below becomes ERROR_INTERNAL.
                throw new ObjectControllerException(Error.ERROR_DIRECTORYTABLE_INTERNAL, "invalid response format", new String[0]);
            }

            if (resp.getStatus() != MeteringMessages.MeteringOperationStatus.SUCCESS) {
                throw new ObjectControllerException(Error.ERROR_INTERNAL,
                        "get of bucket billing sample failed for bucket %s, namespace ID %s, time range [%s - %s] request id %s",
                        new Object[]{bucket, namespace, startTime, endTime,
                        response.getRequestId()});
            }

            // Namespace, bucket name and the sample's range all come from the reply, not from the
            // arguments, and are formatted without milliseconds.
            GetBucketBillingSampleResponse apiResponse = BillingAPIGPBFactory.constructBucketBillingSampleResponseInternal(resp.getNamespace(),
                    resp.getBucketName(), vpoolIdStr, TimeUtils.getTimeNoMillisIsoStr(resp.getStartTime()), TimeUtils.getTimeNoMillisIsoStr(resp.getEndTime()),
                    resp.getObjectsCreated(), resp.getObjectsDeleted(), resp.getBytesDelta(), resp.getTotalSize(), resp.getTotalSizeUnit(), resp.getTotalObjects(),
                    resp.getBytesIngress(), resp.getBytesEgress(), null, BillingOperationStatus.SUCCESS, genericMDList);
            return apiResponse;
        }
    }

}
