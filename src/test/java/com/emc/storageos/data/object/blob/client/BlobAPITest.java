/*
 * Exercises BlobAPI through handles on the NFS head. A file is created under the bucket root's
 * handle, written at offsets, read back by byte range, checked through system metadata and then
 * truncated. One Spring context is started for the class and shared by all its tests, which use
 * distinct names in the same bucket. Every call acts as the owner credential built by owner().
 */
package com.emc.storageos.data.object.blob.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import com.emc.storageos.data.object.FileSystemAccessLayer.request.FileCreateResponse;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.data.object.request.ObjectReadResponse;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.file.service.FileServiceWiring;
import com.emc.storageos.data.object.ipc.protocol.Api;
import com.emc.storageos.objcontrol.object.shared.HeadType;

/**
 * BlobAPI wired as the file service wires it (conf/fileservice.xml with the cluster's stand-ins, on a free port), on the
 * file-system bucket ns1.bucket1 of stubs/conf/fileservice-resources.properties.
 */
public class BlobAPITest {
    private static final String NS = "ns1";
    private static final String BUCKET = "bucket1";

    private static FileSystemXmlApplicationContext ctx;
    private static BlobAPI blobAPI;

    @BeforeClass
    public static void start() throws Exception {
        ctx = FileServiceWiring.start();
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
     * Reads one range and joins the streaming outputs of every response returned for it, so a
     * range served in several pieces still comes back as one array.
     */
    private static byte[] read(String handle, long offset, long length) throws Exception {
        List<Api.ByteRange> ranges = Collections.singletonList(Api.ByteRange.newBuilder().setOffset(offset).setLength(length).build());
        // getLeft takes the list of responses from the returned pair; the other half is not used
        // here.
        List<ObjectReadResponse> responses = blobAPI.readBlobByHandle(NS, BUCKET, handle, owner(), HeadType.NFS, null, ranges).getLeft();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ObjectReadResponse response : responses) {
            response.getStreamingOutput().write(out);
        }
        return out.toByteArray();
    }

    private static void write(String handle, long offset, String text) throws Exception {
        // The length passed is the byte count, which for ASCII equals the character count.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        blobAPI.updateBlobByHandle(NS, BUCKET, handle, owner(), offset, bytes.length, new ByteArrayInputStream(bytes), null, HeadType.NFS);
    }

    @Test
    public void fileWrittenByHandleReadsBackAndTruncates() throws Exception {
        // An empty path looks up the bucket root, whose handle is the parent for the createBlob
        // call below.
        String root = blobAPI.getBlobHandleAndOwnerZone(NS, BUCKET, owner(), "", HeadType.NFS, null).getLeft();
        // The file is created empty, with length 0 and an empty stream; its content arrives
        // through the handle writes that follow.
        FileCreateResponse created = blobAPI.createBlob(NS, BUCKET, root, "a.txt", owner(), null, 0, false, HeadType.NFS,
                null, new ByteArrayInputStream(new byte[0]), null, null, null);
        String handle = created.get_oid();

        write(handle, 0, "hello ");
        // This write starts at offset 6, right after the 6 bytes of "hello ", so the file becomes
        // the 11 bytes of "hello world".
        write(handle, 6, "world");

        assertArrayEquals("hello world".getBytes(StandardCharsets.US_ASCII), read(handle, 0, 11));
        // Offset 3 with length 5 covers bytes 3 to 7: "l", "o", a space, "w" and "o".
        assertArrayEquals("lo wo".getBytes(StandardCharsets.US_ASCII), read(handle, 3, 5));

        Map<String, String> smd = blobAPI.getAllSystemMetadataByHandle(NS, BUCKET, handle, owner(), HeadType.NFS);
        // The size appears as decimal text in the system metadata map, and objname is the name
        // given at creation.
        assertEquals("11", smd.get("size"));
        assertEquals("a.txt", smd.get("objname"));

        // Truncating to 5 keeps bytes 0 to 4, so the size reads as 5 and the content as "hello".
        blobAPI.truncateBlobByHandle(NS, BUCKET, handle, owner(), HeadType.NFS, 5);
        assertEquals("5", blobAPI.getAllSystemMetadataByHandle(NS, BUCKET, handle, owner(), HeadType.NFS).get("size"));
        assertArrayEquals("hello".getBytes(StandardCharsets.US_ASCII), read(handle, 0, 5));
    }

    @Test
    public void leadingSlashPathNamesTheSameEntryWhenMadeAndLookedUp() throws Exception {
        // A directory made by a path with a leading slash must be found by that same path, and its
        // objname keeps the slash.
        blobAPI.createDirectory(NS, BUCKET, "/x", owner(), null, null, false, HeadType.NFS);
        String dir = blobAPI.getBlobHandleAndOwnerZone(NS, BUCKET, owner(), "/x", HeadType.NFS, null).getLeft();
        assertEquals("/x", blobAPI.getAllSystemMetadataByHandle(NS, BUCKET, dir, owner(), HeadType.NFS).get("objname"));
        // This createBlob overload takes a full path instead of a parent handle and a name; the
        // left half of its result is the handle, which must match the one returned by a path
        // lookup.
        String file = blobAPI.createBlob(NS, BUCKET, "/x/f", owner(), null, 0, new ByteArrayInputStream(new byte[0]), null, false, false,
                HeadType.NFS, null, null, null, null).getLeft();
        assertEquals(file, blobAPI.getBlobHandleAndOwnerZone(NS, BUCKET, owner(), "/x/f", HeadType.NFS, null).getLeft());
    }

    @Test
    public void missingObjectIsNotFound() {
        try {
            // Looks the object up by name rather than by handle; a missing name must raise an
            // ObjectAccessException with ERROR_OBJECT_NOT_FOUND.
            blobAPI.getAllSystemMetadata(NS, BUCKET, "no-such-file", owner(), HeadType.NFS);
            fail("no ObjectAccessException");
        } catch (ObjectAccessException e) {
            assertEquals(ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND, e.getError());
        }
    }
}
