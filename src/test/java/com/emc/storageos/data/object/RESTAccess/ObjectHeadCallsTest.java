/*
 * Drives the object head's calls against an in-process file service context. The calls covered are
 * puts and reads, listings with tokens and delimiters, versioned buckets with delete markers,
 * copy, user metadata, multipart uploads and metadata queries. start creates one shared bucket,
 * head-calls, which most tests write into under their own key prefixes, while the versioning and
 * sorted-query tests make buckets of their own. Helpers wrap the long signatures: put and read
 * move UTF-8 text, list builds a KeyPoolListRequest, and causeOf takes the error code out of the
 * ObjectControllerException wrapped in an ObjectAccessException.
 */
package com.emc.storageos.data.object.RESTAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import com.emc.storageos.data.api.service.impl.resource.ApiBaseRequest;
import com.emc.storageos.data.api.service.impl.resource.ApiUserContext;
import com.emc.storageos.data.object.blob.client.BlobAPI;
import com.emc.storageos.data.object.dataAccess.DeletionResult;
import com.emc.storageos.data.object.dataAccess.KeyPoolAclChecker;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectDataIndicesForRange;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectDataIndicesResult;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectQueryEntry;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryService.impl.DirectoryClient;
import com.emc.storageos.data.object.directoryclient.BucketClient;
import com.emc.storageos.data.object.enums.MetadataDirective;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.ObjectInfo;
import com.emc.storageos.data.object.impl.ObjectRecords.DataRange;
import com.emc.storageos.data.object.impl.TaskScheduler;
import com.emc.storageos.data.object.impl.ThreadPoolConfig;
import com.emc.storageos.data.object.impl.UserMetadataRecord;
import com.emc.storageos.data.object.impl.file.ByteRangeIndicesMap;
import com.emc.storageos.data.object.impl.file.StreamingOutputFactory;
import com.emc.storageos.data.object.ipc.protocol.Api;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.request.KeyPoolListEntry;
import com.emc.storageos.data.object.request.KeyPoolListRequest;
import com.emc.storageos.data.object.request.KeyPoolListResponse;
import com.emc.storageos.data.object.request.KeyPoolListVersionsEntry;
import com.emc.storageos.data.object.request.KeyPoolListVersionsRequest;
import com.emc.storageos.data.object.request.KeyPoolListVersionsResponse;
import com.emc.storageos.data.object.request.ObjectReadRequest;
import com.emc.storageos.data.object.request.ObjectReadResponse;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.MultipartUploadParams;
import com.emc.storageos.data.object.utils.ObjectMD5;
import com.emc.storageos.data.object.utils.ObjectQuery;
import com.emc.storageos.file.service.FileServiceWiring;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.HeadType;
import com.emc.storageos.objcontrol.object.shared.VersioningStatus;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;
import com.google.common.base.Optional;

/**
 * The object head's listing, version, copy, multipart and metadata-query calls, wired as the file service wires them
 * (FileServiceWiring), on buckets of their own without file-system access.
 */
public class ObjectHeadCallsTest {
    private static final String NS = "ns1";
    /**
     * Used as both the replication group and the class of service whenever a bucket is created
     * here.
     */
    private static final URI RG = URI.create("urn:storageos:ReplicationGroup:rg1:global");
    /**
     * A user with no groups; every call in this class acts as this credential.
     */
    private static final Credential USER = new Credential("user1", Collections.<String>emptySet());
    /**
     * An S3 head context in ns1, passed wherever a call takes the caller's context.
     */
    private static final ApiUserContext CONTEXT = new ApiUserContext(USER, HeadType.S3, NS);

    private static FileSystemXmlApplicationContext ctx;
    private static KeypoolAccessLayer buckets;
    private static ObjectOperations objects;
    private static MultiPartUploadOperations uploads;
    private static KeypoolData bucket;

    @BeforeClass
    public static void start() throws Exception {
        ctx = FileServiceWiring.start();
        buckets = ctx.getBean(KeypoolAccessLayer.class);
        objects = ctx.getBean(ObjectOperations.class);
        uploads = ctx.getBean(MultiPartUploadOperations.class);
        // Created once for the class and shared, so each test keeps to its own key prefix to stay
        // out of the others' listings.
        buckets.createKeyPool(NS, null, "head-calls", RG, RG, null, CONTEXT, false, null, HeadType.S3, false, false,
                Optional.<Long>absent());
        bucket = bucketData("head-calls");
    }

