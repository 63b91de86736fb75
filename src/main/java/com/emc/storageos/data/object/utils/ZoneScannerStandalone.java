/*
 * Single-zone ZoneScanner that answers from fixed fields instead of scanning: one hard-coded zone
 * URI, one fixed secret pair, and readiness from the start. getZones returns just that zone and
 * the count is 1, so the inherited isMultiZoneSetup is false. Data and command endpoint lookups
 * return null, so callers must not need remote endpoints here.
 */
package com.emc.storageos.data.object.utils;

import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

public class ZoneScannerStandalone extends ZoneScanner {
    private static final ViprLogger log = ViprLoggerFactory.getLogger(ZoneScannerStandalone.class);

    private String controlVip;
    /**
     * This field shadows the private zoneId of ZoneScanner; the inherited methods still read the
     * parent's own field.
     */
    private URI zoneId = URI.create("urn:storageos:VirtualDataCenter:aca84b53-8741-4d2b-b50b-927ef85f9ffa:vdc1");
    private String shortId = "vdc1";
    private String commandEndpoint = "null";
    private String datarEndpoint = "null";
    private Pair<String, String> secret = new Pair<String, String>("secret1", "secret2");

    public ZoneScannerStandalone() {
    }

    @Override
    public void waitInitialized() {
        log.info("waitInitialized - start");
        log.info("waitInitialized - end");
    }

    @Override
    public URI getCurrentZone() {
        Preconditions.checkNotNull(zoneId);
        return zoneId;
    }

    @Override
    public boolean isCurrentZone(String zone) {
        Preconditions.checkNotNull(zone);
        Preconditions.checkNotNull(zoneId);
        return zone.equals(zoneId.toString());
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean initialized() {
        return true;
    }

    @Override
    public Pair<String, Integer> getDataIp(String zone) throws ObjectControllerException {
        return null;
    }

    @Override
    public Pair<String, Integer> getCmdIp(String zone) throws ObjectControllerException {
        return null;
    }

    @Override
    public List<URI> getZones() {
        return Arrays.asList(zoneId);
    }

    @Override
    public int getZoneCount() {
        return 1;
    }

    @Override
    public Pair<String, String> getLocalZoneSecretKey() throws ObjectControllerException {
        return secret;
    }

    @Override
    public Pair<String, String> getZoneSecretKey(String zoneId) throws ObjectControllerException {
        return secret;
    }

}
