/*
 * Boots a Spring context from two XML files, starts its services in a set order, then runs a fixed
 * sequence of object-store calls against one bucket in namespace ns1, printing each result to
 * standard output. Every step shares the static context ctx and the user context CONTEXT, and
 * later steps depend on keys written by earlier ones: readme.txt from objects is copied,
 * overwritten and given an ACL, and its copy is deleted. start must run before any helper, because
 * each helper looks its beans up in ctx. stop runs in a finally block, so services are shut down
 * even when a step throws.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import com.emc.storageos.data.api.service.impl.resource.ApiBaseRequest;
import com.emc.storageos.data.api.service.impl.resource.ApiUserContext;
import com.emc.storageos.data.object.RESTAccess.DataAccessLayer;
import com.emc.storageos.data.object.RESTAccess.KeypoolAccessLayer;
import com.emc.storageos.data.object.RESTAccess.MultiPartUploadOperations;
import com.emc.storageos.data.object.RESTAccess.ObjectAcl;
import com.emc.storageos.data.object.RESTAccess.ObjectOperations;
import com.emc.storageos.data.object.RESTAccess.ObjectQueryResult;
import com.emc.storageos.data.object.communicator.impl.CommunicationManager;
import com.emc.storageos.data.object.dataAccess.KeyPoolAclChecker;
import com.emc.storageos.data.object.devicescanner.RepGroupObserver;
import com.emc.storageos.data.object.directoryclient.BucketClient;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.enums.MetadataDirective;
import com.emc.storageos.data.object.impl.MTManagerClient;
import com.emc.storageos.data.object.impl.ObjectInfo;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetBucketBillingInfoRequest;
import com.emc.storageos.data.object.ipc.protocol.capacity.BillingAPIProtocol.GetBucketBillingInfoResponse;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwner;
import com.emc.storageos.data.object.request.KeyPoolListEntry;
import com.emc.storageos.data.object.request.KeyPoolListRequest;
import com.emc.storageos.data.object.request.KeyPoolListResponse;
import com.emc.storageos.data.object.request.KeyPoolListVersionsEntry;
import com.emc.storageos.data.object.request.KeyPoolListVersionsRequest;
import com.emc.storageos.data.object.request.ObjectReadRequest;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.MultipartUploadParams;
import com.emc.storageos.data.object.utils.ObjectMD5;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.object.utils.ZoneUUIDManager;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.db.client.DbClient;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.HeadType;
import com.emc.storageos.objcontrol.object.shared.VersioningStatus;
import com.emc.storageos.objcontrol.object.shared.acl.AcePermission;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.cors.KeypoolCorsConfig;
import com.emc.storageos.objcontrol.object.shared.cors.KeypoolCorsRule;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;
import com.google.common.base.Optional;

/**
 * The object head's calls of the object data layer, on the file service's storage-side wiring
 * (conf/fileservice.xml with the cluster's stand-ins, transport on the conf's port, no NFS ports), with a bucket of
 * its own without file-system access: create, read, list, copy, versions, multipart upload, metadata query, ACL and
 * CORS, delete.
 */
public class ObjectHeadExample {
    static final String NS = "ns1";
    static final String BUCKET = "example-bucket";
    /**
     * Used both as the class-of-service and as the replication group for each bucket this example
     * creates.
     */
    static final URI RG = URI.create("urn:storageos:ReplicationGroup:rg1:global");
    /**
     * The caller identity for every write, ACL, upload and delete call, built with an empty set as
     * its second argument.
     */
    static final Credential USER = new Credential("user1", Collections.<String>emptySet());
    /**
     * Binds USER to the S3 head and namespace NS, and is passed to every bucket validation,
     * listing and upload call.
     */
    static final ApiUserContext CONTEXT = new ApiUserContext(USER, HeadType.S3, NS);

    /**
     * Null until start returns; every helper and stop read it, so none of them may run before main
     * has assigned it.
     */
    static FileSystemXmlApplicationContext ctx;

    /**
     * The steps run in this order because each builds on the previous ones: copy needs readme.txt
     * from objects, and delete removes the copy made by copy. System.exit is reached only when no
     * step threw, since an exception leaves main right after stop runs.
     */
    public static void main(String[] args) throws Exception {
        ctx = start();
        try {
            KeypoolData bucket = bucket();
            objects(bucket);
            listing(bucket);
            copy(bucket);
            versions(bucket);
            multipart(bucket);
            query(bucket);
            acl(bucket);
            delete(bucket);
            cors();
            meteringDeltaInBillingInfo(ctx);
        } finally {
            stop();
        }
        System.exit(0);
    }

