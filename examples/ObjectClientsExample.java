import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.communicator.impl.CommunicationManager;
import com.emc.storageos.data.object.devicescanner.RepGroupObserver;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryPaxosResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryService.PaxosClientProperties;
import com.emc.storageos.data.object.directoryclient.CmClient;
import com.emc.storageos.data.object.directoryclient.PaxosClientImpl;
import com.emc.storageos.data.object.directoryclient.RmClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwner;
import com.emc.storageos.data.object.ownership.impl.OwnershipInfoRecords.OwnershipInfoRecord;
import com.emc.storageos.data.object.ownership.impl.OwnershipUtil;
import com.emc.storageos.data.object.types.NamespaceIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyBase;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.object.utils.ZoneUUIDManager;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg.ReplicationGroupReconfigRequest;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.db.client.DbClient;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;

import java.net.URI;
import java.nio.file.Files;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * 003's clients on the file service's wiring (conf/fileservice.xml with the stand-ins of
 * stubs/conf/fileservice-cluster.xml), without the NFS ports. Run from the repository root:
 *
 * java -cp target/classes:$(cat cp.txt) examples/ObjectClientsExample.java
 */
public class ObjectClientsExample {
    private static final URI VARRAY = URI.create("urn:storageos:VirtualArray:va1");
    private static final String ZONE1 = "urn:storageos:VirtualDataCenterData:zone1";
    private static final String ZONE2 = "urn:storageos:VirtualDataCenterData:zone2";

    public static void main(String[] args) throws Exception {
        // a data directory of its own, so that each run starts empty and leaves the file service's data alone
        System.setProperty("storageos.db.dir", Files.createTempDirectory("example").toString());
        FileSystemXmlApplicationContext ctx =
                new FileSystemXmlApplicationContext("conf/fileservice.xml", "stubs/conf/fileservice-cluster.xml");
        // the storage side, started as the file service starts it
        int port = ctx.getBean(CommunicationManager.class).startServer();
        ctx.getBean(DbClient.class).start();
        ctx.getBean(ZoneUUIDManager.class).waitInitialized();
        ctx.getBean(StatisticClient.class).start(port);
        ctx.getBean(DirectoryOwner.class).start(port);
        ctx.getBean(ZoneScanner.class).waitInitialized();
        ctx.getBean(RepGroupObserver.class).start();
        int status = 0;
        try {
            chunkLifeCycle(ctx);
            geoCopy(ctx);
            progressQueries(ctx);
            bPlusTreesAndRegions(ctx);
            markers(ctx);
            recovery(ctx);
            ownership(ctx);
            paxosWriteAndRead(ctx);
        } catch (Exception e) {
            e.printStackTrace();
            status = 1;
        } finally {
            ctx.getBean(RepGroupObserver.class).stop();
            ctx.getBean(ZoneScanner.class).stop();
            ctx.getBean(ZoneUUIDManager.class).shutdown();
            ctx.getBean(StatisticClient.class).stop();
            ctx.getBean(DbClient.class).stop();
            ctx.close();
        }
        // the zone scanner's thread sees its stop only when it wakes for its next scan
        System.exit(status);
    }

