/*
 * Starts the file service's Spring wiring once for the class and tests its PaxosClientImpl bean.
 * One test commits a bucket record under the system replication group on the local zone, reads it
 * back through the same paxos call, and compares the parsed bytes with what was written. The other
 * checks which index key kinds take a lock: replication group, namespace, user and config keys
 * return a lock, which is then released, while alert and file key-value keys return null.
 */
package com.emc.storageos.data.object.directoryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.URI;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperationStatus;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryPaxosResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.types.AlertIndexKey;
import com.emc.storageos.data.object.types.ConfigIndexKey;
import com.emc.storageos.data.object.types.FileKeyValIndexKey;
import com.emc.storageos.data.object.types.NamespaceIndexKey;
import com.emc.storageos.data.object.types.RGIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyBase;
import com.emc.storageos.data.object.types.UserIndexKey;
import com.emc.storageos.data.object.utils.ObjectLockUtil.ObjectLock;
import com.emc.storageos.file.service.FileServiceWiring;

/**
 * The paxos client as the file service wires it, on its one zone (zone1 of stubs/conf/fileservice-resources.properties).
 */
public class PaxosClientImplTest {
    private static FileSystemXmlApplicationContext ctx;
    private static PaxosClientImpl paxos;

    @BeforeClass
    public static void start() throws Exception {
        ctx = FileServiceWiring.start();
        paxos = ctx.getBean(PaxosClientImpl.class);
    }

    @AfterClass
    public static void stop() {
        FileServiceWiring.stop(ctx);
    }

    @Test
    public void stepsOnTheLocalZoneAreThisZonesCopy() throws Exception {
        // The local target's string serves as the zone argument, and the virtual array for the
        // system replication group on that zone is looked up from it.
        String zone = paxos.getLocalTarget().toString();
        URI cos = paxos.getCosForRG(RepGroupHelper.SYSTEM_RG_ID, zone);
        SchemaKeyBase key = NamespaceIndexKey.createIndexKey("ns1.paxosbucket");
        BucketInfo bucket = BucketInfo.newBuilder().setId("ns1.paxosbucket").setNamespace("ns1").setName("paxosbucket").build();

        // The commit carries an insert request whose value is the bucket's serialized bytes. The
        // key is also passed on its own, along with the replication group, the virtual array and
        // 0.
        DirectoryPaxosResponse commit = paxos.sendPaxosRequest(zone,
                DirectoryRecordsHandler.constructInsertKVRequest(key.getSchemaKey(), bucket.toByteString(), true).toByteString(),
                RepGroupHelper.SYSTEM_RG_ID, cos, 0, key.getSchemaKey(), "commit", false, "paxos-commit");
        assertEquals(DirectoryOperationStatus.SUCCESS, commit.getStatus());
        // The read sends a get request. Its payload holds the stored value, so parsing it as
        // BucketInfo must give back the message that was written.
        DirectoryPaxosResponse read = paxos.sendPaxosRequest(zone,
                DirectoryRecordsHandler.constructGetKVRequest(key.getSchemaKey()).toByteString(),
                RepGroupHelper.SYSTEM_RG_ID, cos, 0, key.getSchemaKey(), "read", false, "paxos-read");
        assertEquals(bucket, BucketInfo.parseFrom(read.getPayload()));
    }

    @Test
    public void onlyResourceKeysLock() throws Exception {
        SchemaKeyBase[] locking = {RGIndexKey.createIndexKey("urn:storageos:ReplicationGroup:rg1:global"),
                NamespaceIndexKey.createIndexKey("ns1"), UserIndexKey.createIndexKey("nfsuser", "ns1"),
                ConfigIndexKey.createIndexKey("config1")};
        // Each lock is released right after it is taken, so a later iteration or test does not
        // find the key held.
        for (SchemaKeyBase key : locking) {
            ObjectLock lock = paxos.lock(key);
            assertNotNull(key.toString(), lock);
            paxos.unlock(lock, key);
        }
        SchemaKeyBase[] bypassing = {AlertIndexKey.createIndexKey(1L, "alert1"), FileKeyValIndexKey.createIndexKey("key1")};
        // For these kinds, lock returns null, so there is nothing to unlock.
        for (SchemaKeyBase key : bypassing) {
            assertNull(key.toString(), paxos.lock(key));
        }
    }
}
