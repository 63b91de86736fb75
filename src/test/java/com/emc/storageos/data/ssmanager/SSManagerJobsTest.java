/*
 * Starts the manager from conf/ssm.xml and stubs/conf/ssm-cluster.xml on a fresh database. It then
 * sends requests over the loopback transport the way another node would, each routed by a
 * directory key for the device's SSTABLE_KEY table. The single test follows a device through
 * creation, coming up, allocating, confirming and freeing a block, reading capacity and listing
 * devices. The requests have to come in this order, since each step uses the block the previous
 * one returned. SSManagerDownTest reuses startManager, send, VARRAY and LEVEL.
 */
package com.emc.storageos.data.ssmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryclient.RoutingClientBase;
import com.emc.storageos.data.object.hostingdevice.HostingDevice;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages;
import com.google.protobuf.ByteString;
import java.net.URI;
import java.nio.file.Files;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The storage-server manager's jobs, started as Main starts it (conf/ssm.xml and the cluster's stand-ins) and asked
 * over the loopback transport on the configured port, as another node of the cluster asks it.
 */
public class SSManagerJobsTest {

    /**
     * Package-visible so SSManagerDownTest can use it.
     */
    static final String VARRAY = "urn:storageos:VirtualArray:va1";
    private static final String DEVICE = "urn:storageos:StorageServer:jobs1";
    /**
     * Level passed both into the directory key and into the request payload.
     */
    static final int LEVEL = 2;
    private static final int PORT = 9240;

    private static FileSystemXmlApplicationContext ctx;
    private static RoutingClientBase client;

    @BeforeClass
    public static void start() throws Exception {
        ctx = startManager("conf/ssm.xml", "stubs/conf/ssm-cluster.xml");
        client = ctx.getBean(RoutingClientBase.class);
    }

    /**
     * Starts the manager from the Spring files as Main does, on a database of its own.
     */
    static FileSystemXmlApplicationContext startManager(String... configs) throws Exception {
        // A new temporary directory each time, so every started manager begins with an empty
        // database. It is set before the context is built so the beans created from it see the
        // path.
        System.setProperty("storageos.db.dir", Files.createTempDirectory("ssm-db").toString());
        FileSystemXmlApplicationContext ctx = new FileSystemXmlApplicationContext(configs);
        ((SSManager) ctx.getBean(Main.SERVICE_BEAN)).start();
        return ctx;
    }

    @AfterClass
    public static void stop() {
        if (ctx != null) {
            ctx.close();
        }
    }

    private static FileOperationsPayload send(CommandType type, ByteString payload) throws Exception {
        return send(client, PORT, DEVICE, type, payload);
    }

    /**
     * Sends a request for the storage-server table of the device to this node's port.
     */
    static FileOperationsPayload send(RoutingClientBase client, int port, String device, CommandType type,
            ByteString payload) throws Exception {
        // The directory key is built from the virtual array, the SSTABLE_KEY type, the device id
        // and the level. Its type and hash route the request to that device's table.
        DirectoryKey key = new DirectoryKeyHandler().buildDirectoryKey(URI.create(VARRAY),
                SchemaKeyRecords.SchemaKeyType.SSTABLE_KEY, device, LEVEL);
        FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(type,
                client.generateRequestId(), VARRAY, key.getType().toString(), key.getKeyHash(), LEVEL, payload, 0);
        // Blocks until the manager on this host and port answers.
        return client.sendAndWaitForResponse("127.0.0.1", port, request);
    }

