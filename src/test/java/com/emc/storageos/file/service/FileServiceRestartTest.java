package com.emc.storageos.file.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.emc.storageos.blobengine.util.BlobApiTester;
import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemAccessCommonStructure;
import com.emc.storageos.data.object.blob.client.BlobAPI;
import com.emc.storageos.data.object.ipc.protocol.Api;
import com.emc.storageos.data.object.request.ObjectReadResponse;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.nfs.common.nfs.ClientAPIWrapper;
import com.emc.storageos.objcontrol.object.shared.HeadType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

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
 * BlobAPI and through BlobApiTester's commands.
 */
public class FileServiceRestartTest {
    private static final String NS = "ns1";
    private static final String BUCKET = "bucket1";
    private static final byte[] TEXT = "kept across a restart".getBytes(StandardCharsets.US_ASCII);

    private static FileSystemXmlApplicationContext ctx;
    private static BlobAPI blobAPI;
    private static String rootHandle;
    private static String fileHandle;

    @BeforeClass
    public static void writeAndRestart() throws Exception {
        Path dataDir = Files.createTempDirectory("fileservice-db");
        ctx = FileServiceWiring.start(dataDir);
        try {
            blobAPI = ctx.getBean(BlobAPI.class);
            rootHandle = handle("");
            blobAPI.createDirectory(NS, BUCKET, "/docs", owner(), null, null, false, HeadType.NFS);
            fileHandle = blobAPI.createBlob(NS, BUCKET, rootHandle, "kept.txt", owner(), null, 0, false, HeadType.NFS,
                    null, new ByteArrayInputStream(new byte[0]), null, null, null).get_oid();
            blobAPI.updateBlobByHandle(NS, BUCKET, fileHandle, owner(), 0, TEXT.length, new ByteArrayInputStream(TEXT), null,
                    HeadType.NFS);
        } finally {
            FileServiceWiring.stop(ctx);
            ctx = null;
        }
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

    private static String handle(String path) throws Exception {
        return blobAPI.getBlobHandleAndOwnerZone(NS, BUCKET, owner(), path, HeadType.NFS, null).getLeft();
    }

    @Test
    public void filesWrittenBeforeTheRestartReadBackByHandleAndPath() throws Exception {
        assertEquals(rootHandle, handle(""));
        assertEquals(fileHandle, handle("/kept.txt"));
        List<ObjectReadResponse> responses = blobAPI.readBlobByHandle(NS, BUCKET, fileHandle, owner(), HeadType.NFS, null,
                Collections.singletonList(Api.ByteRange.newBuilder().setOffset(0).setLength(TEXT.length).build())).getLeft();
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        for (ObjectReadResponse response : responses) {
            response.getStreamingOutput().write(read);
        }
        assertArrayEquals(TEXT, read.toByteArray());
        FileSystemAccessCommonStructure.ListDirectoryResponse listing = blobAPI.listDirectory(NS, BUCKET, "/", owner(),
                null, 100, HeadType.NFS);
        assertEquals(2, listing.directoryEntryList.size());
        assertEquals("/kept.txt", blobAPI.getPathByHandle(NS, BUCKET, fileHandle, owner(), HeadType.NFS));
    }

    @Test
    public void blobApiTesterAnswersFromTheFilesOfTheEarlierRun() {
        ClientAPIWrapper wrapper = new ClientAPIWrapper();
        ClientAPIWrapper.initializeBlobApi(blobAPI);
        wrapper.initializeStats(ctx.getBean(StatisticClient.class));
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Logger logger = Logger.getLogger(BlobApiTester.class);
        logger.addAppender(appender);
        try {
            BlobApiTester tester = new BlobApiTester(wrapper);
            tester.evalCommand("0 ns1 bucket1 /kept.txt nfsuser");
            tester.evalCommand("1 ns1 bucket1 " + fileHandle + " nfsuser");
            tester.evalCommand("3 ns1 bucket1 " + fileHandle + " nfsuser");
            tester.evalCommand("5 ns1 bucket1 " + fileHandle + " nfsuser 0 " + TEXT.length);
            tester.evalCommand("4 ns1 bucket1 /kept.txt nfsuser 0 " + TEXT.length);
            tester.evalCommand("6 ns1 bucket1 / nfsuser null 100");
            tester.evalCommand("7 ns1 bucket1 " + fileHandle + " nfsuser");
            tester.evalCommand("0 ns1 bucket1 /missing.txt nfsuser");
        } finally {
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
}
