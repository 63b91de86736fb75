package com.emc.storageos.data.object.directoryService;

import com.emc.storageos.data.object.exception.ObjectControllerException;

import java.net.URI;

/**
 * Makes the directory tables of one type that this node serves.
 */
public interface DirectoryOperationsInterface {

    DirectoryActionsInterface createDirectoryTable(URI cos, URI directoryId, int epoch, String type, int level,
            boolean doInitialization) throws ObjectControllerException;

    /**
     * The table's set was deleted: a table made again for the id starts empty.
     */
    default void deleteDirectoryTable(URI directoryId, int level) {
    }
}
