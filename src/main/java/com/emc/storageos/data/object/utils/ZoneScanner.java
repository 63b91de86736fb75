/*
 * Keeps an in-memory map of zones and their parsed data and command endpoints, refreshed by a
 * background thread that lists all zones from ZoneInfoClient, and hands callers endpoints while
 * avoiding addresses recently reported unreachable. The scan loop polls every 5 seconds until the
 * local zone shows up in the listing, then every 120 seconds; finding the local zone sets zoneId
 * and completes initFuture, which releases waitInitialized. Lookups try the scanned map first and
 * fall back to a temporary cache filled by addToTmpCache for zones not yet listed. Addresses
 * passed to unreachable sit in an expiring blacklist cache that endpoint selection consults.
 */
package com.emc.storageos.data.object.utils;

import com.emc.storageos.data.object.directoryclient.ZoneInfoClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.emc.storageos.data.protocol.StorageProcessPortsConfig;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.SettableFuture;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class ZoneScanner implements ZoneScannerInterface {

    @Autowired
    private StorageProcessPortsConfig portsConfig;

    @Autowired
    private ZoneInfoClient zoneInfoClient;

    @Autowired
    private ZoneUUIDManager zoneUUIDManager;

    @Value("#{objectProperties['object.GeoIpBlacklistSecs']}")
    private int ipOutOfServiceSecs;

    /**
     * Wraps one zone's ZoneInfo with its endpoint lists parsed once at construction; equality and
     * hash use only the command and data endpoint strings, which configureVdcs relies on to log
     * endpoint changes.
     */
    private class Zone {
        com.emc.storageos.data.object.zone.Zone.ZoneInfo vdc;

        List<Pair<String, Integer>> dataIps;
        List<Pair<String, Integer>> cmdIps;

        AtomicLong dataIndex = new AtomicLong(0L);
        AtomicLong cmdIndex = new AtomicLong(0L);
        protected Pair<String, String> secretKeys = null;

        public Zone(com.emc.storageos.data.object.zone.Zone.ZoneInfo vdc) {
            this.vdc = vdc;

            // Endpoints written without a port get the configured geo data port (command endpoints
            // below get the geo command port).
            dataIps = buildIpArray(vdc.getDataEndPoints(), portsConfig.GeoDataPort);
            cmdIps = buildIpArray(vdc.getCmdEndPoints(), portsConfig.GeoCmdPort);
            secretKeys = new Pair<String, String>(vdc.getSecretKey(), vdc.getNewSecretKey());
        }

        public Pair<String, Integer> nextDataIp() throws ObjectControllerException {
            if (dataIps == null || dataIps.size() == 0) {
                throw new ObjectControllerException(Error.ERROR_INTERNAL, "could not get data ip address for vdc %s", vdc.getVdcName());
            }

            return addressNotInBlacklist(dataIps);
        }

        public Pair<String, Integer> nextCmdIp() throws ObjectControllerException {
            if (cmdIps == null || cmdIps.size() == 0) {
                throw new ObjectControllerException(Error.ERROR_INTERNAL, "could not get cmd ip address for vdc %s", vdc.getVdcName());
            }

            return addressNotInBlacklist(cmdIps);
        }

        /**
         * Makes list.size() random draws with replacement and returns the first address not in the
         * blacklist; if every draw is blacklisted the last draw is returned anyway, so callers
         * always get an address. With 3 addresses of which 2 are blacklisted, all 3 draws can
         * still miss the good one. The list must be non-empty, which both callers check first.
         */
        private Pair<String, Integer> addressNotInBlacklist(List<Pair<String, Integer>> list) {
            Pair<String, Integer> address = null;
            for (int i = 0; i < list.size(); i++) {
                address = list.get(ThreadLocalRandom.current().nextInt(0, list.size()));
                if (blacklist.getIfPresent(address) == null) {
                    return address;
                }
            }
            return address;
        }

        public Pair<String, String> getSecretKeys() {
            return secretKeys;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Zone)) {
                return false;
            }

            Zone zone = (Zone) other;
            if (this == zone) {
                return true;
            }

            // Null endpoints count as empty strings, which agrees with hashCode because
            // "".hashCode() is 0, the same value used for null.
            String cmd = vdc.getCmdEndPoints() == null ? "" : vdc.getCmdEndPoints();
            String data = vdc.getDataEndPoints() == null ? "" : vdc.getDataEndPoints();

            String otherCmd = zone.vdc.getCmdEndPoints() == null ? "" : zone.vdc.getCmdEndPoints();
            String otherData = zone.vdc.getDataEndPoints() == null ? "" : zone.vdc.getDataEndPoints();

            return cmd.equals(otherCmd) && data.equals(otherData);
        }

        @Override
        public int hashCode() {
            int 	hashCodeVdcCmd = (vdc.getCmdEndPoints() != null) ? vdc.getCmdEndPoints().hashCode() : 0;
            int 	hashCodeVdcdata = (vdc.getDataEndPoints() != null) ? vdc.getDataEndPoints().hashCode() : 0;

            return hashCodeVdcCmd ^ hashCodeVdcdata;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[id] ").append(vdc.getVdcId()).append(", ");
            sb.append("[name] ").append(vdc.getVdcName()).append(", ");
            sb.append("[commandEndpoint] ").append(vdc.getCmdEndPoints()).append(", ");
            sb.append("[dataEndpoint] ").append(vdc.getDataEndPoints());
            return sb.toString();
        }
    }

    private static final ViprLogger log = ViprLoggerFactory.getLogger(ZoneScanner.class);

    public static final String IP_SEP = ",";
    public static final String PORT_SEP = ":";
    public static final String ZK_CONFIG_NAME = "standalone_vdc";

    private static final int INITIAL_DELAY_SECS = 5;
    private static final int DELAY_SECS = 120;

    /**
     * Completed by configureVdcs when the local zone is first seen; waitInitialized blocks on it.
     */
    private SettableFuture<Boolean> initFuture = SettableFuture.create();

    private Cache<Pair<String, Integer>, String> blacklist;

    /**
     * Runs after injection so ipOutOfServiceSecs is already set when the expiry is fixed.
     */
    @PostConstruct
    private void buildBlacklist() {
        // after injection, so entries last the configured ipOutOfServiceSecs
        blacklist = CacheBuilder.newBuilder().expireAfterWrite(ipOutOfServiceSecs, TimeUnit.SECONDS).build();
    }

    /**
     * Stays null until a scan finds the local zone, and both the poll interval and initialized()
     * key off it.
     */
    private volatile URI zoneId = null;
    private volatile ConcurrentHashMap<String, Zone> zones = new ConcurrentHashMap<>();
    private volatile ConcurrentHashMap<String, Zone> tmpZoneCache = new ConcurrentHashMap<>();
    private volatile boolean stop = false;

    private void start() {
        Thread thread = new Thread(startScanner);
        thread.start();
    }

    public void stop() {
        this.stop = true;
    }

    public boolean initialized() {
        return zoneId != null;
    }

    /**
     * Waits with no timeout; an interrupt restores the thread's flag and is reported as
     * ERROR_INTERRUPTED.
     */
    public void waitInitialized() throws ObjectControllerException {
        try {
            log.info("waitInitialized - start");
            initFuture.get();
            log.info("waitInitialized - end");
        } catch (ExecutionException e) {
            throw new ObjectControllerException(Error.ERROR_INTERNAL, "exception waiting for ZoneScanner init", new Object[] { e });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ObjectControllerException(Error.ERROR_INTERRUPTED, "exception waiting for ZoneScanner init", new Object[] { e });
        }
    }

    @Override
    public URI getCurrentZone() {

        // Until the scan has set zoneId, each call asks ZoneUUIDManager again; a null id throws
        // NullPointerException from checkNotNull.
        if (zoneId == null) {
            String localZoneId = zoneUUIDManager.getLocalZoneID();

            Preconditions.checkNotNull(localZoneId);
            return URI.create(localZoneId);
        }

        Preconditions.checkNotNull(zoneId);
        return zoneId;
    }

    @Override
    public boolean isCurrentZone(String zone) {
        Preconditions.checkNotNull(zone);

        String localZoneId = this.getCurrentZone().toString();
        return zone.equals(localZoneId);
    }
    
    public boolean isCurrentZone(URI zone) {
        Preconditions.checkNotNull(zone);
        return zone.equals(getCurrentZone());
    }

    /**
     * Returns the zone's own list, not a copy. If the zone is in neither map, building the error
     * message calls getZone, which throws its own "zone not found" error instead.
     */
    public List<Pair<String, Integer>> getAllDataIps(String zone) throws ObjectControllerException {
        List<Pair<String, Integer>> dataIps;
        if (zones.containsKey(zone)) {
            dataIps = getZone(zone).dataIps;
        } else {
            dataIps = tmpZoneCache.get(zone) == null ? null : tmpZoneCache.get(zone).dataIps;
        }

        if (dataIps == null || dataIps.size() == 0) {
            throw new ObjectControllerException(Error.ERROR_INTERNAL, "could not get data ip address for vdc %s", getZone(zone).vdc.getVdcName());
        }

        return dataIps;
    }

    public List<Pair<String, Integer>> getAllCmdIps(String zone) throws ObjectControllerException {
        List<Pair<String, Integer>> cmdIps;
        if (zones.containsKey(zone)) {
            cmdIps = getZone(zone).cmdIps;
        } else {
            cmdIps = tmpZoneCache.get(zone) == null ? null : tmpZoneCache.get(zone).cmdIps;
        }

        if (cmdIps == null || cmdIps.size() == 0) {
            throw new ObjectControllerException(Error.ERROR_INTERNAL, "could not get cmd ip address for vdc %s", getZone(zone).vdc.getVdcName());
        }

        return cmdIps;
    }

    @Override
    public Pair<String, Integer> getDataIp(String zone) throws ObjectControllerException {
        Pair<String, Integer> ep;
        if (zones.containsKey(zone)) {
            ep = getZone(zone).nextDataIp();
        } else {
            Zone z = tmpZoneCache.get(zone);
            if (z == null) {
                // An id unknown to both maps is reported as ERROR_TIMEOUT, that is, the zone's
                // information has not arrived yet.
                throw new ObjectControllerException(Error.ERROR_TIMEOUT, "information not added yet for zone " + zone);
            }
            ep = z.nextDataIp();
        }
        return ep;
    }

    @Override
    public Pair<String, Integer> getCmdIp(String zone) throws ObjectControllerException {
        Pair<String, Integer> ep;
        if (zones.containsKey(zone)) {
            ep = getZone(zone).nextCmdIp();
        } else {
            Zone z = tmpZoneCache.get(zone);
            if (z == null) {
                throw new ObjectControllerException(Error.ERROR_TIMEOUT, "information not added yet for zone " + zone);
            }
            ep = z.nextCmdIp();
        }
        return ep;
    }

    private Zone getZone(String zone) throws ObjectControllerException {
        Zone z = zones.get(zone);
        if (z == null) {
            throw new ObjectControllerException(Error.ERROR_INTERNAL, "zone not found %s", zone);
        }
        return z;
    }

    /**
     * Only scanned zones are listed, not those in the temporary cache.
     */
    public List<URI> getZones() {
        List<URI> zoneList = new ArrayList<URI>();
        for (String zone : zones.keySet()) {
            zoneList.add(URI.create(zone));
        }

        return zoneList;
    }

    public int getZoneCount() {
        return zones.size();
    }

    public boolean isMultiZoneSetup() {
        return getZoneCount() > 1;
    }

    private Runnable startScanner = new Runnable() {

        @Override
        public void run() {
            log.info("start ZoneScanner");

            // stop is checked only between iterations, so a stop request can take up to one full
            // sleep to take effect.
            while (!Thread.currentThread().isInterrupted() && !stop) {
                try {
                    log.debug("Starting periodic run for ZoneScanner");
                    queryVdc();
                } catch (Exception e) {
                    log.error("ZoneScanner", e);
                }

                try {
                    Thread.sleep(zoneId == null ? INITIAL_DELAY_SECS * 1000 : DELAY_SECS * 1000);
                } catch (InterruptedException e) {
                    break;
                }
            }

            log.info("stop ZoneScanner");
        }
    };

    private void queryVdc() throws ObjectControllerException {
        // Waits for ZoneUUIDManager so that getLocalZoneID can be compared in configureVdcs.
        zoneUUIDManager.waitInitialized();
        List<com.emc.storageos.data.object.zone.Zone.ZoneInfo> zoneInfoList = zoneInfoClient.listAllZone().getLeft();
        configureVdcs(zoneInfoList);
    }

    /**
     * Every listed zone gets a fresh Zone object even when unchanged; zones absent from a listing
     * are not removed here.
     */
    private void configureVdcs(List<com.emc.storageos.data.object.zone.Zone.ZoneInfo> zoneInfoList) throws ObjectControllerException {
        for (com.emc.storageos.data.object.zone.Zone.ZoneInfo vdc : zoneInfoList) {
            Zone zone = new Zone(vdc);
            Zone existing = zones.get(zone.vdc.getVdcId());

            if (existing == null) {
                log.info("found new zone {}", zone);
            } else if (!existing.equals(zone)) {
                log.info("found updated zone - new {} old {}", zone, existing);
            }

            zones.put(zone.vdc.getVdcId(), zone);

            // The local-zone check runs only until zoneId is set, so initFuture is completed at
            // most once from here.
            if (zoneId == null) {
                String localZoneID = zoneUUIDManager.getLocalZoneID();
                log.info("localZoneID {}", localZoneID);

                if (localZoneID != null && vdc.getVdcId().equals(localZoneID)) {
                    zoneId = URI.create(vdc.getVdcId());
                    log.info("found current zone {}", zoneId);
                    initFuture.set(true);
                }
            }
        }
    }

    /*
     * Get the secretKey for from local zone
     */
    public Pair<String, String> getLocalZoneSecretKey() throws ObjectControllerException {
        return getZoneSecretKey(getCurrentZone().toString());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.emc.storageos.data.object.utils.ZoneScannerInterface#getZoneSecretKey(java.lang.String)
     */
    @Override
    public Pair<String, String> getZoneSecretKey(String zoneId) throws ObjectControllerException {
        // Scanned zones return their key pair; zones only in the temporary cache pass the check
        // but get null, and ids in neither map throw IllegalArgumentException.
        if (zones.containsKey(zoneId)) {
            Zone zone = getZone(zoneId);
            Preconditions.checkNotNull(zone, "zone is null");
            Preconditions.checkNotNull(zone.getSecretKeys(), "secretkey is null");
            return zone.getSecretKeys();
        } else {
            Preconditions.checkArgument(tmpZoneCache.containsKey(zoneId));
        }
        return null;
    }

    public static List<Pair<String, Integer>> buildIpArray(String cfgStr, Integer defaultPort) {
        List<Pair<String, Integer>> ips = new ArrayList<>();

        if (cfgStr == null || cfgStr.isEmpty()) {
            return ips;
        }

        for (String ipStr : cfgStr.split(IP_SEP)) {
            String[] ipPortPair = ipStr.split(PORT_SEP);
            Integer port = ipPortPair.length == 1 ? defaultPort : Integer.valueOf(ipPortPair[1].trim());
            log.debug("use ip address {} port {}", ipPortPair[0], port);
            ips.add(new Pair<>(ipPortPair[0].trim(), port));
        }

        return ips;
    }

    public void addToTmpCache(com.emc.storageos.data.object.zone.Zone.ZoneInfo zoneInfo) {
        Zone zone = new Zone(zoneInfo);
        // Cleared so getZoneSecretKey returns null for zones known only through this cache.
        zone.secretKeys = null;
        log.info("add zone to cache {}", zoneInfo.getVdcId());
        tmpZoneCache.put(zoneInfo.getVdcId(), zone);
    }

    public void removeZoneFromTmpCache(String vdcId) {
        if (tmpZoneCache.containsKey(vdcId)) {
            log.info("clean zone {} from cache {}", vdcId, tmpZoneCache.toString());
            tmpZoneCache.remove(vdcId);
        } else {
            log.info("no zone {} in cache {}", vdcId, tmpZoneCache.toString());
        }
    }

    /**
     * The address is skipped by endpoint selection for ipOutOfServiceSecs after the last report;
     * reporting it again restarts that period because expiry counts from the write.
     */
    public void unreachable(Pair<String, Integer> address) {
        log.debug("{} unreachable", address);
        blacklist.put(address, "unreachable");
    }

}
