/*
 * Checks three helpers of CommonUtils: MD5 as a lower-case hex string, forcing a slash at both
 * ends of a path, and the rules a mount path must keep for its tenant, its bucket and the segments
 * after them.
 */
package com.emc.storageos.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommonUtilsTest {

    @Test
    public void md5IsLowerCaseHexOfTheUtf8Bytes() {
        // These are the standard MD5 digests of "abc" and of the empty input, in lower-case hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CommonUtils.generateMd5String("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", CommonUtils.generateMd5String(""));
    }

    @Test
    public void addTrailingSlashesForcesBothEnds() {
        // A slash is added only at an end that lacks one; an empty path becomes "/", and null
        // stays null.
        assertEquals("/ns1/b1/", CommonUtils.addTrailingSlashes("ns1/b1"));
        assertEquals("/ns1/b1/", CommonUtils.addTrailingSlashes("/ns1/b1/"));
        assertEquals("/", CommonUtils.addTrailingSlashes(""));
        assertNull(CommonUtils.addTrailingSlashes(null));
    }

    @Test
    public void mountPathNeedsValidTenantBucketAndPlainFirstSegment() {
        // The tenant must be lower case, while the bucket may hold upper case and a single period.
        assertTrue(CommonUtils.isPathValid("/ns1/Bucket.one"));
        // The leading slash is optional; a hyphen in the tenant, an underscore in the bucket, a
        // space in a directory and a trailing slash are all allowed.
        assertTrue(CommonUtils.isPathValid("ns-1/b_1/dir 1/"));

        assertFalse("no bucket", CommonUtils.isPathValid("/ns1/"));
        assertFalse("upper-case tenant", CommonUtils.isPathValid("/Ns1/b1"));
        assertFalse("tenant ends with a period", CommonUtils.isPathValid("/ns1./b1"));
        assertFalse("tenant is an IP address", CommonUtils.isPathValid("/10.1.2.3/b1"));
        assertFalse("double period in bucket", CommonUtils.isPathValid("/ns1/b..1"));
        assertFalse("bucket is an IP address", CommonUtils.isPathValid("/ns1/192.168.0.1"));
        assertFalse("bad bucket character", CommonUtils.isPathValid("/ns1/b$1"));
        // A trailing slash passes, but an empty segment in the middle does not.
        assertFalse("empty segment after bucket", CommonUtils.isPathValid("/ns1/b1//dir"));
        assertFalse("period in object path", CommonUtils.isPathValid("/ns1/b1/f.txt"));
    }
}
