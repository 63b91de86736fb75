package com.emc.storageos.data.object.task;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.DirectoryTableListResult;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the task records under one key prefix of a directory table. A task handed out is not
 * handed out again before its expire time (getTaskExpireTime, asked when it is handed out), so a
 * task that its scanner leaves in the table comes back once that time has passed. removeTask
 * deletes a finished task from the table.
 */
public abstract class TaskRetriever {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(TaskRetriever.class);

    private static final int LIST_BATCH_SIZE = 1000;

    protected final SchemaKeyRecords.SchemaKeyType keyType;
    protected final IndexKey prefix;
    protected final DirectoryTableInterface directoryTable;

    /**
     * Tasks handed out and the time before which they are not handed out again.
     */
    private Map<IndexKey, Long> _handedOutUntil = new HashMap<>();

    public TaskRetriever(SchemaKeyRecords.SchemaKeyType keyType, IndexKey prefix, DirectoryTableInterface directoryTable) {
        this.keyType = keyType;
        this.prefix = prefix;
        this.directoryTable = directoryTable;
    }

    /**
     * Time (ms since the epoch) before which a task just handed out is not handed out again.
     */
    protected abstract long getTaskExpireTime(TaskEntryInterface taskEntry);

    protected abstract TaskEntryFactory getTaskEntryFactory();

    /**
     * Lists every task record under the prefix and returns those that are due, in key order.
     */
    public synchronized List<TaskEntryInterface> retrieveTasks() throws IOException, ObjectControllerException {
        List<TaskEntryInterface> due = new ArrayList<>();
        Map<IndexKey, Long> handedOutUntil = new HashMap<>();
        long now = System.currentTimeMillis();
        IndexKey token = null;
        do {
            DirectoryTableListResult result = directoryTable.list(prefix, token, LIST_BATCH_SIZE, null);
            for (Map.Entry<IndexKey, IndexValue> entry : result.entryList.entrySet()) {
                Long until = _handedOutUntil.get(entry.getKey());
                if (until != null && until > now) {
                    handedOutUntil.put(entry.getKey(), until);
                    continue;
                }
                TaskEntryInterface task = getTaskEntryFactory().makeTaskEntry(entry.getKey(), entry.getValue());
                handedOutUntil.put(entry.getKey(), getTaskExpireTime(task));
                due.add(task);
            }
            token = result.token;
        } while (token != null);
        // Tasks no longer in the table are forgotten.
        _handedOutUntil = handedOutUntil;
        return due;
    }

    /**
     * Deletes a task record from the table. A failure is logged; the task then comes back after
     * its expire time.
     */
    public void removeTask(IndexKey taskKey) {
        try {
            directoryTable.remove(taskKey);
            synchronized (this) {
                _handedOutUntil.remove(taskKey);
            }
        } catch (IOException | ObjectControllerException e) {
            _log.error("Could not remove task {} from directory table {}", taskKey, directoryTable.getDirectoryId(), e);
        }
    }
}
