import java.net.URI;

import org.springframework.context.support.FileSystemXmlApplicationContext;

import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.communicator.impl.CommunicationManager;
import com.emc.storageos.data.object.devicescanner.RepGroupObserver;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryPaxosResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryService.PaxosClientProperties;
import com.emc.storageos.data.object.directoryclient.PaxosClientImpl;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwner;
import com.emc.storageos.data.object.types.NamespaceIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyBase;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.object.utils.ZoneUUIDManager;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.db.client.DbClient;
import com.google.protobuf.ByteString;

/**
 * 003's clients in the file service's wiring (conf/fileservice.xml with the cluster's stand-ins, without the NFS
 * ports), on the one zone of stubs/conf/fileservice-resources.properties. Run from the repository root:
 *
 *     java -cp target/classes:$(cat cp.txt) examples/ObjectClientsExample.java
 */
public class ObjectClientsExample {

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

            paxosWriteAndRead(ctx);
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
