// Stand-in for the directory-table engine's table maker: this node's owner of every directory
// table that no other maker is registered for; each table it makes is an InMemoryDirectoryTable.
package com.emc.storageos.data.object.impl.file.directoryTable;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.directoryService.DirectoryActionsInterface;
import com.emc.storageos.data.object.directoryService.DirectoryOperationsInterface;

import java.net.URI;

public class InMemoryDirectoryTableOperations implements DirectoryOperationsInterface {

    @Override
    public DirectoryActionsInterface createDirectoryTable(URI cos, URI directoryId, int epoch, String type, int level,
            boolean doInitialization) {
        final InMemoryDirectoryTable table = new InMemoryDirectoryTable(cos, directoryId, level);
        return new DirectoryActionsInterface() {
            @Override
            public DirectoryTableInterface getDirectoryTable() {
                return table;
            }

            @Override
            public void shutDown() {
            }
        };
    }
}
