/*
 * Checks how NfsPath splits a relative path: the first segment is the namespace, the second is the
 * bucket and the rest is the path, which is empty when absent. getBucketPath rebuilds
 * "/namespace/bucket". Null, empty, absolute, single-segment or empty-bucket input throws
 * IOException.
 */
package com.emc.storageos.nfs.common.nfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

public class NfsPathTest {

    @Test
    public void splitsNamespaceBucketAndTheRestOfThePath() throws IOException {
        NfsPath p = new NfsPath("ns1/b1/dir/f.txt");
        assertEquals("ns1", p.getNamespace());
        assertEquals("b1", p.getBucket());
        assertEquals("dir/f.txt", p.getPath());
        assertEquals("/ns1/b1", p.getBucketPath());

        assertEquals("", new NfsPath("ns1/b1").getPath());
        NfsPath trailing = new NfsPath("ns1/b1/");
        assertEquals("b1", trailing.getBucket());
        assertEquals("", trailing.getPath());
    }

    @Test
    public void rejectsPathsWithoutRelativeNamespaceAndBucket() {
        // "ns1//dir" has an empty bucket segment, so it fails just like "ns1/".
        for (String bad : new String[] {null, "", "/ns1/b1", "ns1", "ns1/", "ns1//dir"}) {
            // The input is the assertion message, so a failure names it; String.valueOf turns null
            // into "null".
            assertThrows(String.valueOf(bad), IOException.class, () -> new NfsPath(bad));
        }
    }
}
