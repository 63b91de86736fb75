package com.emc.storageos.data.object.directoryService;

import com.emc.storageos.data.object.DirectoryTableInterface;

/**
 * A directory table served by this node, with the work its type does on it.
 */
public interface DirectoryActionsInterface {

    DirectoryTableInterface getDirectoryTable();

    void shutDown();
}
