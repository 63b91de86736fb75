/*
 * Starts the manager twice in one test. The first run uses an empty data directory: a commodity
 * device and an NFS export device are created, and one block is allocated and confirmed. The
 * second run, after that context is closed, starts on a copy of the directory the first run left.
 * Each start goes through start(), which picks a free port and passes it and the data directory as
 * system properties before building the context from conf/ssm.xml, the stub cluster settings and
 * src/test/resources/ssm-restart.xml. request() sends on that port and returns the raw reply
 * payload, and devicesWhenUp() polls the device lists until both devices are UP.
 */
package com.emc.storageos.data.ssmanager;

import static com.emc.storageos.data.ssmanager.SSManagerJobsTest.VARRAY;
import static com.emc.storageos.data.ssmanager.SSManagerJobsTest.send;
import static org.junit.Assert.assertEquals;

import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.directoryclient.RoutingClientBase;
import com.emc.storageos.data.object.hostingdevice.HostingDevice;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The manager keeps its devices and blocks across a restart: devices are created and a block confirmed, the manager is
 * stopped and started again on the data it left, and the devices are listed again with their blocks and come up on
 * the pings.
 */
public class SSManagerRestartTest {

    /**
     * Device ids, each also used as the routing key of requests about that device.
     */
    private static final String COMMODITY = "urn:storageos:StorageServer:restart1";
    private static final String NFS = "urn:storageos:StorageServer:restartnfs";
    /**
     * Size of the one block allocated; the commodity device's used space must equal it after the
     * restart.
     */
    private static final long BLOCK = 134217600L;

    private FileSystemXmlApplicationContext ctx;
    private int port;

    @After
    public void stop() {
        // The test sets ctx to null after closing the first manager, so this closes only a live
        // context, including one left by a failing test.
        if (ctx != null) {
            ctx.close();
        }
    }

    /**
     * Starts the manager as Main does, on the data directory given, with its transport on a free port.
     */
    private void start(Path dataDir) throws Exception {
        // Binding port 0 lets the system choose a free port; the socket closes at the end of the
        // block so the manager can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Both properties are set before the context is built, so its configuration can read them.
        System.setProperty("ssm.test.port", String.valueOf(port));
        System.setProperty("storageos.db.dir", dataDir.toString());
        ctx = new FileSystemXmlApplicationContext("conf/ssm.xml", "stubs/conf/ssm-cluster.xml",
                "src/test/resources/ssm-restart.xml");
        ((SSManager) ctx.getBean(Main.SERVICE_BEAN)).start();
    }

    private ByteString request(String device, CommandType type, MessageLite payload) throws Exception {
        // Errors in the reply are not checked here; callers parse the payload with the response
        // type they expect.
        return send(ctx.getBean(RoutingClientBase.class), port, device, type, payload.toByteString()).getPayload();
    }

    /**
     * The devices, by id, once both are up and the commodity device shows its free blocks.
     */
    private Map<String, HostingDevice.HostingDeviceInfo> devicesWhenUp() throws Exception {
        while (true) {
            // A new map each round, so a device missing from one round's lists is not carried into
            // the next.
            Map<String, HostingDevice.HostingDeviceInfo> devices = new HashMap<>();
            // Asks through each device's own routing key; a device listed under both keys is kept
            // once, by its id.
            for (String table : new String[] { COMMODITY, NFS }) {
                SsmMiscMessages.HostingDevicesListResponse list = SsmMiscMessages.HostingDevicesListResponse.parseFrom(
                        request(table, CommandType.REQUEST_LIST_HOSTING_DEVICES,
                                SsmMiscMessages.HostingDevicesListRequest.newBuilder().setVArray(VARRAY).build()));
                for (HostingDevice.HostingDeviceInfo device : list.getDeviceInfoList()) {
                    devices.put(device.getDeviceId(), device);
                }
            }
            // Returns only with exactly two devices, all UP, and free space on the commodity
            // device. Otherwise it retries every 300 ms with no limit of its own, so the test
            // timeout ends it.
            if (devices.size() == 2 && devices.values().stream().allMatch(d -> d.getState() == HostingDevice.DeviceState.UP)
                    && devices.get(COMMODITY).getFreeSpace() > 0) {
                return devices;
            }
            Thread.sleep(300);
        }
    }

