/*
 * Drives CmClient chunk calls and RmClient directory calls through the wiring, which is started
 * once for the class and shared by every test. Chunk tests follow a chunk through creation, block
 * report, seal, delete and remote insert; through sealed and unsealed geo copies; and through GC,
 * table progress and reconfiguration. Directory tests take ids from OwnershipUtil with distinct
 * directory numbers, so each works on its own directory. Most RM checks pair a read that fails
 * with ERROR_INTERNAL before the value is written with the same read succeeding after it. Failures
 * are matched only by error code, through assertFails.
 */
package com.emc.storageos.data.object.directoryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.emc.storageos.data.object.communicator.impl.CommunicationManager;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;
import com.emc.storageos.data.object.ownership.impl.OwnershipInfoRecords.OwnershipInfoRecord;
import com.emc.storageos.data.object.ownership.impl.OwnershipUtil;
import com.emc.storageos.data.object.types.ChunkGcScanStatusIndexKey;
import com.emc.storageos.data.object.types.OrderedKeyCodec;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.emc.storageos.data.object.types.TypeCoder;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkInfo;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkOperationStatus;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages.ChunkTableProgressCounter;
import com.emc.storageos.data.protocol.client_cm_ssm.ClientCmSsmMessages.BlockStatus;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.UpdateOwnershipInfoRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.UpdateOwnershipInfoResponse;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockOperationStatus;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockStatusReport;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockStatusUpdateRequest;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.MaintenanceQueryRequest;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg.ReconfigStatus;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg.ReplicationGroupReconfigRequest;
import com.emc.storageos.file.service.FileServiceWiring;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * CmClient and RmClient through the file service's wiring, answered by the chunk-manager and
 * record-manager stand-ins of this node.
 */
public class ChunkAndRecordManagerClientsTest {
    /**
     * The virtual array passed to every chunk call and most record calls, and the base of every
     * directory id built by directory().
     */
    private static final URI VARRAY = URI.create("urn:storageos:VirtualArray:va1");
    /**
     * ZONE1 is the zone under which a region inserted without a zone is found; ZONE2 is set
     * explicitly on remote inserts, recovery points and bootstrap queries.
     */
    private static final String ZONE1 = "urn:storageos:VirtualDataCenterData:zone1";
    private static final String ZONE2 = "urn:storageos:VirtualDataCenterData:zone2";
    /**
     * Shared by all tests: set in start, closed in stop.
     */
    private static FileSystemXmlApplicationContext ctx;
    private static CmClient cm;
    private static RmClient rm;

    @BeforeClass
    public static void start() throws Exception {
        ctx = FileServiceWiring.start();
        cm = ctx.getBean(CmClient.class);
        rm = ctx.getBean(RmClient.class);
    }

    @AfterClass
    public static void stop() {
        FileServiceWiring.stop(ctx);
    }

    /**
     * Builds a directory id from VARRAY, the type, the number and 1. The tests use object
     * directories 1 to 4, CT directory 5 and PR directory 0, so none shares state with another.
     */
    private static String directory(DirectoryType type, int number) {
        return OwnershipUtil.getDirectoryId(VARRAY, type, number, 1).toString();
    }

    /**
     * Creates a chunk with only its id set in the request.
     */
    private static void create(String chunkId) throws ObjectControllerException {
        cm.createChunk(ClientCmMessages.ChunkCreateRequest.newBuilder().setChunkId(chunkId).build(), VARRAY, 1, 0);
    }

    /**
     * Statuses seen through this query are 0 after creation, 1 after a seal or a remote insert,
     * and 2 after a delete.
     */
    private static ChunkInfo query(String chunkId) throws ObjectControllerException {
        return cm.queryChunk(ClientCmMessages.ChunkQueryRequest.newBuilder().setChunkId(chunkId).build(), VARRAY, 1, 0);
    }