    static FileSystemXmlApplicationContext start() throws Exception {
        // a data directory of its own, so that each run starts empty and leaves the file service's data alone
        System.setProperty("storageos.db.dir", Files.createTempDirectory("example").toString());
        // The property is set before the context is built, so any bean that reads it while being
        // created sees the temporary directory.
        FileSystemXmlApplicationContext context =
                new FileSystemXmlApplicationContext("file:conf/fileservice.xml", "file:stubs/conf/fileservice-cluster.xml");
        // startServer comes first because the port it returns is handed to StatisticClient and
        // DirectoryOwner below.
        int port = context.getBean(CommunicationManager.class).startServer();
        context.getBean(DbClient.class).start();
        context.getBean(ZoneUUIDManager.class).waitInitialized();
        context.getBean(StatisticClient.class).start(port);
        context.getBean(DirectoryOwner.class).start(port);
        context.getBean(ZoneScanner.class).waitInitialized();
        context.getBean(RepGroupObserver.class).start();
        return context;
    }

    /**
     * Stops the services begun in start, starting with the last-started RepGroupObserver and
     * ZoneScanner, and closes the context last.
     */
    static void stop() {
        ctx.getBean(RepGroupObserver.class).stop();
        ctx.getBean(ZoneScanner.class).stop();
        ctx.getBean(ZoneUUIDManager.class).shutdown();
        ctx.getBean(StatisticClient.class).stop();
        ctx.getBean(DbClient.class).stop();
        ctx.close();
    }

    /**
     * Looked up from ctx on every call rather than cached, so ctx must already be set.
     */
    static KeypoolAccessLayer buckets() {
        return ctx.getBean(KeypoolAccessLayer.class);
    }

    static ObjectOperations objectOperations() {
        return ctx.getBean(ObjectOperations.class);
    }

    static KeypoolData bucket() throws Exception {
        // Creates BUCKET under the S3 head with RG as both groups, passing null or false for every
        // option this example does not use.
        buckets().createKeyPool(NS, null, BUCKET, RG, RG, null, CONTEXT, false, null, HeadType.S3, false, false,
                Optional.<Long>absent());
        // Re-reads the bucket record with a LIST_KEYS permission check; the returned record is
        // what every later step passes around.
        KeypoolData bucket = buckets().validateKeypoolAndGetKpData(NS, BUCKET, CONTEXT, KeyPoolAclChecker.KeyPoolOperation.LIST_KEYS);
        System.out.println("bucket: " + bucket.KeypoolFullName + " versioning " + bucket.KeypoolVersioningState);
        return bucket;
    }

