/*
 * Holds nineteen service references for directory tables and their actions, each set once in the
 * constructor and never changed. Every table given the same context shares the same instances. Of
 * these references, the directory ownership record map is the one this class returns through a
 * getter.
 */
package com.emc.storageos.data.object;

import com.emc.storageos.data.config.ConfigClient;
import com.emc.storageos.data.object.client.ChunkClient;
import com.emc.storageos.data.object.client.ChunkGcScanTaskCache;
import com.emc.storageos.data.object.client.ChunkProgressCache;
import com.emc.storageos.data.object.client.WriterUtils;
import com.emc.storageos.data.object.client.utils.ClientProperties;
import com.emc.storageos.data.object.devicescanner.RepGroupObserver;
import com.emc.storageos.data.object.directoryclient.AlertsHandler;
import com.emc.storageos.data.object.directoryclient.CmClient;
import com.emc.storageos.data.object.directoryclient.DirectoryClientBase;
import com.emc.storageos.data.object.directoryclient.RmClient;
import com.emc.storageos.data.object.impl.DTProperties;
import com.emc.storageos.data.object.impl.TaskScheduler;
import com.emc.storageos.data.object.impl.gc.GcProperties;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.object.zkstore.ZkKVStore;
import com.emc.storageos.data.stat.StatisticClient;

/**
 * The services a directory table and its actions work with, built once by the table operations
 * of a program and handed to every table it creates.
 */
public class DTServiceContext {
    /**
     * Every field is final, so replacing a service means building a new context. Java's
     * final-field rules let other threads see these values once the constructor has finished.
     */
    private final DTProperties dtProperties;
    private final AlertsHandler alertsHandler;
    private final DirectoryClientBase directoryClientBase;
    private final ZkKVStore zkStore;
    private final ZoneScanner zoneScanner;
    private final ChunkClient chunkClient;
    private final RmClient rmClient;
    private final CmClient cmClient;
    private final DirectoryOwnershipRecordMap directoryOwnershipRecordMap;
    private final DirectoryKeyHandler directoryKeyHandler;
    private final ClientProperties clientProperties;
    private final GcProperties gcProperties;
    private final WriterUtils writerUtils;
    private final ChunkProgressCache chunkProgressCache;
    private final TaskScheduler taskScheduler;
    private final ChunkGcScanTaskCache chunkGcScanTaskCache;
    private final StatisticClient statisticClient;
    private final RepGroupObserver repGroupObserver;
    private final ConfigClient configClient;

    /**
     * Each parameter has its own type, so passing two of them in swapped positions fails to
     * compile rather than misplacing a service.
     */
    public DTServiceContext(DTProperties dtProperties, AlertsHandler alertsHandler,
            DirectoryClientBase directoryClientBase, ZkKVStore zkStore, ZoneScanner zoneScanner,
            ChunkClient chunkClient, RmClient rmClient, CmClient cmClient,
            DirectoryOwnershipRecordMap directoryOwnershipRecordMap, DirectoryKeyHandler directoryKeyHandler,
            ClientProperties clientProperties, GcProperties gcProperties, WriterUtils writerUtils,
            ChunkProgressCache chunkProgressCache, TaskScheduler taskScheduler,
            ChunkGcScanTaskCache chunkGcScanTaskCache, StatisticClient statisticClient,
            RepGroupObserver repGroupObserver, ConfigClient configClient) {
        // Each reference is stored as given, with no null check, so a null argument surfaces only
        // when a holder of the context uses that service.
        this.dtProperties = dtProperties;
        this.alertsHandler = alertsHandler;
        this.directoryClientBase = directoryClientBase;
        this.zkStore = zkStore;
        this.zoneScanner = zoneScanner;
        this.chunkClient = chunkClient;
        this.rmClient = rmClient;
        this.cmClient = cmClient;
        this.directoryOwnershipRecordMap = directoryOwnershipRecordMap;
        this.directoryKeyHandler = directoryKeyHandler;
        this.clientProperties = clientProperties;
        this.gcProperties = gcProperties;
        this.writerUtils = writerUtils;
        this.chunkProgressCache = chunkProgressCache;
        this.taskScheduler = taskScheduler;
        this.chunkGcScanTaskCache = chunkGcScanTaskCache;
        this.statisticClient = statisticClient;
        this.repGroupObserver = repGroupObserver;
        this.configClient = configClient;
    }

    /**
     * Returns the held map itself, so every table given this context works on the same ownership
     * record map.
     */
    public DirectoryOwnershipRecordMap getDirectoryOwnershipRecordMap() {
        return directoryOwnershipRecordMap;
    }
}