    /**
     * Passes only when the call throws ObjectControllerException with the given code. A normal
     * return fails the test, and any other exception escapes the test.
     */
    private static void assertFails(ObjectControllerException.Error error, Call call) throws Exception {
        try {
            call.run();
            fail("no error " + error);
        } catch (ObjectControllerException e) {
            assertEquals(error, e.getError());
        }
    }

    /**
     * A functional interface whose method may throw checked exceptions, which lets the lambdas
     * below call client methods that declare them; Runnable would not allow that.
     */
    private interface Call {
        void run() throws Exception;
    }

    @Test
    public void chunkIsCreatedSealedQueriedAndDeleted() throws Exception {
        create("life1");
        // One HEALTHY report from storage server "ss1" at offset 0, with status sequence 1, is
        // enough for the query to place the chunk's first copy there.
        cm.updateBlockStatus(BlockStatusUpdateRequest.newBuilder().addReports(BlockStatusReport.newBuilder().setChunkId("life1")
                .setSsId("ss1").setPartitionId("p1").setOffset(0).setStatusSn(1).setStatus(BlockStatus.HEALTHY)).build(), VARRAY, 1);
        ChunkInfo info = query("life1");
        // A freshly created chunk reports status 0 before it is sealed.
        assertEquals(0, info.getStatus());
        // its copy is on the storage server that reported its block
        assertEquals("ss1", info.getCopies(0).getSegments(0).getSsLocation().getSsId());

        cm.sealChunk(ClientCmMessages.ChunkSealRequest.newBuilder().setChunkId("life1").build(), VARRAY, 1, "test", 0);
        assertEquals(1, query("life1").getStatus());
        // Each of the following calls is made on the sealed chunk. Only the lease extension
        // (SUCCESS), the block-error report (echoing the chunk id) and the maintenance query
        // (SUCCESS) have their results checked; the others must only not throw.
        cm.setChunkStatus(ClientCmMessages.SetChunkStatusRequest.newBuilder().setChunkId("life1").build(), VARRAY, 1);
        assertEquals(ChunkOperationStatus.SUCCESS, cm.extendChunkSealTimeoutLease(ClientCmMessages.ChunkSealLeaseExtendRequest
                .newBuilder().setChunkId("life1").build(), VARRAY, 1).getLeft().getStatus());
        cm.completeClientEcEncode(ClientCmMessages.ClientEcEncodeCompletionRequest.newBuilder().setChunkId("life1").build(), VARRAY);
        assertEquals("life1", cm.reportBlockError(ClientCmMessages.ReportBlockErrorRequest.newBuilder().setChunkId("life1").build(),
                VARRAY, 1, 0).getChunkInfo().getChunkId());
        cm.dtQueryChunk(ClientCmMessages.ChunkDtQueryRequest.newBuilder().setChunkId("life1").build(), VARRAY, 1, 0);
        assertEquals(BlockOperationStatus.SUCCESS, cm.queryMaintenance(MaintenanceQueryRequest.newBuilder().addChunkIds("life1")
                .build(), VARRAY, 1).getStatus());

        cm.deleteChunk(ClientCmMessages.ChunkDeleteRequest.newBuilder().setChunkId("life1").build(), VARRAY, 1);
        // A deleted chunk can still be queried and reports status 2 rather than being missing.
        assertEquals(2, query("life1").getStatus());
        // a seal of a chunk being deleted comes back with that status
        assertEquals(ChunkOperationStatus.ERROR_ALREADY_DELETING, cm.sealChunk(ClientCmMessages.ChunkSealRequest.newBuilder()
                .setChunkId("life1").build(), VARRAY, 1, "test", 0).getStatus());

        // a chunk of another zone, until it is deleted
        cm.insertRemoteChunk(ClientCmMessages.ChunkInsertRemoteRequest.newBuilder().setChunkId("remote1").build(), VARRAY, 1);
        // A remote-inserted chunk reports status 1 at once, with no seal call.
        assertEquals(1, query("remote1").getStatus());
        cm.updateRemoteChunk(ClientCmMessages.ChunkUpdateRemoteRequest.newBuilder().setChunkId("remote1").build(), VARRAY, 1);
        // Unlike the local delete, a remote delete removes the chunk entirely, so the later query
        // of "remote1" fails with ERROR_CHUNK_MANAGER_INTERNAL.
        cm.deleteRemoteChunk(ClientCmMessages.ChunkDeleteRemoteRequest.newBuilder().setChunkId("remote1").build(), VARRAY, 1);

        // a chunk that does not exist
        assertFails(ObjectControllerException.Error.ERROR_CHUNK_MANAGER_INTERNAL, () -> query("remote1"));
    }