    @AfterClass
    public static void stop() {
        FileServiceWiring.stop(ctx);
    }

    private static KeypoolData bucketData(String name) throws Exception {
        // Looks up bucket data as a LIST_KEYS operation; the returned KeypoolData is what the data
        // calls below take.
        return buckets.validateKeypoolAndGetKpData(NS, name, CONTEXT, KeyPoolAclChecker.KeyPoolOperation.LIST_KEYS);
    }

    private static void put(KeypoolData kp, String key, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The declared length is the byte length of the UTF-8 encoding, not the character count.
        // The system metadata map is empty and the head is S3.
        objects.createObject(DataAccessLayer.getObjectInfo(kp, key), key, null, kp, bytes.length, new ByteArrayInputStream(bytes), USER,
                null, new HashMap<String, String>(), null, null, null, HeadType.S3, null, false, false);
    }

    private static String read(KeypoolData kp, String key) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Offset 0 with length -1 is the whole-object form used for reads in this class. The
        // streaming output is written into memory and decoded as UTF-8.
        objects.readObject(DataAccessLayer.getObjectInfo(kp, key), kp,
                new ObjectReadRequest(new ApiBaseRequest(NS, kp.KeypoolName, key, CONTEXT), null, 0, -1)).getStreamingOutput().write(out);
        return out.toString("UTF-8");
    }

    private static DataRange range(long offset, long length) {
        // Builds an offset and length pair, used below both as a page's range and as its continue
        // token.
        return DataRange.newBuilder().setObjectOffset(offset).setObjectLength(length).build();
    }

    @Test
    public void aReadWhoseOutputFailsLetsTheFetchOfItsLaterPagesEnd() throws Exception {
        put(bucket, "paged", "a read in pages");
        ObjectInfo info = DataAccessLayer.getObjectInfo(bucket, "paged");
        ObjectReadRequest request = new ObjectReadRequest(new ApiBaseRequest(NS, bucket.KeypoolName, "paged", CONTEXT), null, 0, -1);
        // the first page answers the read in two parts and leaves the rest to a later page
        ObjectDataIndicesResult firstPage = ObjectDataIndicesResult.newBuilder()
                .addDataIndicesForRange(ObjectDataIndicesForRange.newBuilder().setRange(range(0, 2)))
                .addDataIndicesForRange(ObjectDataIndicesForRange.newBuilder().setRange(range(2, 2)))
                .setContinueToken(range(4, 11)).build();
        // Records every fetch the index map submits, so the test can later wait on the background
        // fetch of the later page.
        final List<Future<?>> fetches = new ArrayList<>();
        TaskScheduler scheduler = new TaskScheduler() {
            @Override
            public <T> Future<T> submitParallelTask(ThreadPoolConfig.TaskType type, Callable<T> task) {
                // Delegates to the normal scheduler and only records the future, leaving how the
                // task runs unchanged.
                Future<T> fetch = super.submitParallelTask(type, task);
                fetches.add(fetch);
                return fetch;
            }
        };
        // The map starts from firstPage for one whole-object range. Its parts cover bytes 0 to 3
        // of the 15-byte text, and the continue token (offset 4, length 11) covers the remaining
        // bytes 4 to 14.
        ByteRangeIndicesMap indices = new ByteRangeIndicesMap(ctx.getBean(DirectoryClient.class), info, request,
                Collections.singletonList(range(0, -1)), firstPage, null, 1, scheduler, false);
        indices.populateByteRangeItems(firstPage);
        // Called right after the first page is loaded, so the fetch of the page named by the
        // continue token is submitted through the recording scheduler before the read starts.
        indices.submitTaskToGetMoreDataIndices();
        // Fails on the first byte, the way a write fails once the client has dropped the
        // connection.
        OutputStream closedByTheClient = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("connection closed by the client");
            }
        };
        try {
            // Builds the normal streaming output over the prepared indices and writes it into the
            // failing stream; the IOException must reach the caller.
            ctx.getBean(StreamingOutputFactory.class).createOutput(info, request, bucket, indices, ObjectQueryEntry.getDefaultInstance())
                    .write(closedByTheClient);
            fail("the read went on after its output failed");
        } catch (IOException expected) {
        }
        // Waits at most 10 seconds for the first recorded fetch. A fetch left blocked after the
        // output failed throws TimeoutException here and fails the test.
        fetches.get(0).get(10, TimeUnit.SECONDS);
    }

    /**
     * max is the page size, token is null for the first page, and a null delimiter gives a flat
     * listing.
     */
    private static KeyPoolListResponse list(String prefix, String token, String delimiter, int max) throws Exception {
        KeyPoolListRequest request = new KeyPoolListRequest(new ApiBaseRequest(NS, bucket.KeypoolName, null, CONTEXT));
        request.setObjectPrefix(prefix);
        request.setToken(token);
        request.setDelimiter(delimiter);
        request.setMaxKeysToReturn(max);
        return buckets.listKeyPoolObjects(request);
    }

    private static List<String> names(List<KeyPoolListEntry> entries) {
        List<String> names = new ArrayList<>();
        for (KeyPoolListEntry entry : entries) {
            names.add(entry.objectName);
        }
        return names;
    }

    @Test
    public void listingPagesByTokenAndGroupsByDelimiter() throws Exception {
        put(bucket, "list/a/1", "one");
        put(bucket, "list/a/2", "two");
        put(bucket, "list/b", "three");

        // With max 2, the first page stops after list/a/1 and list/a/2 and hands out a token. The
        // second page, started from that token, holds list/b and has no further token.
        KeyPoolListResponse first = list("list/", null, null, 2);
        assertEquals(Arrays.asList("list/a/1", "list/a/2"), names(first.getObjectList()));
        // The size is the byte length of "one", which is 3.
        assertEquals(3, first.getObjectList().get(0).size);
        KeyPoolListResponse second = list("list/", first.getNextToken(), null, 2);
        assertEquals(Arrays.asList("list/b"), names(second.getObjectList()));
        assertEquals(null, second.getNextToken());

        // With delimiter "/", the keys under list/a/ collapse into that one prefix group, while
        // list/b stays a plain entry.
        KeyPoolListResponse grouped = list("list/", null, "/", 10);
        assertEquals(Arrays.asList("list/b"), names(grouped.getObjectList()));
        assertEquals(Arrays.asList("list/a/"), new ArrayList<>(grouped.getPrefixGroups()));

        List<KeyPoolListEntry> keys = new ArrayList<>();
        // listKeys fills the list passed in rather than returning one, and prefix list/a/ limits
        // it to the two keys under that prefix.
        buckets.listKeys(bucket.KeypoolFullName, bucket.KeypoolId, "list/a/", null, 10, USER, keys, bucket);
        assertEquals(Arrays.asList("list/a/1", "list/a/2"), names(keys));
        // The test expects true for a prefix that has keys under it and false for one that has
        // none.
        assertTrue(buckets.entriesExist(bucket, "list/a/"));
        assertFalse(buckets.entriesExist(bucket, "list/c/"));

        // The shared bucket is not versioned, so after the delete a flat listing of list/ keeps
        // only the two list/a keys.
        objects.deleteObject(DataAccessLayer.getObjectInfo(bucket, "list/b"), "list/b", USER, bucket, null, false, false, null, null);
        assertEquals(Arrays.asList("list/a/1", "list/a/2"), names(list("list/", null, null, 10).getObjectList()));
    }

    private static KeypoolData versionedBucket(String name) throws Exception {
        // Creates the bucket through BucketClient with versioning ENABLED and the test user as
        // owner. Its id joins namespace and name with a dot, for example ns1.head-calls-versions.
        ctx.getBean(BucketClient.class).createBucket(BucketInfo.newBuilder().setId(NS + "." + name).setNamespace(NS).setName(name)
                .setCos(RG.toString()).setReplicationGroup(RG.toString()).setOwner(USER.getUid()).setApiType(HeadType.S3.name())
                .setVersioningStatus(VersioningStatus.ENABLED.name()).build(), CONTEXT);
        return bucketData(name);
    }

    @Test
    public void versionsAreKeptWhenTheBucketsVersioningIsOn() throws Exception {
        String name = "head-calls-versions";
        KeypoolData versioned = versionedBucket(name);
        assertEquals(VersioningStatus.ENABLED, versioned.KeypoolVersioningState);
        put(versioned, "notes", "first");
        // The texts are 5 and 7 bytes long, so the sizes below tell the versions apart: the
        // 7-byte, newest version comes first.
        put(versioned, "notes", "second!");
        put(bucket, "plain", "first");
        // The same two puts into the unversioned shared bucket must leave a single version.
        put(bucket, "plain", "second!");

        List<KeyPoolListVersionsEntry> versions = objects.getObjectVersions(DataAccessLayer.getObjectInfo(versioned, "notes"), "notes",
                versioned);
        assertEquals(2, versions.size());
        assertTrue(versions.get(0).isLatest);
        assertEquals(7, versions.get(0).size);
        assertEquals(5, versions.get(1).size);
        assertEquals(1, objects.getObjectVersions(DataAccessLayer.getObjectInfo(bucket, "plain"), "plain", bucket).size());
        // A key that was never written yields an empty version list rather than an error.
        assertEquals(0, objects.getObjectVersions(DataAccessLayer.getObjectInfo(bucket, "no-such-key"), "no-such-key", bucket).size());

        // With a page size of 1, the first page holds the newest version of notes and returns
        // notes plus a version id as the point to resume from.
        KeyPoolListVersionsResponse first = buckets.listKeyPoolVersions(new KeyPoolListVersionsRequest(
                new ApiBaseRequest(NS, name, null, CONTEXT), null, null, null, null, 1));
        assertEquals(versions.get(0).versionId, first.getVersionList().get(0).versionId);
        assertEquals("notes", first.getNextObjectToken());
        // Resuming from both tokens yields the one older version, flagged as not latest.
        List<KeyPoolListVersionsEntry> rest = buckets.listKeyPoolVersions(new KeyPoolListVersionsRequest(
                new ApiBaseRequest(NS, name, null, CONTEXT), null, "notes", first.getNextVersionIdToken(), null, 10)).getVersionList();
        assertEquals(1, rest.size());
        assertEquals(versions.get(1).versionId, rest.get(0).versionId);
        assertFalse(rest.get(0).isLatest);
    }

    private static ObjectReadResponse readVersion(DataAccessLayer data, KeypoolData kp, String key, String versionId) throws Exception {
        // A null versionId reads the latest version; any other id reads that version. The last
        // argument is an empty set.
        return data.readObject(DataAccessLayer.getObjectInfo(kp, key), kp,
                new ObjectReadRequest(new ApiBaseRequest(NS, kp.KeypoolName, key, CONTEXT), versionId, Collections.<String>emptySet()));
    }

    private static String text(ObjectReadResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getStreamingOutput().write(out);
        return out.toString("UTF-8");
    }

    @Test
    public void deleteLeavesAMarkerAndEachVersionReadsAndGoesByItsId() throws Exception {
        String name = "head-calls-markers";
        KeypoolData versioned = versionedBucket(name);
        DataAccessLayer data = ctx.getBean(DataAccessLayer.class);
        // Holds the version ids returned by the two creates: index 0 for "first" and index 1 for
        // "second".
        String[] written = new String[2];
        for (String text : new String[] { "first", "second" }) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // Calls DataAccessLayer.createObject because its result's getVersion gives the new
            // version id, which the later reads and deletes address.
            written[text.equals("first") ? 0 : 1] = data.createObject(DataAccessLayer.getObjectInfo(versioned, "doc"), "doc", null, versioned,
                    bytes.length, new ByteArrayInputStream(bytes), USER, null, new HashMap<String, String>(), null, null, null, HeadType.S3,
                    null, false, false).getVersion();
        }

        // A delete without a version id in a versioned bucket adds a delete marker instead of
        // removing data.
        DeletionResult marker = data.deleteObject(DataAccessLayer.getObjectInfo(versioned, "doc"), "doc", USER, versioned, null, false);
        assertTrue(marker.isDeleteMarker());
        // The marker is now the latest version: its system metadata has dmarker set to "true", and
        // its length is 0.
        ObjectReadResponse latest = readVersion(data, versioned, "doc", null);
        assertEquals("true", latest.getSmdMap().get("dmarker"));
        assertEquals(0, latest.getLength());
        KeyPoolListRequest keys = new KeyPoolListRequest(new ApiBaseRequest(NS, name, null, CONTEXT));
        keys.setMaxKeysToReturn(10);
        // A plain listing hides a key whose latest version is a marker, so the bucket lists as
        // empty.
        assertTrue(buckets.listKeyPoolObjects(keys).getObjectList().isEmpty());

        List<KeyPoolListVersionsEntry> versions = buckets.listKeyPoolVersions(new KeyPoolListVersionsRequest(
                new ApiBaseRequest(NS, name, null, CONTEXT), null, null, null, null, 10)).getVersionList();
        // Versions are listed newest first: the marker, then "second", then "first".
        assertEquals(Arrays.asList(marker.versionId(), written[1], written[0]),
                Arrays.asList(versions.get(0).versionId, versions.get(1).versionId, versions.get(2).versionId));
        assertEquals(Arrays.asList(true, false, false),
                Arrays.asList(versions.get(0).isDeleteMarker, versions.get(1).isDeleteMarker, versions.get(2).isDeleteMarker));
        // An older version stays readable by its id behind the marker.
        assertEquals("first", text(readVersion(data, versioned, "doc", written[0])));

        // Deleting by the marker's own version id removes the marker. The result still reports a
        // delete marker, and "second" becomes the latest version again.
        DeletionResult unmarked = data.deleteObject(DataAccessLayer.getObjectInfo(versioned, "doc"), "doc", USER, versioned,
                marker.versionId(), false);
        assertTrue(unmarked.isDeleteMarker());
        assertEquals("second", text(readVersion(data, versioned, "doc", null)));
        // Deleting by version id removes that version outright, leaving "second" as the only
        // version and no marker.
        data.deleteObject(DataAccessLayer.getObjectInfo(versioned, "doc"), "doc", USER, versioned, written[0], false);
        versions = objects.getObjectVersions(DataAccessLayer.getObjectInfo(versioned, "doc"), "doc", versioned);
        assertEquals(1, versions.size());
        assertEquals(written[1], versions.get(0).versionId);
        assertFalse(versions.get(0).isDeleteMarker);
    }

    @Test
    public void copyReadsBackAsTheSource() throws Exception {
        put(bucket, "copy/source", "copied bytes");
        // Copies within one bucket using the COPY metadata directive; the target must read back
        // the source's bytes, and both keys must list under copy/.
        objects.copyObject(DataAccessLayer.getObjectInfo(bucket, "copy/target"), null, null, "copy/target",
                DataAccessLayer.getObjectInfo(bucket, "copy/source"), null, bucket, bucket, USER, null, MetadataDirective.COPY, null, null,
                null);
        assertEquals("copied bytes", read(bucket, "copy/target"));
        assertEquals(Arrays.asList("copy/source", "copy/target"), names(list("copy/", null, null, 10).getObjectList()));
    }

    @Test
    public void copyOfAMissingSourceFails() throws Exception {
        try {
            // The source key was never written, so the call fails with an ObjectAccessException
            // whose cause carries ERROR_OBJECT_NOT_FOUND.
            objects.copyObject(DataAccessLayer.getObjectInfo(bucket, "copy/nothing"), null, null, "copy/nothing",
                    DataAccessLayer.getObjectInfo(bucket, "copy/missing"), null, bucket, bucket, USER, null, MetadataDirective.COPY, null,
                    null, null);
            fail("a missing source was copied");
        } catch (ObjectAccessException e) {
            assertEquals(ObjectControllerException.Error.ERROR_OBJECT_NOT_FOUND, causeOf(e));
        }
    }

    @Test
    public void readReturnsTheUserMetadata() throws Exception {
        byte[] bytes = "tagged".getBytes(StandardCharsets.UTF_8);
        // The one user metadata record color=blue is passed at creation and must come back in the
        // read response's user metadata map.
        objects.createObject(DataAccessLayer.getObjectInfo(bucket, "umd/x"), "umd/x", null, bucket, bytes.length,
                new ByteArrayInputStream(bytes), USER, null, new HashMap<String, String>(), null,
                Collections.singleton(new UserMetadataRecord("color", "blue")), null, HeadType.S3, null, false, false);
        ObjectReadResponse response = objects.readObject(DataAccessLayer.getObjectInfo(bucket, "umd/x"), bucket,
                new ObjectReadRequest(new ApiBaseRequest(NS, bucket.KeypoolName, "umd/x", CONTEXT), null, 0, -1));
        assertEquals("blue", response.getUmdMap().get("color").getTextValue());
    }

    private static String initiate(String key) throws Exception {
        // Returns the upload id that the later part, list, complete and abort calls address.
        return uploads.initiateMultiPartUpload(CONTEXT, DataAccessLayer.getObjectInfo(bucket, key), bucket, key, null,
                new HashMap<String, String>(), null);
    }

    private static void uploadPart(String key, String uploadId, int number, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Each part carries the hex MD5 of its bytes along with its length.
        uploads.uploadPart(USER, DataAccessLayer.getObjectInfo(bucket, key), bucket, key, uploadId, number, new ByteArrayInputStream(bytes),
                bytes.length, new ObjectMD5(Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(bytes))));
    }

    /**
     * Builds a completion request from the listed parts in the order of the given indices; for
     * example, (1, 0) puts part 2 before part 1.
     */
    private static MultipartUploadParams.CompleteMultipartUpload parts(List<MultipartUploadParams.ModifiedPart> listed, int... order) {
        MultipartUploadParams.CompleteMultipartUpload complete = new MultipartUploadParams.CompleteMultipartUpload();
        for (int index : order) {
            complete.partList.add(new MultipartUploadParams.Part(listed.get(index).m_partNumber, listed.get(index).m_etag));
        }
        return complete;
    }

    /**
     * Lists up to 100 uploads with no key, upload-id, prefix or delimiter filter.
     */
    private static MultipartUploadParams.ListMultipartUploadParam allUploads() {
        MultipartUploadParams.ListMultipartUploadParam param = new MultipartUploadParams.ListMultipartUploadParam();
        param.m_maxUploads = 100;
        param.m_keyMarker = MultipartUploadParams.NONE_KEY_MARKER;
        param.m_uploadIdMarker = MultipartUploadParams.NONE_UPLOAD_ID_MARKER;
        param.m_prefix = MultipartUploadParams.NONE_PREFIX;
        param.m_delimiter = MultipartUploadParams.NONE_DELIMITER;
        return param;
    }

    private static ObjectControllerException.Error causeOf(ObjectAccessException e) {
        // The cause is cast to ObjectControllerException, so any other cause makes this throw
        // ClassCastException.
        return ((ObjectControllerException) e.getCause()).getError();
    }

    @Test
    public void multipartUploadAssemblesItsPartsInOrder() throws Exception {
        String key = "mpu/big";
        String uploadId = initiate(key);
        uploadPart(key, uploadId, 1, "first ");
        uploadPart(key, uploadId, 2, "second");
        // Lists up to 10 parts. The second listed part is "second", which is 6 bytes.
        List<MultipartUploadParams.ModifiedPart> listed = uploads.listParts(CONTEXT, DataAccessLayer.getObjectInfo(bucket, key), bucket, key,
                uploadId, 10, -1).m_partList;
        assertEquals(2, listed.size());
        assertEquals(6, listed.get(1).m_size);
        boolean found = false;
        // The upload must appear among the bucket's open uploads under its key before it is
        // completed.
        for (MultipartUploadParams.Upload upload : uploads.listUploads(bucket, CONTEXT, allUploads()).m_uploadList) {
            found |= upload.m_uploadId.equals(uploadId) && upload.m_key.equals(key);
        }
        assertTrue(found);

        try {
            // Parts in descending order are refused with ERROR_NOT_ASCENDING_PARTS, and the upload
            // stays open for the ordered attempt that follows.
            uploads.completeMultiPartUpload(USER, DataAccessLayer.getObjectInfo(bucket, key), bucket, key, uploadId, parts(listed, 1, 0), true);
            fail("parts out of order completed");
        } catch (ObjectAccessException e) {
            assertEquals(ObjectControllerException.Error.ERROR_NOT_ASCENDING_PARTS, causeOf(e));
        }

        String etag = uploads.completeMultiPartUpload(USER, DataAccessLayer.getObjectInfo(bucket, key), bucket, key, uploadId,
                parts(listed, 0, 1), true).getETag();
        // The ETag of the completed object is the upload id followed by "-2", the number of parts.
        assertEquals(uploadId + "-2", etag);
        assertEquals("first second", read(bucket, key));
        // Completion closes the upload, so it no longer exists.
        assertFalse(uploads.isMPUExist(DataAccessLayer.getObjectInfo(bucket, key), bucket, key, uploadId));
    }

    @Test
    public void abortedOrUnknownUploadsTakeNoParts() throws Exception {
        String key = "mpu/gone";
        String uploadId = initiate(key);
        assertTrue(uploads.isMPUExist(DataAccessLayer.getObjectInfo(bucket, key), bucket, key, uploadId));
        uploads.abortMultiPartUpload(USER, DataAccessLayer.getObjectInfo(bucket, key), bucket, key, uploadId);
        assertFalse(uploads.isMPUExist(DataAccessLayer.getObjectInfo(bucket, key), bucket, key, uploadId));
        try {
            // The part goes to an upload id that was never initiated, and the call fails with
            // ERROR_UPLOAD_ZONE.
            uploadPart(key, "no-such-upload", 1, "data");
            fail("a part of an unknown upload was taken");
        } catch (ObjectAccessException e) {
            assertEquals(ObjectControllerException.Error.ERROR_UPLOAD_ZONE, causeOf(e));
        }
    }

    @Test
    public void withoutTheMarkerUploadASameKeyUploadFollowsTheMarkersOnlyByAGreaterUploadId() {
        // Pairs of key and upload id, checked against the marker key mpu/a with upload id id2. The
        // same upload and a smaller id on the same key are not after the marker; a greater id on
        // the same key and a later key are.
        String[] listed = { "mpu/a", "id2", "mpu/a", "id1", "mpu/a", "id3", "mpu/b", "id1" };
        boolean[] after = { false, false, true, true };
        for (int i = 0; i < after.length; i++) {
            MultipartUploadParams.Upload upload = new MultipartUploadParams.Upload();
            upload.m_key = listed[2 * i];
            upload.m_uploadId = listed[2 * i + 1];
            upload.m_initiated = new Date();
            assertEquals(upload.toString(), after[i], upload.isAfterMarker("mpu/a", "id2", null));
        }
    }

    @Test
    public void metadataQueryReadsTheBucketsKeys() throws Exception {
        put(bucket, "query/x", "12345");
        // Asks for the size system metadata. Other tests' keys may share this bucket, so the
        // entries are searched for query/x rather than assumed to come first.
        ObjectQueryResult result = buckets.queryObjects(bucket, null, 100,
                DirectoryRecordsHandler.constructQueryMd(Collections.singleton("size"), null, null), null);
        boolean found = false;
        for (ObjectQueryResult.ObjectQueryEntry entry : result.entryList) {
            if (entry.objectName.equals("query/x")) {
                found = true;
                // The size comes back as decimal text: "5" for "12345".
                assertEquals("5", entry.queryMds.get(0).mdMap.get("size"));
            }
        }
        assertTrue(found);
    }

    @Test
    public void sortedQueryPagesFollowTheSortOrder() throws Exception {
        String name = "head-calls-sorted";
        // A bucket of its own, so the sort sees only the three keys written below.
        buckets.createKeyPool(NS, null, name, RG, RG, null, CONTEXT, false, null, HeadType.S3, false, false, Optional.<Long>absent());
        KeypoolData sorted = bucketData(name);
        // Sizes of 3, 1 and 2 bytes make the size order b, c, a differ from the key order a, b, c.
        put(sorted, "a", "333");
        put(sorted, "b", "1");
        put(sorted, "c", "22");
        BlobAPI blobAPI = ctx.getBean(BlobAPI.class);
        List<ObjectQuery.QueryMd> size = DirectoryRecordsHandler.constructQueryMd(Collections.singleton("size"), null, null);
        // Sorts on the size system metadata; no direction is set, and the expected result is
        // ascending.
        Api.ObjectQueryRequest.SortOrder bySize = Api.ObjectQueryRequest.SortOrder.newBuilder().setType(ObjectQuery.ObjectQueryType.SYSMD)
                .setKey("size").build();
        ObjectQueryResult first = blobAPI.queryObjects(NS, USER, HeadType.S3, name, null, 2, size, null, bySize);
        // The second page resumes from first.token with the same query and sort, so two pages of
        // at most 2 entries hold all three keys in one order.
        ObjectQueryResult second = blobAPI.queryObjects(NS, USER, HeadType.S3, name, first.token, 2, size, null, bySize);
        List<String> pages = new ArrayList<>();
        for (ObjectQueryResult.ObjectQueryEntry entry : first.entryList) {
            pages.add(entry.objectName);
        }
        for (ObjectQueryResult.ObjectQueryEntry entry : second.entryList) {
            pages.add(entry.objectName);
        }
        assertEquals(Arrays.asList("b", "c", "a"), pages);
    }
}
