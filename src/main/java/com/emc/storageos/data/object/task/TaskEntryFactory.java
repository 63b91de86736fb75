package com.emc.storageos.data.object.task;

import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;

/**
 * Turns a task record (key and value) of a directory table into a task entry.
 */
public interface TaskEntryFactory {
    TaskEntryInterface makeTaskEntry(IndexKey taskEntryKey, IndexValue taskEntryValue);
}
