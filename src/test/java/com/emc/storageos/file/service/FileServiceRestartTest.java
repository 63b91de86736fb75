/*
 * Writes NFS files, a versioned S3 object and part of a multipart upload in a one-time setup. It
 * then restarts the storage wiring on the same data directory and checks each of them from the new
 * context. State shared between setup and tests lives in static fields: the handles and the upload
 * id captured before the restart are compared with, or reused after, it. Every helper fetches its
 * beans from the current ctx, so the same helpers serve both runs.
 */
package com.emc.storageos.file.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.emc.storageos.blobengine.util.BlobApiTester;
import com.emc.storageos.data.api.service.impl.resource.ApiBaseRequest;
import com.emc.storageos.data.api.service.impl.resource.ApiUserContext;
import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemAccessCommonStructure;
import com.emc.storageos.data.object.RESTAccess.DataAccessLayer;
import com.emc.storageos.data.object.RESTAccess.KeypoolAccessLayer;
import com.emc.storageos.data.object.RESTAccess.MultiPartUploadOperations;
import com.emc.storageos.data.object.RESTAccess.ObjectOperations;
import com.emc.storageos.data.object.dataAccess.KeyPoolAclChecker;
import com.emc.storageos.data.object.blob.client.BlobAPI;
import com.emc.storageos.data.object.directoryclient.BucketClient;
import com.emc.storageos.data.object.impl.ObjectInfo;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.ipc.protocol.Api;
import com.emc.storageos.data.object.request.KeyPoolListVersionsEntry;
import com.emc.storageos.data.object.request.ObjectReadRequest;
import com.emc.storageos.data.object.request.ObjectReadResponse;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.MultipartUploadParams;
import com.emc.storageos.data.object.utils.ObjectMD5;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.nfs.common.nfs.ClientAPIWrapper;
import com.emc.storageos.objcontrol.object.shared.HeadType;
import com.emc.storageos.objcontrol.object.shared.VersioningStatus;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The file service's storage side keeps what was written across a restart: files are written through its wiring,
 * the wiring is stopped and started again on the same data directory, and the files are read back there, through
 * BlobAPI and through BlobApiTester's commands; an object head's versions (their bytes and a delete marker) and
 * multipart upload carry on there.
 */
public class FileServiceRestartTest {
    private static final String NS = "ns1";
    private static final String BUCKET = "bucket1";
    /**
     * 21 bytes; this length is the range read back and the length passed to the tester commands.
     */
    private static final byte[] TEXT = "kept across a restart".getBytes(StandardCharsets.US_ASCII);

    private static FileSystemXmlApplicationContext ctx;
    private static BlobAPI blobAPI;
    private static String rootHandle;
    private static String fileHandle;
    /**
     * Name of the versioned S3 bucket; its id is NS, a dot, then this name.
     */
    private static final String VERSIONED = "restart-versions";
    /**
     * S3 caller for every bucket, object and upload call; its uid is also made the bucket's owner.
     */
    private static final ApiUserContext S3 = new ApiUserContext(new Credential("user1", Collections.<String>emptySet()), HeadType.S3, NS);
    /**
     * Captured before the restart and reused after it to list parts, add one and complete the
     * upload.
     */
    private static String uploadId;

