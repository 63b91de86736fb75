/*
 * Builds the protobuf requests that record usage deltas and bandwidth and that query billing for a
 * bucket or a namespace. It also maps a metering status back to a controller error. Each factory
 * sets its identifying and numeric fields unconditionally and each optional string only when it is
 * non-null; bucket lists are copied in whole. The class is stateless and cannot be instantiated.
 */
package com.emc.storageos.data.protocol.metering;

import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.emc.storageos.data.protocol.metering.MeteringMessages.MeteringOperationStatus;

import java.util.List;

/**
 * Builds the requests of the metering protocol and maps its statuses to controller errors. A null
 * argument leaves its field unset.
 */
public final class MeteringMessagesHandler {

    private MeteringMessagesHandler() {
    }

    /**
     * A status maps to the controller error of the same name; any other failure is an internal
     * error.
     */
    public static Error convertToControllerError(MeteringOperationStatus status) {
        // A linear scan comparing names exactly, so a status maps to a controller error only if
        // both enum constants are spelled identically; a null status throws NullPointerException.
        for (Error error : Error.values()) {
            if (error.name().equals(status.name())) {
                return error;
            }
        }
        // Any status without a namesake controller error ends up here.
        return Error.ERROR_INTERNAL;
    }

    public static MeteringMessages.InsertPositiveRefsOnDiskDeltaRequest constructInsertPositiveRefsOnDiskDeltaRequest(
            String namespace, String bucketName, long timeStamp, String dtId, String journalIdMajor, long startOffset,
            long endOffset, long numberOfBytesAdded, long numberOfObjectsCreated) {
        // namespace, bucketName, timeStamp and the four counters are always written; startOffset
        // and endOffset are taken as given, with no check that start precedes end. Only dtId and
        // journalIdMajor are optional.
        MeteringMessages.InsertPositiveRefsOnDiskDeltaRequest.Builder builder = MeteringMessages.InsertPositiveRefsOnDiskDeltaRequest
                .newBuilder()
                .setNamespace(namespace)
                .setBucketName(bucketName)
                .setTimeStamp(timeStamp)
                .setStartOffset(startOffset)
                .setEndOffset(endOffset)
                .setNumberOfBytesAdded(numberOfBytesAdded)
                .setNumberOfObjectsCreated(numberOfObjectsCreated);
        if (dtId != null) {
            builder.setDtId(dtId);
        }
        if (journalIdMajor != null) {
            builder.setJournalIdMajor(journalIdMajor);
        }
        return builder.build();
    }

    public static MeteringMessages.InsertNegativeRefsOnDiskDeltaRequest constructInsertNegativeRefsOnDiskDeltaRequest(
            String namespace, String bucketName, long timeStamp, String objectId, long updateSequenceNumber, String dtId,
            String vArrayId, long numberOfBytesRemoved, long numberOfObjectsDeleted) {
        // Unlike the positive delta, this request carries objectId and updateSequenceNumber
        // instead of start and end offsets. objectId, dtId and vArrayId may be null and are then
        // left unset, while the removed byte and object counts are always written.
        MeteringMessages.InsertNegativeRefsOnDiskDeltaRequest.Builder builder = MeteringMessages.InsertNegativeRefsOnDiskDeltaRequest
                .newBuilder()
                .setNamespace(namespace)
                .setBucketName(bucketName)
                .setTimeStamp(timeStamp)
                .setUpdateSequenceNumber(updateSequenceNumber)
                .setNumberOfBytesRemoved(numberOfBytesRemoved)
                .setNumberOfObjectsDeleted(numberOfObjectsDeleted);
        if (objectId != null) {
            builder.setObjectId(objectId);
        }
        if (dtId != null) {
            builder.setDtId(dtId);
        }
        if (vArrayId != null) {
            builder.setVArrayId(vArrayId);
        }
        return builder.build();
    }