    @Test(timeout = 60000)
    public void devicesAndBlocksAreKeptAcrossARestart() throws Exception {
        Path dataDir = Files.createTempDirectory("ssm-db");
        Path share = Files.createTempDirectory("ssm-share");
        Path nfsMountStatus = Files.createTempFile("nfs-mount-status", ".properties");
        Files.write(nfsMountStatus, "dataNodes=127.0.0.1\nrestartnfs.127.0.0.1=true\n".getBytes());
        System.setProperty("ssm.test.nfsMountStatus", nfsMountStatus.toString());
        Path copy = Files.createTempDirectory("ssm-db-restart");
        try {
            start(dataDir);
            // The creation reply is not parsed; devicesWhenUp below is what shows that the device
            // exists.
            request(COMMODITY, CommandType.REQUEST_CREATE_COMMODITY_DEVICE, SsmMiscMessages.CreateCommodityDeviceRequest
                    .newBuilder().setVArray(VARRAY).addCommodityDeviceEntry(SsmMiscMessages.CommodityDeviceEntry.newBuilder()
                            .setDeviceId(COMMODITY).setName("restart1").setCreationTime(System.currentTimeMillis()))
                    .build());
            // The export point is the local host followed by the temporary share directory.
            assertEquals(SsmMiscMessages.Status.SUCCESS, SsmMiscMessages.CreateNFSExportDeviceResponse.parseFrom(
                    request(NFS, CommandType.REQUEST_CREATE_NFS_EXPORT_DEVICE, SsmMiscMessages.CreateNFSExportDeviceRequest
                            .newBuilder().setVArray(VARRAY).setDeviceId(NFS).setName("restartnfs")
                            .setExportPoint("127.0.0.1:" + share).setCreationTime(System.currentTimeMillis()).build())).getStatus());
            // The block is allocated only after both devices are up and the commodity device has
            // free space.
            devicesWhenUp();
            CmSsmMessages.BlockAllocateResponse allocated = CmSsmMessages.BlockAllocateResponse.parseFrom(
                    request(COMMODITY, CommandType.REQUEST_ALLOCATE_BLOCK, CmSsmMessages.BlockAllocateRequest.newBuilder()
                            .setSsId(COMMODITY).setChunkId("chunk-restart1").setSize(BLOCK).build()));
            assertEquals(CmSsmMessages.BlockOperationStatus.SUCCESS, allocated.getStatus());
            // The confirmation repeats the partition, block bin and offset from the allocation
            // reply; this confirmed block is what the used-space check after the restart expects.
            assertEquals(CmSsmMessages.BlockOperationStatus.SUCCESS, CmSsmMessages.BlockConfirmAllocateResponse.parseFrom(
                    request(COMMODITY, CommandType.REQUEST_CONFIRM_ALLOCATE_BLOCK, CmSsmMessages.BlockConfirmAllocateRequest
                            .newBuilder().setSsId(COMMODITY).setChunkId("chunk-restart1")
                            .setPartitionId(allocated.getPartitionId()).setBlockBinId(allocated.getBlockBinId())
                            .setOffset(allocated.getOffset()).build())).getStatus());
            ctx.close();
            // Cleared right away so the @After method does not close this context again.
            ctx = null;

            // the stopped manager's threads live on in this process: the new one starts on a copy of its files
            FileUtils.copyDirectory(dataDir.toFile(), copy.toFile());
            start(copy);
            Map<String, HostingDevice.HostingDeviceInfo> devices = devicesWhenUp();
            // Exactly one block of BLOCK bytes was confirmed, so the used space must equal it.
            assertEquals(BLOCK, devices.get(COMMODITY).getUsedSpace());
            assertEquals(HostingDevice.DeviceType.NFS_EXPORT, devices.get(NFS).getType());
        } finally {
            // Runs even when the test fails; deleteQuietly ignores directories it cannot remove.
            for (Path dir : new Path[] { dataDir, copy, share }) {
                FileUtils.deleteQuietly(dir.toFile());
            }
            Files.deleteIfExists(nfsMountStatus);
        }
    }
}
