/*
 * Supplies a DirectoryOperationsInterface whose createDirectoryTable ignores every argument and
 * throws an internal-error ObjectControllerException, so any caller asking for a directory table
 * gets that exception.
 */
package com.emc.storageos.file.service.impl;

import com.emc.storageos.data.object.directoryService.DirectoryActionsInterface;
import com.emc.storageos.data.object.directoryService.DirectoryOperationsInterface;
import com.emc.storageos.data.object.exception.ObjectControllerException;

import java.net.URI;

// Directory table operations are not used by filesvc; creation always fails.
public class ResourceDirectoryOperations implements DirectoryOperationsInterface {
    @Override
    public DirectoryActionsInterface createDirectoryTable(URI cos, URI directoryId, int epoch,
            String type, int level,
            boolean doInitialization) throws ObjectControllerException {
        throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, "unused for filesvc");
    }
}
