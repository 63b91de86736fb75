package com.emc.storageos.data.ssmanager.sstable.task;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.directoryclient.CmClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.task.TaskEntryInterface;
import com.emc.storageos.data.object.task.TaskScanner;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessagesHandler;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Scans ConfirmAllocation tasks.
 * If a confirm allocation task is older than a certain time period, then do the following:<br>
 * - If block contains any reference to the chunk, confirms the allocation<br>
 * - Otherwise, frees the block
 */
public class ConfirmAllocationTaskScanner extends TaskScanner {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(ConfirmAllocationTaskScanner.class);

    private CmClient _cmClient;

    AtomicReference<SSTable> ssTableReference;
    SSTable ssTable;

    /**
     * Caches the SSTable on first use. Until another thread publishes it in the shared reference,
     * this polls every 1 ms; after that the cached field is returned without reading the reference
     * again. An interrupt ends the wait with an IllegalStateException and keeps the interrupt status.
     */
    SSTable getSSTable() {
        if (ssTable == null) {
            while (ssTableReference.get() == null) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for SSTable", e);
                }
            }
            ssTable = ssTableReference.get();
        }
        return ssTable;
    }

    /**
     * The scanner walks SSTABLE_TASK_KEY entries under the ConfirmAllocationTaskRetriever prefix.
     * The SSTable is resolved later, when a task first needs it, so it need not exist yet.
     */
    public ConfirmAllocationTaskScanner(CmClient cmClient, AtomicReference<SSTable> ssTableAtomicReference) {
        super(SchemaKeyRecords.SchemaKeyType.SSTABLE_TASK_KEY, ConfirmAllocationTaskRetriever.PREFIX, null);

        _cmClient = cmClient;
        ssTableReference = ssTableAtomicReference;
    }

    @Override
    public void init(DirectoryTableInterface directoryTableInterface) {
        super.init(directoryTableInterface);
        // The retriever needs the directory table, so it is created here rather than in the
        // constructor. runTask relies on init having run.
        this.taskRetriever = new ConfirmAllocationTaskRetriever(directoryTableInterface);
    }

    @Override
    protected void runTask(TaskEntryInterface task) {        
        // Null entries and entries of other key types are ignored and left in place.
        if (task == null || task.getKeyType() != SchemaKeyRecords.SchemaKeyType.SSTABLE_TASK_KEY) {
            return;
        }

        // This cast relies on the retriever returning only ConfirmAllocationTaskEntry for this key
        // type.
        ConfirmAllocationTaskEntry taskEntry = (ConfirmAllocationTaskEntry) task;

        // Remove invalid tasks
        if(taskEntry.invalid) {
            taskRetriever.removeTask(taskEntry.getIndexKey());
            return;
        }

        // Keep the task in queue if it was just written.
        if(System.currentTimeMillis() - taskEntry.timestamp < 10 * 60 * 1000) {
            // The grace period is 10 * 60 * 1000 = 600,000 ms. A task stamped 9 minutes ago is
            // skipped and seen again on a later scan.
            return;
        }

        try {
            if(taskEntry.isExecutable()) {
                // Check for block reference existence
                CmSsmMessages.BlockReferenceConfirmResponse rsp = _cmClient.confirmReference(
                        CmSsmMessagesHandler.constructBlockReferenceConfirmRequest(taskEntry.chunkId, taskEntry.ssId, taskEntry.partitionId,
                                taskEntry.blockBinId, taskEntry.offset, taskEntry.opaque), directoryTableInterface.getCos(), directoryTableInterface.getLevel());
    
                // Only SUCCESS and ERROR_NOT_REFERENCED remove the task. Any other status leaves
                // it queued, so the reference check is repeated on a later scan.
                if (rsp.getStatus() == CmSsmMessages.BlockOperationStatus.SUCCESS) {
                    // Block is allocated to chunk, so confirm allocation. 
                    _log.info("Block {} - {} - {} - {} allocated to chunk {}, hence confirming allocation", taskEntry.ssId, taskEntry.partitionId, taskEntry.blockBinId, taskEntry.offset, taskEntry.chunkId);
                    // The task is removed only after the confirm or free returns. If either
                    // throws, the catch below leaves the task queued.
                    confirmAllocation(taskEntry);
                    // Remove task from directory table
                    taskRetriever.removeTask(taskEntry.getIndexKey());
                }
                else if (rsp.getStatus() == CmSsmMessages.BlockOperationStatus.ERROR_NOT_REFERENCED) {
                    // Block is not allocated to chunk, so free block
                    _log.info("Block {} - {} - {} - {} not allocated to chunk {}, hence freeing allocation", taskEntry.ssId, taskEntry.partitionId, taskEntry.blockBinId, taskEntry.offset, taskEntry.chunkId);
                    freeBlock(taskEntry);
                    // Remove task from directory table
                    taskRetriever.removeTask(taskEntry.getIndexKey());
                }
            }
            else {
                // Entries that are not executable are logged but not removed, so they are logged
                // again on each scan.
                _log.error("Invalid task entry, key: {}", task.getIndexKey());
            }
        }
        catch(Exception e) {
            // Exceptions are logged and not rethrown, and the task stays in the table.
            _log.error("Error running confirm allocation task related to chunk {} : ", taskEntry.chunkId, e);
        }
    }

    private void confirmAllocation(ConfirmAllocationTaskEntry taskEntry) throws ObjectControllerException, IOException {
        getSSTable().confirmAllocation(toBlockConfirmAllocateRequest(taskEntry), "");
    }

    private void freeBlock(ConfirmAllocationTaskEntry taskEntry) throws ObjectAccessException, ObjectControllerException, IOException {
        getSSTable().freeBlock(toBlockFreeRequest(taskEntry), "", true);
    }

    private CmSsmMessages.BlockConfirmAllocateRequest toBlockConfirmAllocateRequest(ConfirmAllocationTaskEntry taskEntry) {
        return CmSsmMessagesHandler.constructBlockConfirmAllocateRequest(taskEntry.chunkId, taskEntry.ssId, taskEntry.partitionId, taskEntry.blockBinId, taskEntry.offset);
    }

    private CmSsmMessages.BlockFreeRequest toBlockFreeRequest(ConfirmAllocationTaskEntry taskEntry) {
        // chunkId is the last argument here but the first in the confirm request.
        return CmSsmMessagesHandler.constructBlockFreeRequest(taskEntry.ssId, taskEntry.partitionId, taskEntry.blockBinId, taskEntry.offset, taskEntry.chunkId);
    }

}
