// Stand-in for the metering service of the cluster: keeps the on-disk size deltas and the bandwidth it
// is sent per namespace and bucket, in memory (lost on restart), and answers the billing info and
// sample requests from them. Reconstruct runs (ReconstructModeRequest payloads) are not served.
package com.emc.storageos.data.object.impl.metering;

import com.emc.storageos.data.object.communicator.AbstractRequestProcessor;
import com.emc.storageos.data.object.communicator.impl.RemoteDataNodeCommunicator;
import com.emc.storageos.data.object.communicator.impl.Response;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.protocol.metering.MeteringMessages.GetBucketBillingInfoInternalRequest;
import com.emc.storageos.data.protocol.metering.MeteringMessages.GetBucketBillingInfoInternalResponse;
import com.emc.storageos.data.protocol.metering.MeteringMessages.GetBucketBillingSampleInternalRequest;
import com.emc.storageos.data.protocol.metering.MeteringMessages.GetBucketBillingSampleInternalResponse;
import com.emc.storageos.data.protocol.metering.MeteringMessages.GetNamesapceBillingInfoInternalResponse;
import com.emc.storageos.data.protocol.metering.MeteringMessages.GetNamesapceBillingSampleInternalResponse;
import com.emc.storageos.data.protocol.metering.MeteringMessages.GetNamespaceBillingInfoInternalRequest;
import com.emc.storageos.data.protocol.metering.MeteringMessages.GetNamespaceBillingSampleInternalRequest;
import com.emc.storageos.data.protocol.metering.MeteringMessages.InsertBandwidthData;
import com.emc.storageos.data.protocol.metering.MeteringMessages.InsertBandwidthDataResponse;
import com.emc.storageos.data.protocol.metering.MeteringMessages.InsertNegativeRefsOnDiskDeltaRequest;
import com.emc.storageos.data.protocol.metering.MeteringMessages.InsertNegativeRefsOnDiskDeltaResponse;
import com.emc.storageos.data.protocol.metering.MeteringMessages.InsertPositiveRefsOnDiskDeltaRequest;
import com.emc.storageos.data.protocol.metering.MeteringMessages.InsertPositiveRefsOnDiskDeltaResponse;
import com.emc.storageos.data.protocol.metering.MeteringMessages.MeteringOperationStatus;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MeteringRequestProcessor extends AbstractRequestProcessor {

    private static final String DEFAULT_UNIT = "GB";

    /**
     * One record sent for a bucket: a size delta, or bandwidth.
     */
    private static final class Record {
        final long timeStamp;
        final long bytes;
        final long objectsCreated;
        final long objectsDeleted;
        final long ingress;
        final long egress;

        Record(long timeStamp, long bytes, long objectsCreated, long objectsDeleted, long ingress, long egress) {
            this.timeStamp = timeStamp;
            this.bytes = bytes;
            this.objectsCreated = objectsCreated;
            this.objectsDeleted = objectsDeleted;
            this.ingress = ingress;
            this.egress = egress;
        }
    }

    /**
     * Sums of the records of a bucket over a time range.
     */
    private static final class Sums {
        long bytes;
        long objectsCreated;
        long objectsDeleted;
        long ingress;
        long egress;
        long latest;

        void add(Record r) {
            bytes += r.bytes;
            objectsCreated += r.objectsCreated;
            objectsDeleted += r.objectsDeleted;
            ingress += r.ingress;
            egress += r.egress;
            latest = Math.max(latest, r.timeStamp);
        }
    }

    /**
     * The records of each bucket, by namespace and bucket name.
     */
    private final Map<String, Map<String, List<Record>>> records = new ConcurrentSkipListMap<>();

    @Override
    public Response handleRequest(RemoteDataNodeCommunicator communicator, FileOperationsPayload operation, boolean isLocal)
            throws ObjectControllerException {
        MessageLite reply;
        try {
            switch (operation.getCommandType()) {
                case REQUEST_INSERT_POSIVITIVE_ON_DISK_DELTA: {
                    InsertPositiveRefsOnDiskDeltaRequest request = InsertPositiveRefsOnDiskDeltaRequest.parseFrom(operation.getPayload());
                    add(request.getNamespace(), request.getBucketName(), new Record(request.getTimeStamp(),
                            request.getNumberOfBytesAdded(), request.getNumberOfObjectsCreated(), 0, 0, 0));
                    reply = InsertPositiveRefsOnDiskDeltaResponse.newBuilder().setStatus(MeteringOperationStatus.SUCCESS).build();
                    break;
                }
                case REQUEST_INSERT_NEGATIIVE_ON_DISK_DELTA: {
                    InsertNegativeRefsOnDiskDeltaRequest request = InsertNegativeRefsOnDiskDeltaRequest.parseFrom(operation.getPayload());
                    add(request.getNamespace(), request.getBucketName(), new Record(request.getTimeStamp(),
                            -request.getNumberOfBytesRemoved(), 0, request.getNumberOfObjectsDeleted(), 0, 0));
                    reply = InsertNegativeRefsOnDiskDeltaResponse.newBuilder().setStatus(MeteringOperationStatus.SUCCESS).build();
                    break;
                }
                case REQUEST_INSERT_BANDWIDTH_DATA: {
                    InsertBandwidthData request = InsertBandwidthData.parseFrom(operation.getPayload());
                    add(request.getNamespace(), request.getBucketName(), new Record(request.getTimeStamp(), 0, 0, 0,
                            request.getBytesIngress(), request.getBytesEgress()));
                    reply = InsertBandwidthDataResponse.newBuilder().setStatus(MeteringOperationStatus.SUCCESS).build();
                    break;
                }
                case REQUEST_BUCKET_BILLING_INFO: {
                    GetBucketBillingInfoInternalRequest request = GetBucketBillingInfoInternalRequest.parseFrom(operation.getPayload());
                    reply = bucketInfo(request.getNamespace(), request.getBucketName(),
                            request.hasSizeOnDiskUnit() ? request.getSizeOnDiskUnit() : DEFAULT_UNIT);
                    break;
                }
                case REQUEST_BUCKET_BILLING_SAMPLE: {
                    GetBucketBillingSampleInternalRequest request = GetBucketBillingSampleInternalRequest.parseFrom(operation.getPayload());
                    reply = bucketSample(request.getNamespace(), request.getBucketName(), request.getStartTime(),
                            request.getEndTime(), request.hasSizeOnDiskUnit() ? request.getSizeOnDiskUnit() : DEFAULT_UNIT);
                    break;
                }
                case REQUEST_NAMESPACE_BILLING_INFO:
                    reply = namespaceInfo(GetNamespaceBillingInfoInternalRequest.parseFrom(operation.getPayload()));
                    break;
                case REQUEST_NAMESPACE_BILLING_SAMPLE:
                    reply = namespaceSample(GetNamespaceBillingSampleInternalRequest.parseFrom(operation.getPayload()));
                    break;
                default:
                    return null;
            }
        } catch (InvalidProtocolBufferException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_ARGUMENT, e,
                    "invalid %s request %s", operation.getCommandType(), operation.getRequestId());
        }
        return replyTo(operation, reply);
    }

    private void add(String namespace, String bucket, Record record) {
        records.computeIfAbsent(namespace, ns -> new ConcurrentSkipListMap<>())
                .computeIfAbsent(bucket, b -> new CopyOnWriteArrayList<>()).add(record);
    }

    /**
     * The bucket's records with a time stamp in [from, to).
     */
    private Sums sum(String namespace, String bucket, long from, long to) {
        Sums sums = new Sums();
        Map<String, List<Record>> buckets = records.get(namespace);
        List<Record> list = buckets == null ? null : buckets.get(bucket);
        if (list != null) {
            for (Record r : list) {
                if (r.timeStamp >= from && r.timeStamp < to) {
                    sums.add(r);
                }
            }
        }
        return sums;
    }

    /**
     * The buckets asked for, or all of the namespace's buckets when none is named.
     */
    private List<String> buckets(String namespace, List<String> asked) {
        if (!asked.isEmpty()) {
            return asked;
        }
        Map<String, List<Record>> buckets = records.get(namespace);
        return buckets == null ? new ArrayList<String>() : new ArrayList<>(buckets.keySet());
    }

    /**
     * Bytes in the unit (B, KB, MB, GB, TB, PB; powers of 1024), or -1 for an unknown unit.
     */
    private static double inUnit(long bytes, String unit) {
        String[] units = {"B", "KB", "MB", "GB", "TB", "PB"};
        for (int i = 0; i < units.length; i++) {
            if (units[i].equalsIgnoreCase(unit)) {
                return bytes / Math.pow(1024, i);
            }
        }
        return -1;
    }

    private GetBucketBillingInfoInternalResponse bucketInfo(String namespace, String bucket, String unit) {
        Sums total = sum(namespace, bucket, Long.MIN_VALUE, Long.MAX_VALUE);
        double size = inUnit(total.bytes, unit);
        if (size < 0) {
            return GetBucketBillingInfoInternalResponse.newBuilder().setStatus(MeteringOperationStatus.ERROR_INTERNAL).build();
        }
        return GetBucketBillingInfoInternalResponse.newBuilder().setStatus(MeteringOperationStatus.SUCCESS)
                .setNamespace(namespace).setBucketName(bucket)
                .setTimeStamp(total.latest == 0 ? System.currentTimeMillis() : total.latest)
                .setTotalObjects(total.objectsCreated - total.objectsDeleted).setTotalSize(size).setTotalSizeUnit(unit).build();
    }

    /**
     * The changes within [startTime, endTime), and the bucket's totals at endTime.
     */
    private GetBucketBillingSampleInternalResponse bucketSample(String namespace, String bucket, long startTime, long endTime,
            String unit) {
        Sums range = sum(namespace, bucket, startTime, endTime);
        Sums total = sum(namespace, bucket, Long.MIN_VALUE, endTime);
        double size = inUnit(total.bytes, unit);
        if (size < 0) {
            return GetBucketBillingSampleInternalResponse.newBuilder().setStatus(MeteringOperationStatus.ERROR_INTERNAL).build();
        }
        return GetBucketBillingSampleInternalResponse.newBuilder().setStatus(MeteringOperationStatus.SUCCESS)
                .setNamespace(namespace).setBucketName(bucket).setStartTime(startTime).setEndTime(endTime)
                .setObjectsCreated(range.objectsCreated).setObjectsDeleted(range.objectsDeleted).setBytesDelta(range.bytes)
                .setBytesIngress(range.ingress).setBytesEgress(range.egress)
                .setTotalObjects(total.objectsCreated - total.objectsDeleted).setTotalSize(size).setTotalSizeUnit(unit).build();
    }

    private GetNamesapceBillingInfoInternalResponse namespaceInfo(GetNamespaceBillingInfoInternalRequest request) {
        String namespace = request.getNamespace();
        String unit = request.hasSizeOnDiskUnit() ? request.getSizeOnDiskUnit() : DEFAULT_UNIT;
        GetNamesapceBillingInfoInternalResponse.Builder response = GetNamesapceBillingInfoInternalResponse.newBuilder()
                .setTotalSizeUnit(unit);
        long objects = 0;
        double size = 0;
        for (String bucket : buckets(namespace, request.getBucketsList())) {
            GetBucketBillingInfoInternalResponse info = bucketInfo(namespace, bucket, unit);
            if (info.getStatus() != MeteringOperationStatus.SUCCESS) {
                return response.setStatus(info.getStatus()).build();
            }
            if (request.getBucketsCount() > 0) {
                response.addBuckets(info);
            }
            objects += info.getTotalObjects();
            size += info.getTotalSize();
        }
        return response.setStatus(MeteringOperationStatus.SUCCESS).setTotalObjects(objects).setTotalSize(size).build();
    }

    private GetNamesapceBillingSampleInternalResponse namespaceSample(GetNamespaceBillingSampleInternalRequest request) {
        String namespace = request.getNamespace();
        String unit = request.hasSizeOnDiskUnit() ? request.getSizeOnDiskUnit() : DEFAULT_UNIT;
        GetNamesapceBillingSampleInternalResponse.Builder response = GetNamesapceBillingSampleInternalResponse.newBuilder()
                .setNamespace(namespace).setTotalSizeUnit(unit);
        long created = 0;
        long deleted = 0;
        double bytesDelta = 0;
        long ingress = 0;
        long egress = 0;
        long objects = 0;
        double size = 0;
        for (String bucket : buckets(namespace, request.getBucketsList())) {
            GetBucketBillingSampleInternalResponse sample = bucketSample(namespace, bucket, request.getStartTime(),
                    request.getEndTime(), unit);
            if (sample.getStatus() != MeteringOperationStatus.SUCCESS) {
                return response.setStatus(sample.getStatus()).build();
            }
            if (request.getBucketsCount() > 0) {
                response.addBuckets(sample);
            }
            created += sample.getObjectsCreated();
            deleted += sample.getObjectsDeleted();
            bytesDelta += sample.getBytesDelta();
            ingress += sample.getBytesIngress();
            egress += sample.getBytesEgress();
            objects += sample.getTotalObjects();
            size += sample.getTotalSize();
        }
        return response.setStatus(MeteringOperationStatus.SUCCESS).setObjectsCreated(created).setObjectsDeleted(deleted)
                .setBytesDelta(bytesDelta).setBytesIngress(ingress).setBytesEgress(egress).setTotalObjects(objects)
                .setTotalSize(size).build();
    }
}
