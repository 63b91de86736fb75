/*
 * Tests the confirm-allocation retriever over a table that holds one block-allocation task and one
 * relinquish task. Only the allocation task comes back, carrying the chunk id and timestamp from
 * its value and the block bin id from its key. An immediate second retrieval is empty, and
 * removing the task deletes only its own record.
 */
package com.emc.storageos.data.ssmanager.sstable.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.emc.storageos.data.object.impl.file.directoryTable.InMemoryDirectoryTable;
import com.emc.storageos.data.object.task.TaskEntryInterface;
import com.emc.storageos.data.object.types.ByteIndexValue;
import com.emc.storageos.data.object.types.SSTableTaskKey;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecordHandler;

import java.net.URI;
import java.util.List;

import org.junit.Test;

public class ConfirmAllocationTaskRetrieverTest {

    /**
     * The retriever hands out the allocation tasks of its table (and no other task), does not hand
     * a task out again before its expire time, and removing a task deletes its record.
     */
    @Test
    public void allocationTasksAreHandedOutOnceAndRemovedFromTheTable() throws Exception {
        InMemoryDirectoryTable table = new InMemoryDirectoryTable(URI.create("urn:storageos:VirtualArray:va1"),
                URI.create("urn:storageos:OwnershipInfo:va1_SS_0_2:"), 2);
        SSTableTaskKey allocationTask = SSTableTaskKey.createBlockAllocationTaskKey("ss1", "disk1", "disk1-bb0", 0L);
        // The 1000L stored here is what the entry later reports as its timestamp; the third
        // argument is left null.
        table.put(allocationTask, new ByteIndexValue(
                SSTableRecordHandler.constructCreateChunkTaskValue(1000L, "chunk1", null).toByteString()), "");
        // This relinquish record is a distractor: the retriever must skip it, and removing the
        // allocation task must not delete it.
        table.put(SSTableTaskKey.createRelinquishBlockTaskKey("ss1", "disk1", "disk1-bb1", 0L), new ByteIndexValue(
                SSTableRecordHandler.constructSendBlockTaskValue(1000L, 1, 4096L, 900L, "realloc-1").toByteString()), "");

        ConfirmAllocationTaskRetriever retriever = new ConfirmAllocationTaskRetriever(table);
        List<TaskEntryInterface> tasks = retriever.retrieveTasks();
        // One task, because only the allocation key is picked up.
        assertEquals(1, tasks.size());
        ConfirmAllocationTaskEntry task = (ConfirmAllocationTaskEntry) tasks.get(0);
        assertEquals("chunk1", task.chunkId);
        // The block bin id is taken from the task key, "disk1-bb0", not from the value.
        assertEquals("disk1-bb0", task.blockBinId);
        assertEquals(1000L, task.timestamp);

        // The second call comes straight after the first, so the expire time of the handed-out
        // task cannot have passed yet.
        assertTrue(retriever.retrieveTasks().isEmpty());

        // The task is removed through the index key that the entry carries.
        retriever.removeTask(task.getIndexKey());
        assertNull(table.get(allocationTask));
        // Rebuilding the relinquish key from the same arguments finds its record still in place.
        assertNotNull(table.get(SSTableTaskKey.createRelinquishBlockTaskKey("ss1", "disk1", "disk1-bb1", 0L)));
    }
}