    /**
     * CmClient: a chunk created, sealed, its status set, queried, then deleted; a chunk of another zone.
     */
    static void chunkLifeCycle(ApplicationContext ctx) throws ObjectControllerException {
        CmClient cm = ctx.getBean(CmClient.class);
        System.out.println("== chunk life cycle");
        System.out.println("createChunk: " + TextFormat.shortDebugString(cm.createChunk(
                ClientCmMessages.ChunkCreateRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY, 1, 0)));
        System.out.println("sealChunk: " + TextFormat.shortDebugString(cm.sealChunk(
                ClientCmMessages.ChunkSealRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY, 1, "example", 0)));
        System.out.println("setChunkStatus: " + TextFormat.shortDebugString(cm.setChunkStatus(
                ClientCmMessages.SetChunkStatusRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY, 1)));
        System.out.println("queryChunk: " + TextFormat.shortDebugString(cm.queryChunk(
                ClientCmMessages.ChunkQueryRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY, 1, 0)));
        System.out.println("extendChunkSealTimeoutLease: " + TextFormat.shortDebugString(cm.extendChunkSealTimeoutLease(
                ClientCmMessages.ChunkSealLeaseExtendRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY, 1).getLeft()));
        System.out.println("completeClientEcEncode: " + TextFormat.shortDebugString(cm.completeClientEcEncode(
                ClientCmMessages.ClientEcEncodeCompletionRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY)));
        System.out.println("reportBlockError: " + TextFormat.shortDebugString(cm.reportBlockError(
                ClientCmMessages.ReportBlockErrorRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY, 1, 0)));
        System.out.println("dtQueryChunk: " + TextFormat.shortDebugString(cm.dtQueryChunk(
                ClientCmMessages.ChunkDtQueryRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY, 1, 0)));
        System.out.println("queryMaintenance: " + TextFormat.shortDebugString(cm.queryMaintenance(
                com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.MaintenanceQueryRequest.newBuilder()
                        .addChunkIds("chunk-a").build(), VARRAY, 1)));
        System.out.println("deleteChunk: " + TextFormat.shortDebugString(cm.deleteChunk(
                ClientCmMessages.ChunkDeleteRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY, 1)));
        System.out.println("queryChunk after delete: " + TextFormat.shortDebugString(cm.queryChunk(
                ClientCmMessages.ChunkQueryRequest.newBuilder().setChunkId("chunk-a").build(), VARRAY, 1, 0)));
        System.out.println("insertRemoteChunk: " + TextFormat.shortDebugString(cm.insertRemoteChunk(
                ClientCmMessages.ChunkInsertRemoteRequest.newBuilder().setChunkId("chunk-r").build(), VARRAY, 1)));
        System.out.println("updateRemoteChunk: " + TextFormat.shortDebugString(cm.updateRemoteChunk(
                ClientCmMessages.ChunkUpdateRemoteRequest.newBuilder().setChunkId("chunk-r").build(), VARRAY, 1)));
        System.out.println("deleteRemoteChunk: " + TextFormat.shortDebugString(cm.deleteRemoteChunk(
                ClientCmMessages.ChunkDeleteRemoteRequest.newBuilder().setChunkId("chunk-r").build(), VARRAY, 1)));
        try {
            cm.queryChunk(ClientCmMessages.ChunkQueryRequest.newBuilder().setChunkId("chunk-r").build(), VARRAY, 1, 0);
        } catch (ObjectControllerException e) {
            System.out.println("queryChunk of a deleted remote chunk: " + e.getError());
        }
    }

    /**
     * CmClient: a sealed chunk copied to another zone, and an open one copied in ranges.
     */
    static void geoCopy(ApplicationContext ctx) throws ObjectControllerException {
        CmClient cm = ctx.getBean(CmClient.class);
        System.out.println("== geo copy");
        cm.createChunk(ClientCmMessages.ChunkCreateRequest.newBuilder().setChunkId("chunk-g").build(), VARRAY, 1, 0);
        ClientCmMessages.ChunkReplicationCheckRequest check = ClientCmMessages.ChunkReplicationCheckRequest.newBuilder()
                .addChunkIds("chunk-g").build();
        System.out.println("checkChunkReplication: " + TextFormat.shortDebugString(cm.checkChunkReplication(check, VARRAY, 1)));
        System.out.println("startGeoCopy: " + TextFormat.shortDebugString(cm.startGeoCopy(
                ClientCmMessages.StartGeoCopyRequest.newBuilder().setChunkId("chunk-g").build(), VARRAY, 1)));
        cm.commitGeoCopy(ClientCmMessages.CommitGeoCopyRequest.newBuilder().setChunkId("chunk-g").build(), VARRAY, 1);
        System.out.println("commitGeoCopy: done");
        cm.removeGeoCopyEntry(ClientCmMessages.RemoveGeoCopyEntryRequest.newBuilder().setChunkId("chunk-g").build(), VARRAY, 1);
        System.out.println("removeGeoCopyEntry: done");
        System.out.println("checkChunkReplication: " + TextFormat.shortDebugString(cm.checkChunkReplication(check, VARRAY, 1)));
        System.out.println("geoReplicateChunkForBootstrap: " + TextFormat.shortDebugString(cm.geoReplicateChunkForBootstrap(
                ClientCmMessages.ChunkGeoReplicateRequest.newBuilder().setChunkId("chunk-g").build(), VARRAY, 1)));
        cm.deleteGeoCopyChunk(ClientCmMessages.ChunkGeoDeleteRequest.newBuilder().setChunkId("chunk-g").build(), VARRAY, 1);
        System.out.println("deleteGeoCopyChunk: done");

        cm.createChunk(ClientCmMessages.ChunkCreateRequest.newBuilder().setChunkId("chunk-u").build(), VARRAY, 1, 0);
        System.out.println("startUnsealedGeoCopy: " + TextFormat.shortDebugString(cm.startUnsealedGeoCopy(
                ClientCmMessages.StartUnsealedGeoCopyRequest.newBuilder().setChunkId("chunk-u").build(), VARRAY, 1)));
        System.out.println("geoSendHeartBeating: " + TextFormat.shortDebugString(cm.geoSendHeartBeating(
                ClientCmMessages.GeoSendHeartBeatingRequest.newBuilder().setChunkId("chunk-u").build(), VARRAY, 1)));
        System.out.println("commitUnsealedGeoCopyRange: " + TextFormat.shortDebugString(cm.commitUnsealedGeoCopyRange(
                ClientCmMessages.CommitUnsealedGeoCopyRangeRequest.newBuilder().setChunkId("chunk-u").build(), VARRAY, 1)));
        System.out.println("commitUnsealedGeoCopy: " + TextFormat.shortDebugString(cm.commitUnsealedGeoCopy(
                ClientCmMessages.CommitUnsealedGeoCopyRequest.newBuilder().setChunkId("chunk-u").build(), VARRAY, 1)));
    }

