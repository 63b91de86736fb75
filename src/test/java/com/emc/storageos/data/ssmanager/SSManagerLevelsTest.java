/*
 * Runs one manager for the whole class, built by SSManagerJobsTest's startManager from
 * conf/ssm.xml, the stub cluster settings and src/test/resources/ssm-levels.xml, and drives it
 * over its transport with that class's send helper. Everything logged under the
 * com.emc.storageos.data.ssmanager package is copied into a static StringWriter that is never
 * cleared, so each test's search of it also covers what earlier tests logged. A test marks the
 * varray on the management side by writing its devices and status into a temporary properties file
 * whose path is passed as the system property ssm.test.varrays. Tests poll the manager's beans
 * until a condition holds, and their 60 s timeouts bound each wait.
 */
package com.emc.storageos.data.ssmanager;

import static com.emc.storageos.data.ssmanager.SSManagerJobsTest.LEVEL;
import static com.emc.storageos.data.ssmanager.SSManagerJobsTest.VARRAY;
import static com.emc.storageos.data.ssmanager.SSManagerJobsTest.send;
import static com.emc.storageos.data.ssmanager.SSManagerJobsTest.startManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.emc.storageos.coordinator.client.service.CoordinatorClient;
import com.emc.storageos.data.object.common.DirectoryScope;
import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryclient.RoutingClientBase;
import com.emc.storageos.data.object.hostingdevice.HostingDevice;
import com.emc.storageos.data.object.ipc.objectvarray.client.ObjectVarrayClient;
import com.emc.storageos.data.object.objectvarray.ObjectVarray;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.ownership.impl.OwnershipUtil;
import com.emc.storageos.data.object.types.SSTableTaskKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages;
import com.emc.storageos.data.ssmclient.SSManagerClient;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The work between the manager's levels and on whole varrays, with the settings of src/test/resources/ssm-levels.xml:
 * blocks that level 1 gives to level 2, and a varray that the management side marks for deletion.
 */
public class SSManagerLevelsTest {

    /**
     * Transport port that every request of these tests is sent to, including the direct call to
     * 127.0.0.1.
     */
    private static final int PORT = 9243;

