package com.emc.storageos.data.object.impl.file.directoryTable;

import com.emc.storageos.data.object.DirectoryTableInterface;

/**
 * Runs when a directory table of this node starts serving, before its background work starts.
 * Returns whether the table is ready; a table whose callback fails is reported as failed to
 * initialize.
 */
public class InitializationCallbackBase {

    public boolean call(DirectoryTableInterface directoryTable, boolean lockRequired) {
        return true;
    }
}
