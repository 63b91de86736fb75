package com.emc.storageos.data.ssmanager;

import com.emc.storageos.coordinator.client.service.CoordinatorClient;
import com.emc.storageos.data.object.common.DirectoryScope;
import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipConfigHelper;
import com.emc.storageos.data.object.ownership.impl.OwnershipUtil;
import com.emc.storageos.data.object.utils.NamedThreadFactory;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Thread that keeps track of missing level zero directory tables across all varrays and sends out trigger directory
 * creation messages to other processes to create them
 *
 */
public class DtCreationProgressTracker implements Runnable {
    private final ViprLogger _log = ViprLoggerFactory.getLogger(DtCreationProgressTracker.class);
    /**
     * Pause between sweeps over the pending varrays: 45000 ms, so an incomplete varray gets its
     * creation messages re-sent about every 45 seconds.
     */
    private static final long SLEEP_DURATION = 45000;

    private ExecutorService executorService;

    /**
     * Completion is only ever checked at level 0 and epoch 1, for both plain and composite varray
     * ids.
     */
    private static final int FIXED_EPOCH = 1;
    private static final int LEVEL_ZERO = 0;

    @Autowired
    private DirectoryOwnershipConfigHelper _directoryOwnershipConfigHelper;

    @Autowired
    private StartDirectoryCreationHelper _startDirectoryCreationHelper;

    @Autowired
    private RepGroupHelper _repGroupHelper;

    @Autowired
    @Qualifier("viprNestConfigClient")
    private CoordinatorClient _coordinatorClient;

    // This set stores the varray ids for which the directory table creation messages are to be sent
    private final ConcurrentSkipListSet<URI> _vArrays = new ConcurrentSkipListSet<URI>();

    /**
     * The worker thread starts here, not in start(), and blocks in checkNotEmpty until the first
     * varray is added. The single-thread executor means only one sweep runs at a time.
     */
    public DtCreationProgressTracker() {
        executorService = Executors.newSingleThreadExecutor(NamedThreadFactory.create(this.getClass()));
        executorService.execute(this);
    }

    public void start() {

    }

    // Adds a new virtual array to the set
    public void addVirtualPool(URI vArray) {
        synchronized (this) {
            _vArrays.add(vArray);
            if (_vArrays.size() == 1) {
                notify();
            }
        }
    }

    private void removeVirtualArray(URI vArray) {
        synchronized (this) {
            _vArrays.remove(vArray);
        }
    }