    /**
     * CmClient and RmClient: progress of the chunk tables and of the record tables.
     */
    static void progressQueries(ApplicationContext ctx) throws ObjectControllerException {
        CmClient cm = ctx.getBean(CmClient.class);
        RmClient rm = ctx.getBean(RmClient.class);
        System.out.println("== progress queries");
        cm.createChunk(ClientCmMessages.ChunkCreateRequest.newBuilder().setChunkId("chunk-p").build(), VARRAY, 1, 0);
        DirectoryKey table = cm.getDirectoryKeyForChunk("chunk-p", VARRAY, 1);
        URI tableId = cm.getChunkTableIdForChunk(VARRAY, 1, "chunk-p");
        System.out.println("getChunkTableProgress: " + cm.getChunkTableProgress(table).stream()
                .map(TextFormat::shortDebugString).collect(java.util.stream.Collectors.toList()));
        System.out.println("getChunkGcProgress: " + cm.getChunkGcProgress(
                ClientCmMessages.GetChunkGcProgressRequest.newBuilder().setChunkId("chunk-p").build(), VARRAY, 1));
        System.out.println("listChunkGcScanStatus: " + TextFormat.shortDebugString(cm.listChunkGcScanStatus(
                ClientCmMessages.ListChunkGcScanStatusRequest.newBuilder().setCtId(tableId.toString()).setMaxKeys(10).build())));
        cm.putRefTableRebuildTaskMarker(table, ClientCmMessages.PutRebuildRefTableTaskTasksMarkerRequest.newBuilder().build());
        System.out.println("putRefTableRebuildTaskMarker: done");
        System.out.println("sendERCAHeartBeatToCM: " + TextFormat.shortDebugString(cm.sendERCAHeartBeatToCM(
                ClientCmMessages.ERCAHeartBeatRequest.newBuilder().setNodeId("node1").build(), "127.0.0.1",
                ctx.getBean(CommunicationManager.class).getServerPort())));
        System.out.println("insertReconfigTask (chunk manager): " + TextFormat.shortDebugString(cm.insertReconfigTask(
                ReplicationGroupReconfigRequest.newBuilder().setDirectoryId(tableId.toString()).build())));

        String prTable = OwnershipUtil.getDirectoryId(VARRAY, DirectoryType.PR_DIRECTORY, 0, 1).toString();
        System.out.println("getReferenceCollectionProgress: " + TextFormat.shortDebugString(rm.getReferenceCollectionProgress(
                ClientRmMessages.GetReferenceCollectionProgressRequest.newBuilder().setPrDtId(prTable).build())));
        System.out.println("getJournalConsumptionProgress: " + TextFormat.shortDebugString(rm.getJournalConsumptionProgress(
                ClientRmMessages.GetJournalConsumptionProgressRequest.newBuilder().setPrDtId(prTable).build())));
        System.out.println("getBPlusTreeReferenceCollectionProgress: " + TextFormat.shortDebugString(
                rm.getBPlusTreeReferenceCollectionProgress(ClientRmMessages.GetBPlusTreeReferenceCollectionProgressRequest
                        .newBuilder().setPrDtId(prTable).build())));
    }