    /**
     * Bytes written into the bucket are its ingress, bytes read from it its egress.
     */
    public static MeteringMessages.InsertBandwidthData constructInsertBandwidthData(String namespace, String bucketName,
            long timeStamp, String nodeId, long bytesWritten, long bytesRead, String timeReported) {
        // timeStamp is a long and always set, while timeReported is a separate optional string;
        // nodeId is optional too.
        MeteringMessages.InsertBandwidthData.Builder builder = MeteringMessages.InsertBandwidthData.newBuilder()
                .setNamespace(namespace)
                .setBucketName(bucketName)
                .setTimeStamp(timeStamp)
                .setBytesIngress(bytesWritten)
                .setBytesEgress(bytesRead);
        if (nodeId != null) {
            builder.setNodeId(nodeId);
        }
        if (timeReported != null) {
            builder.setTimeReported(timeReported);
        }
        return builder.build();
    }

    public static MeteringMessages.GetBucketBillingInfoInternalRequest constructBucketBillingInfoRequest(String namespace,
            String bucketName, String sizeOnDiskUnit) {
        // namespace and bucketName are required; a null sizeOnDiskUnit leaves the unit unset.
        MeteringMessages.GetBucketBillingInfoInternalRequest.Builder builder = MeteringMessages.GetBucketBillingInfoInternalRequest
                .newBuilder()
                .setNamespace(namespace)
                .setBucketName(bucketName);
        if (sizeOnDiskUnit != null) {
            builder.setSizeOnDiskUnit(sizeOnDiskUnit);
        }
        return builder.build();
    }

    public static MeteringMessages.GetBucketBillingSampleInternalRequest constructBucketBillingInfoSampleRequest(String namespace,
            String bucketName, long startTime, long endTime, String sizeOnDiskUnit) {
        // startTime and endTime are written as given, with no check that the window is ordered or
        // non-empty.
        MeteringMessages.GetBucketBillingSampleInternalRequest.Builder builder = MeteringMessages.GetBucketBillingSampleInternalRequest
                .newBuilder()
                .setNamespace(namespace)
                .setBucketName(bucketName)
                .setStartTime(startTime)
                .setEndTime(endTime);
        if (sizeOnDiskUnit != null) {
            builder.setSizeOnDiskUnit(sizeOnDiskUnit);
        }
        return builder.build();
    }

    /**
     * An empty bucket list asks for the namespace's totals only.
     */
    public static MeteringMessages.GetNamespaceBillingInfoInternalRequest constructNamespaceBillingInfoRequest(String namespace,
            String marker, List<String> buckets, String sizeOnDiskUnit) {
        // buckets must be a non-null list without null elements, because addAllBuckets throws
        // NullPointerException otherwise; pass an empty list rather than null.
        MeteringMessages.GetNamespaceBillingInfoInternalRequest.Builder builder = MeteringMessages.GetNamespaceBillingInfoInternalRequest
                .newBuilder()
                .setNamespace(namespace)
                .addAllBuckets(buckets);
        if (marker != null) {
            builder.setMarker(marker);
        }
        if (sizeOnDiskUnit != null) {
            builder.setSizeOnDiskUnit(sizeOnDiskUnit);
        }
        return builder.build();
    }

    /**
     * An empty bucket list asks for the namespace's totals only.
     */
    public static MeteringMessages.GetNamespaceBillingSampleInternalRequest constructNamespaceBillingSampleRequest(String namespace,
            long startTime, long endTime, List<String> buckets, String sizeOnDiskUnit) {
        // Follows the same rules as the info request: a non-null bucket list, times written as
        // given, and only the unit optional.
        MeteringMessages.GetNamespaceBillingSampleInternalRequest.Builder builder = MeteringMessages.GetNamespaceBillingSampleInternalRequest
                .newBuilder()
                .setNamespace(namespace)
                .setStartTime(startTime)
                .setEndTime(endTime)
                .addAllBuckets(buckets);
        if (sizeOnDiskUnit != null) {
            builder.setSizeOnDiskUnit(sizeOnDiskUnit);
        }
        return builder.build();
    }
}