    /**
     * This method ascertains whether the table creation messages need to be resent
     * 
     * @param vArray
     *            varray for which the messages are to be resent
     * @return True if messages need to be resent, false otherwise
     * @throws com.emc.storageos.data.object.exception.ObjectControllerException
     */
    private boolean shouldTriggerMessageBroadcast(URI vArray) throws ObjectControllerException {
        // With no rep groups, the varray id itself is checked against COS-scoped types. Otherwise
        // each varray/rep-group composite id is checked against COS_RG-scoped types. The first
        // incomplete type returns true. False needs every type to be complete for every id, and an
        // empty type list also gives false.
        List<URI> rgList = _repGroupHelper.getRepGroupsForCos(vArray);

        if (rgList == null || rgList.size() == 0) { // If null or empty then it is COS Virtual Id
            for (DirectoryKey.DirectoryType type : getTypesForScope(getLevelZeroTypes(), DirectoryScope.COS)) {
                if (!OwnershipUtil.checkCreationCompletion(_coordinatorClient, type, vArray, LEVEL_ZERO, FIXED_EPOCH)) {
                    _log.info("Creation of Level 0 DTs of type {} not complete, triggering DT creation for varray {}", type, vArray);
                    // There are one or more directory tables that have not been created yet, so return true
                    return true;
                }
            }
        } else {
            for (URI rg : rgList) {
                URI compositeId = RepGroupHelper.createVirtualCosId(vArray, rg);
                for (DirectoryKey.DirectoryType type : getTypesForScope(getLevelZeroTypes(), DirectoryScope.COS_RG)) {
                    if (!OwnershipUtil.checkCreationCompletion(_coordinatorClient, type, compositeId, LEVEL_ZERO, FIXED_EPOCH)) {
                        _log.info("Creation of Level 0 DTs of type {} not complete, triggering DT creation for varray {}", type, vArray);
                        // There are one or more directory tables that have not been created yet, so return true
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Types whose lowest level is 0, with metering always left out.
     */
    private List<DirectoryKey.DirectoryType> getLevelZeroTypes() {
        List<DirectoryKey.DirectoryType> output = new ArrayList<DirectoryKey.DirectoryType>();
        for (DirectoryKey.DirectoryType type : DirectoryKey.DirectoryType.values()) {
            if (type != DirectoryKey.DirectoryType.METERING_DIRECTORY
                    && DirectoryKeyHandler.getLowHighLevelForDirectoryType(type).getLeft() == 0) {
                output.add(type);
            }
        }
        return output;
    }

    /**
     * Filter directory types based on scope
     * 
     * @param input
     *            list of {@link DirectoryKey.DirectoryType} to filter over.
     * @param scope
     *            only the DirectoryTypes that match this scope will be returned.
     * @return list of directory types with the given scope
     */
    private List<DirectoryKey.DirectoryType> getTypesForScope(Collection<DirectoryKey.DirectoryType> input, DirectoryScope scope) {
        // A null input means every directory type is considered, not none.
        List<DirectoryKey.DirectoryType> output = new ArrayList<DirectoryKey.DirectoryType>();

        // If null, then just add all directory types with the given scope
        if (input == null) {
            for (DirectoryKey.DirectoryType type : DirectoryKey.DirectoryType.values()) {
                if (OwnershipUtil.getDirectoryScope(type) == scope) {
                    output.add(type);
                }
            }
        } else {
            for (DirectoryKey.DirectoryType type : input) {
                if (OwnershipUtil.getDirectoryScope(type) == scope) {
                    output.add(type);
                }
            }
        }
        return output;
    }

    /**
     * shutdownNow interrupts the worker. Its wait() then throws InterruptedException, which ends
     * run().
     */
    public void stop() {
        _log.info("Shutting down DT creation progress tracker");
        executorService.shutdownNow();
    }

    /**
     * Checks whether the _vArrays set is not empty, does not return until the condition is true
     * 
     * @return always true
     * @throws InterruptedException
     */
    private boolean checkNotEmpty() throws InterruptedException {
        synchronized (this) {
            // This is a loop rather than a single check so that a wakeup with the set still empty
            // goes back to waiting.
            while (_vArrays.size() == 0) {
                wait();
            }
        }
        return true;
    }

    @Override
    public void run() {
        try {
            // checkNotEmpty only ever returns true, so this loop only ends through an interrupt.
            while (checkNotEmpty()) {
                // The skip-list set's iterator is weakly consistent. Removing the current varray
                // during the sweep does not throw, and varrays added mid-sweep may or may not be
                // visited this round.
                for (URI vArray : _vArrays) {
                    try {
                        // Check whether sending out start create message is necessary
                        if (shouldTriggerMessageBroadcast(vArray)) {
                            _log.info("About to send out Start DT creation broadcast message for varray {}", vArray);
                            _startDirectoryCreationHelper.sendOutStartDtCreationMessage(vArray);
                        } else {
                            _log.info("No longer necessary to monitor varray {}", vArray);
                            removeVirtualArray(vArray);
                        }
                    } catch (Exception e) {
                        _log.error("Could not send start DT creation message for varray {}", vArray);
                    }
                }
                // The pause happens even if the sweep emptied the set; a varray added to an empty
                // set ends it (addVirtualPool's notify), so that it is checked at once.
                synchronized (this) {
                    wait(SLEEP_DURATION);
                }
            }
        } catch (InterruptedException ie) {
            _log.error("", ie);
            return;
        }
        _log.info("Finished everything that needs to be done on node start");
    }
}
