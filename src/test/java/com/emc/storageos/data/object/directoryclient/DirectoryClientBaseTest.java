/*
 * Starts two Spring-wired nodes on loopback once for the whole class. The owner node opens its
 * transport server and starts its directory owner on that port. The other node is pointed at that
 * port through object.DirectoryOwnerIp and object.DirectoryOwnerPort, so requests from its client
 * cross TCP. Tests write, read, page through and remove keys from either side with the put, get
 * and listAll helpers, which fix the virtual array to COS and the level to 0. The contexts and
 * clients are static and shared by every test, so keys written by one test stay in the tables for
 * the others. The timeout test builds a third node of its own, aimed at a port where nothing
 * listens.
 */
package com.emc.storageos.data.object.directoryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.communicator.impl.CommunicationManager;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryKVEntry;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperationStatus;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.DirectoryListResult;
import com.emc.storageos.data.object.impl.TaskScheduler;
import com.emc.storageos.data.object.impl.file.directoryTable.InMemoryDirectoryTableOperations;
import com.emc.storageos.data.object.impl.file.directoryTable.InMemoryDirectoryTableRequestProcessor;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.coordinator.client.service.CoordinatorClient;
import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.StartDtDeletionResponse;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwner;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnerRequestProcessor;
import com.emc.storageos.data.object.ownership.impl.OwnershipUtil;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipConfigHelper;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecord;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.types.MTTableKey;
import com.emc.storageos.data.object.types.NamespaceIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.protocol.StorageProcessPortsConfig;
import com.google.protobuf.ByteString;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Directory-table key/value jobs through DirectoryClientBase, RoutingClientBase, the ownership
 * map and the transport: an owner node serves every table from the in-memory table engine, and a
 * second node, with a transport of its own, reaches it over loopback TCP.
 */
public class DirectoryClientBaseTest {
    /**
     * Virtual array under which all helper calls route. The deletion test uses a separate URI so
     * that deleting its tables leaves the tables under COS in place.
     */
    private static final URI COS = URI.create("urn:storageos:VirtualArray:test-varray");
    /**
     * Level passed by every helper and by the direct removeKV and listKV calls in this class.
     */
    private static final int LEVEL = 0;

    /**
     * Both contexts live for the whole class and are closed in stopNodes.
     */
    private static AnnotationConfigApplicationContext ownerNode;
    private static AnnotationConfigApplicationContext otherNode;
    /**
     * ownerClient reaches the owner's tables in the same JVM. remoteClient goes through
     * otherNode's transport to the owner's port.
     */
    private static DirectoryClientBase ownerClient;
    private static DirectoryClientBase remoteClient;

    @BeforeClass
    public static void startNodes() throws Exception {
        // The owner node gets no owner address among its properties, unlike the other node.
        ownerNode = node(new Properties());
        // startServer returns the listening port. That port is needed both to start the owner and
        // to point the other node at it, so the owner must be started after this call.
        int ownerPort = ownerNode.getBean(CommunicationManager.class).startServer();
        ownerNode.getBean(DirectoryOwner.class).start(ownerPort);
        ownerClient = new DirectoryClientBase(ownerNode.getBean(RoutingClientBase.class));

        // The other node learns where the owner is from these two properties, which node() merges
        // over its defaults.
        Properties owner = new Properties();
        owner.setProperty("object.DirectoryOwnerIp", "127.0.0.1");
        owner.setProperty("object.DirectoryOwnerPort", String.valueOf(ownerPort));
        otherNode = node(owner);
        // The other node runs a server too. Its listen port goes into hand-built requests as the
        // reply port, as the deletion test shows.
        otherNode.getBean(CommunicationManager.class).startServer();
        // Wraps the other node's routing client, so every call through remoteClient is sent to the
        // configured owner address.
        remoteClient = new DirectoryClientBase(otherNode.getBean(RoutingClientBase.class));
    }

    @AfterClass
    public static void stopNodes() {
        // Closed in the reverse order of starting, so the node that sends requests stops before
        // the owner it sends to.
        otherNode.close();
        ownerNode.close();
    }

