/*
 * Runs, in one scan, every task its retriever hands out, stopping between tasks when the thread is
 * interrupted. The scan uses the table set in init only for its id, while the retriever does the
 * listing and the tracking of handed-out tasks. A task that is not removed comes back through the
 * retriever once its expire time passes.
 */
package com.emc.storageos.data.object.task;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.Scanner;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;

/**
 * A scanner that runs the tasks its retriever hands out, one after the other. A subclass whose
 * retriever needs the directory table creates it in init. A task that fails is logged and left
 * to the retriever.
 */
public abstract class TaskScanner extends Scanner {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(TaskScanner.class);

    protected final SchemaKeyRecords.SchemaKeyType keyType;
    protected final IndexKey prefix;
    /**
     * This may be null; scan then does nothing.
     */
    protected TaskRetriever taskRetriever;
    /**
     * This is set only by init. scannerId dereferences it, so calling scannerId before init throws
     * a NullPointerException.
     */
    protected DirectoryTableInterface directoryTableInterface;

    public TaskScanner(SchemaKeyRecords.SchemaKeyType keyType, TaskRetriever taskRetriever) {
        // The prefix is left null.
        this(keyType, null, taskRetriever);
    }

    public TaskScanner(SchemaKeyRecords.SchemaKeyType keyType, IndexKey prefix, TaskRetriever taskRetriever) {
        this.keyType = keyType;
        this.prefix = prefix;
        this.taskRetriever = taskRetriever;
    }

    @Override
    public void init(DirectoryTableInterface directoryTable) {
        super.init(directoryTable);
        this.directoryTableInterface = directoryTable;
    }

    protected abstract void runTask(TaskEntryInterface task) throws ObjectControllerException;

    @Override
    protected void scan() throws Exception {
        if (taskRetriever == null) {
            return;
        }
        for (TaskEntryInterface task : taskRetriever.retrieveTasks()) {
            // Interruption is checked before each task, so the running task finishes. The rest of
            // the batch stays marked as handed out in the retriever and is offered again only
            // after each task's expire time.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            try {
                runTask(task);
            } catch (ObjectControllerException e) {
                _log.error("Task {} of {} failed", task.getIndexKey(), scannerId(), e);
            }
        }
    }

    @Override
    protected long idleMillis() {
        return scannerProperties.getTaskScannerIntervalMillis();
    }

    @Override
    protected String scannerId() {
        // The id is the subclass's simple name and the table id, for example "FooScanner-dt7" for
        // a table with id dt7.
        return getClass().getSimpleName() + "-" + directoryTableInterface.getDirectoryId();
    }
}
