package com.emc.storageos.data.object.task;

import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;

/**
 * One task record of a directory table, as a task retriever hands it to its scanner.
 */
public interface TaskEntryInterface {
    IndexKey getIndexKey();

    SchemaKeyRecords.SchemaKeyType getKeyType();
}
