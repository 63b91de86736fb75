package com.emc.storageos.data.object.ownership.impl;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.directoryService.DirectoryActionsInterface;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;

import java.net.URI;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Who owns which directory table. One node owns every table: its address comes from the
 * settings (object.DirectoryOwnerIp, object.DirectoryOwnerPort); when they are not set, the owner
 * is this node once its DirectoryOwner has started. A record is made the first time its table is
 * asked for; on the owner the record holds the table, created through the DirectoryOwner.
 */
public class DirectoryOwnershipRecordMap {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(DirectoryOwnershipRecordMap.class);

    @Autowired
    private DirectoryOwnershipConfigHelper configHelper;

    @Value("#{objectProperties['object.DirectoryOwnerIp']}")
    private String ownerIp;

    @Value("#{objectProperties['object.DirectoryOwnerPort'] ?: 0}")
    private int ownerPort;

    private volatile DirectoryOwner localOwner;

    private final ConcurrentMap<URI, DirectoryOwnershipRecord> records = new ConcurrentHashMap<>();
    private final Set<String> deletedTableSets = ConcurrentHashMap.newKeySet();
    private final DirectoryTableLoadTracker loadTracker = new DirectoryTableLoadTracker();

    /**
     * Called when this node's DirectoryOwner starts: unless the settings name another owner, this
     * node owns every table from now on.
     */
    void setLocalOwner(DirectoryOwner owner) {
        this.localOwner = owner;
        String local = owner.getLocalAddress();
        if (ownerIp == null) {
            ownerIp = OwnershipUtil.getOwnerIp(local);
        }
        if (ownerPort == 0) {
            ownerPort = OwnershipUtil.getOwnerPort(local);
        }
    }

    private String getOwnerAddress() {
        if (ownerIp == null || ownerPort == 0) {
            return null;
        }
        return OwnershipUtil.getOwnerAddress(ownerIp, ownerPort);
    }

    /**
     * True when this node serves the table.
     */
    public boolean isEffectiveOwnerForDirectory(URI directoryId) {
        DirectoryOwner owner = localOwner;
        String address = getOwnerAddress();
        return owner != null && address != null && address.equals(owner.getLocalAddress());
    }

    public int getNumDirectoriesPerCoS(URI cos, DirectoryType type) {
        return configHelper.getNumDirectoriesPerCoS(cos, type);
    }

    public URI getDirectoryId(DirectoryKey key) {
        return OwnershipUtil.getDirectoryForKey(key, getNumDirectoriesPerCoS(key.getCoS(), key.getType()));
    }

    /**
     * The record of the table serving the key, or null while no owner is known.
     */
    public DirectoryOwnershipRecord getDirectoryOwnershipRecordForKey(DirectoryKey key) {
        return getDirectoryOwnershipRecord(getDirectoryId(key));
    }

    public DirectoryOwnershipRecord getDirectoryOwnershipRecord(URI directoryId) {
        DirectoryOwnershipRecord record = records.get(directoryId);
        if (record != null) {
            return record;
        }
        String address = getOwnerAddress();
        if (address == null || deletedTableSets.contains(tableSet(directoryId))) {
            return null;
        }
        synchronized (this) {
            record = records.get(directoryId);
            if (record == null && !deletedTableSets.contains(tableSet(directoryId))) {
                record = createRecord(directoryId);
                if (record.getDirectoryTable() != null || !isEffectiveOwnerForDirectory(directoryId)) {
                    records.put(directoryId, record);
                }
            }
        }
        return record;
    }

    private DirectoryOwnershipRecord createRecord(URI directoryId) {
        DirectoryActionsInterface table = null;
        if (isEffectiveOwnerForDirectory(directoryId)) {
            try {
                table = localOwner.createDirectoryTable(directoryId);
            } catch (ObjectControllerException e) {
                _log.error("failed to create directory table {}", directoryId, e);
            }
        }
        _log.debug("directory {} owned by {}:{}", directoryId, ownerIp, ownerPort);
        return new DirectoryOwnershipRecord(directoryId, ownerIp, ownerPort, table);
    }