    @BeforeClass
    public static void writeAndRestart() throws Exception {
        // Kept in a local so that the second start reopens exactly the same data.
        Path dataDir = Files.createTempDirectory("fileservice-db");
        ctx = FileServiceWiring.start(dataDir);
        try {
            blobAPI = ctx.getBean(BlobAPI.class);
            // The root's handle is taken before anything is created, to be compared with the
            // handle after the restart.
            rootHandle = handle("");
            blobAPI.createDirectory(NS, BUCKET, "docs", owner(), null, null, false, HeadType.NFS);
            // The file is created empty and then filled by a separate update at offset 0, so both
            // the create and the update must have been kept.
            fileHandle = blobAPI.createBlob(NS, BUCKET, rootHandle, "kept.txt", owner(), null, 0, false, HeadType.NFS,
                    null, new ByteArrayInputStream(new byte[0]), null, null, null).get_oid();
            blobAPI.updateBlobByHandle(NS, BUCKET, fileHandle, owner(), 0, TEXT.length, new ByteArrayInputStream(TEXT), null,
                    HeadType.NFS);

            URI rg = URI.create("urn:storageos:ReplicationGroup:rg1:global");
            // Versioning is enabled so that each put and the delete below add a version instead of
            // replacing one.
            ctx.getBean(BucketClient.class).createBucket(BucketInfo.newBuilder().setId(NS + "." + VERSIONED).setNamespace(NS)
                    .setName(VERSIONED).setCos(rg.toString()).setReplicationGroup(rg.toString()).setOwner(S3.getCredential().getUid())
                    .setApiType(HeadType.S3.name()).setVersioningStatus(VersioningStatus.ENABLED.name()).build(), S3);
            // 5 and then 7 bytes; these sizes tell the two versions apart after the restart.
            put("notes", "first");
            put("notes", "second!");
            // On a versioned bucket the delete adds a delete marker, leaving three versions of
            // notes.
            ctx.getBean(ObjectOperations.class).deleteObject(info("notes"), "notes", S3.getCredential(), versioned(), null, false, false,
                    null, null);
            // Only part 1 is uploaded now; part 2 and the completion happen after the restart.
            uploadId = ctx.getBean(MultiPartUploadOperations.class).initiateMultiPartUpload(S3, info("big"), versioned(), "big", null,
                    new HashMap<String, String>(), null);
            uploadPart(1, "first ");
        } finally {
            // Stopped even if a write fails; ctx is cleared so that the teardown's stop does
            // nothing if the second start throws.
            FileServiceWiring.stop(ctx);
            ctx = null;
        }
        // Same directory, so everything written above must now be read by new beans from what the
        // first run kept.
        ctx = FileServiceWiring.start(dataDir);
        blobAPI = ctx.getBean(BlobAPI.class);
    }

    @AfterClass
    public static void stop() {
        FileServiceWiring.stop(ctx);
    }

    private static Credential owner() {
        return new Credential("nfsuser", Collections.<String>emptySet());
    }

    /**
     * Looked up on each call rather than cached, since KeypoolData from the first run belongs to
     * the stopped context.
     */
    private static KeypoolData versioned() throws Exception {
        return ctx.getBean(KeypoolAccessLayer.class).validateKeypoolAndGetKpData(NS, VERSIONED, S3,
                KeyPoolAclChecker.KeyPoolOperation.LIST_KEYS);
    }

    private static ObjectInfo info(String key) throws Exception {
        return DataAccessLayer.getObjectInfo(versioned(), key);
    }

    private static void put(String key, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ctx.getBean(ObjectOperations.class).createObject(info(key), key, null, versioned(), bytes.length, new ByteArrayInputStream(bytes),
                S3.getCredential(), null, new HashMap<String, String>(), null, null, null, HeadType.S3, null, false, false);
    }

