/*
 * Builds one node from the object-node.xml Spring file, starting its transport server, its
 * directory owner on that port, the zone UUID manager and the replication group observer. The
 * tests then exercise the clients the file defines: file key-values, buckets, zone and replication
 * group discovery, temp-failed zones, chunk-manager block status and level-3 ownership records.
 * The node is static and shared, so tests see each other's writes. Tests that depend on
 * replication group rg1 first poll the observer until rg1 appears, since the scan runs in the
 * background. Teardown stops the scanner, the observer and the UUID manager before closing the
 * context.
 */
package com.emc.storageos.data.object.directoryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.communicator.impl.CommunicationManager;
import com.emc.storageos.data.object.devicescanner.RepGroupObserver;
import com.emc.storageos.data.object.devicescanner.TempFailedZoneObserver;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.filesvc.FileSvc.FileKeyValInfo;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwner;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;
import com.emc.storageos.data.object.ownership.impl.OwnershipInfoRecords.OwnershipInfoRecord;
import com.emc.storageos.data.object.ownership.impl.OwnershipUtil;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetOwnershipInfoRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.InsertOwnershipInfoRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.RemoveOwnershipInfoRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.UpdateOwnershipInfoRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.UpdateOwnershipInfoResponse;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.object.utils.ZoneUUIDManager;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockOperationStatus;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockReferenceConfirmRequest;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockStatusReport;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockStatusUpdateRequest;
import com.emc.storageos.data.protocol.client_cm_ssm.ClientCmSsmMessages.BlockStatus;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The directory-table clients on one node, through the real transport on loopback and the stand-ins of stubs/.
 */
public class ObjectNodeClientsTest {
    /**
     * Package-visible so that OwnerNotReadyTest builds its node from the same Spring file.
     */
    static final String NODE_XML = "com/emc/storageos/data/object/directoryclient/object-node.xml";
    /**
     * Virtual array for the chunk-manager and ownership calls.
     */
    private static final URI VARRAY = URI.create("urn:storageos:VirtualArray:va1");
    /**
     * Replication group the observer is expected to find from the node's settings; ZONE2 is the
     * zone that the temp-failed test marks for it.
     */
    private static final String RG1 = "urn:storageos:ReplicationGroup:rg1:global";
    private static final String ZONE2 = "urn:storageos:VirtualDataCenterData:zone2";
    private static ClassPathXmlApplicationContext node;

    @BeforeClass
    public static void startNode() throws Exception {
        node = new ClassPathXmlApplicationContext(NODE_XML);
        // as the programs do: transport first, then this node's directory owner on its port
        int port = node.getBean(CommunicationManager.class).startServer();
        node.getBean(DirectoryOwner.class).start(port);
        // Both are started after the owner and are stopped again in stopNode.
        node.getBean(ZoneUUIDManager.class).start();
        node.getBean(RepGroupObserver.class).start();
    }