    private static Path varrays;
    private static FileSystemXmlApplicationContext ctx;
    private static RoutingClientBase client;
    /**
     * Holds one logged message per line, because of the %m%n layout, for the whole run of the
     * class.
     */
    private static final StringWriter log = new StringWriter();
    private static final WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);

    @BeforeClass
    public static void start() throws Exception {
        varrays = Files.createTempFile("varrays", ".properties");
        // The file starts empty, and the property is set before the context is built so the
        // configuration can see the path.
        System.setProperty("ssm.test.varrays", varrays.toString());
        // Attached before the manager starts, so lines logged during start-up are captured too.
        Logger.getLogger("com.emc.storageos.data.ssmanager").addAppender(appender);
        ctx = startManager("conf/ssm.xml", "stubs/conf/ssm-cluster.xml", "src/test/resources/ssm-levels.xml");
        client = ctx.getBean(RoutingClientBase.class);
        // the varray's replication groups are known before its tables are first made
        while (ctx.getBean(RepGroupHelper.class).getRepGroupsForCos(URI.create(VARRAY)).isEmpty()) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        // If start failed before the context existed, the temporary file and the appender are
        // still removed below.
        if (ctx != null) {
            // The deletion helper is stopped before the context closes; deviceDeletionHelperStops
            // checks that stop ends its worker thread.
            ctx.getBean(DeviceDeletionHelper.class).stop();
            ctx.close();
        }
        Files.deleteIfExists(varrays);
        Logger.getLogger("com.emc.storageos.data.ssmanager").removeAppender(appender);
    }

    /**
     * Creates a commodity device and allocates a block on level 2 once the device is up.
     */
    private static void createAndAllocate(String device) throws Exception {
        SsmMiscMessages.CreateCommodityDeviceRequest create = SsmMiscMessages.CreateCommodityDeviceRequest.newBuilder()
                .setVArray(VARRAY).addCommodityDeviceEntry(SsmMiscMessages.CommodityDeviceEntry.newBuilder()
                        .setDeviceId(device).setName(device).setCreationTime(System.currentTimeMillis()))
                .build();
        // The creation reply is not read; whether the device came up is judged only by the
        // allocation loop below.
        send(client, PORT, device, CommandType.REQUEST_CREATE_COMMODITY_DEVICE, create.toByteString());
        CmSsmMessages.BlockAllocateRequest allocate = CmSsmMessages.BlockAllocateRequest.newBuilder().setSsId(device)
                .setChunkId("chunk-" + device).setSize(134217600L).build();
        // Retries every 200 ms until the allocation reports SUCCESS, so a device that never comes
        // up keeps this loop running until the calling test's timeout.
        do {
            Thread.sleep(200);
        } while (CmSsmMessages.BlockAllocateResponse.parseFrom(
                send(client, PORT, device, CommandType.REQUEST_ALLOCATE_BLOCK, allocate.toByteString()).getPayload())
                .getStatus() != CmSsmMessages.BlockOperationStatus.SUCCESS);
    }

    private static SSTable table(String device, int level) {
        // Finds the table by the same key ownership uses: varray, SSTABLE_KEY, device and level.
        return (SSTable) ctx.getBean(DirectoryOwnershipRecordMap.class).getDirectoryTableForKey(new DirectoryKeyHandler()
                .buildDirectoryKey(URI.create(VARRAY), SchemaKeyRecords.SchemaKeyType.SSTABLE_KEY, device, level));
    }

    /**
     * Whether the varray's tables count as made where DtCreationProgressTracker looks: each type of level 0 kept per
     * replication group, under each of the varray's groups.
     */
    private static boolean creationComplete() {
        // Completion is looked up in the coordinator store of the viprNestConfigClient bean.
        CoordinatorClient store = ctx.getBean("viprNestConfigClient", CoordinatorClient.class);
        for (URI rg : ctx.getBean(RepGroupHelper.class).getRepGroupsForCos(URI.create(VARRAY))) {
            for (DirectoryKey.DirectoryType type : DirectoryKey.DirectoryType.values()) {
                // Checks only directory types scoped per varray and replication group whose lowest
                // level is 0, each at level 0 under the varray's virtual id for that group; the
                // first incomplete one returns false, and a varray with no groups counts as
                // complete.
                if (OwnershipUtil.getDirectoryScope(type) == DirectoryScope.COS_RG
                        && DirectoryKeyHandler.getLowHighLevelForDirectoryType(type).getLeft() == 0
                        && !OwnershipUtil.checkCreationCompletion(store, type,
                                RepGroupHelper.createVirtualCosId(URI.create(VARRAY), rg), 0, 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static List<String> deviceIds() throws Exception {
        List<String> ids = new ArrayList<>();
        for (HostingDevice.HostingDeviceInfo info : ctx.getBean(SSManagerClient.class)
                .listStorageDevicesWithoutConvertingGPBMessage(URI.create(VARRAY), false, true)) {
            ids.add(info.getDeviceId());
        }
        return ids;
    }

    @Test(timeout = 60000)
    public void blocksGivenToTheUpperLevelLeaveNoRelinquishRecordOnceConfirmed() throws Exception {
        String device = "urn:storageos:StorageServer:levels1";
        // an allocation on level 2 leaves it below its watermarks: it asks level 1 for blocks
        createAndAllocate(device);
        SSTable sender = table(device, 1);
        // Waits for level 1's own counter, which rises once it has handed at least one block to
        // level 2's request.
        while (sender.getSsTableStatistics().totalReallocatedBlocksSent.get() == 0) {
            Thread.sleep(100);
        }
        // level 2 confirms each transfer one way; level 1 then drops its records of the blocks it gave
        long until = System.currentTimeMillis() + 5000;
        int records;
        do {
            Thread.sleep(100);
            records = sender.getDirectoryTable().list(SSTableTaskKey.createRelinquishBlockTaskPrefixKey(), null, 0, null)
                    .entryList.size();
        } while (records > 0 && System.currentTimeMillis() < until);
        assertEquals(0, records);
        // the statistic counts the bytes of the blocks sent, each as its line says
        long bytesSent = 0;
        // Sums the size from every logged line that names this table's directory id. The space
        // after the quoted id stops a longer id with the same start from matching. For example,
        // lines of size 100 and 200 require a statistic of 300.
        Matcher sent = Pattern.compile("of size (\\d+) in level 1 DT "
                + Pattern.quote(sender.getDirectoryTable().getDirectoryId() + " ")).matcher(log.toString());
        while (sent.find()) {
            bytesSent += Long.parseLong(sent.group(1));
        }
        assertEquals(bytesSent, sender.getSsTableStatistics().totalReallocatedBlocksSentSpace.get());

        // the one-way confirmation draws no reply, not even a failure
        DirectoryKey key = new DirectoryKeyHandler().buildDirectoryKey(URI.create(VARRAY),
                SchemaKeyRecords.SchemaKeyType.SSTABLE_KEY, device, 1);
        // Addressed as level 2 would address level 1's table (its key type, hash and level 1),
        // with a ConfirmBlockReallocation whose source level is LEVEL.
        FileOperationsPayload confirmation = FileOperationsPayloadsHandler.constructFileOperationsPayload(
                CommandType.BLOCK_REALLOCATION_CONFIRMATION, client.generateRequestId(), VARRAY, key.getType().toString(),
                key.getKeyHash(), 1, BlockReallocationMessages.ConfirmBlockReallocation.newBuilder().setFromLevel(LEVEL)
                        .build().toByteString(), 0);
        try {
            // fail throws an AssertionError, which the catch below does not take, so any reply
            // within 1000 ms ends the test with that reply in its message.
            fail("answered: " + client.sendAndWaitForResponse("127.0.0.1", PORT, confirmation, 1000));
        } catch (ObjectControllerException e) {
            // Only a wait that ran out passes; any other error of the call fails the test.
            assertEquals(ObjectControllerException.Error.ERROR_RPC_CLIENT_NO_RESPONSE, e.getError());
        }
    }

    @Test(timeout = 60000)
    public void varrayMarkedForDeletionLosesItsDevicesAndEndsInitialized() throws Exception {
        String deleted = "urn:storageos:StorageServer:levels2";
        String kept = "urn:storageos:StorageServer:levels3";
        createAndAllocate(deleted);
        createAndAllocate(kept);
        // Kept by reference so the table made after deletion can be told apart by identity.
        SSTable deletedTable = table(deleted, LEVEL);
        assertTrue(creationComplete());

        // Colons are escaped because the properties format reads an unescaped colon as the end of
        // a key; only the deleted device is listed.
        Files.write(varrays, ("urn\\:storageos\\:VirtualArray\\:va1.devices=" + deleted + "\n"
                + "urn\\:storageos\\:VirtualArray\\:va1.status=DELETIONPh2\n").getBytes());
        ObjectVarrayClient registry = ctx.getBean(ObjectVarrayClient.class);
        // the management side's mark is taken on the next look-up; the manager goes on from it
        assertNotEquals(ObjectVarray.VArrayStatus.INITIALIZED, registry.get(VARRAY).getStatus());
        // Polls until the manager has carried the varray through deletion back to INITIALIZED.
        while (registry.get(VARRAY).getStatus() != ObjectVarray.VArrayStatus.INITIALIZED) {
            Thread.sleep(100);
        }
        // the varray's tables were made again, and only the device that was not meant for deletion made on them
        assertFalse(deletedTable == table(deleted, LEVEL));
        assertTrue(creationComplete());
        // nothing made them again while phase 3 waited for them to go: it passed in one interval
        assertFalse(log.toString().contains("Delete DTs for varray " + VARRAY + " not yet complete"));
        // Listed only after INITIALIZED, once the deletion has run its course.
        List<String> devices = deviceIds();
        assertFalse(devices.contains(deleted));
        assertTrue(devices.contains(kept));
    }

    /**
     * Stopping the device deletion helper ends its worker thread.
     */
    @Test(timeout = 60000)
    public void deviceDeletionHelperStops() throws Exception {
        // Threads alive before the helper exists; the difference below holds every thread started
        // meanwhile, whether by the constructor or by anything else in the process.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        DeviceDeletionHelper helper = new DeviceDeletionHelper(100);
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        helper.stop();
        // Only threads named with the DeviceDeletionHelper- prefix are checked; if none started,
        // the loop asserts nothing.
        for (Thread thread : started) {
            if (thread.getName().startsWith("DeviceDeletionHelper-")) {
                // Waits up to 5 s for each one to end before asserting that it has.
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }
}
