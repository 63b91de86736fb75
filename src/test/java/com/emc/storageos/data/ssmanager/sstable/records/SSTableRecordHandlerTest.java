/*
 * Tests that the record handler builds a receive-block value from one entry, appends a second
 * entry after it, and finds entries by reallocation request id, including a lookup on a null
 * value.
 */
package com.emc.storageos.data.ssmanager.sstable.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.ReceiveBlockTaskInfoValue;

import org.junit.Test;

public class SSTableRecordHandlerTest {

    /**
     * A receive-block record keeps every delivery of its block in order, and a second delivery of
     * the same reallocation is recognised by its request id.
     */
    @Test
    public void receiveBlockRecordKeepsDeliveriesAndRecognisesRepeats() {
        // The first argument of each entry is never read back; the test checks only the
        // from-level, size and request id.
        ReceiveBlockTaskInfoValue value = SSTableRecordHandler.constructReceiveBlockTaskInfoValue(
                SSTableRecordHandler.constructReceiveBlockTaskInfoValueEntry(100L, 1, 4096L, "realloc-1"));
        // The returned value is reassigned because every later check reads the entries from it.
        value = SSTableRecordHandler.addEntryToReceiveBlockTaskInfoValue(value,
                SSTableRecordHandler.constructReceiveBlockTaskInfoValueEntry(200L, 1, 8192L, "realloc-2"));

        // Two entries show the append kept the first entry rather than replacing it.
        assertEquals(2, value.getEntriesCount());
        assertEquals("realloc-1", value.getEntries(0).getReallocRequestId());
        assertEquals(4096L, value.getEntries(0).getSize());
        assertEquals("realloc-2", value.getEntries(1).getReallocRequestId());
        assertEquals(1, value.getEntries(1).getFromLevel());

        assertTrue(SSTableRecordHandler.isInReceiveBlockTaskInfoValue(value, "realloc-2"));
        assertFalse(SSTableRecordHandler.isInReceiveBlockTaskInfoValue(value, "realloc-3"));
        // A null value holds no request id, so the lookup gives false instead of failing.
        assertFalse(SSTableRecordHandler.isInReceiveBlockTaskInfoValue(null, "realloc-1"));
    }
}