    @Test
    public void geoCopyReplicatesAChunkOnce() throws Exception {
        create("geo1");
        // One check request naming only "geo1" is reused after each step, so each count refers to
        // that chunk alone.
        ClientCmMessages.ChunkReplicationCheckRequest check = ClientCmMessages.ChunkReplicationCheckRequest.newBuilder()
                .addChunkIds("geo1").build();
        // A newly created chunk is reported as not replicated.
        assertEquals(Collections.singletonList("geo1"), cm.checkChunkReplication(check, VARRAY, 1).getNotReplicatedList());
        cm.startGeoCopy(ClientCmMessages.StartGeoCopyRequest.newBuilder().setChunkId("geo1").build(), VARRAY, 1);
        cm.commitGeoCopy(ClientCmMessages.CommitGeoCopyRequest.newBuilder().setChunkId("geo1").build(), VARRAY, 1);
        cm.removeGeoCopyEntry(ClientCmMessages.RemoveGeoCopyEntryRequest.newBuilder().setChunkId("geo1").build(), VARRAY, 1);
        // After start, commit and removal of the copy entry the count is 0, so removing the entry
        // does not undo the replication.
        assertEquals(0, cm.checkChunkReplication(check, VARRAY, 1).getNotReplicatedCount());
        // A bootstrap replication of a chunk that is already copied is refused with
        // ERROR_ALREADY_GEO_REPLICATED rather than an exception.
        assertEquals(ChunkOperationStatus.ERROR_ALREADY_GEO_REPLICATED, cm.geoReplicateChunkForBootstrap(
                ClientCmMessages.ChunkGeoReplicateRequest.newBuilder().setChunkId("geo1").build(), VARRAY, 1).getStatus());
        // Deleting the geo copy makes the chunk count as not replicated again, so the count
        // returns to 1.
        cm.deleteGeoCopyChunk(ClientCmMessages.ChunkGeoDeleteRequest.newBuilder().setChunkId("geo1").build(), VARRAY, 1);
        assertEquals(1, cm.checkChunkReplication(check, VARRAY, 1).getNotReplicatedCount());

        // an open chunk, copied in ranges
        create("geo2");
        // The unsealed path runs on a fresh chunk with no seal call: start, heartbeat and range
        // commit each succeed.
        assertEquals(ChunkOperationStatus.SUCCESS, cm.startUnsealedGeoCopy(ClientCmMessages.StartUnsealedGeoCopyRequest
                .newBuilder().setChunkId("geo2").build(), VARRAY, 1).getStatus());
        cm.geoSendHeartBeating(ClientCmMessages.GeoSendHeartBeatingRequest.newBuilder().setChunkId("geo2").build(), VARRAY, 1);
        assertEquals(ChunkOperationStatus.SUCCESS, cm.commitUnsealedGeoCopyRange(ClientCmMessages.CommitUnsealedGeoCopyRangeRequest
                .newBuilder().setChunkId("geo2").build(), VARRAY, 1).getStatus());
        // The same commit request is sent twice: the first returns SUCCESS and the second
        // ERROR_ALREADY_GEO_REPLICATED, so the final commit is accepted only once.
        ClientCmMessages.CommitUnsealedGeoCopyRequest commit = ClientCmMessages.CommitUnsealedGeoCopyRequest.newBuilder()
                .setChunkId("geo2").build();
        assertEquals(ChunkOperationStatus.SUCCESS, cm.commitUnsealedGeoCopy(commit, VARRAY, 1).getStatus());
        assertEquals(ChunkOperationStatus.ERROR_ALREADY_GEO_REPLICATED, cm.commitUnsealedGeoCopy(commit, VARRAY, 1).getStatus());

        // a chunk that does not exist
        assertFails(ObjectControllerException.Error.ERROR_CHUNK_MANAGER_INTERNAL, () -> cm.startGeoCopy(
                ClientCmMessages.StartGeoCopyRequest.newBuilder().setChunkId("geo3").build(), VARRAY, 1));
    }

