/*
 * Exercises the MTManagerClient bean from the Spring context that FileServiceWiring starts, with
 * one context built in start() and closed in stop() for the whole class. The first test records
 * size deltas and a bandwidth figure for bucket1 of ns1. It reads them back two ways: as totals
 * through getBucketBillingInfo, and as changes within a time window plus totals through
 * getBucketBillingSample. The second test creates a bucket whose name holds dots through
 * KeypoolAccessLayer and expects getNamespaceBillingInfo to list it under its full name.
 */
package com.emc.storageos.data.object.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import com.emc.storageos.data.api.service.impl.resource.ApiUserContext;
import com.emc.storageos.data.object.RESTAccess.KeypoolAccessLayer;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.BillingOperationStatus;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.BucketBillingInfo;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetBucketBillingInfoRequest;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetBucketBillingInfoResponse;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetBucketBillingSampleRequest;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetBucketBillingSampleResponse;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetNamespaceBillingInfoRequest;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.file.service.FileServiceWiring;
import com.emc.storageos.objcontrol.object.shared.HeadType;
import com.google.common.base.Optional;

/**
 * The metering client as the file service wires it, with the metering service's stand-in: size deltas and bandwidth
 * of bucket ns1.bucket1 recorded, then read back in the bucket's billing info and in a sample of a time range.
 */
public class MTManagerClientTest {
    /**
     * Virtual array passed with every recorded delta and bandwidth figure.
     */
    private static final String VARRAY = "urn:storageos:VirtualArray:va1";

    /**
     * Shared by both tests, so anything one test records in ns1 is still there when the other
     * runs.
     */
    private static FileSystemXmlApplicationContext ctx;

    @BeforeClass
    public static void start() throws Exception {
        ctx = FileServiceWiring.start();
    }

    @AfterClass
    public static void stop() {
        FileServiceWiring.stop(ctx);
    }

    @Test
    public void deltasAndBandwidthComeBackInBillingInfoAndSample() throws Exception {
        MTManagerClient client = ctx.getBean(MTManagerClient.class);
        long now = System.currentTimeMillis();
        // Two hours is 7,200,000 ms, far enough back to fall before the one-hour window the sample
        // asks for below.
        long twoHoursAgo = now - 2 * 3600 * 1000L;
        client.insertPositiveOnDiskDelta("ns1", "bucket1", twoHoursAgo, "dt1", "j1", 0, 10, VARRAY, 4096, 3);
        client.insertPositiveOnDiskDelta("ns1", "bucket1", now, "dt1", "j1", 10, 20, VARRAY, 2048, 2);
        client.insertNegativeOnDiskDelta("dt1", "ns1", "bucket1", now, "obj1", 1, VARRAY, 1024, 1);
        client.insertBandwidthData("ns1", "bucket1", VARRAY, now, "node1", 500, 300, null);

        GetBucketBillingInfoResponse info = client.getBucketBillingInfo(GetBucketBillingInfoRequest.newBuilder()
                .setNamespace("ns1").addBucketName("bucket1").setSizeOnDiskUnit("KB").build());
        assertEquals(BillingOperationStatus.SUCCESS, info.getStatus());
        // Totals cover all three deltas whatever their time: 4096 + 2048 − 1024 = 5120 bytes,
        // shown as 5.0 in the KB unit asked for, and 3 + 2 − 1 = 4 objects.
        assertEquals(5.0, info.getTotalSize(), 0);
        assertEquals("KB", info.getTotalSizeUnit());
        assertEquals(4, info.getTotalObjects());
        // The test sets no replication group for bucket1, so this value comes from what the wired
        // context holds for the namespace.
        assertEquals("urn:storageos:ReplicationGroup:rg1:global", info.getVpoolId());

        // the last hour leaves the delta of two hours ago out of the changes, not out of the totals
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        // Minute precision drops the seconds, so the end is now + 120 s rounded down, still at
        // least a minute after now, and the start stays after twoHoursAgo.
        GetBucketBillingSampleResponse sample = client.getBucketBillingSample(GetBucketBillingSampleRequest.newBuilder()
                .setNamespace("ns1").addBucketName("bucket1").setSizeOnDiskUnit("B")
                .setStartTime(minutes.format(new Date(now - 3600 * 1000L)))
                .setEndTime(minutes.format(new Date(now + 120 * 1000L))).build());
        assertEquals(2, sample.getObjectsCreated());
        assertEquals(1, sample.getObjectsDeleted());
        // Only the deltas at now fall in the window: 2048 − 1024 = 1024 bytes, with 2 objects
        // created and 1 deleted.
        assertEquals(1024.0, sample.getBytesDelta(), 0);
        assertEquals(500, sample.getIngress());
        assertEquals(300, sample.getEgress());
        // Totals in the sample ignore the window and use unit B, so they are 5120 bytes and 4
        // objects.
        assertEquals(5120.0, sample.getTotalSize(), 0);
        assertEquals(4, sample.getTotalObjects());
    }

    @Test
    public void namespaceBillingInfoNamesABucketWithDots() throws Exception {
        URI rg = URI.create("urn:storageos:ReplicationGroup:rg1:global");
        // The same replication group URI is passed twice, and the request context is user1 on the
        // S3 head in ns1.
        ctx.getBean(KeypoolAccessLayer.class).createKeyPool("ns1", null, "billing.with.dots", rg, rg, null,
                new ApiUserContext(new Credential("user1", Collections.<String>emptySet()), HeadType.S3, "ns1"), false, null, HeadType.S3,
                false, false, Optional.<Long>absent());
        List<String> names = new ArrayList<>();
        for (BucketBillingInfo bucket : ctx.getBean(MTManagerClient.class).getNamespaceBillingInfo(
                GetNamespaceBillingInfoRequest.newBuilder().addNamespace("ns1").build(), false).getBucketBillingInfoList()) {
            names.add(bucket.getBucketName());
        }
        // The list of names read back is the failure message, so a mangled name shows in the
        // report.
        assertTrue(names.toString(), names.contains("billing.with.dots"));
    }
}
