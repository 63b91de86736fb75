package com.emc.storageos.data.object;

import com.emc.storageos.data.object.impl.ScannerProperties;

/**
 * A background operator of one directory table (a scanner or a task scanner). The directory
 * actions of the table hand it the table once the table exists (init), start it when the table
 * starts serving (start) and stop it when the table is shut down (stop).
 */
public interface DtBgOperatorInterface {

    /**
     * Gives the operator its directory table; called once, before start.
     */
    void init(DirectoryTableInterface directoryTable);

    /**
     * Starts the periodic work in the background; returns at once.
     */
    void start(ScannerProperties scannerProperties);

    /**
     * Stops the periodic work; a scan that is running is interrupted.
     */
    void stop();
}