    @Test
    public void progressIsReadFromTheChunkAndRecordTables() throws Exception {
        create("gc1");
        // The directory key of the chunk table holding "gc1", reused for the progress read and the
        // rebuild-marker call.
        DirectoryKey table = cm.getDirectoryKeyForChunk("gc1", VARRAY, 1);
        // Keeps the value of the last counter named "OPEN", or 0 if there is none. Other tests'
        // chunks may share this table, so only a lower bound of 1 is asserted.
        long open = 0;
        for (ChunkTableProgressCounter counter : cm.getChunkTableProgress(table)) {
            open = counter.getName().equals("OPEN") ? counter.getValue() : open;
        }
        assertTrue(open >= 1);

        // The index key is built from a CHUNK_GC_SCAN_STATUS schema key whose bytes are the chunk
        // id written by OrderedKeyCodec. The cast relies on createIndexKey returning that key
        // class for this type.
        ChunkGcScanStatusIndexKey key = (ChunkGcScanStatusIndexKey) TypeCoder.createIndexKey(SchemaKey.newBuilder()
                .setType(SchemaKeyType.CHUNK_GC_SCAN_STATUS).setKey(OrderedKeyCodec.writer().writeString("gc1").toByteString())
                .build());
        // A progress of 40 is stored under the key and read back by chunk id alone.
        cm.insertChunkGcScanStatus(key, ClientCmMessages.ChunkGcScanStatusValue.newBuilder().setProgress(40).build(), VARRAY, 1);
        assertEquals(40, cm.getChunkGcProgress(ClientCmMessages.GetChunkGcProgressRequest.newBuilder().setChunkId("gc1").build(),
                VARRAY, 1));
        // Entries are listed by the id of the chunk table holding "gc1". The expected entry has
        // only a chunk id and a progress of 40 set, so contains matches only if the stored entry
        // carries no other fields.
        List<ClientCmMessages.ChunkGcScanStatusEntry> tasks = cm.listChunkGcScanStatus(ClientCmMessages
                .ListChunkGcScanStatusRequest.newBuilder().setCtId(cm.getChunkTableIdForChunk(VARRAY, 1, "gc1").toString())
                .build()).getEntriesList();
        assertTrue(tasks.contains(ClientCmMessages.ChunkGcScanStatusEntry.newBuilder().setChunkId("gc1")
                .setValue(ClientCmMessages.ChunkGcScanStatusValue.newBuilder().setProgress(40)).build()));
        cm.putRefTableRebuildTaskMarker(table, ClientCmMessages.PutRebuildRefTableTaskTasksMarkerRequest.newBuilder().build());
        // The heartbeat goes to the local address on the port of the wiring's CommunicationManager
        // bean.
        assertEquals(ChunkOperationStatus.SUCCESS, cm.sendERCAHeartBeatToCM(ClientCmMessages.ERCAHeartBeatRequest.newBuilder()
                .setNodeId("node1").build(), "127.0.0.1", ctx.getBean(CommunicationManager.class).getServerPort()).getStatus());
        // A reconfiguration task is accepted for the chunk table's directory id; the same call is
        // made on RmClient in the ownership test.
        assertEquals(ReconfigStatus.SUCCESS, cm.insertReconfigTask(ReplicationGroupReconfigRequest.newBuilder()
                .setDirectoryId(cm.getChunkTableIdForChunk(VARRAY, 1, "gc1").toString()).build()).getStatus());

        // PR directory 0: the three progress reads are only required not to throw.
        String prTable = directory(DirectoryType.PR_DIRECTORY, 0);
        rm.getReferenceCollectionProgress(ClientRmMessages.GetReferenceCollectionProgressRequest.newBuilder().setPrDtId(prTable)
                .build());
        rm.getJournalConsumptionProgress(ClientRmMessages.GetJournalConsumptionProgressRequest.newBuilder().setPrDtId(prTable)
                .build());
        rm.getBPlusTreeReferenceCollectionProgress(ClientRmMessages.GetBPlusTreeReferenceCollectionProgressRequest.newBuilder()
                .setPrDtId(prTable).build());

        // a chunk that does not exist
        assertFails(ObjectControllerException.Error.ERROR_CHUNK_MANAGER_INTERNAL, () -> cm.getChunkGcProgress(
                ClientCmMessages.GetChunkGcProgressRequest.newBuilder().setChunkId("gc2").build(), VARRAY, 1));
    }