    /**
     * The beans of one node, wired by Spring as the programs wire them.
     */
    private static AnnotationConfigApplicationContext node(Properties extra) {
        // Defaults shared by every node. extra is applied last with putAll, so its keys override
        // these; the timeout test uses this to lower RequestTimeoutMilliSeconds from 10000 to
        // 1000.
        Properties props = new Properties();
        props.setProperty("object.NodeIp", "127.0.0.1");
        props.setProperty("object.CommunicatorTimeoutMillis", "5000");
        // The retry delay of 100 ms sets how often an unreachable owner is tried again before the
        // request timeout runs out.
        props.setProperty("object.CommunicatorRetryDelayMillis", "100");
        props.setProperty("object.MinimumCommunicatorFailureRateForFailover", "0.5");
        props.setProperty("object.MinimumNumOfConsecutiveCommunicatorCreationFailuresForFailover", "10");
        props.setProperty("object.RequestTimeoutMilliSeconds", "10000");
        // Four tables per virtual array and type. The deletion test expects exactly this count in
        // the ownership map before the deletion and after the re-creation.
        props.setProperty("object.NumDirectoriesPerCoS", "4");
        for (String port : new String[] { "BlobPort", "ResourcePort", "MeteringPort", "CmPort", "SsmPort", "RmPort", "EventPort",
                "ProvisionPort", "GeoDataPort", "GeoCmdPort" }) {
            props.setProperty("object." + port, "0");
        }
        props.putAll(extra);

        // Beans are registered one by one and wired by Spring on refresh, so one context makes one
        // node.
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        ctx.registerBean("objectProperties", Properties.class, () -> props);
        ctx.registerBean(DirectoryOwnershipConfigHelper.class);
        ctx.registerBean(DirectoryKeyHandler.class);
        ctx.registerBean(DirectoryOwnershipRecordMap.class);
        ctx.registerBean(DirectoryOwner.class);
        ctx.registerBean(CommunicationManager.class);
        ctx.registerBean(TaskScheduler.class);
        ctx.registerBean(RoutingClientProperties.class);
        ctx.registerBean(StorageProcessPortsConfig.class);
        ctx.registerBean(RoutingClientBase.class);
        ctx.registerBean(InMemoryDirectoryTableRequestProcessor.class);
        ctx.registerBean(DirectoryOwnerRequestProcessor.class);
        ctx.registerBean(CoordinatorClient.class);
        // refresh builds the singletons. The setters below run after it because they need the
        // built beans.
        ctx.refresh();
        // Each node's owner gets a fresh in-memory table engine, so two nodes share data only
        // through the transport.
        ctx.getBean(DirectoryOwner.class).setDefaultDirectoryOperations(new InMemoryDirectoryTableOperations());
        ctx.getBean(DirectoryOwner.class).setCoordinator(ctx.getBean(CoordinatorClient.class));
        // Both request processors are handed to this node's transport, so it can serve the table
        // requests and the table creation and deletion requests that the tests send.
        ctx.getBean(CommunicationManager.class).setRequestProcessor(ctx.getBean(InMemoryDirectoryTableRequestProcessor.class));
        ctx.getBean(CommunicationManager.class).setRequestProcessor(ctx.getBean(DirectoryOwnerRequestProcessor.class));
        return ctx;
    }

    /**
     * Encodes as UTF-8, matching toStringUtf8 in get and listAll, so a value reads back as the
     * same string it was written as.
     */
    private static ByteString bytes(String s) {
        return ByteString.copyFromUtf8(s);
    }

    /**
     * Builds an insert request with its flag set to true and sends it under COS at level 0 with a
     * null last argument. singleOwner is passed through to the client; the listing test with false
     * checks that keys end up in more than one table.
     */
    private static void put(DirectoryClientBase client, SchemaKey key, String value, boolean singleOwner) throws Exception {
        client.insertKV(DirectoryRecordsHandler.constructInsertKVRequest(key, bytes(value), true), COS, singleOwner, LEVEL, null);
    }

