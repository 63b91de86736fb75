/*
 * Runs ExportUtility in its own JVM against a fresh temporary database directory for each test,
 * then checks the text it prints. The run helper builds a java command from the current JVM's home
 * and classpath and passes the directory as a system property. It merges standard error into the
 * output and fails the test unless the process exits with 0. Tests chain several runs, so each
 * later run sees what the earlier runs stored in the same directory.
 */
package com.emc.storageos.blobengine.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ExportUtility's user maps, run as a user runs it (its own process, on a database directory of the test's own).
 */
public class ExportUtilityTest {

    private Path dataDir;

    @Before
    public void createDatabase() throws Exception {
        // A new directory for each test keeps user maps and exports from leaking into the next
        // test, and removeDatabase deletes it afterwards.
        dataDir = Files.createTempDirectory("exportutility-db");
    }

    @After
    public void removeDatabase() {
        FileUtils.deleteQuietly(dataDir.toFile());
    }

    /**
     * What the utility prints for the command.
     */
    private String run(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Dstorageos.db.dir=" + dataDir, "-cp", System.getProperty("java.class.path"), ExportUtility.class.getName()));
        command.addAll(Arrays.asList(args));
        // Error output is merged into standard output, so any failure text appears in the returned
        // string and in the assertion messages.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child process cannot stall on a
        // full output pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The printed output serves as the assertion message, so a non-zero exit shows what the
        // utility said.
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    @Test(timeout = 60000)
    public void clearUserMapRemovesTheTenantsMapsAlone() throws Exception {
        run("addusermap", "ns1", "1000:alice", "1000:staff");
        run("addusermap", "ns2", "1000:carol", "1000:staff");
        // The tenant xns2 ends in ns2, and the test expects its entry to survive clearing ns2, so
        // tenants are not matched by suffix.
        run("addusermap", "xns2", "1001:dave");

        String cleared = run("clearusermap", "ns2");
        assertFalse(cleared, cleared.contains("Exception"));
        assertTrue(cleared, cleared.contains("Removed object : ns2:u:1000"));

        String ns2 = run("listusermap", "ns2");
        assertFalse(ns2, ns2.contains("carol"));
        assertFalse(ns2, ns2.contains("staff"));
        String ns1 = run("listusermap", "ns1");
        assertTrue(ns1, ns1.contains("1000:alice"));
        assertTrue(ns1, ns1.contains("1000:staff"));
        assertTrue(run("listusermap", "xns2").contains("1001:dave"));
    }

    @Test(timeout = 60000)
    public void exportFileSkipsBlankAndCommentLines() throws Exception {
        Path exports = dataDir.resolve("exports");
        Files.write(exports, Arrays.asList("# exports of ns1", "", "/ns1/bucket1/ *(rw)"));
        run("addexportfile", "ns1", exports.toString());

        String listed = run("listexports", "ns1");
        // The listing is expected to frame the stored exports between "=" lines holding only the
        // one export line, so the comment line and the blank line were not stored.
        assertTrue(listed, listed.contains("=\n/ns1/bucket1/ *(rw)\n="));
    }
}