    static void put(KeypoolData bucket, String key, String text) throws Exception {
        // The size argument is the UTF-8 byte count, not text.length(); for "alpha" both are 5,
        // but they differ for non-ASCII text.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        objectOperations().createObject(DataAccessLayer.getObjectInfo(bucket, key), key, null, bucket, bytes.length,
                new ByteArrayInputStream(bytes), USER, null, new HashMap<String, String>(), null, null, null, HeadType.S3, null, false,
                false);
    }

    static String read(KeypoolData bucket, String key) throws Exception {
        // Names the key through ApiBaseRequest, with 0 and -1 as the last two arguments of the
        // read request.
        ObjectReadRequest request = new ObjectReadRequest(new ApiBaseRequest(NS, BUCKET, key, CONTEXT), null, 0, -1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The object's streaming output is written into an in-memory buffer and then decoded as
        // UTF-8, matching the encoding put uses.
        objectOperations().readObject(DataAccessLayer.getObjectInfo(bucket, key), bucket, request).getStreamingOutput().write(out);
        return out.toString("UTF-8");
    }

    static void objects(KeypoolData bucket) throws Exception {
        put(bucket, "docs/a.txt", "alpha");
        put(bucket, "docs/b.txt", "bravo");
        put(bucket, "readme.txt", "hello objects");
        System.out.println("read readme.txt: " + read(bucket, "readme.txt"));
    }

    static void listing(KeypoolData bucket) throws Exception {
        // At this point the bucket holds three keys, so a page size of 2 forces a second page,
        // fetched by feeding back the returned token.
        KeyPoolListRequest request = new KeyPoolListRequest(new ApiBaseRequest(NS, BUCKET, null, CONTEXT));
        request.setMaxKeysToReturn(2);
        KeyPoolListResponse page = buckets().listKeyPoolObjects(request);
        System.out.println("list, 2 a page: " + names(page.getObjectList()) + " next " + page.getNextToken());
        request.setToken(page.getNextToken());
        System.out.println("list, next page: " + names(buckets().listKeyPoolObjects(request).getObjectList()));

        // A separate request with "/" as the delimiter; getRight takes the response half of what
        // listKeyPool returns.
        KeyPoolListRequest grouped = new KeyPoolListRequest(new ApiBaseRequest(NS, BUCKET, null, CONTEXT));
        grouped.setMaxKeysToReturn(100);
        grouped.setDelimiter("/");
        KeyPoolListResponse groups = buckets().listKeyPool(grouped).getRight();
        System.out.println("list by '/': " + names(groups.getObjectList()) + " prefixes " + groups.getPrefixGroups());

        List<KeyPoolListEntry> keys = new ArrayList<>();
        // listKeys fills the caller's list instead of returning one. The prefix "docs/" matches
        // the two keys written under it, and 100 is the entry limit.
        buckets().listKeys(bucket.KeypoolFullName, bucket.KeypoolId, "docs/", null, 100, USER, keys, bucket);
        System.out.println("keys under docs/: " + names(keys));
        // docs/ holds the two keys written in objects, while tmp/ was never written, so the two
        // results can be compared.
        System.out.println("entries under docs/: " + buckets().entriesExist(bucket, "docs/") + ", under tmp/: "
                + buckets().entriesExist(bucket, "tmp/"));
    }

    /**
     * Formats each entry as name(size); for example, an entry for readme.txt of size 13 prints
     * readme.txt(13).
     */
    static List<String> names(List<KeyPoolListEntry> entries) {
        List<String> names = new ArrayList<>();
        for (KeyPoolListEntry entry : entries) {
            names.add(entry.objectName + "(" + entry.size + ")");
        }
        return names;
    }

    static void copy(KeypoolData bucket) throws Exception {
        // The destination info comes first and the source second. The same bucket is both source
        // and target, and MetadataDirective.COPY is passed for the source's metadata.
        objectOperations().copyObject(DataAccessLayer.getObjectInfo(bucket, "copy-of-readme.txt"), null, null, "copy-of-readme.txt",
                DataAccessLayer.getObjectInfo(bucket, "readme.txt"), null, bucket, bucket, USER, null, MetadataDirective.COPY, null,
                null, null);
        System.out.println("read copy-of-readme.txt: " + read(bucket, "copy-of-readme.txt"));
    }

    /**
     * A second bucket whose record has versioning on, as the bucket's versioning call leaves it.
     */
    static void versions(KeypoolData bucket) throws Exception {
        // Overwrites readme.txt in the first bucket; its versioning state is printed next to the
        // version count for comparison.
        put(bucket, "readme.txt", "hello again");
        System.out.println("versions of readme.txt: "
                + objectOperations().getObjectVersions(DataAccessLayer.getObjectInfo(bucket, "readme.txt"), "readme.txt", bucket).size()
                + " (versioning " + bucket.KeypoolVersioningState + ")");

        String name = "example-versions";
        // The bucket is created directly through BucketClient with id "ns1.example-versions" and
        // versioning status ENABLED, bypassing createKeyPool.
        ctx.getBean(BucketClient.class).createBucket(BucketInfo.newBuilder().setId(NS + "." + name).setNamespace(NS).setName(name)
                .setCos(RG.toString()).setReplicationGroup(RG.toString()).setOwner(USER.getUid()).setApiType(HeadType.S3.name())
                .setVersioningStatus(VersioningStatus.ENABLED.name()).build(), CONTEXT);
        // The new bucket's record has to be read back, because put and getObjectVersions take a
        // KeypoolData, not the BucketInfo just built.
        KeypoolData versioned = buckets().validateKeypoolAndGetKpData(NS, name, CONTEXT, KeyPoolAclChecker.KeyPoolOperation.LIST_KEYS);
        put(versioned, "notes.txt", "first");
        // A second write to the same key; the payloads are 5 and 14 bytes, so their versions can
        // be told apart by size.
        put(versioned, "notes.txt", "second, longer");
        System.out.println("versions of notes.txt: "
                + objectOperations().getObjectVersions(DataAccessLayer.getObjectInfo(versioned, "notes.txt"), "notes.txt", versioned).size()
                + " (versioning " + versioned.KeypoolVersioningState + ")");
        // Lists versions of every key in the versioned bucket; the four nulls leave the request
        // unfiltered, and 100 caps the entries returned.
        KeyPoolListVersionsRequest request = new KeyPoolListVersionsRequest(new ApiBaseRequest(NS, name, null, CONTEXT),
                null, null, null, null, 100);
        for (KeyPoolListVersionsEntry entry : buckets().listKeyPoolVersions(request).getVersionList()) {
            System.out.println("  version " + entry.key + " " + entry.versionId + " latest " + entry.isLatest + " size " + entry.size);
        }
    }

    static void multipart(KeypoolData bucket) throws Exception {
        MultiPartUploadOperations uploads = ctx.getBean(MultiPartUploadOperations.class);
        String key = "big.bin";
        ObjectInfo info = DataAccessLayer.getObjectInfo(bucket, key);
        // The returned upload id ties together every later part, list, complete and abort call for
        // big.bin.
        String uploadId = uploads.initiateMultiPartUpload(CONTEXT, info, bucket, key, null, new HashMap<String, String>(), null);
        System.out.println("upload: " + uploadId);
        String[] parts = { "first part, ", "second part" };
        // Parts are numbered from 1 (i + 1); the payloads are 12 and 11 bytes, each sent with the
        // hex MD5 of its own bytes.
        for (int i = 0; i < parts.length; i++) {
            byte[] bytes = parts[i].getBytes(StandardCharsets.UTF_8);
            uploads.uploadPart(USER, DataAccessLayer.getObjectInfo(bucket, key), bucket, key, uploadId, i + 1,
                    new ByteArrayInputStream(bytes), bytes.length, new ObjectMD5(md5(bytes)));
        }
        // Each marker, prefix and delimiter is set to its NONE constant, so the listing is not
        // narrowed, and at most 10 uploads come back.
        MultipartUploadParams.ListMultipartUploadParam param = new MultipartUploadParams.ListMultipartUploadParam();
        param.m_maxUploads = 10;
        param.m_keyMarker = MultipartUploadParams.NONE_KEY_MARKER;
        param.m_uploadIdMarker = MultipartUploadParams.NONE_UPLOAD_ID_MARKER;
        param.m_prefix = MultipartUploadParams.NONE_PREFIX;
        param.m_delimiter = MultipartUploadParams.NONE_DELIMITER;
        System.out.println("uploads: " + uploads.listUploads(bucket, CONTEXT, param).m_uploadList.size());
        MultipartUploadParams.CompleteMultipartUpload complete = new MultipartUploadParams.CompleteMultipartUpload();
        // The completion list is built from the part numbers and etags the service reports, not
        // from the MD5 values computed locally.
        for (MultipartUploadParams.ModifiedPart part : uploads.listParts(CONTEXT, DataAccessLayer.getObjectInfo(bucket, key), bucket,
                key, uploadId, 100, -1).m_partList) {
            System.out.println("  part " + part.m_partNumber + " size " + part.m_size + " etag " + part.m_etag);
            complete.partList.add(new MultipartUploadParams.Part(part.m_partNumber, part.m_etag));
        }
        System.out.println("complete: etag " + uploads.completeMultiPartUpload(USER, DataAccessLayer.getObjectInfo(bucket, key), bucket,
                key, uploadId, complete, true).getETag());
        System.out.println("read big.bin: " + read(bucket, key));

        // A second upload, started only to be aborted, so that isMPUExist can be checked against
        // an aborted id.
        String aborted = uploads.initiateMultiPartUpload(CONTEXT, DataAccessLayer.getObjectInfo(bucket, "gone.bin"), bucket, "gone.bin",
                null, new HashMap<String, String>(), null);
        uploads.abortMultiPartUpload(USER, DataAccessLayer.getObjectInfo(bucket, "gone.bin"), bucket, "gone.bin", aborted);
        System.out.println("aborted " + aborted + ", still there: "
                + uploads.isMPUExist(DataAccessLayer.getObjectInfo(bucket, "gone.bin"), bucket, "gone.bin", aborted));
    }

    static String md5(byte[] bytes) throws Exception {
        // MD5 gives 16 bytes, which Commons Codec encodes as 32 lowercase hex characters.
        return Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(bytes));
    }

    static void query(KeypoolData bucket) throws Exception {
        // Asks for the "size" metadata of up to 10 objects, with null for the remaining query and
        // marker arguments.
        ObjectQueryResult result = buckets().queryObjects(bucket, null, 10,
                DirectoryRecordsHandler.constructQueryMd(Collections.singleton("size"), null, null), null);
        for (ObjectQueryResult.ObjectQueryEntry entry : result.entryList) {
            // Prints only the first metadata block of each entry; get(0) throws if an entry comes
            // back with none.
            System.out.println("query: " + entry.objectName + " " + entry.queryMds.get(0).mdMap);
        }
    }

    static void acl(KeypoolData bucket) throws Exception {
        ObjectAcl acls = ctx.getBean(ObjectAcl.class);
        // The ACL is owned by USER's uid and grants READ to user2. It is then read back and
        // marshalled, so the stored form can be compared with what was set.
        Acl acl = new Acl(USER.getUid());
        acl.addAce("user2", AcePermission.READ);
        acls.setObjectAcl(DataAccessLayer.getObjectInfo(bucket, "readme.txt"), bucket, null, USER, acl);
        System.out.println("acl of readme.txt: " + acls.getObjectAcl(DataAccessLayer.getObjectInfo(bucket, "readme.txt"), bucket, null, USER)
                .marshal());
    }

    static void delete(KeypoolData bucket) throws Exception {
        // Removes only the copy made in copy; the listing below then shows which keys remain.
        objectOperations().deleteObject(DataAccessLayer.getObjectInfo(bucket, "copy-of-readme.txt"), "copy-of-readme.txt", USER,
                bucket, null, false, false, null, null);
        KeyPoolListRequest request = new KeyPoolListRequest(new ApiBaseRequest(NS, BUCKET, null, CONTEXT));
        request.setMaxKeysToReturn(100);
        System.out.println("after delete: " + names(buckets().listKeyPoolObjects(request).getObjectList()));
    }

    static void cors() throws Exception {
        KeypoolCorsRule rule = new KeypoolCorsRule();
        rule.origins.add("https://example.org");
        rule.methods.add("GET");
        // maxAge is held as a string, here 600, alongside a single origin and GET method.
        rule.maxAge = "600";
        KeypoolCorsConfig config = new KeypoolCorsConfig();
        config.kpCorsRules.add(rule);
        // A refused configuration comes back as ObjectAccessException, so its error is printed
        // instead of ending the run before the metering step.
        try {
            buckets().setKeypoolCorsConfiguration(NS, BUCKET, config, USER.getUid());
            System.out.println("cors: " + buckets().getKeyPoolCorsConfiguration(NS, BUCKET));
        } catch (ObjectAccessException e) {
            System.out.println("cors: " + e.getError());
        }
    }

    /**
     * Metering: 3 objects of 3 MB written into ns1.bucket1 and one of 1 MB deleted, sent to the metering service, then
     * read back in the bucket's billing info.
     */
    static void meteringDeltaInBillingInfo(FileSystemXmlApplicationContext ctx) throws Exception {
        // The parameter shadows the static ctx, and main passes that same context. The calls below
        // use the literal names ns1 and bucket1, not BUCKET.
        MTManagerClient metering = ctx.getBean(MTManagerClient.class);
        String varray = "urn:storageos:VirtualArray:va1";
        long now = System.currentTimeMillis();
        // 3 << 20 is 3,145,728 bytes, sent as one positive delta together with an object count of
        // 3.
        metering.insertPositiveOnDiskDelta("ns1", "bucket1", now, "dt1", "journal1", 0, 1, varray, 3 << 20, 3);
        // 1 << 20 is 1,048,576 bytes with a count of 1; the difference of the two deltas is 2
        // objects and 2,097,152 bytes.
        metering.insertNegativeOnDiskDelta("dt1", "ns1", "bucket1", now, "object1", 1, varray, 1 << 20, 1);
        // The billing info is requested with MB as the size unit, and its total size, unit,
        // status, vpool and sample time are printed.
        GetBucketBillingInfoResponse info = metering.getBucketBillingInfo(GetBucketBillingInfoRequest.newBuilder()
                .setNamespace("ns1").addBucketName("bucket1").setSizeOnDiskUnit("MB").build());
        System.out.println("metering: ns1.bucket1 holds " + info.getTotalObjects() + " objects, " + info.getTotalSize() + " "
                + info.getTotalSizeUnit() + " (" + info.getStatus() + ", vpool " + info.getVpoolId() + ", at "
                + info.getSampleTime() + ")");
    }
}