    @Test
    public void journalRegionsAndBPlusTreesOfADirectory() throws Exception {
        // Object directory 1; before any insert, reading the last region for ZONE1 fails.
        String dt = directory(DirectoryType.OBJECT_DIRECTORY, 1);
        // no region yet
        assertFails(ObjectControllerException.Error.ERROR_INTERNAL, () -> rm.getLastJournalRegion(ClientRmMessages
                .LastRegionRequest.newBuilder().setDirectoryId(dt).setZone(ZONE1).build(), VARRAY, 1));
        // A region inserted with no zone set is then found under ZONE1.
        rm.insertRegion(ClientRmMessages.InsertRegionRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1, 0);
        rm.getLastJournalRegion(ClientRmMessages.LastRegionRequest.newBuilder().setDirectoryId(dt).setZone(ZONE1).build(), VARRAY, 1);
        // The update and listing of regions are only required not to throw.
        rm.updateRegions(ClientRmMessages.UpdateRegionsRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1, 0);
        rm.listRegions(ClientRmMessages.ListRegionsRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1, 0);

        // a region of another zone counts for that zone
        String remote = directory(DirectoryType.OBJECT_DIRECTORY, 2);
        // A remote region with sequence 1 in directory 2 under ZONE2 is readable for ZONE2 but not
        // for ZONE1, so the last-region lookup is per zone.
        rm.insertRemoteRegion(ClientRmMessages.InsertRemoteRegionRequest.newBuilder().setRegionKey(ClientRmMessages.RegionKey
                .newBuilder().setDtId(remote).setZone(ZONE2).setSequence(1)).build(), VARRAY, 1, 0);
        rm.getLastJournalRegion(ClientRmMessages.LastRegionRequest.newBuilder().setDirectoryId(remote).setZone(ZONE2).build(),
                VARRAY, 1);
        assertFails(ObjectControllerException.Error.ERROR_INTERNAL, () -> rm.getLastJournalRegion(ClientRmMessages
                .LastRegionRequest.newBuilder().setDirectoryId(remote).setZone(ZONE1).build(), VARRAY, 1));

        // The B+ tree calls and the sync are only required not to throw; the bootstrap query from
        // ZONE1 to ZONE2 must report completion.
        rm.getBPlusTree(ClientRmMessages.GetBPlusTreeRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1, 0);
        rm.listBPlusTree(ClientRmMessages.ListBPlusTreeRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1);
        rm.cleanUpBPlusTrees(ClientRmMessages.CleanUpBPlusTreesRequest.newBuilder().setDirectoryId(dt).setZone(ZONE2).build(),
                VARRAY, 1);
        rm.sync(ClientRmMessages.DTSyncRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1);
        assertTrue(rm.queryDTBootstrapStatus(ClientRmMessages.DirectoryQueryBootstrapStatusRequest.newBuilder().setDirectoryId(dt)
                .setSrcZone(ZONE1).setDstZone(ZONE2).build(), VARRAY).getCompleted());
    }