    /**
     * A new store for a table this node serves, made by the node's default table maker.
     */
    public DirectoryTableInterface createTableStore(URI cos, URI directoryId, String type, int level)
            throws ObjectControllerException {
        DirectoryOwner owner = localOwner;
        if (owner == null) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_NOT_SERVED,
                    "this node does not serve directory %s", directoryId);
        }
        return owner.createTableStore(cos, directoryId, type, level);
    }

    /**
     * The table serving the key on this node, or null when this node does not own it.
     */
    public DirectoryActionsInterface getDirectoryTableForKey(DirectoryKey key) {
        DirectoryOwnershipRecord record = getDirectoryOwnershipRecordForKey(key);
        return record == null ? null : record.getDirectoryTable();
    }

    /**
     * The records of every table of the type of the cos, on every level of the type.
     */
    public Map<URI, DirectoryOwnershipRecord> getAllDirectoriesOfTypeByCos(URI cos, DirectoryType type) {
        Map<URI, DirectoryOwnershipRecord> result = new TreeMap<>();
        Pair<Integer, Integer> levels = DirectoryKeyHandler.getLowHighLevelForDirectoryType(type);
        int count = getNumDirectoriesPerCoS(cos, type);
        for (int level = levels.getLeft(); level <= levels.getRight(); level++) {
            for (int number = 0; number < count; number++) {
                URI id = OwnershipUtil.getDirectoryId(cos, type, number, level);
                DirectoryOwnershipRecord record = getDirectoryOwnershipRecord(id);
                if (record != null) {
                    result.put(id, record);
                }
            }
        }
        return result;
    }

    private static String tableSet(URI directoryId) {
        String id = directoryId.toString();
        return OwnershipUtil.getCoSFromDirectoryId(id) + "/" + OwnershipUtil.getDirectoryTypeFromDirectoryId(id);
    }

    /**
     * Makes the tables of the type of the cos again after they were deleted.
     */
    public Map<URI, DirectoryOwnershipRecord> createDirectories(URI cos, DirectoryType type) {
        deletedTableSets.remove(cos + "/" + type);
        return getAllDirectoriesOfTypeByCos(cos, type);
    }

    /**
     * Deletes the tables of the type of the cos: they stop serving, their data goes, and they are
     * not made again until createDirectories.
     */
    public synchronized void deleteDirectories(URI cos, DirectoryType type) {
        String tableSet = cos + "/" + type;
        deletedTableSets.add(tableSet);
        for (URI directoryId : getAllDirectories()) {
            if (tableSet.equals(tableSet(directoryId))) {
                DirectoryOwnershipRecord record = records.remove(directoryId);
                if (record != null && record.getDirectoryTable() != null) {
                    record.getDirectoryTable().shutDown();
                }
                if (localOwner != null) {
                    localOwner.deleteTableStore(directoryId);
                }
            }
        }
    }

    /**
     * The tables known so far.
     */
    public Set<URI> getAllDirectories() {
        return new HashSet<>(records.keySet());
    }

    /**
     * Reads the owner of the table again; the record keeps its table when the owner is unchanged.
     */
    public void updateOwnershipInfoForDirectory(URI directoryId) {
        DirectoryOwnershipRecord record = records.get(directoryId);
        if (record != null && !String.valueOf(record.getOwnerIpAndPort()).equals(String.valueOf(getOwnerAddress()))) {
            records.remove(directoryId, record);
        }
    }

    public void updateOwnershipInfoForAllDirectories() {
        for (URI directoryId : getAllDirectories()) {
            updateOwnershipInfoForDirectory(directoryId);
        }
    }

    public DirectoryTableLoadTracker getDirectoryTableLoadTracker() {
        return loadTracker;
    }
}
