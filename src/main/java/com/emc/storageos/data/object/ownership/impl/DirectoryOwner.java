package com.emc.storageos.data.object.ownership.impl;

import com.emc.storageos.coordinator.client.service.CoordinatorClient;
import com.emc.storageos.coordinator.common.impl.ConfigurationImpl;
import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.directoryService.DirectoryActionsInterface;
import com.emc.storageos.data.object.directoryService.DirectoryOperationsInterface;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This node's side of directory ownership. Once started on the node's transport port, the node
 * owns every directory table (unless the settings name another owner): each table is created on
 * first use by the DirectoryOperationsInterface registered for its type, or by the default one.
 */
public class DirectoryOwner {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(DirectoryOwner.class);
    private static final int EPOCH = 1;
    private static final long READY_POLL_MILLIS = 100;

    @Autowired
    private DirectoryOwnershipRecordMap directoryOwnershipRecordMap;

    private Map<String, DirectoryOperationsInterface> directoryOperations = new HashMap<>();
    private DirectoryOperationsInterface defaultDirectoryOperations;

    private CoordinatorClient coordinator;
    private volatile String localAddress;
    private final Set<String> readySsmLevels = ConcurrentHashMap.newKeySet();

    /**
     * The table makers by directory type name (e.g. SS_DIRECTORY).
     */
    public void setDirectoryOperations(Map<String, DirectoryOperationsInterface> directoryOperations) {
        this.directoryOperations = new HashMap<>(directoryOperations);
    }

    /**
     * The table maker for the types without one of their own.
     */
    public void setDefaultDirectoryOperations(DirectoryOperationsInterface defaultDirectoryOperations) {
        this.defaultDirectoryOperations = defaultDirectoryOperations;
    }

    /**
     * Where the owner records which tables it made (see OwnershipUtil.checkCreationCompletion).
     */
    public void setCoordinator(CoordinatorClient coordinator) {
        this.coordinator = coordinator;
    }

    /**
     * Starts serving the tables at this node's address and the given transport port.
     */
    public void start(int port) {
        if (OwnershipUtil.nodeIp == null) {
            throw new IllegalStateException("the node address is not set; start the transport first");
        }
        localAddress = OwnershipUtil.getOwnerAddress(OwnershipUtil.nodeIp, port);
        directoryOwnershipRecordMap.setLocalOwner(this);
        _log.info("directory owner started at {}", localAddress);
    }

    public String getLocalAddress() {
        return localAddress;
    }

    DirectoryActionsInterface createDirectoryTable(URI directoryId) throws ObjectControllerException {
        DirectoryType type = OwnershipUtil.getDirectoryTypeFromDirectoryId(directoryId.toString());
        DirectoryOperationsInterface operations = directoryOperations.get(type.name());
        if (operations == null) {
            operations = defaultDirectoryOperations;
        }
        if (operations == null) {
            _log.warn("no table maker for directory type {}", type);
            return null;
        }
        URI cos = URI.create(OwnershipUtil.getCoSFromDirectoryId(directoryId.toString()));
        int level = OwnershipUtil.getLevelFromDirectoryId(directoryId.toString());
        DirectoryActionsInterface table = operations.createDirectoryTable(cos, directoryId, EPOCH, type.name(), level, true);
        recordCreationCompletion(directoryId, true);
        return table;
    }

    private void recordCreationCompletion(URI directoryId, boolean complete) {
        if (coordinator != null) {
            String id = directoryId.toString();
            ConfigurationImpl completion = new ConfigurationImpl();
            completion.setKind(OwnershipUtil.CREATION_COMPLETION_KIND);
            completion.setId(OwnershipUtil.getCreationCompletionId(OwnershipUtil.getDirectoryTypeFromDirectoryId(id),
                    URI.create(OwnershipUtil.getCoSFromDirectoryId(id)), OwnershipUtil.getLevelFromDirectoryId(id), EPOCH));
            completion.setConfig(OwnershipUtil.CREATION_COMPLETE, String.valueOf(complete));
            coordinator.persistServiceConfiguration(completion);
        }
    }

    /**
     * The table's set was deleted: it counts as not made until it is made again, and the default table maker,
     * which makes every store, drops the table's.
     */
    void deleteTableStore(URI directoryId) {
        recordCreationCompletion(directoryId, false);
        if (defaultDirectoryOperations != null) {
            defaultDirectoryOperations.deleteDirectoryTable(directoryId, OwnershipUtil.getLevelFromDirectoryId(directoryId.toString()));
        }
    }

    /**
     * A store for a table whose own table maker wraps it: made by the default table maker.
     */
    DirectoryTableInterface createTableStore(URI cos, URI directoryId, String type, int level) throws ObjectControllerException {
        if (defaultDirectoryOperations == null) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INITIALIZE_FAILED,
                    "no table maker for directory %s", directoryId);
        }
        return defaultDirectoryOperations.createDirectoryTable(cos, directoryId, EPOCH, type, level, false).getDirectoryTable();
    }

    /**
     * True when the tables of the type can be served: once this node's owner has started, or an
     * owner is named by the settings. With wait, blocks until then.
     */
    public boolean checkReady(DirectoryType type, URI cos, int level, int epoch, boolean wait)
            throws ObjectControllerException, InterruptedException {
        while (true) {
            URI anyTable = OwnershipUtil.getDirectoryId(cos, type, 0, level);
            if (directoryOwnershipRecordMap.getDirectoryOwnershipRecord(anyTable) != null) {
                return true;
            }
            if (!wait) {
                return false;
            }
            Thread.sleep(READY_POLL_MILLIS);
        }
    }

    /**
     * Records whether the storage-server manager of the level serves the cos; returns whether
     * that changed.
     */
    public boolean setSSMReadyForLevel(URI cos, int level, int epoch, boolean ready) {
        String entry = cos + "/" + level;
        return ready ? readySsmLevels.add(entry) : readySsmLevels.remove(entry);
    }

    public void updateOwnershipInfoForDirectory(URI directoryId) {
        directoryOwnershipRecordMap.updateOwnershipInfoForDirectory(directoryId);
    }

    /**
     * The one owner of the cluster serves every table already: a table can be taken over only by
     * that owner.
     */
    public boolean overtakeOwnership(URI directoryId, String fromServerIp) {
        boolean owned = directoryOwnershipRecordMap.isEffectiveOwnerForDirectory(directoryId);
        _log.info("overtake of {} from {}: {}", directoryId, fromServerIp, owned);
        return owned;
    }

    public boolean isInterestedDTTypes(DirectoryType type) {
        return true;
    }

    /**
     * The epoch of a live node: this node's while it serves, none (null) for any other.
     */
    public String getZkEpochForNode(String nodeAddress) throws ObjectControllerException {
        return nodeAddress != null && nodeAddress.equals(localAddress) ? String.valueOf(EPOCH) : null;
    }
}