    /**
     * Returns the stored value decoded as UTF-8. A missing key surfaces as an
     * ObjectControllerException with ERROR_KEY_NOT_FOUND rather than as a null, as the first test
     * checks.
     */
    private static String get(DirectoryClientBase client, SchemaKey key, boolean singleOwner) throws Exception {
        return client.getKV(DirectoryRecordsHandler.constructGetKVRequest(key), COS, singleOwner, LEVEL, null)
                .getEntry().getValue().toStringUtf8();
    }

    /**
     * Every page of a listing, each listed from the token of the page before.
     */
    private static List<String> listAll(DirectoryClientBase client, SchemaKey prefix, int pageSize, boolean singleOwner,
            List<Integer> pageSizes) throws Exception {
        // Collects the values of every page in order. Each page's entry count goes into pageSizes;
        // for example, five keys with page size 2 give 2, 2 and 1.
        List<String> values = new ArrayList<>();
        // A null token asks for the first page.
        SchemaKey token = null;
        do {
            DirectoryListResult page = client.listKV(DirectoryRecordsHandler.constructListKVRequest(prefix, token, pageSize, null),
                    COS, singleOwner, LEVEL, null);
            pageSizes.add(page.entryList.size());
            for (DirectoryKVEntry entry : page.entryList) {
                values.add(entry.getValue().toStringUtf8());
            }
            // The next request resumes from this token. The loop ends only when a page returns a
            // null token, so the last page must return null or the loop never stops.
            token = page.schemaToken;
        } while (token != null);
        return values;
    }

    @Test
    public void putGetPageAndRemoveAKeyOverTheTransport() throws Exception {
        // Bandwidth key for node-a with version 7.
        SchemaKey key = MTTableKey.createBandwidthKey("node-a", 7).getSchemaKey();
        // Written through remoteClient, so the insert crosses TCP to the owner node before the
        // owner reads it in-process.
        put(remoteClient, key, "seven", true);
        // written over TCP by the other node, read in-process on the owner
        assertEquals("seven", get(ownerClient, key, true));

        // Versions go in out of order. The expected listing places 7 before 256 and 300, so the
        // keys sort by version number: as text, "256" and "300" would come before "7".
        for (long version : new long[] { 300, 2, 256, 1 }) {
            put(ownerClient, MTTableKey.createBandwidthKey("node-a", version).getSchemaKey(), "v" + version, true);
        }
        // A node-b key of the same kind, which the node-a prefix must leave out of the listing.
        put(ownerClient, MTTableKey.createBandwidthKey("node-b", 5).getSchemaKey(), "other node", true);

        List<Integer> pageSizes = new ArrayList<>();
        // Five node-a entries with page size 2 come back as pages of 2, 2 and 1.
        List<String> listed = listAll(remoteClient, MTTableKey.createBandwidthListPrefix("node-a").getSchemaKey(), 2, true, pageSizes);
        assertEquals(java.util.Arrays.asList("v1", "v2", "seven", "v256", "v300"), listed);
        assertEquals(java.util.Arrays.asList(2, 2, 1), pageSizes);

        // Removed through the remote node; a read afterwards must fail as not found.
        remoteClient.removeKV(DirectoryRecordsHandler.constructRemoveKVRequest(key), COS, true, LEVEL, null);
        try {
            get(remoteClient, key, true);
            fail("removed key still found");
        } catch (ObjectControllerException e) {
            assertEquals(ObjectControllerException.Error.ERROR_KEY_NOT_FOUND, e.getError());
        }
        try {
            // A second removal of the same key fails with the controller error that
            // convertToControllerError maps from the directory status ERROR_KEY_NOT_FOUND.
            remoteClient.removeKV(DirectoryRecordsHandler.constructRemoveKVRequest(key), COS, true, LEVEL, null);
            fail("removed a missing key");
        } catch (ObjectControllerException e) {
            assertEquals(DirectoryRecordsHandler.convertToControllerError(DirectoryOperationStatus.ERROR_KEY_NOT_FOUND), e.getError());
        }
    }

