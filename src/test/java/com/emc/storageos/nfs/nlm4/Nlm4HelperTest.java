/*
 * Checks lock lengths: length 0 from offset 0 becomes Long.MAX_VALUE, the whole file; 100 stays
 * 100.
 */
package com.emc.storageos.nfs.nlm4;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Nlm4HelperTest {

    @Test
    public void zeroOffsetAndLengthLockTheWholeFile() {
        assertEquals(Long.MAX_VALUE, Nlm4Helper.getAdjustedLockLength(0, 0));
        assertEquals(100, Nlm4Helper.getAdjustedLockLength(0, 100));
    }
}
