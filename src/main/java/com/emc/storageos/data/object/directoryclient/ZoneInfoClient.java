/*
 * Keeps zone (VDC) records inside the system replication group through a RepGroupClient, and
 * queries remote zones over HTTP. insertZoneInfo, removeZoneInfo, getZoneInfo and listAllZone all
 * delegate to repGroupClient. That field is only assigned by setRepGroupClient, so the setter has
 * to run before any of them. authorizeVdc and getZoneIdAndSystemVarrayId each pick a random
 * address from an endpoint list, build a geo command URL on the configured port, send a GET and
 * read the answer from response headers.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.common.GeoRESTfulHelper;
import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.directoryclient.resource.ResourceClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.repgroup.ReplicationGroup;
import com.emc.storageos.data.object.repgroup.ReplicationGroupHandler;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.object.zone.Zone;
import com.emc.storageos.data.protocol.StorageProcessPortsConfig;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class ZoneInfoClient extends ResourceClient {
    private static final ViprLogger logger = ViprLoggerFactory.getLogger(ZoneInfoClient.class);
    /**
     * Supplies GeoCmdPort, which is passed as the port when endpoint strings are expanded into
     * address pairs; Spring injects it, not the constructor.
     */
    @Autowired
    private StorageProcessPortsConfig portsConfig;
    private RepGroupClient repGroupClient;

    public void setRepGroupClient(RepGroupClient repGroupClient) {
        this.repGroupClient = repGroupClient;
    }

    public ZoneInfoClient(RoutingClientBase routingClient, SystemVirtualArrayModule sysVAModule,
                          DirectoryOwnershipRecordMap dtCache) {
        super(routingClient, sysVAModule, dtCache);
    }

    // Adds the zone to the system replication group.
    public Zone.ZoneInfo insertZoneInfo(Zone.ZoneInfo zoneInfo, String systemVarrayId)
            throws ObjectControllerException {
        // The single mapping ties the zone's VDC id to the given system varray id, and the zone
        // itself goes in a one-element list; the same object passed in is returned.
        List<ReplicationGroup.ZoneCosInfo> rgMappings = new ArrayList<>();
        rgMappings.add(ReplicationGroupHandler.constructZoneCosInfo(zoneInfo.getVdcId(), systemVarrayId));
        List<Zone.ZoneInfo> zoneInfoList = new ArrayList<>();
        zoneInfoList.add(zoneInfo);
        repGroupClient.addZoneToSystemRg(rgMappings, zoneInfoList);
        return zoneInfo;
    }

    public void removeZoneInfo(String vdcId) throws ObjectControllerException {
        repGroupClient.removeZoneFromSystemRg(vdcId);
    }

    public Pair<Zone.ZoneInfo, Boolean> getZoneInfo(String vdcId) throws ObjectControllerException {
        // A pair of two nulls means the system replication group or the zone was not found; a
        // found zone always comes with a non-null Boolean.
        Pair<Zone.ZoneInfo, Boolean> nullRet = new Pair(null, null);

        ReplicationGroup.ReplicationGroupInfo sysRgInfo = repGroupClient.getRG(RepGroupHelper.SYSTEM_RG_ID_STR);
        if (sysRgInfo == null) {
            return nullRet;
        }

        // Linear scan by VDC id, and the failed-zone set is only computed on a match. With failed
        // set {b}, looking up b returns (b's info, true) and looking up a returns (a's info,
        // false); a null set counts as not failed.
        for (Zone.ZoneInfo zoneInfo : sysRgInfo.getZoneInfos().getZoneInfoList()) {
            if (zoneInfo.getVdcId().equals(vdcId)) {
                Set<String> failedZones = ReplicationGroupHandler.getFailedZones(sysRgInfo.getZoneMapping());
                return new Pair(zoneInfo, null == failedZones ? false : failedZones.contains(zoneInfo.getVdcId()));
            }
        }
        return nullRet;
    }

    public String authorizeVdc(String endpoints, String vdcKey) throws ObjectAccessException, ObjectControllerException {
        logger.info("authorizeVdc {}", endpoints);
        HttpURLConnection httpConnection = null;

        try {
            // The URL targets a randomly chosen endpoint, so repeated calls may reach different
            // nodes.
            String targetURL = getAuthorizeZoneURL(endpoints);
            httpConnection = (HttpURLConnection) new URL(targetURL).openConnection();
            httpConnection.setRequestMethod("GET");
            // The zone key travels in a request header, and the zone id comes back in a response
            // header.
            httpConnection.setRequestProperty("x-emc-zone-key", vdcKey);
            httpConnection.setRequestProperty("Content-Type", "text/plain");
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            logger.info("httpConnection toString {}", httpConnection.toString());
            logger.info("httpConnection URL {}", httpConnection.getURL());

            httpConnection.connect();
            int resp = httpConnection.getResponseCode();
            // Both 200 and 204 count as success; any other code is reported as the zone not being
            // added.
            if (resp != HttpStatus.NO_CONTENT.value() && resp != HttpStatus.OK.value()) {
                logger.error("authorizeVdc failed with resp code {}", resp);
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_ZONE_NOT_ADDED,"authorizeVdc failed");
            }
            // getHeaderField returns null for a missing header, so the result is null if the
            // remote side omits it.
            String vdcId = httpConnection.getHeaderField("x-emc-zone-id");
            logger.info("authorizeVdc {}", vdcId);
            return vdcId;
        } catch (IOException e) {
            logger.error("authorizeVdc error",e);
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, "authorizeVdc failed");
        } catch (ObjectControllerException e) {
            logger.error("authorizeVdc error", e);
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, "authorizeVdc failed");
        } finally {
            // Runs on every exit path, including the errors thrown above, so the connection is
            // always released.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }

    public Pair<String, String> getZoneIdAndSystemVarrayId(String endpoints) throws ObjectAccessException, ObjectControllerException{
        logger.info("getZoneId {}", endpoints);
        HttpURLConnection httpConnection = null;

        try {
            String targetURL = getTargetURL(endpoints);
            httpConnection = (HttpURLConnection) new URL(targetURL).openConnection();
            httpConnection.setRequestMethod("GET");
            httpConnection.setRequestProperty("Content-Type", "text/plain");
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            logger.info("httpConnection toString {}", httpConnection.toString());
            logger.info("httpConnection URL {}", httpConnection.getURL());

            httpConnection.connect();
            int resp = httpConnection.getResponseCode();
            // Accepts the same codes as authorizeVdc, but a bad code here is reported as an
            // internal error rather than as the zone not being added.
            if (resp != HttpStatus.NO_CONTENT.value() && resp != HttpStatus.OK.value()) {
                logger.error("getZoneId failed with resp code {}", resp);
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, "getZoneIdPrefix failed");
            }

            String vdcId = httpConnection.getHeaderField("x-emc-zone-id");
            // Either header can be absent, in which case that side of the returned pair is null.
            String systemVarrayId = httpConnection.getHeaderField("x-emc-system-varray-id");
            logger.info("getZoneId {}, system varray {} ", vdcId, systemVarrayId);
            return new Pair<>(vdcId, systemVarrayId);
        } catch (IOException e) {
            logger.error("getZoneId error", e);
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, "getZoneId failed");
        } catch (ObjectControllerException e) {
            logger.error("getZoneId error", e);
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, "getZoneId failed");
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }

    public Pair<List<Zone.ZoneInfo>, Set<String>> listAllZone() throws ObjectControllerException {
        // Fallback of an empty zone list and a null failed-zone set, used when the system
        // replication group is missing or no system varray exists yet.
        Pair<List<Zone.ZoneInfo>, Set<String>> dummyRet = new Pair(new ArrayList<Zone.ZoneInfo>(), null);
        try {
            ReplicationGroup.ReplicationGroupInfo sysRgInfo = repGroupClient.getRG(RepGroupHelper.SYSTEM_RG_ID_STR);
            if (sysRgInfo == null) {
                return dummyRet;
            }
            return new Pair(sysRgInfo.getZoneInfos().getZoneInfoList(),
                    ReplicationGroupHandler.getFailedZones(sysRgInfo.getZoneMapping()));
        } catch (ObjectControllerException e) {
            // Only the missing-system-varray error is treated as having no zones; every other
            // controller error propagates.
            if (e.getError().equals(ObjectControllerException.Error.ERROR_NO_SYSTEM_VARRAY)) {
                logger.debug("listAllZone ERROR_NO_SYSTEM_VARRAY", e);
                return dummyRet;
            }
            throw e;
        }
    }

    private String getTargetURL(String dataEndpoints) throws ObjectControllerException {
        // Endpoints are expanded with GeoCmdPort, then one pair is chosen uniformly at random. An
        // empty list would make nextInt throw IllegalArgumentException.
        List<Pair<String, Integer>> ipPortPairList = ZoneScanner.buildIpArray(dataEndpoints, portsConfig.GeoCmdPort);

        Random rand = new Random();
        // With three pairs, nextInt(3) yields index 0, 1 or 2.
        Pair<String, Integer> ipPortPair = ipPortPairList.get(rand.nextInt(ipPortPairList.size()));

        return GeoRESTfulHelper.constructTargetURL(ipPortPair, "getvdcuuid");
    }

    private String getAuthorizeZoneURL(String dataEndpoints) throws ObjectControllerException{
        // Chooses the endpoint the same way as getTargetURL, but the command path is authorizevdc
        // instead of getvdcuuid.
        List<Pair<String, Integer>> ipPortPairList = ZoneScanner.buildIpArray(dataEndpoints, portsConfig.GeoCmdPort);
        Random rand=new Random();
        Pair<String, Integer> ipPortPair = ipPortPairList.get(rand.nextInt(ipPortPairList.size()));
        return GeoRESTfulHelper.constructTargetURL(ipPortPair, "authorizevdc");
    }

}
