// Stand-in for the store of configuration tables kept in ZooKeeper: the tables are kept in
// memory, each an InMemoryDirectoryTable of the directory-table engine stand-in, lost on restart.
package com.emc.storageos.data.object.zkstore.impl;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.impl.file.directoryTable.InMemoryDirectoryTable;
import com.emc.storageos.data.object.zkstore.ZkKVStore;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ZkKVStoreImpl implements ZkKVStore {

    private final ConcurrentMap<URI, DirectoryTableInterface> configTables = new ConcurrentHashMap<>();

    /**
     * The ids of every configuration table in the store.
     */
    public List<URI> listConfigTables() {
        return new ArrayList<>(configTables.keySet());
    }

    /**
     * The configuration table of the id, made empty when the store has none yet; every call for
     * one id gives the same table.
     */
    public DirectoryTableInterface createConfigTable(URI cos, URI tableId, String type, int level, String requestId) {
        return configTables.computeIfAbsent(tableId, id -> new InMemoryDirectoryTable(cos, id, level));
    }
}
