/*
 * Turns billing figures into the five messages of the billing API through their generated
 * builders: a bucket entry, and the info and sample responses for a bucket and for a namespace.
 * Identifying names, numeric figures and, in responses, the status are set unconditionally; text,
 * metadata and list arguments are set only when non-null, so a null leaves that field unset
 * instead of reaching the builder. Namespace responses embed bucket entries or bucket sample
 * responses built by the same class.
 */
package com.emc.storageos.objcontrol.object.metering;

import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.BillingOperationStatus;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.BucketBillingInfo;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetBucketBillingInfoResponse;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetBucketBillingSampleResponse;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetNamespaceBillingInfoResponse;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetNamespaceBillingSampleResponse;
import com.emc.storageos.objcontrol.object.shared.HeadMetaData.HeadMetaDataRecord.GenericMetaDataList;

import java.util.List;

/**
 * Builds the billing API's answers: the billing info and samples of buckets and namespaces. A null
 * argument leaves its field unset.
 */
public final class BillingAPIGPBFactory {

    private BillingAPIGPBFactory() {
    }

    /**
     * A single bucket's entry, without status or sample time, as collected in the namespace info
     * response. With vpoolId null and totalSizeUnit "GB", the message carries the unit and no
     * vpool.
     */
    public static BucketBillingInfo constructBucketBillingInfo(String namespace, String bucketName, String vpoolId,
            double totalSize, String totalSizeUnit, long totalObjects, GenericMetaDataList genericMDList) {
        BucketBillingInfo.Builder builder = BucketBillingInfo.newBuilder()
                .setNamespace(namespace)
                .setBucketName(bucketName)
                .setTotalSize(totalSize)
                .setTotalObjects(totalObjects);
        // The unguarded setters above take their arguments as given, so a null namespace or bucket
        // name is passed straight to the builder.
        if (vpoolId != null) {
            builder.setVpoolId(vpoolId);
        }
        if (totalSizeUnit != null) {
            builder.setTotalSizeUnit(totalSizeUnit);
        }
        if (genericMDList != null) {
            builder.setGenericMDList(genericMDList);
        }
        return builder.build();
    }

    /**
     * A bucket's info as a standalone response: the fields of a bucket entry plus status and
     * sample time. Zero totals are still set, since only the object arguments are guarded.
     */
    public static GetBucketBillingInfoResponse constructBucketBillingInfoResponseInternal(String namespace, String bucketName,
            String vpoolId, double totalSize, String totalSizeUnit, long totalObjects, String sampleTime,
            BillingOperationStatus status, GenericMetaDataList genericMDList) {
        GetBucketBillingInfoResponse.Builder builder = GetBucketBillingInfoResponse.newBuilder()
                .setNamespace(namespace)
                .setBucketName(bucketName)
                .setTotalSize(totalSize)
                .setTotalObjects(totalObjects)
                .setStatus(status);
        if (vpoolId != null) {
            builder.setVpoolId(vpoolId);
        }
        if (totalSizeUnit != null) {
            builder.setTotalSizeUnit(totalSizeUnit);
        }
        if (sampleTime != null) {
            builder.setSampleTime(sampleTime);
        }
        if (genericMDList != null) {
            builder.setGenericMDList(genericMDList);
        }
        return builder.build();
    }

