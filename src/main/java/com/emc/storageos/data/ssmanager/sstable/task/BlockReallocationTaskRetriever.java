/*
 * Supplies the task framework with block-reallocation tasks. It limits retrieval to keys under the
 * relinquish-block task prefix and builds a BlockReallocationTaskEntry for each stored key and
 * value.
 */
package com.emc.storageos.data.ssmanager.sstable.task;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.task.TaskEntryFactory;
import com.emc.storageos.data.object.task.TaskEntryInterface;
import com.emc.storageos.data.object.task.TaskRetriever;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.SSTableTaskKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;

public class BlockReallocationTaskRetriever extends TaskRetriever {
    
    /**
     * 10 * 60 * 1000 = 600,000 ms, ten minutes; BlockReallocationTaskScanner also uses it as the
     * minimum task age before confirming.
     */
    public static final long BLOCK_REALLOCATION_TASK_TIMEOUT = 10*60*1000;
    
    private static IndexKey PREFIX = SSTableTaskKey.createRelinquishBlockTaskPrefixKey();
    
    /**
     * One stateless factory shared by all retrievers of this type.
     */
    private static TaskEntryFactory taskEntryFactory = new TaskEntryFactory() {
        
        @Override
        public TaskEntryInterface makeTaskEntry(IndexKey taskEntryKey, IndexValue taskEntryValue) {
            return new BlockReallocationTaskEntry(taskEntryKey, taskEntryValue);
        }
    };

    /**
     * Constructor for BlockReallocationTaskRetriever.
     * @param directoryTable the relevant DirectoryTable
     */
    public BlockReallocationTaskRetriever(DirectoryTableInterface directoryTable) {
        super(SchemaKeyRecords.SchemaKeyType.SSTABLE_TASK_KEY, PREFIX, directoryTable);
    }

    @Override
	protected long getTaskExpireTime(TaskEntryInterface taskEntry) {
		// The expiry is always ten minutes after the call, whatever the entry holds.
		return System.currentTimeMillis() + BLOCK_REALLOCATION_TASK_TIMEOUT;
	}

	@Override
	protected TaskEntryFactory getTaskEntryFactory() {
		return taskEntryFactory;
	}
}
