/*
 * Confirms block reallocations that were recorded as tasks. Each task read by a
 * BlockReallocationTaskRetriever is checked, and once it is old enough the peer SS manager is
 * asked through the inter-SS-manager client whether the block was reallocated. On success the
 * SSTable is told the reallocation is complete and the task is deleted; on any other status the
 * task is left in place. init must run before runTask, because init creates the retriever that
 * runTask uses to delete tasks.
 */
package com.emc.storageos.data.ssmanager.sstable.task;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.task.TaskEntryInterface;
import com.emc.storageos.data.object.task.TaskScanner;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.ssmanager.ipc.InterSSManagerCommunicationClient;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages;
import com.emc.storageos.data.ssmanager.sstable.SSTable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * This scanner is responsible for sending confirm block reallocation requests to the 
 * corresponding SS managers and marking the block reallocation complete when confirmed.
 */
public class BlockReallocationTaskScanner extends TaskScanner {
    
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(BlockReallocationTaskScanner.class);
    
    /**
     * Holder shared with the component that creates the SSTable; only getSSTable reads it.
     */
    AtomicReference<SSTable> ssTableAtomicReference;
    SSTable ssTable;
    
    private InterSSManagerCommunicationClient _ssm2ssmClient;

    public BlockReallocationTaskScanner(InterSSManagerCommunicationClient ssm2ssmClient, AtomicReference<SSTable> ssTableAtomicReference) {
        super(SchemaKeyRecords.SchemaKeyType.SSTABLE_TASK_KEY, null);
        this._ssm2ssmClient = ssm2ssmClient;
        this.ssTableAtomicReference = ssTableAtomicReference;

    }
    
    /**
     * Sleeps 1 ms at a time until the reference is set, then caches it. On interrupt it restores
     * the flag and returns what the reference holds, possibly null, without caching a null.
     */
    SSTable getSSTable() {
        if (ssTable == null) {
            while (ssTableAtomicReference.get() == null) {
                try {
                    Thread.sleep(1);
                } catch ( InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            ssTable = ssTableAtomicReference.get();            
        }
        return ssTable;
    }
    


    @Override
    public void init(DirectoryTableInterface directoryTableInterface) {
        // The parent's init runs first, then the retriever is bound to the same directory table.
        super.init(directoryTableInterface);
        this.taskRetriever = new BlockReallocationTaskRetriever(directoryTableInterface);
    }



    /**
     * Runs given task entry. 
     * Confirms that the block is successfully reallocated by sending an inter-SSManager
     * communication request to the corresponding SS manager.
     * @param taskEntry the task entry
     * @throws ObjectControllerException
     */
    protected void runTask(TaskEntryInterface taskEntry) throws ObjectControllerException {
        // Null entries and entries of another key type are ignored and left stored.
        if (taskEntry == null || taskEntry.getKeyType() != SchemaKeyRecords.SchemaKeyType.SSTABLE_TASK_KEY) {
            return;
        }
        
        BlockReallocationTaskEntry reallocTaskEntry = (BlockReallocationTaskEntry) taskEntry;
        // An entry that failed to decode can never be processed, so it is deleted at once.
        if (reallocTaskEntry.invalid) {
            taskRetriever.removeTask(reallocTaskEntry.getIndexKey());
            return;
        }
        // Keep the task in place if it was just written: its confirmation may still arrive.
        if ((System.currentTimeMillis() - reallocTaskEntry.timestamp) < BlockReallocationTaskRetriever.BLOCK_REALLOCATION_TASK_TIMEOUT) {
            return;
        }
        // Non-executable entries are only logged; they are not removed here.
        if (!reallocTaskEntry.isExecutable()) {
            _log.error("Invalid task entry, key: {}", taskEntry.getIndexKey());
            return;
        }
            
        // Send a confirm block reallocation request to the corresponding SS Manager
        BlockReallocationMessages.BlockReallocationConfirmationResponse.Status status = _ssm2ssmClient.isBlockReallocated(directoryTableInterface, reallocTaskEntry.toLevel, 
                reallocTaskEntry.ssId, reallocTaskEntry.partitionId, reallocTaskEntry.blockBinId, reallocTaskEntry.offset, reallocTaskEntry.size, reallocTaskEntry.freeTime, reallocTaskEntry.reallocRequestId);
        // Any status other than SUCCESS leaves the task stored for a later attempt.
        if (status == BlockReallocationMessages.BlockReallocationConfirmationResponse.Status.SUCCESS) {
            _log.info("Block {} - {} - {} - {} of size {} reallocated to level {} successfully", 
                    new Object[] { reallocTaskEntry.ssId, reallocTaskEntry.partitionId, reallocTaskEntry.blockBinId, 
                    reallocTaskEntry.offset, reallocTaskEntry.size, reallocTaskEntry.toLevel });
            SSTable table = getSSTable();
            // A null table comes only from an interrupted wait; returning here keeps the task
            // stored so it can be completed later.
            if (table == null) {
                return;
            }
            // The SSTable is updated before the task is deleted, so if this call throws, the task
            // remains stored.
            table.blockReallocationComplete(
                    reallocTaskEntry.ssId, reallocTaskEntry.partitionId, reallocTaskEntry.blockBinId, 
                    reallocTaskEntry.offset, reallocTaskEntry.toLevel, reallocTaskEntry.reallocRequestId);
            taskRetriever.removeTask(reallocTaskEntry.getIndexKey());
        } else {
            _log.error("Block {} - {} - {} - {} of size {} confirm block reallocated to level {} returned error status", 
                    new Object[] { reallocTaskEntry.ssId, reallocTaskEntry.partitionId, reallocTaskEntry.blockBinId, 
                    reallocTaskEntry.offset, reallocTaskEntry.size, reallocTaskEntry.toLevel });
        }
    }
}