    /**
     * A bucket's sample for a period: objects created and deleted, the change in bytes, ingress
     * and egress, plus current totals. Start and end time are guarded, so a sample without a
     * period bound still builds.
     */
    public static GetBucketBillingSampleResponse constructBucketBillingSampleResponseInternal(String namespace, String bucketName,
            String vpoolId, String startTime, String endTime, long objectsCreated, long objectsDeleted, double bytesDelta,
            double totalSize, String totalSizeUnit, long totalObjects, long ingress, long egress, String sampleTime,
            BillingOperationStatus status, GenericMetaDataList genericMDList) {
        GetBucketBillingSampleResponse.Builder builder = GetBucketBillingSampleResponse.newBuilder()
                .setNamespace(namespace)
                .setBucketName(bucketName)
                .setObjectsCreated(objectsCreated)
                .setObjectsDeleted(objectsDeleted)
                .setBytesDelta(bytesDelta)
                .setTotalSize(totalSize)
                .setTotalObjects(totalObjects)
                .setIngress(ingress)
                .setEgress(egress)
                .setStatus(status);
        if (vpoolId != null) {
            builder.setVpoolId(vpoolId);
        }
        if (startTime != null) {
            builder.setStartTime(startTime);
        }
        if (endTime != null) {
            builder.setEndTime(endTime);
        }
        if (totalSizeUnit != null) {
            builder.setTotalSizeUnit(totalSizeUnit);
        }
        if (sampleTime != null) {
            builder.setSampleTime(sampleTime);
        }
        if (genericMDList != null) {
            builder.setGenericMDList(genericMDList);
        }
        return builder.build();
    }

    /**
     * A namespace's totals with a list of bucket entries; a null nextMarker leaves the marker
     * unset.
     */
    public static GetNamespaceBillingInfoResponse constructNamespaceBillingInfoResponseInternal(String namespace, double totalSize,
            String totalSizeUnit, long totalObjects, List<BucketBillingInfo> bucketBillingInfos, String nextMarker,
            BillingOperationStatus status) {
        GetNamespaceBillingInfoResponse.Builder builder = GetNamespaceBillingInfoResponse.newBuilder()
                .setNamespace(namespace)
                .setTotalSize(totalSize)
                .setTotalObjects(totalObjects)
                .setStatus(status);
        if (totalSizeUnit != null) {
            builder.setTotalSizeUnit(totalSizeUnit);
        }
        if (bucketBillingInfos != null) {
            // addAll appends to the repeated field of a fresh builder, so the message holds the
            // entries in list order; an empty list adds nothing, the same as null.
            builder.addAllBucketBillingInfo(bucketBillingInfos);
        }
        if (nextMarker != null) {
            builder.setNextMarker(nextMarker);
        }
        return builder.build();
    }

    /**
     * A namespace's sample for a period; its traffic fields are totalIngress and totalEgress, not
     * the bucket's ingress and egress, and the per-bucket figures come as whole bucket sample
     * responses.
     */
    public static GetNamespaceBillingSampleResponse constructNamespaceBillingSampleResponseInternal(String namespace,
            String startTime, String endTime, long objectsCreated, long objectsDeleted, double bytesDelta, double totalSize,
            String totalSizeUnit, long totalObjects, long totalIngress, long totalEgress, String sampleTime,
            List<GetBucketBillingSampleResponse> billingSamples, String nextMarker, BillingOperationStatus status) {
        GetNamespaceBillingSampleResponse.Builder builder = GetNamespaceBillingSampleResponse.newBuilder()
                .setNamespace(namespace)
                .setObjectsCreated(objectsCreated)
                .setObjectsDeleted(objectsDeleted)
                .setBytesDelta(bytesDelta)
                .setTotalSize(totalSize)
                .setTotalObjects(totalObjects)
                .setTotalIngress(totalIngress)
                .setTotalEgress(totalEgress)
                .setStatus(status);
        if (startTime != null) {
            builder.setStartTime(startTime);
        }
        if (endTime != null) {
            builder.setEndTime(endTime);
        }
        if (totalSizeUnit != null) {
            builder.setTotalSizeUnit(totalSizeUnit);
        }
        if (sampleTime != null) {
            builder.setSampleTime(sampleTime);
        }
        if (billingSamples != null) {
            // Each element is a complete bucket sample response, so every bucket's own status and
            // times travel inside the namespace reply.
            builder.addAllBillingSample(billingSamples);
        }
        if (nextMarker != null) {
            builder.setNextMarker(nextMarker);
        }
        return builder.build();
    }
}
