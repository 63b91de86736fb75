/*
 * Checks that the block-reallocation scanner leaves a young relinquish task in the table. The task
 * is fetched by a retriever over the same table and then handed to the scanner bound to that
 * table, and the record is read back afterwards.
 */
package com.emc.storageos.data.ssmanager.sstable.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.emc.storageos.data.object.impl.file.directoryTable.InMemoryDirectoryTable;
import com.emc.storageos.data.object.task.TaskEntryInterface;
import com.emc.storageos.data.object.types.ByteIndexValue;
import com.emc.storageos.data.object.types.SSTableTaskKey;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecordHandler;

import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class BlockReallocationTaskScannerTest {

    /**
     * A relinquish task younger than the task timeout stays in the table: the one-way confirmation of its transfer
     * may still arrive and remove it.
     */
    @Test
    public void youngRelinquishTaskIsLeftForItsConfirmation() throws Exception {
        InMemoryDirectoryTable table = new InMemoryDirectoryTable(URI.create("urn:storageos:VirtualArray:va1"),
                URI.create("urn:storageos:OwnershipInfo:va1_SS_0_1:"), 1);
        SSTableTaskKey relinquishTask = SSTableTaskKey.createRelinquishBlockTaskKey("ss1", "disk1", "disk1-bb1", 0L);
        // The send-block value is stamped with the current time, so the task's age at the scan is
        // close to zero; the test depends on that age staying below the task timeout.
        table.put(relinquishTask, new ByteIndexValue(SSTableRecordHandler.constructSendBlockTaskValue(
                System.currentTimeMillis(), 2, 4096L, 900L, "realloc-1").toByteString()), "");

        // The scanner is given the table through init before any task is run.
        BlockReallocationTaskScanner scanner = new BlockReallocationTaskScanner(null, new AtomicReference<>());
        scanner.init(table);
        // Exactly one task is expected because the relinquish record is the only entry in the
        // table.
        List<TaskEntryInterface> tasks = new BlockReallocationTaskRetriever(table).retrieveTasks();
        assertEquals(1, tasks.size());
        scanner.runTask(tasks.get(0));
        // The record is still present, so the scanner ran the task without deleting it.
        assertNotNull(table.get(relinquishTask));
    }
}
