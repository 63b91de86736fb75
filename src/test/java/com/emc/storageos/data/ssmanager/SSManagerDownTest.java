/*
 * Drives the manager started by SSManagerJobsTest.startManager, with
 * src/test/resources/ssm-down.xml added on top of the usual files. Requests go to the manager
 * through the shared send helper on a port of its own. Each test first creates a device and polls
 * until it can allocate a block, which shows the device is up. It then edits a temporary copy of
 * the storage server settings through setServer and polls, through state or CmClient, until the
 * manager reacts. It checks the timings against the down timeouts.
 */
package com.emc.storageos.data.ssmanager;

import static com.emc.storageos.data.ssmanager.SSManagerJobsTest.LEVEL;
import static com.emc.storageos.data.ssmanager.SSManagerJobsTest.VARRAY;
import static com.emc.storageos.data.ssmanager.SSManagerJobsTest.send;
import static com.emc.storageos.data.ssmanager.SSManagerJobsTest.startManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.directoryclient.CmClient;
import com.emc.storageos.data.object.directoryclient.RoutingClientBase;
import com.emc.storageos.data.object.hostingdevice.HostingDevice;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Disks and servers that go down, with the timeouts of src/test/resources/ssm-down.xml: a disk that the storage server
 * stops reporting in its pings, and a server that stops answering them.
 */
public class SSManagerDownTest {

    /**
     * Differs from the 9240 that SSManagerJobsTest uses.
     */
    private static final int PORT = 9242;

    private static Path storageServers;
    private static FileSystemXmlApplicationContext ctx;
    private static RoutingClientBase client;