    @Test
    public void aListingSpreadOverSeveralTablesIsMergedInKeyOrderPageByPage() throws Exception {
        List<String> expected = new ArrayList<>();
        // Keys go in from 9 down to 0, alternating between clients: even i through the owner and
        // odd i through the remote node. Both sides write, and the insertion order differs from
        // key order.
        for (int i = 9; i >= 0; i--) {
            put(i % 2 == 0 ? ownerClient : remoteClient, NamespaceIndexKey.createIndexKey("spread-" + i).getSchemaKey(), "n" + i, false);
        }
        for (int i = 0; i < 10; i++) {
            expected.add("n" + i);
        }
        // "sprea" is shorter than the spread- prefix, so it must not appear in the listing.
        put(ownerClient, NamespaceIndexKey.createIndexKey("sprea").getSchemaKey(), "outside the prefix", false);

        // Counts the owner's resource tables for COS that hold any spread- key, listing each table
        // directly. More than one shows that a false singleOwner spreads keys over tables.
        int tablesHoldingKeys = 0;
        for (DirectoryOwnershipRecord record : ownerNode.getBean(DirectoryOwnershipRecordMap.class)
                .getAllDirectoriesOfTypeByCos(COS, DirectoryType.RESOURCE_DIRECTORY).values()) {
            DirectoryTableInterface table = record.getDirectoryTable().getDirectoryTable();
            if (!table.list(NamespaceIndexKey.createIndexKey("spread-"), 0).entryList.isEmpty()) {
                tablesHoldingKeys++;
            }
        }
        assertTrue("keys in " + tablesHoldingKeys + " table(s)", tablesHoldingKeys > 1);

        List<Integer> pageSizes = new ArrayList<>();
        // Ten keys with page size 4 come back as pages of 4, 4 and 2, merged across tables in key
        // order.
        assertEquals(expected, listAll(remoteClient, NamespaceIndexKey.createIndexKey("spread-").getSchemaKey(), 4, false, pageSizes));
        assertEquals(java.util.Arrays.asList(4, 4, 2), pageSizes);

        // spread-3 is removed through the remote node. The later listing from the owner side must
        // then skip n3, leaving nine values.
        SchemaKey missing = NamespaceIndexKey.createIndexKey("spread-3").getSchemaKey();
        remoteClient.removeKV(DirectoryRecordsHandler.constructRemoveKVRequest(missing), COS, false, LEVEL, null);
        expected.remove("n3");
        // The same listing from the owner side, with page size 0.
        assertEquals(expected, listAll(ownerClient, NamespaceIndexKey.createIndexKey("spread-").getSchemaKey(), 0, false,
                new ArrayList<Integer>()));
        // One request with page size 100 covers all nine remaining keys, so it returns no token.
        assertNull(ownerClient.listKV(DirectoryRecordsHandler.constructListKVRequest(
                NamespaceIndexKey.createIndexKey("spread-").getSchemaKey(), null, 100, null), COS, false, LEVEL, null).schemaToken);
    }

