/*
 * Supplies the task framework with confirm-allocation tasks. It restricts retrieval to keys under
 * the block-allocation task prefix and builds a ConfirmAllocationTaskEntry for each stored key and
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

public class ConfirmAllocationTaskRetriever extends TaskRetriever {
    
    /**
     * 10 * 60 * 1000 = 600,000 ms, ten minutes.
     */
    public static final long CONFIRM_ALLOCATION_DELAY = 10*60*1000;
    
    /**
     * Key prefix that bounds which stored entries this retriever reads.
     */
    public static final IndexKey PREFIX = SSTableTaskKey.createBlockAllocationTaskPrefixKey();

    /**
     * One stateless factory shared by all retrievers of this type.
     */
    private static TaskEntryFactory taskEntryFactory = new TaskEntryFactory() {
        
        @Override
        public TaskEntryInterface makeTaskEntry(IndexKey taskEntryKey, IndexValue taskEntryValue) {
            return new ConfirmAllocationTaskEntry(taskEntryKey, taskEntryValue);
        }
    };

    public ConfirmAllocationTaskRetriever(DirectoryTableInterface directoryTable) {
        super(SchemaKeyRecords.SchemaKeyType.SSTABLE_TASK_KEY, PREFIX, directoryTable);
    }

    @Override
	protected long getTaskExpireTime(TaskEntryInterface taskEntry) {
		// Each call sets the expiry ten minutes after now, independent of the entry.
		return System.currentTimeMillis() + CONFIRM_ALLOCATION_DELAY;
	}

	@Override
	protected TaskEntryFactory getTaskEntryFactory() {
		return taskEntryFactory;
	}

}
