package com.emc.storageos.data.object.ownership.impl;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the load (devices, records...) that each owned table carries.
 */
public class DirectoryTableLoadTracker {
    private final Map<URI, AtomicInteger> loads = new ConcurrentHashMap<>();

    public void scheduleAddLoad(URI directoryId, int load) {
        loads.computeIfAbsent(directoryId, id -> new AtomicInteger()).addAndGet(load);
    }
}
