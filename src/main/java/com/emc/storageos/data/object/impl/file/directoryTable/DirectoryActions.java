package com.emc.storageos.data.object.impl.file.directoryTable;

import com.emc.storageos.data.object.DTServiceContext;
import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.DtBgOperatorInterface;
import com.emc.storageos.data.object.directoryService.DirectoryActionsInterface;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.ScannerProperties;
import com.emc.storageos.data.object.impl.TaskScheduler;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A directory table this node serves together with the work of its type: once the table is
 * created, its initialization callback runs in the background (after the constructors of the
 * subclass have finished), then its background operators get the table and start. Until the
 * callback has succeeded the table answers requests with "not initialized".
 */
public abstract class DirectoryActions implements DirectoryActionsInterface {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(DirectoryActions.class);

    protected DirectoryTableInterface _dirTable;

    private final InitializationCallbackBase initCallback;
    private final List<DtBgOperatorInterface> backgroundOperators;
    private final ScannerProperties scannerProperties;

    /**
     * Serves the given table.
     */
    protected DirectoryActions(DirectoryTableInterface dirTable, boolean doInitialization, ScannerProperties scannerProperties,
            TaskScheduler taskScheduler) {
        this(dirTable, null, Collections.<DtBgOperatorInterface> emptyList(), doInitialization, scannerProperties, taskScheduler);
    }

    /**
     * Serves a new table of the cos, type and level, whose store the table maker of this node
     * creates.
     */
    protected DirectoryActions(DTServiceContext dtServiceContext, URI cos, URI directoryId, InitializationCallbackBase initCallback,
            String type, int level, List<DtBgOperatorInterface> backgroundOperators, boolean doInitialization,
            ScannerProperties scannerProperties, TaskScheduler taskScheduler) throws ObjectControllerException {
        this(new DirectoryTable(dtServiceContext.getDirectoryOwnershipRecordMap().createTableStore(cos, directoryId, type, level)),
                initCallback, backgroundOperators, doInitialization, scannerProperties, taskScheduler);
    }

    private DirectoryActions(DirectoryTableInterface dirTable, InitializationCallbackBase initCallback,
            List<DtBgOperatorInterface> backgroundOperators, boolean doInitialization, ScannerProperties scannerProperties,
            TaskScheduler taskScheduler) {
        this._dirTable = dirTable;
        this.initCallback = initCallback;
        this.backgroundOperators = backgroundOperators == null ? Collections.<DtBgOperatorInterface> emptyList()
                : new ArrayList<>(backgroundOperators);
        this.scannerProperties = scannerProperties;
        if (doInitialization) {
            taskScheduler.submitParallelTask(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return initialize();
                }
            });
        }
    }

    private boolean initialize() {
        boolean success;
        try {
            success = initCallback == null || initCallback.call(_dirTable, false);
        } catch (RuntimeException e) {
            _log.error("initialization of directory table {} failed", _dirTable.getDirectoryId(), e);
            success = false;
        }
        if (_dirTable instanceof DirectoryTable) {
            ((DirectoryTable) _dirTable).setInitialized(success);
        }
        if (success) {
            for (DtBgOperatorInterface operator : backgroundOperators) {
                operator.init(_dirTable);
                operator.start(scannerProperties);
            }
        }
        _log.info("directory table {} initialized: {}", _dirTable.getDirectoryId(), success);
        return success;
    }

    @Override
    public DirectoryTableInterface getDirectoryTable() {
        return _dirTable;
    }

    /**
     * Stops the background operators; the table stops serving.
     */
    @Override
    public void shutDown() {
        for (DtBgOperatorInterface operator : backgroundOperators) {
            operator.stop();
        }
        if (_dirTable instanceof DirectoryTable) {
            ((DirectoryTable) _dirTable).stopServing();
        }
    }
}