    @Test
    public void parserMarkersAreReadAfterTheyAreSet() throws Exception {
        // Object directory 3; the B+ tree parser marker read fails until the marker is set.
        String dt = directory(DirectoryType.OBJECT_DIRECTORY, 3);
        // not set yet
        assertFails(ObjectControllerException.Error.ERROR_INTERNAL, () -> rm.getBPlusTreeParserMarker(
                ClientRmMessages.GetBPlusTreeParserMarkerRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1));
        // Once set, the marker reads without error; the journal marker and the remote B-tree
        // marker calls are only required not to throw.
        rm.setBPlusTreeParserMarker(ClientRmMessages.SetBPlusTreeParserMarkerRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1);
        rm.getBPlusTreeParserMarker(ClientRmMessages.GetBPlusTreeParserMarkerRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1);
        rm.setJournalParserMarker(ClientRmMessages.SetJournalParserMarkerRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1);
        rm.getJournalParserMarker(ClientRmMessages.GetJournalParserMarkerRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1);
        rm.insertRemoteBTreeMarker(ClientRmMessages.InsertRemoteBTreeMarkerRequest.newBuilder().setKey(ClientRmMessages
                .RemoteBTreeMarkerKey.newBuilder().setDtId(dt).setZone(ZONE2)).build(), VARRAY, 1, 0);

        // The metering-collector marker is keyed by directory id and collector id, and the same
        // key is inserted and then removed.
        ClientRmMessages.OBBTreeMeteringCollectorMarkerKey marker = ClientRmMessages.OBBTreeMeteringCollectorMarkerKey.newBuilder()
                .setDtId(dt).setCollectorId("collector1").build();
        rm.insertOBBTreeMeteringCollectorMarker(ClientRmMessages.InsertOBBTreeMeteringCollectorMarkerRequest.newBuilder()
                .setKey(marker).build(), VARRAY, 1, 0);
        ClientRmMessages.RemoveOBBTreeMeteringCollectorMarkerRequest remove = ClientRmMessages
                .RemoveOBBTreeMeteringCollectorMarkerRequest.newBuilder().setKey(marker).build();
        rm.removeOBBTreeMeteringCollectorMarker(remove, VARRAY, 1, 0);
        // Removing a marker that is already gone raises ERROR_INTERNAL instead of doing nothing.
        assertFails(ObjectControllerException.Error.ERROR_INTERNAL, () -> rm.removeOBBTreeMeteringCollectorMarker(remove,
                VARRAY, 1, 0));
    }

    @Test
    public void indexRecoveryStartsFromARecoveryPoint() throws Exception {
        // Object directory 4; the recovery tracker for ZONE2 is missing until a recovery point is
        // inserted for that zone.
        String dt = directory(DirectoryType.OBJECT_DIRECTORY, 4);
        // no recovery point yet
        assertFails(ObjectControllerException.Error.ERROR_INTERNAL, () -> rm.getIndexRecoveryTracker(
                ClientRmMessages.GetIndexRecoveryTrackerRequest.newBuilder().setDirectoryId(dt).setZone(ZONE2).build(), VARRAY, 1));
        rm.insertRecoveryPoint(ClientRmMessages.InsertRecoveryPointRequest.newBuilder().setDirectoryId(dt).setZone(ZONE2).build(),
                VARRAY, 1);
        rm.getIndexRecoveryTracker(ClientRmMessages.GetIndexRecoveryTrackerRequest.newBuilder().setDirectoryId(dt).setZone(ZONE2)
                .build(), VARRAY, 1);
        rm.indexRecoveryStateTransition(ClientRmMessages.IndexRecoveryStateTransitionRequest.newBuilder().setDirectoryId(dt)
                .setZone(ZONE2).build(), VARRAY, 1);
        rm.getNextCheckerMarkerPosition(ClientRmMessages.GetNextCheckerMarkerPositionRequest.newBuilder().setDirectoryId(dt).build(),
                VARRAY, 1);

        // The index format version is missing until it is set, then reads without error.
        assertFails(ObjectControllerException.Error.ERROR_INTERNAL, () -> rm.getIndexFormatVersion(
                ClientRmMessages.GetIndexFormatVersionRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1));
        rm.setIndexFormatVersion(ClientRmMessages.SetIndexFormatVersionRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1);
        rm.getIndexFormatVersion(ClientRmMessages.GetIndexFormatVersionRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1);
    }