    /**
     * RmClient: the journal regions and B+trees of a directory table.
     */
    static void bPlusTreesAndRegions(ApplicationContext ctx) throws ObjectControllerException {
        RmClient rm = ctx.getBean(RmClient.class);
        System.out.println("== B+trees and regions");
        String dt = OwnershipUtil.getDirectoryId(VARRAY, DirectoryType.OBJECT_DIRECTORY, 1, 1).toString();
        System.out.println("insertRegion: " + TextFormat.shortDebugString(rm.insertRegion(
                ClientRmMessages.InsertRegionRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1, 0)));
        System.out.println("insertRemoteRegion: " + TextFormat.shortDebugString(rm.insertRemoteRegion(
                ClientRmMessages.InsertRemoteRegionRequest.newBuilder().setRegionKey(ClientRmMessages.RegionKey.newBuilder()
                        .setDtId(dt).setZone(ZONE2).setSequence(1)).build(), VARRAY, 1, 0)));
        System.out.println("updateRegions: " + TextFormat.shortDebugString(rm.updateRegions(
                ClientRmMessages.UpdateRegionsRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1, 0)));
        System.out.println("listRegions: " + TextFormat.shortDebugString(rm.listRegions(
                ClientRmMessages.ListRegionsRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1, 0)));
        System.out.println("getLastJournalRegion: " + TextFormat.shortDebugString(rm.getLastJournalRegion(
                ClientRmMessages.LastRegionRequest.newBuilder().setDirectoryId(dt).setZone(ZONE2).build(), VARRAY, 1)));
        System.out.println("getBPlusTree: " + TextFormat.shortDebugString(rm.getBPlusTree(
                ClientRmMessages.GetBPlusTreeRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1, 0)));
        System.out.println("listBPlusTree: " + TextFormat.shortDebugString(rm.listBPlusTree(
                ClientRmMessages.ListBPlusTreeRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1)));
        System.out.println("cleanUpBPlusTrees: " + TextFormat.shortDebugString(rm.cleanUpBPlusTrees(
                ClientRmMessages.CleanUpBPlusTreesRequest.newBuilder().setDirectoryId(dt).setZone(ZONE2).build(), VARRAY, 1)));
        System.out.println("sync: " + TextFormat.shortDebugString(rm.sync(
                ClientRmMessages.DTSyncRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1)));
        System.out.println("queryDTBootstrapStatus: " + TextFormat.shortDebugString(rm.queryDTBootstrapStatus(
                ClientRmMessages.DirectoryQueryBootstrapStatusRequest.newBuilder().setDirectoryId(dt).setSrcZone(ZONE1)
                        .setDstZone(ZONE2).build(), VARRAY)));
    }