    /**
     * Polls every 100 ms for up to 30 seconds until the observer's scanned set holds rgId, and
     * fails the calling test if the deadline passes.
     */
    private static void waitForReplicationGroup(String rgId) throws InterruptedException {
        RepGroupObserver observer = node.getBean(RepGroupObserver.class);
        long deadline = System.currentTimeMillis() + 30000;
        while (!observer.getScannedReplicationGroups().contains(rgId)) {
            assertTrue("replication group " + rgId + " not found", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopNode() {
        // Background workers are stopped before the context closes.
        node.getBean(ZoneScanner.class).stop();
        node.getBean(RepGroupObserver.class).stop();
        node.getBean(ZoneUUIDManager.class).shutdown();
        node.close();
    }

    /**
     * Builds a file key-value record from a key and a value.
     */
    private static FileKeyValInfo keyValue(String key, String value) {
        return FileKeyValInfo.newBuilder().setKeyId(key).setValue(value).build();
    }

    @Test
    public void fileKeyValuesArePutListedAndRemoved() throws Exception {
        FileKeyValueClient client = node.getBean(FileKeyValueClient.class);
        // createFileKey returns true for each new key. The user/x key falls outside the export/
        // prefix listed below.
        for (String key : new String[] { "export/b", "export/a", "export/c", "user/x" }) {
            assertTrue(client.createFileKey(keyValue(key, "v-" + key)));
        }
        // the keys are spread over the resource tables; the list merges them in key order, page by page
        Pair<String, List<FileKeyValInfo>> page = client.list(null, "export/", 2);
        assertEquals(2, page.getRight().size());
        assertEquals("export/a", page.getRight().get(0).getKeyId());
        assertEquals("export/b", page.getRight().get(1).getKeyId());
        // The token is export/c itself, the first key not yet returned.
        assertEquals("export/c", page.getLeft());
        // The second page starts from the token and includes export/c, then returns a null token
        // because nothing under the prefix is left.
        page = client.list(page.getLeft(), "export/", 2);
        assertEquals(1, page.getRight().size());
        assertEquals("export/c", page.getRight().get(0).getKeyId());
        assertNull(page.getLeft());

        // updateFileKey returns the written record, and a read afterwards sees the new value.
        assertEquals("new", client.updateFileKey(keyValue("export/a", "new")).getValue());
        assertEquals("new", client.getFileKey("export/a").getValue());

        assertTrue(client.deleteFileKey("export/a"));
        // a key that is not there reads as null, and cannot be removed
        assertNull(client.getFileKey("export/a"));
        try {
            client.deleteFileKey("export/a");
            fail("removed a missing key");
        } catch (ObjectControllerException e) {
            assertEquals(ObjectControllerException.Error.ERROR_FILEKEY_NOT_FOUND, e.getError());
        }
        // an update writes a key that is not there: the key-value store's put sends only updates
        client.updateFileKey(keyValue("export/a", "again"));
        // The value written by that update reads back.
        assertEquals("again", client.getFileKey("export/a").getValue());
    }

    @Test
    public void bucketIsReadFromItsResourceTable() throws Exception {
        BucketClient client = node.getBean(BucketClient.class);
        // bucket1 is not written by this test, so it must already be present when the node starts;
        // its info has namespace ns1 and name bucket1.
        BucketInfo bucket = client.getBucketInfo("ns1.bucket1");
        assertEquals("bucket1", bucket.getName());
        assertEquals("ns1", bucket.getNamespace());
        // a bucket that is not there reads as null
        assertNull(client.getBucketInfo("ns1.none"));
    }

    @Test
    public void zoneScannerAndRepGroupObserverLearnTheClusterFromTheSettings() throws Exception {
        ZoneScanner zoneScanner = node.getBean(ZoneScanner.class);
        // waitInitialized runs on its own thread so that a hang fails the test after 30 seconds
        // instead of blocking it. shutdownNow interrupts the waiter in either case.
        ExecutorService waiter = Executors.newSingleThreadExecutor();
        try {
            waiter.submit(() -> {
                zoneScanner.waitInitialized();
                return null;
            }).get(30, TimeUnit.SECONDS);
        } finally {
            waiter.shutdownNow();
        }
        // The settings describe a single zone, and zone1 is the current one.
        assertEquals(URI.create("urn:storageos:VirtualDataCenterData:zone1"), zoneScanner.getCurrentZone());
        assertEquals(1, zoneScanner.getZones().size());

        waitForReplicationGroup(RG1);
        // The system replication group is scanned alongside rg1.
        assertTrue(node.getBean(RepGroupObserver.class).getScannedReplicationGroups().contains(RepGroupHelper.SYSTEM_RG_ID_STR));
    }

    @Test
    public void aTempFailedZoneCountsAsFailedOnlyForStaleReads() throws Exception {
        waitForReplicationGroup(RG1);
        // Marks ZONE2 as temporarily failed for RG1 through the client, then reads the state back
        // through the observer.
        node.getBean(TempFailedZoneClient.class).setTempFailedZone(RG1, ZONE2);
        TempFailedZoneObserver observer = node.getBean(TempFailedZoneObserver.class);
        // The last argument picks stale reads. For a marked zone, true reports it failed and false
        // does not. zone1 was never marked, so it is not failed even for stale reads.
        assertTrue(observer.isZoneFailed(RG1, ZONE2, true));
        assertFalse(observer.isZoneFailed(RG1, ZONE2, false));
        assertFalse(observer.isZoneFailed(RG1, "urn:storageos:VirtualDataCenterData:zone1", true));
    }

    @Test
    public void blockStatusUpdateReachesTheChunkManager() throws Exception {
        CmClient cmClient = node.getBean(CmClient.class);
        // Reference check for the block chunk1, ss1, p1 at offset 4096 under VARRAY.
        BlockReferenceConfirmRequest confirm = BlockReferenceConfirmRequest.newBuilder().setChunkId("chunk1").setSsId("ss1")
                .setPartitionId("p1").setOffset(4096).build();
        // Before any status update, the chunk manager answers ERROR_NOT_REFERENCED for this block.
        assertEquals(BlockOperationStatus.ERROR_NOT_REFERENCED, cmClient.confirmReference(confirm, VARRAY, 1).getStatus());

        // A SUSPICIOUS report for the same block with status sequence 1. Once it succeeds, the
        // same reference check returns SUCCESS, which shows that the update reached the chunk
        // manager.
        BlockStatusUpdateRequest update = BlockStatusUpdateRequest.newBuilder().addReports(BlockStatusReport.newBuilder()
                .setChunkId("chunk1").setSsId("ss1").setPartitionId("p1").setOffset(4096).setStatusSn(1)
                .setStatus(BlockStatus.SUSPICIOUS)).build();
        assertEquals(BlockOperationStatus.SUCCESS, cmClient.updateBlockStatus(update, VARRAY, 1).getStatus());
        assertEquals(BlockOperationStatus.SUCCESS, cmClient.confirmReference(confirm, VARRAY, 1).getStatus());
        // The chunk owner must render as a non-empty string.
        assertFalse(cmClient.getChunkOwner("chunk1", VARRAY, 1).toString().isEmpty());
    }

    @Test
    public void levelThreeOwnershipIsKeptInTheZooKeeperTable() throws Exception {
        RmClient rmClient = node.getBean(RmClient.class);
        String type = DirectoryType.OBJECT_DIRECTORY.name();
        // Directory id built from VARRAY, the object type, 7 and 3. The same 3 is the last
        // argument of every rmClient call below.
        String dtId = OwnershipUtil.getDirectoryId(VARRAY, DirectoryType.OBJECT_DIRECTORY, 7, 3).toString();
        OwnershipInfoRecord first = OwnershipInfoRecord.newBuilder().setDirectoryId(dtId).setDirectoryType(type)
                .setOwnerIpAddress("127.0.0.1").setZkEpoch("1").build();
        assertEquals("127.0.0.1", rmClient.insertOwnershipInfo(InsertOwnershipInfoRequest.newBuilder().setDirectoryId(dtId)
                .setDirectoryType(type).setOwnershipInfo(first).build(), VARRAY, 3).getOwnershipInfo().getOwnerIpAddress());
        // a second insert keeps the stored record
        OwnershipInfoRecord second = first.toBuilder().setOwnerIpAddress("node2").build();
        assertEquals("127.0.0.1", rmClient.insertOwnershipInfo(InsertOwnershipInfoRequest.newBuilder().setDirectoryId(dtId)
                .setDirectoryType(type).setOwnershipInfo(second).build(), VARRAY, 3).getOwnershipInfo().getOwnerIpAddress());

        // an update expecting another owner or epoch changes nothing and returns the stored record
        UpdateOwnershipInfoRequest.Builder update = UpdateOwnershipInfoRequest.newBuilder().setDirectoryId(dtId)
                .setDirectoryType(type).setNewOwner("node2").setZkEpoch("2");
        UpdateOwnershipInfoResponse resp = rmClient.updateOwnershipInfo(update.setExpectedOwner("node3").build(), VARRAY, 3);
        assertFalse(resp.getIsUpdated());
        assertEquals("127.0.0.1", resp.getOwnershipInfo().getOwnerIpAddress());
        // The owner now matches, but the expected epoch 9 is not the stored 1, so there is still
        // no update.
        resp = rmClient.updateOwnershipInfo(update.setExpectedOwner("127.0.0.1").setExpectedZkEpoch("9").build(), VARRAY, 3);
        assertFalse(resp.getIsUpdated());

        resp = rmClient.updateOwnershipInfo(update.setExpectedZkEpoch("1").build(), VARRAY, 3);
        assertTrue(resp.getIsUpdated());
        assertEquals(1, resp.getOwnershipInfo().getUpdateSequence());
        OwnershipInfoRecord stored = rmClient.getOwnershipInfo(GetOwnershipInfoRequest.newBuilder().setDirectoryId(dtId)
                .setDirectoryType(type).build(), VARRAY, 3).getOwnershipInfo();
        assertEquals("node2", stored.getOwnerIpAddress());
        assertEquals("2", stored.getZkEpoch());

        // After removal, a get returns a response with no ownership info.
        rmClient.removeOwnershipInfo(RemoveOwnershipInfoRequest.newBuilder().setDirectoryId(dtId).setDirectoryType(type).build(),
                VARRAY, 3);
        assertFalse(rmClient.getOwnershipInfo(GetOwnershipInfoRequest.newBuilder().setDirectoryId(dtId).setDirectoryType(type)
                .build(), VARRAY, 3).hasOwnershipInfo());
        // a removed record counts as updated, with nothing returned
        resp = rmClient.updateOwnershipInfo(update.setExpectedOwner("node2").setExpectedZkEpoch("2").build(), VARRAY, 3);
        assertTrue(resp.getIsUpdated());
        assertFalse(resp.hasOwnershipInfo());
    }
}
