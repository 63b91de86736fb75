/*
 * Starts the wiring once for the class and takes its BucketClient bean. Each test creates buckets
 * in namespace "test-ns" whose ids are the namespace, a dot and the name. The settings test writes
 * each kind of bucket setting and reads it back through the getters or one BucketInfo, then
 * deletes its bucket. The listing test creates four buckets, pages through a name prefix, queries
 * by id and deletes them all. Its final empty listing holds only if the settings test also deleted
 * its bucket.
 */
package com.emc.storageos.data.object.directoryclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import com.emc.storageos.data.api.service.impl.resource.ApiUserContext;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.protocol.resource.BucketMessages.BucketQueryRequest;
import com.emc.storageos.file.service.FileServiceWiring;
import com.emc.storageos.objcontrol.object.shared.HeadMetaData.HeadMetaDataRecord.HeadMetaData;
import com.emc.storageos.objcontrol.object.shared.HeadMetaData.HeadMetaDataRecord.MetaDataEntry;
import com.emc.storageos.objcontrol.object.shared.VersioningStatus;
import com.emc.storageos.objcontrol.object.shared.acl.AcePermission;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.cors.KeypoolCorsConfig;
import com.emc.storageos.objcontrol.object.shared.policy.KeypoolExpirationPolicy;

/**
 * BucketClient's administration commands on the file service's wiring: the bucket's settings are stored and read
 * back, buckets are listed page by page from all the resource tables, and a missing bucket is answered as such.
 */
public class BucketAdministrationTest {
    /**
     * One user context is passed to every call that takes one; its fourth argument "ns1" is not
     * the namespace the buckets are created in.
     */
    private static final ApiUserContext USER = new ApiUserContext("nfsuser", null, null, "ns1");

    private static FileSystemXmlApplicationContext ctx;
    private static BucketClient client;

    /**
     * Runs once before all tests, so ctx and client are shared by both tests until stop closes the
     * wiring.
     */
    @BeforeClass
    public static void start() throws Exception {
        ctx = FileServiceWiring.start();
        client = ctx.getBean(BucketClient.class);
    }

    @AfterClass
    public static void stop() {
        FileServiceWiring.stop(ctx);
    }

    /**
     * Derives the id from the name, for example create("settings") gives "test-ns.settings" with
     * owner "owner1", and returns that id for the later calls.
     */
    private static String create(String name) throws ObjectControllerException {
        String id = "test-ns." + name;
        client.createBucket(BucketInfo.newBuilder().setId(id).setNamespace("test-ns").setName(name).setOwner("owner1").build(), USER);
        return id;
    }

