package com.emc.storageos.data.object.utils;

import com.emc.storageos.data.object.exception.ObjectControllerException;

import java.net.URI;

/**
 * The zones of the system as the geo requests need them: the local zone, and the endpoints and
 * secret keys of each zone.
 */
public interface ZoneScannerInterface {

    URI getCurrentZone();

    boolean isCurrentZone(String zone);

    /**
     * An address and port of the zone's data endpoints.
     */
    Pair<String, Integer> getDataIp(String zone) throws ObjectControllerException;

    /**
     * An address and port of the zone's command endpoints.
     */
    Pair<String, Integer> getCmdIp(String zone) throws ObjectControllerException;

    /**
     * The zone's current and new secret keys.
     */
    Pair<String, String> getZoneSecretKey(String zone) throws ObjectControllerException;
}