    @Test(timeout = 60000)
    public void deviceCreatedUpAllocatesConfirmsFreesAndReportsCapacity() throws Exception {
        SsmMiscMessages.CreateCommodityDeviceRequest create = SsmMiscMessages.CreateCommodityDeviceRequest.newBuilder()
                .setVArray(VARRAY)
                .addCommodityDeviceEntry(SsmMiscMessages.CommodityDeviceEntry.newBuilder().setDeviceId(DEVICE)
                        .setName("jobs1").setDescription("test device").setCreationTime(System.currentTimeMillis()))
                .build();
        SsmMiscMessages.CreateCommodityDeviceResponse created = SsmMiscMessages.CreateCommodityDeviceResponse.parseFrom(
                send(CommandType.REQUEST_CREATE_COMMODITY_DEVICE, create.toByteString()).getPayload());
        assertEquals(SsmMiscMessages.Status.SUCCESS, created.getStatus());
        assertTrue(created.getDeviceIdsList().contains(DEVICE));

        // the stand-in storage server answers the pings: the device comes up and its free blocks are recorded
        CmSsmMessages.BlockAllocateRequest allocate = CmSsmMessages.BlockAllocateRequest.newBuilder().setSsId(DEVICE)
                .setChunkId("chunk-jobs1").setSize(134217600L).build();
        CmSsmMessages.BlockAllocateResponse allocated;
        // Allocation keeps failing until the device is up and its free blocks are recorded, so
        // this retries every 500 ms within the 60 s timeout.
        do {
            Thread.sleep(500);
            allocated = CmSsmMessages.BlockAllocateResponse.parseFrom(
                    send(CommandType.REQUEST_ALLOCATE_BLOCK, allocate.toByteString()).getPayload());
        } while (allocated.getStatus() != CmSsmMessages.BlockOperationStatus.SUCCESS);
        assertEquals(DEVICE, allocated.getSsId());
        assertTrue(allocated.getPartitionId().startsWith("disk"));

        CmSsmMessages.BlockConfirmAllocateRequest confirm = CmSsmMessages.BlockConfirmAllocateRequest.newBuilder()
                .setSsId(DEVICE).setChunkId("chunk-jobs1").setPartitionId(allocated.getPartitionId())
                .setBlockBinId(allocated.getBlockBinId()).setOffset(allocated.getOffset()).build();
        assertEquals(CmSsmMessages.BlockOperationStatus.SUCCESS, CmSsmMessages.BlockConfirmAllocateResponse.parseFrom(
                send(CommandType.REQUEST_CONFIRM_ALLOCATE_BLOCK, confirm.toByteString()).getPayload()).getStatus());

        SsmMiscMessages.GetCapacityDetailsResponse capacity = SsmMiscMessages.GetCapacityDetailsResponse.parseFrom(
                send(CommandType.REQUEST_GET_CAPACITY_DETAILS, SsmMiscMessages.GetCapacityDetailsRequest.newBuilder()
                        .setVArrayId(VARRAY).build().toByteString()).getPayload());
        // the figures come from the recorded block bins, less the confirmed block
        assertEquals(SsmMiscMessages.Status.SUCCESS, capacity.getStatus());
        // Capacity must be at least 1 GiB (1,073,741,824 bytes).
        assertTrue(capacity.getTotalCapacity() >= 1073741824L);
        // Free capacity is the total less exactly one block of 134,217,600 bytes, the one just
        // confirmed.
        assertEquals(capacity.getTotalCapacity() - 134217600L, capacity.getFreeCapacity());

        CmSsmMessages.BlockFreeRequest free = CmSsmMessages.BlockFreeRequest.newBuilder().setSsId(DEVICE)
                .setChunkId("chunk-jobs1").setPartitionId(allocated.getPartitionId())
                .setBlockBinId(allocated.getBlockBinId()).setOffset(allocated.getOffset()).build();
        assertEquals(CmSsmMessages.BlockOperationStatus.SUCCESS, CmSsmMessages.BlockFreeResponse.parseFrom(
                send(CommandType.REQUEST_FREE_BLOCK, free.toByteString()).getPayload()).getStatus());

        SsmMiscMessages.HostingDevicesListResponse list = SsmMiscMessages.HostingDevicesListResponse.parseFrom(
                send(CommandType.REQUEST_LIST_HOSTING_DEVICES, SsmMiscMessages.HostingDevicesListRequest.newBuilder()
                        .setVArray(VARRAY).build().toByteString()).getPayload());
        assertEquals(SsmMiscMessages.Status.SUCCESS, list.getStatus());
        // This class's manager has its own database, so the device created here is the only one
        // listed.
        assertEquals(1, list.getDeviceInfoCount());
        HostingDevice.HostingDeviceInfo device = list.getDeviceInfo(0);
        assertEquals(DEVICE, device.getDeviceId());
        assertEquals(HostingDevice.DeviceState.UP, device.getState());
        // the freed block counts as free again
        assertEquals(0, device.getUsedSpace());
        // Free space reported now is at least the total reported before the free.
        assertTrue(device.getFreeSpace() >= capacity.getTotalCapacity());
    }
}