    @Test
    public void bucketSettingsAreStoredAndReadBack() throws Exception {
        String id = create("settings");
        Acl acl = new Acl("owner1");
        acl.addAce("reader", AcePermission.READ);
        client.setAcl(acl, id, USER);
        // ACLs are compared by their marshalled form rather than as objects.
        assertEquals(acl.marshal(), client.getAcl(id, USER).marshal());

        Map<String, String> metadata = new HashMap<>();
        metadata.put("a", "1");
        metadata.put("b", "2");
        client.setBucketMetadata(id, metadata, USER);
        // An empty key set returns every entry; a set holding only "b" returns just that entry.
        assertEquals(metadata, client.getBucketMetadata(id, Collections.<String>emptySet(), USER));
        assertEquals(Collections.singletonMap("b", "2"), client.getBucketMetadata(id, new HashSet<>(Arrays.asList("b")), USER));

        HeadMetaData s3 = HeadMetaData.newBuilder().setHeadType("S3").addEntries(MetaDataEntry.newBuilder().setKey("k").setValue("v")).build();
        client.setHeadMetadata(id, s3);
        assertEquals(s3, client.getHeadMetadata(id, "S3"));
        // Head metadata is stored per head type, and a type that was never set reads back as null.
        assertNull(client.getHeadMetadata(id, "SWIFT"));

        // These updates are checked together by one getBucketInfo read after the last of them.
        client.updateOwner(id, "owner2", USER);
        client.updateIsStaleAllowed(id, true, USER);
        client.setBucketVersioning(id, VersioningStatus.OFF, USER);
        client.updateLock(id, true, USER);
        client.updateQuota(id, 5, USER, 4);
        client.setBucketVersioningSource(id, "test-ns.source");
        client.setBucketCorsConfiguration(id, KeypoolCorsConfig.unmarshal("o:*,m:GET"), USER);
        client.setBucketExpirationPolicy(id, KeypoolExpirationPolicy.unmarshal("enabled=true,days=3"), USER);
        BucketInfo bucket = client.getBucketInfo(id);
        assertEquals("owner2", bucket.getOwner());
        // Changing the owner from "owner1" to "owner2" records "owner1" in the previous-owners
        // list.
        assertEquals(Collections.singletonList("owner1"), bucket.getPreviousOwnersList());
        // Setting stale-allowed to true also sets the stale-ever-allowed flag.
        assertTrue(bucket.getIsStaleAllowed() && bucket.getIsStaleEverAllowed() && bucket.getIsLocked());
        assertEquals("OFF", bucket.getVersioningStatus());
        assertEquals("o:*,m:GET", bucket.getCorsConfig());
        assertEquals("enabled=true,days=3", bucket.getExpirationPolicy());

        // updateBucket takes the whole modified BucketInfo together with the etag read just
        // before. The returned etag parses as a number and must be larger than the old one.
        String etag = client.updateBucket(bucket.toBuilder().setIsMetadataSearchEnabled(true).build(), bucket.getEtag()).getEtag();
        assertTrue(Long.parseLong(etag) > Long.parseLong(bucket.getEtag()));
        assertTrue(client.getBucketInfo(id).getIsMetadataSearchEnabled());

        client.deleteBucketCorsConfiguration(id, USER);
        client.deleteBucketExpirationPolicy(id, USER);
        // Only the CORS removal is checked here; the policy removal is checked by the second
        // delete failing below.
        assertFalse(client.getBucketInfo(id).hasCorsConfig());
        // a lifecycle that is not there cannot be deleted
        try {
            client.deleteBucketExpirationPolicy(id, USER);
            fail("deleted a missing lifecycle");
        } catch (ObjectControllerException e) {
            assertEquals(ObjectControllerException.Error.ERROR_KEYPOOL_LIFECYCLE_DOESNOT_EXIST, e.getError());
        }
        // Deleting the bucket keeps the namespace empty for the listing test's final check.
        client.deleteBucketInfo(URI.create(id), null, USER);
    }

    @Test
    public void bucketsAreListedPageByPageQueriedAndDeleted() throws Exception {
        // Three names share the prefix "list-", and "other" does not, so it must never appear in
        // the prefix listing.
        List<String> ids = Arrays.asList(create("list-a"), create("list-b"), create("list-c"), create("other"));
        // A null marker starts from the beginning, and a limit of 2 returns list-a and list-b with
        // a marker for the next page.
        Pair<SchemaKey, List<BucketInfo>> page = client.listBuckets("test-ns", null, "list-", 2, USER);
        assertEquals(Arrays.asList("list-a", "list-b"), Arrays.asList(page.getRight().get(0).getName(), page.getRight().get(1).getName()));
        // Passing back the returned marker gives the remaining list-c, and a null marker shows
        // there is no further page; "other" is excluded by the prefix.
        page = client.listBuckets("test-ns", page.getLeft(), "list-", 2, USER);
        assertEquals("list-c", page.getRight().get(0).getName());
        assertNull(page.getLeft());

        // Three ids are queried, one of which was never created; a count of 2 shows the missing id
        // is skipped rather than failing the query.
        BucketQueryRequest query = BucketQueryRequest.newBuilder().addBucketId(ids.get(0)).addBucketId("test-ns.none")
                .addBucketId(ids.get(3)).build();
        assertEquals(2, client.queryBuckets(query).getBucketInfoCount());

        for (String id : ids) {
            client.deleteBucketInfo(URI.create(id), null, USER);
        }
        // An empty prefix with limit 10 lists the whole namespace, which must now be empty.
        assertEquals(0, client.listBuckets("test-ns", null, "", 10, USER).getRight().size());
        // a bucket that is not there
        try {
            client.updateLock(ids.get(0), false, USER);
            fail("locked a missing bucket");
        } catch (ObjectControllerException e) {
            assertEquals(ObjectControllerException.Error.ERROR_KEYPOOL_NOT_FOUND, e.getError());
        }
    }
}