    /**
     * RmClient: parser markers set, then read; B+tree markers inserted and removed.
     */
    static void markers(ApplicationContext ctx) throws ObjectControllerException {
        RmClient rm = ctx.getBean(RmClient.class);
        System.out.println("== markers");
        String dt = OwnershipUtil.getDirectoryId(VARRAY, DirectoryType.OBJECT_DIRECTORY, 3, 1).toString();
        try {
            rm.getBPlusTreeParserMarker(ClientRmMessages.GetBPlusTreeParserMarkerRequest.newBuilder().setDirectoryId(dt).build(),
                    VARRAY, 1);
        } catch (ObjectControllerException e) {
            System.out.println("getBPlusTreeParserMarker before it is set: " + e.getError());
        }
        System.out.println("setBPlusTreeParserMarker: " + TextFormat.shortDebugString(rm.setBPlusTreeParserMarker(
                ClientRmMessages.SetBPlusTreeParserMarkerRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1)));
        System.out.println("getBPlusTreeParserMarker: " + TextFormat.shortDebugString(rm.getBPlusTreeParserMarker(
                ClientRmMessages.GetBPlusTreeParserMarkerRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1)));
        System.out.println("setJournalParserMarker: " + TextFormat.shortDebugString(rm.setJournalParserMarker(
                ClientRmMessages.SetJournalParserMarkerRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1)));
        System.out.println("getJournalParserMarker: " + TextFormat.shortDebugString(rm.getJournalParserMarker(
                ClientRmMessages.GetJournalParserMarkerRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1)));
        System.out.println("insertRemoteBTreeMarker: " + TextFormat.shortDebugString(rm.insertRemoteBTreeMarker(
                ClientRmMessages.InsertRemoteBTreeMarkerRequest.newBuilder().setKey(ClientRmMessages.RemoteBTreeMarkerKey
                        .newBuilder().setDtId(dt).setZone(ZONE2)).build(), VARRAY, 1, 0)));
        ClientRmMessages.OBBTreeMeteringCollectorMarkerKey marker = ClientRmMessages.OBBTreeMeteringCollectorMarkerKey.newBuilder()
                .setDtId(dt).setCollectorId("collector1").build();
        System.out.println("insertOBBTreeMeteringCollectorMarker: " + TextFormat.shortDebugString(
                rm.insertOBBTreeMeteringCollectorMarker(ClientRmMessages.InsertOBBTreeMeteringCollectorMarkerRequest.newBuilder()
                        .setKey(marker).build(), VARRAY, 1, 0)));
        System.out.println("removeOBBTreeMeteringCollectorMarker: " + TextFormat.shortDebugString(
                rm.removeOBBTreeMeteringCollectorMarker(ClientRmMessages.RemoveOBBTreeMeteringCollectorMarkerRequest.newBuilder()
                        .setKey(marker).build(), VARRAY, 1, 0)));
    }

    /**
     * RmClient: a recovery point inserted, then the tracker read; the index format version set, then read.
     */
    static void recovery(ApplicationContext ctx) throws ObjectControllerException {
        RmClient rm = ctx.getBean(RmClient.class);
        System.out.println("== recovery");
        String dt = OwnershipUtil.getDirectoryId(VARRAY, DirectoryType.OBJECT_DIRECTORY, 4, 1).toString();
        System.out.println("insertRecoveryPoint: " + TextFormat.shortDebugString(rm.insertRecoveryPoint(
                ClientRmMessages.InsertRecoveryPointRequest.newBuilder().setDirectoryId(dt).setZone(ZONE2).build(), VARRAY, 1)));
        System.out.println("getIndexRecoveryTracker: " + TextFormat.shortDebugString(rm.getIndexRecoveryTracker(
                ClientRmMessages.GetIndexRecoveryTrackerRequest.newBuilder().setDirectoryId(dt).setZone(ZONE2).build(), VARRAY, 1)));
        System.out.println("indexRecoveryStateTransition: " + TextFormat.shortDebugString(rm.indexRecoveryStateTransition(
                ClientRmMessages.IndexRecoveryStateTransitionRequest.newBuilder().setDirectoryId(dt).setZone(ZONE2).build(),
                VARRAY, 1)));
        System.out.println("getNextCheckerMarkerPosition: " + TextFormat.shortDebugString(rm.getNextCheckerMarkerPosition(
                ClientRmMessages.GetNextCheckerMarkerPositionRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1)));
        System.out.println("setIndexFormatVersion: " + TextFormat.shortDebugString(rm.setIndexFormatVersion(
                ClientRmMessages.SetIndexFormatVersionRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1)));
        System.out.println("getIndexFormatVersion: " + TextFormat.shortDebugString(rm.getIndexFormatVersion(
                ClientRmMessages.GetIndexFormatVersionRequest.newBuilder().setDirectoryId(dt).build(), VARRAY, 1)));
    }

