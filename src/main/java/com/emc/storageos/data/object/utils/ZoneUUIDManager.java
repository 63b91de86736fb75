/*
 * start launches a single daemon poller that queries the coordinator every five seconds until it
 * finds a non-empty zone id. It then stores the id in a volatile field for getLocalZoneID and
 * completes the future that waitInitialized blocks on. shutdown sets a stop flag and interrupts
 * the poller, which ends it without completing the future, so a waiter then blocks until it is
 * interrupted itself.
 */
package com.emc.storageos.data.object.utils;

import com.emc.storageos.coordinator.client.service.CoordinatorClient;
import com.emc.storageos.coordinator.common.impl.ConfigurationImpl;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The id of the local zone, read from the coordinator's configuration (kind ZONE_CONFIG_KIND, id
 * ZONE_CONFIG_ID, key ZONE_ID_KEY). A background thread polls until the id is there; other
 * modules wait for it with waitInitialized.
 */
public class ZoneUUIDManager {
    private static final ViprLogger log = ViprLoggerFactory.getLogger(ZoneUUIDManager.class);

    public static final String ZONE_CONFIG_KIND = "DataSvc/Zone";
    public static final String ZONE_CONFIG_ID = "local";
    public static final String ZONE_ID_KEY = "zone_id";

    private static final long POLL_INTERVAL_MILLIS = 5 * 1000;

    @Autowired
    @Qualifier("coordinator")
    private CoordinatorClient coordinator;

    private final SettableFuture<String> localZoneId = SettableFuture.create();
    private volatile String zoneId;
    private volatile Thread poller;
    private volatile boolean stop;

    /**
     * Starts looking for the zone id; later calls do nothing.
     */
    public synchronized void start() {
        // Because this check is synchronized, two concurrent calls cannot start two pollers;
        // poller stays set after shutdown, so the lookup is not restarted.
        if (poller != null) {
            return;
        }
        stop = false;
        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stop && !localZoneId.isDone()) {
                    try {
                        // Any failure of the query, including a configuration that is not a
                        // ConfigurationImpl, is caught below and retried after the sleep.
                        ConfigurationImpl config = (ConfigurationImpl) coordinator.queryConfiguration(ZONE_CONFIG_KIND, ZONE_CONFIG_ID);
                        String zoneId = config == null ? null : config.getConfig(ZONE_ID_KEY);
                        // A missing configuration, a missing key and an empty value all count as
                        // not configured yet.
                        if (zoneId != null && !zoneId.isEmpty()) {
                            log.info("local zone id {}", zoneId);
                            // This is written before the future is set, so a thread returning from
                            // waitInitialized then sees the id in getLocalZoneID.
                            ZoneUUIDManager.this.zoneId = zoneId;
                            localZoneId.set(zoneId);
                            return;
                        }
                        log.info("local zone id not configured yet");
                    } catch (Exception e) {
                        log.warn("failed to read the local zone id, will retry", e);
                    }
                    try {
                        Thread.sleep(POLL_INTERVAL_MILLIS);
                    } catch (InterruptedException e) {
                        // An interrupt, such as the one from shutdown, ends the poller without
                        // setting the id.
                        return;
                    }
                }
            }
        }, "ZoneUUIDManager");
        // A daemon thread, so a poller that is still waiting does not keep the JVM from exiting.
        poller.setDaemon(true);
        poller.start();
    }

    /**
     * Blocks until the local zone id is known, starting the lookup if nothing has yet.
     */
    public void waitInitialized() throws ObjectControllerException {
        start();
        try {
            localZoneId.get();
        } catch (ExecutionException e) {
            throw new ObjectControllerException(Error.ERROR_INTERNAL, e, "exception waiting for the local zone id");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ObjectControllerException(Error.ERROR_INTERRUPTED, e, "interrupted waiting for the local zone id");
        }
    }

    /**
     * Null until the id is known.
     */
    public String getLocalZoneID() {
        return zoneId;
    }

    public void shutdown() {
        // The flag is set before the interrupt, so the loop condition also ends a poller that is
        // between checks.
        stop = true;
        Thread thread = poller;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