    @Test
    public void ownershipIsUpdatedOnlyFromTheExpectedOwner() throws Exception {
        // CT directory 5; the directory type is passed as its enum name string in every ownership
        // request.
        String type = DirectoryType.CT_DIRECTORY.name();
        String dt = directory(DirectoryType.CT_DIRECTORY, 5);
        OwnershipInfoRecord record = OwnershipInfoRecord.newBuilder().setDirectoryId(dt).setDirectoryType(type)
                .setOwnerIpAddress("127.0.0.1").setZkEpoch("1").build();
        rm.insertOwnershipInfo(ClientRmMessages.InsertOwnershipInfoRequest.newBuilder().setDirectoryId(dt).setDirectoryType(type)
                .setOwnershipInfo(record).build(), VARRAY, 1);

        // A single builder is reused for new owner "node2" and epoch "2". Expected-owner and
        // expected-epoch values set on it carry over into every later build.
        UpdateOwnershipInfoRequest.Builder update = UpdateOwnershipInfoRequest.newBuilder().setDirectoryId(dt).setDirectoryType(type)
                .setNewOwner("node2").setZkEpoch("2");
        UpdateOwnershipInfoResponse resp = rm.updateOwnershipInfo(update.setExpectedOwner("node3").build(), VARRAY, 1);
        assertFalse(resp.getIsUpdated());
        assertEquals("127.0.0.1", resp.getOwnershipInfo().getOwnerIpAddress());
        // With matching owner and epoch the update is applied, and the record's update sequence
        // becomes 1.
        resp = rm.updateOwnershipInfo(update.setExpectedOwner("127.0.0.1").setExpectedZkEpoch("1").build(), VARRAY, 1);
        assertTrue(resp.getIsUpdated());
        assertEquals(1, resp.getOwnershipInfo().getUpdateSequence());
        assertEquals("node2", rm.getOwnershipInfo(ClientRmMessages.GetOwnershipInfoRequest.newBuilder().setDirectoryId(dt)
                .setDirectoryType(type).build(), VARRAY, 1).getOwnershipInfo().getOwnerIpAddress());
        // Listing by type returns the exact record that the successful update returned.
        assertTrue(rm.getOwnershipInfoForTypes(ClientRmMessages.GetOwnershipInfoForTypesRequest.newBuilder().addType(type).build())
                .getOwnershipInfoList().contains(resp.getOwnershipInfo()));
        assertEquals(ReconfigStatus.SUCCESS, rm.insertReconfigTask(ReplicationGroupReconfigRequest.newBuilder().setDirectoryId(dt)
                .build()).getStatus());

        rm.removeOwnershipInfo(ClientRmMessages.RemoveOwnershipInfoRequest.newBuilder().setDirectoryId(dt).setDirectoryType(type)
                .build(), VARRAY, 1);
        // a removed record needs no update
        assertTrue(rm.updateOwnershipInfo(update.build(), VARRAY, 1).getIsUpdated());
        // an unknown type
        assertFails(ObjectControllerException.Error.ERROR_INTERNAL, () -> rm.getOwnershipInfo(ClientRmMessages
                .GetOwnershipInfoRequest.newBuilder().setDirectoryId(dt).setDirectoryType("NO_SUCH_DIRECTORY").build(), VARRAY, 1));
    }
}