    /**
     * RmClient: the ownership record of a chunk table inserted, updated from its owner, listed by type,
     * removed.
     */
    static void ownership(ApplicationContext ctx) throws ObjectControllerException {
        RmClient rm = ctx.getBean(RmClient.class);
        System.out.println("== ownership");
        String type = DirectoryType.CT_DIRECTORY.name();
        String dt = OwnershipUtil.getDirectoryId(VARRAY, DirectoryType.CT_DIRECTORY, 5, 1).toString();
        System.out.println("insertOwnershipInfo: " + TextFormat.shortDebugString(rm.insertOwnershipInfo(
                ClientRmMessages.InsertOwnershipInfoRequest.newBuilder().setDirectoryId(dt).setDirectoryType(type)
                        .setOwnershipInfo(OwnershipInfoRecord.newBuilder().setDirectoryId(dt).setDirectoryType(type)
                                .setOwnerIpAddress("127.0.0.1").setZkEpoch("1")).build(), VARRAY, 1)));
        System.out.println("updateOwnershipInfo: " + TextFormat.shortDebugString(rm.updateOwnershipInfo(
                ClientRmMessages.UpdateOwnershipInfoRequest.newBuilder().setDirectoryId(dt).setDirectoryType(type)
                        .setExpectedOwner("127.0.0.1").setExpectedZkEpoch("1").setNewOwner("node2").setZkEpoch("2").build(),
                VARRAY, 1)));
        System.out.println("getOwnershipInfoForTypes: " + TextFormat.shortDebugString(rm.getOwnershipInfoForTypes(
                ClientRmMessages.GetOwnershipInfoForTypesRequest.newBuilder().addType(type).build())));
        System.out.println("insertReconfigTask (record manager): " + TextFormat.shortDebugString(rm.insertReconfigTask(
                ReplicationGroupReconfigRequest.newBuilder().setDirectoryId(dt).build())));
        System.out.println("removeOwnershipInfo: " + TextFormat.shortDebugString(rm.removeOwnershipInfo(
                ClientRmMessages.RemoveOwnershipInfoRequest.newBuilder().setDirectoryId(dt).setDirectoryType(type).build(),
                VARRAY, 1)));
        try {
            rm.getOwnershipInfo(ClientRmMessages.GetOwnershipInfoRequest.newBuilder().setDirectoryId(dt).setDirectoryType(type)
                    .build(), VARRAY, 1);
        } catch (ObjectControllerException e) {
            System.out.println("getOwnershipInfo after remove: " + e.getError());
        }
    }

    /**
     * The paxos client's steps are the engine's own (protected): this subclass, wired by the context as the
     * file service's PaxosClientImpl is, takes them on this zone.
     */
    static class ZonePaxos extends PaxosClientImpl {
        ZonePaxos(PaxosClientProperties properties) {
            super(properties);
        }

        DirectoryPaxosResponse step(String requestType, SchemaKeyBase key, ByteString payload) throws ObjectControllerException {
            String zone = getLocalTarget().toString();
            URI cos = getCosForRG(RepGroupHelper.SYSTEM_RG_ID, zone);
            return sendPaxosRequest(zone, payload, RepGroupHelper.SYSTEM_RG_ID, cos, 0, key.getSchemaKey(), requestType, false,
                    "example-" + requestType);
        }
    }

    /**
     * Paxos: a bucket record committed under its key in the system replication group on this one zone, then read back.
     */
    static void paxosWriteAndRead(FileSystemXmlApplicationContext ctx) throws Exception {
        ZonePaxos paxos = new ZonePaxos(ctx.getAutowireCapableBeanFactory().createBean(PaxosClientProperties.class));
        ctx.getAutowireCapableBeanFactory().autowireBean(paxos);
        SchemaKeyBase key = NamespaceIndexKey.createIndexKey("ns1.paxosbucket");
        BucketInfo bucket = BucketInfo.newBuilder().setId("ns1.paxosbucket").setNamespace("ns1").setName("paxosbucket")
                .setOwner("nfsuser").build();
        DirectoryPaxosResponse commit = paxos.step("commit", key,
                DirectoryRecordsHandler.constructInsertKVRequest(key.getSchemaKey(), bucket.toByteString(), true).toByteString());
        DirectoryPaxosResponse read = paxos.step("read", key,
                DirectoryRecordsHandler.constructGetKVRequest(key.getSchemaKey()).toByteString());
        BucketInfo back = BucketInfo.parseFrom(read.getPayload());
        System.out.println("paxos: commit " + commit.getStatus() + ", read " + read.getStatus() + ": bucket " + back.getId()
                + " owner " + back.getOwner());
    }
}