    @BeforeClass
    public static void start() throws Exception {
        // The tests rewrite these settings, so they work on a temporary copy and leave the file
        // under stubs/conf as it is. The system property tells the context where the copy is.
        storageServers = Files.createTempFile("storage-servers", ".properties");
        Files.copy(Paths.get("stubs/conf/storage-servers.properties"), storageServers,
                StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("ssm.test.storageServers", storageServers.toString());
        ctx = startManager("conf/ssm.xml", "stubs/conf/ssm-cluster.xml", "src/test/resources/ssm-down.xml");
        client = ctx.getBean(RoutingClientBase.class);
    }

    @AfterClass
    public static void stop() {
        // Null when start() failed before the context was built.
        if (ctx != null) {
            ctx.close();
        }
    }

    /**
     * Creates a commodity device and allocates a block on it once it is up.
     */
    private static CmSsmMessages.BlockAllocateResponse createAndAllocate(String device) throws Exception {
        SsmMiscMessages.CreateCommodityDeviceRequest create = SsmMiscMessages.CreateCommodityDeviceRequest.newBuilder()
                .setVArray(VARRAY).addCommodityDeviceEntry(SsmMiscMessages.CommodityDeviceEntry.newBuilder()
                        .setDeviceId(device).setName(device).setCreationTime(System.currentTimeMillis()))
                .build();
        send(client, PORT, device, CommandType.REQUEST_CREATE_COMMODITY_DEVICE, create.toByteString());
        CmSsmMessages.BlockAllocateRequest allocate = CmSsmMessages.BlockAllocateRequest.newBuilder().setSsId(device)
                .setChunkId("chunk-" + device).setSize(134217600L).build();
        CmSsmMessages.BlockAllocateResponse allocated;
        // Allocation only succeeds once the device is up, so this polls every 200 ms with no limit
        // of its own. Each test's timeout bounds it.
        do {
            Thread.sleep(200);
            allocated = CmSsmMessages.BlockAllocateResponse.parseFrom(
                    send(client, PORT, device, CommandType.REQUEST_ALLOCATE_BLOCK, allocate.toByteString()).getPayload());
        } while (allocated.getStatus() != CmSsmMessages.BlockOperationStatus.SUCCESS);
        return allocated;
    }

    /**
     * Gives the server its own keys in the storage servers' settings, the default ones with one changed.
     */
    private static void setServer(String device, String key, String value) throws Exception {
        // Reads the whole file and writes it all back, so earlier keys for other devices survive.
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(storageServers)) {
            settings.load(in);
        }
        // Copies each default key under the device's name, for example default.disks to
        // <device>.disks. The device then gets a full set before the one key is overridden.
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith("default.")) {
                settings.setProperty(device + name.substring("default".length()), settings.getProperty(name));
            }
        }
        settings.setProperty(device + "." + key, value);
        try (OutputStream out = Files.newOutputStream(storageServers)) {
            settings.store(out, null);
        }
    }

    /**
     * Returns null when the list lacks the device, and waitFor then keeps polling.
     */
    private static HostingDevice.DeviceState state(String device) throws Exception {
        SsmMiscMessages.HostingDevicesListResponse list = SsmMiscMessages.HostingDevicesListResponse.parseFrom(
                send(client, PORT, device, CommandType.REQUEST_LIST_HOSTING_DEVICES, SsmMiscMessages.HostingDevicesListRequest
                        .newBuilder().setVArray(VARRAY).build().toByteString()).getPayload());
        for (HostingDevice.HostingDeviceInfo info : list.getDeviceInfoList()) {
            if (info.getDeviceId().equals(device)) {
                return info.getState();
            }
        }
        return null;
    }

    /**
     * Waits for the device to reach the state, and says when it did.
     */
    private static long waitFor(String device, HostingDevice.DeviceState expected) throws Exception {
        // Polls every 100 ms. Only the test timeout stops a state that is never reached.
        while (state(device) != expected) {
            Thread.sleep(100);
        }
        return System.currentTimeMillis();
    }

    @Test(timeout = 90000)
    public void droppedDiskGoesDownAfterTheMissingTimeoutAndTheChunkManagerGetsItsBlocks() throws Exception {
        String device = "urn:storageos:StorageServer:down1";
        CmSsmMessages.BlockAllocateResponse allocated = createAndAllocate(device);
        CmSsmMessages.BlockConfirmAllocateRequest confirm = CmSsmMessages.BlockConfirmAllocateRequest.newBuilder()
                .setSsId(device).setChunkId("chunk-" + device).setPartitionId(allocated.getPartitionId())
                .setBlockBinId(allocated.getBlockBinId()).setOffset(allocated.getOffset()).build();
        send(client, PORT, device, CommandType.REQUEST_CONFIRM_ALLOCATE_BLOCK, confirm.toByteString());

        CmClient cm = ctx.getBean(CmClient.class);
        CmSsmMessages.BlockReferenceConfirmRequest reference = CmSsmMessages.BlockReferenceConfirmRequest.newBuilder()
                .setChunkId("chunk-" + device).setSsId(device).setPartitionId(allocated.getPartitionId())
                .setBlockBinId(allocated.getBlockBinId()).setOffset(allocated.getOffset()).build();
        // While the block's disk is still reported, confirmReference answers ERROR_NOT_REFERENCED
        // for the confirmed block.
        assertEquals(CmSsmMessages.BlockOperationStatus.ERROR_NOT_REFERENCED,
                cm.confirmReference(reference, URI.create(VARRAY), LEVEL).getStatus());

        // the server's pings go on without the block's disk
        long dropped = System.currentTimeMillis();
        // Reports only the disk the block is not on, so the server keeps answering pings while the
        // block's disk goes missing.
        setServer(device, "disks", allocated.getPartitionId().equals("disk1") ? "disk2" : "disk1");
        while (cm.confirmReference(reference, URI.create(VARRAY), LEVEL).getStatus()
                != CmSsmMessages.BlockOperationStatus.SUCCESS) {
            Thread.sleep(100);
        }
        // The reference must take at least a second to come through after the disk was dropped,
        // not happen at once.
        assertTrue(System.currentTimeMillis() - dropped >= 1000);
        // Only the disk went down, so the server itself stays UP.
        assertEquals(HostingDevice.DeviceState.UP, state(device));
    }

    @Test(timeout = 90000)
    public void serverThatStopsAnsweringIsTransientThenPermanentDownAfterTheTimeouts() throws Exception {
        String device = "urn:storageos:StorageServer:down2";
        createAndAllocate(device);
        assertEquals(HostingDevice.DeviceState.UP, state(device));

        // Makes the server stop answering pings, which starts its walk through the down states.
        setServer(device, "offline", "true");
        long transientDown = waitFor(device, HostingDevice.DeviceState.TRANSIENT_DOWN_PENDING);
        long permanentDownPending = waitFor(device, HostingDevice.DeviceState.PERMANENT_DOWN_PENDING);
        // two seconds transient down, then the rest of the four before permanent down; a ping every half second
        assertTrue(permanentDownPending - transientDown >= 1500);
        assertTrue(waitFor(device, HostingDevice.DeviceState.PERMANENT_DOWN) - permanentDownPending >= 1500);
    }
}