    @Test
    public void tablesDeletedByTheirOwnerStayGoneUntilCreatedAgain() throws Exception {
        // A virtual array used only by this test, so deleting its tables does not touch the tables
        // the other tests use under COS.
        URI cos = URI.create("urn:storageos:VirtualArray:deleted-varray");
        DirectoryOwnershipRecordMap ownerMap = ownerNode.getBean(DirectoryOwnershipRecordMap.class);
        CoordinatorClient coordinator = ownerNode.getBean(CoordinatorClient.class);
        // Written under COS, not cos, and read back after the deletion to show that the deletion
        // stays within its own virtual array and type.
        put(ownerClient, MTTableKey.createAggregateKey(1).getSchemaKey(), "before", true);
        // Before the deletion, the map holds four event tables for cos and the coordinator reports
        // creation as complete.
        assertEquals(4, ownerMap.getAllDirectoriesOfTypeByCos(cos, DirectoryType.EVENT_DIRECTORY).size());
        assertTrue(OwnershipUtil.checkCreationCompletion(coordinator, DirectoryType.EVENT_DIRECTORY, cos, 0, 1));

        // The deletion request is built by hand and sent from the other node's routing client to
        // the owner's port. It carries a fresh request id, the virtual array, the type and the
        // other node's listen port.
        RoutingClientBase otherRouting = otherNode.getBean(RoutingClientBase.class);
        int ownerPort = ownerNode.getBean(CommunicationManager.class).getServerPort();
        FileOperationsPayload reply = otherRouting.sendAndWaitForResponse("127.0.0.1", ownerPort,
                FileOperationsPayloadsHandler.constructFileOperationsPayload(CommandType.REQUEST_START_DT_DELETION,
                        otherRouting.generateRequestId(), cos.toString(), DirectoryType.EVENT_DIRECTORY.name(), 0, 0,
                        DirectoryRecordsHandler.constructStartDtDeletionRequest(cos.toString(), false, 1, 1).toByteString(),
                        otherRouting.getListenPort()));
        // The reply payload parses as a StartDtDeletionResponse, which must report SUCCESS.
        assertEquals(DirectoryOperationStatus.SUCCESS, StartDtDeletionResponse.parseFrom(reply.getPayload()).getStatus());
        // After the deletion, the owner's map holds no event tables for cos and the coordinator no
        // longer reports creation as complete.
        assertTrue(ownerMap.getAllDirectoriesOfTypeByCos(cos, DirectoryType.EVENT_DIRECTORY).isEmpty());
        assertFalse(OwnershipUtil.checkCreationCompletion(coordinator, DirectoryType.EVENT_DIRECTORY, cos, 0, 1));
        // other types and cos keep their tables
        assertEquals("before", get(ownerClient, MTTableKey.createAggregateKey(1).getSchemaKey(), true));

        // A creation request in the same form follows. Its reply is not checked, only the state
        // afterwards: four tables and creation complete again.
        otherRouting.sendAndWaitForResponse("127.0.0.1", ownerPort,
                FileOperationsPayloadsHandler.constructFileOperationsPayload(CommandType.REQUEST_START_DT_CREATION,
                        otherRouting.generateRequestId(), cos.toString(), DirectoryType.EVENT_DIRECTORY.name(), 0, 0,
                        DirectoryRecordsHandler.constructStartDtCreationRequest(cos.toString(), false).toByteString(),
                        otherRouting.getListenPort()));
        assertEquals(4, ownerMap.getAllDirectoriesOfTypeByCos(cos, DirectoryType.EVENT_DIRECTORY).size());
        assertTrue(OwnershipUtil.checkCreationCompletion(coordinator, DirectoryType.EVENT_DIRECTORY, cos, 0, 1));
    }

    @Test
    public void aRequestToAnUnreachableOwnerIsRetriedUntilItsTimeRunsOut() throws Exception {
        // Binds an ephemeral loopback port and closes it at once, so closedPort is a port with
        // nothing listening.
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        Properties settings = new Properties();
        settings.setProperty("object.DirectoryOwnerIp", "127.0.0.1");
        settings.setProperty("object.DirectoryOwnerPort", String.valueOf(closedPort));
        // One second instead of the default 10000 ms. With the 100 ms retry delay from node(),
        // several connection attempts fit before the request gives up.
        settings.setProperty("object.RequestTimeoutMilliSeconds", "1000");
        // A third node separate from the shared ones, closed in finally even if an assertion
        // fails.
        AnnotationConfigApplicationContext lonelyNode = node(settings);
        try {
            lonelyNode.getBean(CommunicationManager.class).startServer();
            DirectoryClientBase client = new DirectoryClientBase(lonelyNode.getBean(RoutingClientBase.class));
            long start = System.nanoTime();
            try {
                get(client, NamespaceIndexKey.createIndexKey("anything").getSchemaKey(), true);
                fail("read from an unreachable owner");
            } catch (ObjectControllerException e) {
                assertEquals(ObjectControllerException.Error.ERROR_TIMEOUT, e.getError());
            }
            // The failure must come only after the full timeout, which shows the client kept
            // retrying rather than failing on the first refused connection.
            assertTrue(System.nanoTime() - start >= java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(1000));
            assertTrue(lonelyNode.getBean(CommunicationManager.class).getCommunicatorCreationFailures("127.0.0.1") > 1);
        } finally {
            lonelyNode.close();
        }
    }
}