    private static void uploadPart(int number, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The content MD5 is the hex MD5 of exactly the bytes sent.
        ctx.getBean(MultiPartUploadOperations.class).uploadPart(S3.getCredential(), info("big"), versioned(), "big", uploadId, number,
                new ByteArrayInputStream(bytes), bytes.length, new ObjectMD5(Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(bytes))));
    }

    private static String handle(String path) throws Exception {
        // getLeft is the handle; the owner zone on the right is not used here.
        return blobAPI.getBlobHandleAndOwnerZone(NS, BUCKET, owner(), path, HeadType.NFS, null).getLeft();
    }

    @Test
    public void filesWrittenBeforeTheRestartReadBackByHandleAndPath() throws Exception {
        assertEquals(rootHandle, handle(""));
        assertEquals(fileHandle, handle("kept.txt"));
        // A single range covering the whole 21-byte text; the responses are written into one
        // buffer in the order returned.
        List<ObjectReadResponse> responses = blobAPI.readBlobByHandle(NS, BUCKET, fileHandle, owner(), HeadType.NFS, null,
                Collections.singletonList(Api.ByteRange.newBuilder().setOffset(0).setLength(TEXT.length).build())).getLeft();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        for (ObjectReadResponse response : responses) {
            response.getStreamingOutput().write(read);
        }
        assertArrayEquals(TEXT, read.toByteArray());
        FileSystemAccessCommonStructure.ListDirectoryResponse listing = blobAPI.listDirectory(NS, BUCKET, "", owner(),
                null, 100, HeadType.NFS);
        // Exactly the two entries made before the restart, the docs directory and kept.txt.
        assertEquals(2, listing.directoryEntryList.size());
        assertEquals("/kept.txt", blobAPI.getPathByHandle(NS, BUCKET, fileHandle, owner(), HeadType.NFS));
    }

    @Test
    public void blobApiTesterAnswersFromTheFilesOfTheEarlierRun() {
        ClientAPIWrapper wrapper = new ClientAPIWrapper();
        // initializeBlobApi is static, so the wrapper, and the tester built on it, work against
        // the restarted context's BlobAPI.
        ClientAPIWrapper.initializeBlobApi(blobAPI);
        wrapper.initializeStats(ctx.getBean(StatisticClient.class));
        StringWriter log = new StringWriter();
        // The tester answers through its log4j logger; this appender collects only the message
        // text so the assertions can search it.
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger logger = Logger.getLogger(BlobApiTester.class);
        logger.addAppender(appender);
        try {
            BlobApiTester tester = new BlobApiTester(wrapper);
            tester.evalCommand("0 ns1 bucket1 kept.txt nfsuser");
            tester.evalCommand("1 ns1 bucket1 " + fileHandle + " nfsuser");
            tester.evalCommand("3 ns1 bucket1 " + fileHandle + " nfsuser");
            tester.evalCommand("5 ns1 bucket1 " + fileHandle + " nfsuser 0 " + TEXT.length);
            tester.evalCommand("4 ns1 bucket1 kept.txt nfsuser 0 " + TEXT.length);
            tester.evalCommand("6 ns1 bucket1 empty nfsuser null 100");
            tester.evalCommand("7 ns1 bucket1 " + fileHandle + " nfsuser");
            // A name that was never created, expected to answer with a null handle and not-found.
            tester.evalCommand("0 ns1 bucket1 missing.txt nfsuser");
        } finally {
            // Removed even on failure, so the logger stops writing into this test's buffer.
            logger.removeAppender(appender);
        }
        String answers = log.toString();
        assertTrue(answers, answers.contains("GetBlobHandle " + fileHandle + " ERROR_OK"));
        assertTrue(answers, answers.contains("GetPathByHandle /kept.txt ERROR_OK"));
        assertTrue(answers, answers.contains("objname=kept.txt"));
        assertTrue(answers, answers.contains("ReadFileBH6 data : kept across a restart"));
        assertTrue(answers, answers.contains("ReadFile2 1"));
        assertTrue(answers, answers.contains("ListDir 2"));
        assertTrue(answers, answers.contains("GetAcl owner=nfsuser"));
        assertTrue(answers, answers.contains("GetBlobHandle null ERROR_OBJECT_NOT_FOUND"));
    }

    @Test
    public void anUploadAndTheOlderVersionsOfTheEarlierRunCarryOn() throws Exception {
        // Versions come newest first: the delete marker, then second! at 7 bytes, then first at 5
        // bytes.
        List<KeyPoolListVersionsEntry> versions = ctx.getBean(ObjectOperations.class).getObjectVersions(info("notes"), "notes", versioned());
        assertEquals(3, versions.size());
        assertTrue(versions.get(0).isDeleteMarker);
        assertEquals(7, versions.get(1).size);
        assertEquals(5, versions.get(2).size);
        ByteArrayOutputStream older = new ByteArrayOutputStream();
        // Reads the oldest version by its id from offset 0; length -1 yields the whole object, as
        // the expected "first" shows.
        ctx.getBean(ObjectOperations.class).readObject(info("notes"), versioned(), new ObjectReadRequest(
                new ApiBaseRequest(NS, VERSIONED, "notes", S3), versions.get(2).versionId, 0, -1)).getStreamingOutput().write(older);
        assertEquals("first", older.toString("UTF-8"));

        MultiPartUploadOperations uploads = ctx.getBean(MultiPartUploadOperations.class);
        // At first only the part uploaded before the restart is listed.
        List<MultipartUploadParams.ModifiedPart> listed = uploads.listParts(S3, info("big"), versioned(), "big", uploadId, 10, -1).m_partList;
        assertEquals(1, listed.size());
        uploadPart(2, "second");
        listed = uploads.listParts(S3, info("big"), versioned(), "big", uploadId, 10, -1).m_partList;
        // The completion list is built from the listing, taking each part's number and etag in the
        // order listed.
        MultipartUploadParams.CompleteMultipartUpload complete = new MultipartUploadParams.CompleteMultipartUpload();
        for (MultipartUploadParams.ModifiedPart part : listed) {
            complete.partList.add(new MultipartUploadParams.Part(part.m_partNumber, part.m_etag));
        }
        uploads.completeMultiPartUpload(S3.getCredential(), info("big"), versioned(), "big", uploadId, complete, true);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        ctx.getBean(ObjectOperations.class).readObject(info("big"), versioned(),
                new ObjectReadRequest(new ApiBaseRequest(NS, VERSIONED, "big", S3), null, 0, -1)).getStreamingOutput().write(read);
        // Part 1 from the earlier run followed by part 2 from this run.
        assertEquals("first second", read.toString("UTF-8"));
    }
}
