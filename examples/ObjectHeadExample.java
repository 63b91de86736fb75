import org.springframework.context.support.FileSystemXmlApplicationContext;

import com.emc.storageos.data.object.communicator.impl.CommunicationManager;
import com.emc.storageos.data.object.devicescanner.RepGroupObserver;
import com.emc.storageos.data.object.impl.MTManagerClient;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetBucketBillingInfoRequest;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetBucketBillingInfoResponse;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwner;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.object.utils.ZoneUUIDManager;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.db.client.DbClient;

/**
 * 004's object layer in the file service's wiring (conf/fileservice.xml with the cluster's stand-ins, without the NFS
 * ports), on bucket ns1.bucket1 of stubs/conf/fileservice-resources.properties. Run from the repository root:
 *
 *     java -cp target/classes:$(cat cp.txt) examples/ObjectHeadExample.java
 */
public class ObjectHeadExample {

    public static void main(String[] args) throws Exception {
        FileSystemXmlApplicationContext ctx =
                new FileSystemXmlApplicationContext("conf/fileservice.xml", "stubs/conf/fileservice-cluster.xml");
        try {
            int port = ctx.getBean(CommunicationManager.class).startServer();
            ctx.getBean(DbClient.class).start();
            ctx.getBean(ZoneUUIDManager.class).waitInitialized();
            ctx.getBean(StatisticClient.class).start(port);
            ctx.getBean(DirectoryOwner.class).start(port);
            ctx.getBean(ZoneScanner.class).waitInitialized();
            ctx.getBean(RepGroupObserver.class).start();

            meteringDeltaInBillingInfo(ctx);
        } finally {
            ctx.getBean(RepGroupObserver.class).stop();
            ctx.getBean(ZoneScanner.class).stop();
            ctx.getBean(ZoneUUIDManager.class).shutdown();
            ctx.getBean(StatisticClient.class).stop();
            ctx.getBean(DbClient.class).stop();
            ctx.close();
        }
    }

    /**
     * Metering: 3 objects of 3 MB written into ns1.bucket1 and one of 1 MB deleted, sent to the metering service, then
     * read back in the bucket's billing info.
     */
    static void meteringDeltaInBillingInfo(FileSystemXmlApplicationContext ctx) throws Exception {
        MTManagerClient metering = ctx.getBean(MTManagerClient.class);
        String varray = "urn:storageos:VirtualArray:va1";
        long now = System.currentTimeMillis();
        metering.insertPositiveOnDiskDelta("ns1", "bucket1", now, "dt1", "journal1", 0, 1, varray, 3 << 20, 3);
        metering.insertNegativeOnDiskDelta("dt1", "ns1", "bucket1", now, "object1", 1, varray, 1 << 20, 1);
        GetBucketBillingInfoResponse info = metering.getBucketBillingInfo(GetBucketBillingInfoRequest.newBuilder()
                .setNamespace("ns1").addBucketName("bucket1").setSizeOnDiskUnit("MB").build());
        System.out.println("metering: ns1.bucket1 holds " + info.getTotalObjects() + " objects, " + info.getTotalSize() + " "
                + info.getTotalSizeUnit() + " (" + info.getStatus() + ", vpool " + info.getVpoolId() + ", at "
                + info.getSampleTime() + ")");
    }
}
