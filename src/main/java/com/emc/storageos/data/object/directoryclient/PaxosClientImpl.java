/*
 * Routes Paxos directory requests for one replication group either to local handlers or, over HTTP
 * POST, to the peer zone that owns the target. sendPaxosRequest compares the target with the
 * current zone: local targets are dispatched by request type, and remote ones go through
 * remoteRESTCall, which uses getHttpConnectionForGeo and getInputStreamBytes to send the payload
 * and parse the reply. lock and unlock wrap the optional ObjectLockUtil and are no-ops when it is
 * absent. getCosForRG resolves and caches the virtual CoS id for a replication group in a zone, a
 * cache that is cleared roughly once a day.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.common.GeoRESTfulHelper;
import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryPaxosResponse;
import com.emc.storageos.data.object.directoryService.PaxosClientProperties;
import com.emc.storageos.data.object.directoryService.impl.PaxosClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.emc.storageos.data.object.ipc.objectvarray.client.ObjectVarrayClient;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupInfo;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ZoneCosInfo;
import com.emc.storageos.data.object.repgroup.ReplicationGroupInfoEx;
import com.emc.storageos.data.object.types.SchemaKeyBase;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.emc.storageos.data.object.types.TypeCoder;
import com.emc.storageos.data.object.utils.EncryptedHttpURLConnection;
import com.emc.storageos.data.object.utils.ObjectLockUtil;
import com.emc.storageos.data.object.utils.ObjectLockUtil.ObjectLock;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

/*
 * paxos corresponding methods and lock/unlock support for DirectoryClient 
 */
public class PaxosClientImpl extends PaxosClient {

    private static final Logger log = LoggerFactory.getLogger(PaxosClientImpl.class);

    @Autowired
    private RepGroupClient repGroupClient;

    @Autowired
    private ObjectVarrayClient objectVarrayClient;

    @Autowired(required=false)
    private ObjectLockUtil objectLockUtil;

    /**
     * Cache from the string rgId followed directly by the zone (for example "rgA" plus "zone1"
     * gives "rgAzone1") to the virtual CoS id built by RepGroupHelper.createVirtualCosId; only
     * getCosForRG reads or writes it.
     */
    private HashMap<String, URI>localRgIdZoneToCos = new HashMap<String, URI>();
    /**
     * Time of the last full clear of localRgIdZoneToCos, starting at construction time; it is
     * compared against the refresh interval only when a new entry is stored.
     */
    private Long lastRgIdZoneToCosUpdate = System.currentTimeMillis();
    /**
     * 86400000 ms is 24 hours.
     */
    private static final Long RGID_ZONE_TO_COS_UPDATE_REFRESH_INTERVAL_MSEC = 86400000L;
    @Autowired
    private SystemVirtualArrayModule svam;

    public PaxosClientImpl(PaxosClientProperties paxosClientProperties) {
        super(paxosClientProperties);
    }

    /**
     * Runs the callable on the executor inherited from PaxosClient, so it shares that pool with
     * the completion services made by newCompletionService.
     */
    public Future<Pair<String, DirectoryRecords.DirectoryPaxosResponse>> executorSubmit(Callable<Pair<String, DirectoryRecords.DirectoryPaxosResponse>> callable) {
        return executor.submit(callable);
    }

    @Override
    protected URI getLocalTarget() {
        return zoneScanner.getCurrentZone();
    }

    @Override
    public ObjectLockUtil.ObjectLock lock(SchemaKeyBase key) throws ObjectControllerException {
        if (objectLockUtil == null) {
         return null;
        }
        if (key.getKeyType() != SchemaKeyType.REP_GROUP_KEY 
         && key.getKeyType() != SchemaKeyType.BUCKET_KEY
         && key.getKeyType() != SchemaKeyType.USER_KEY
         && key.getKeyType() != SchemaKeyType.NAMESPACE_KEY
         && key.getKeyType() != SchemaKeyType.CONFIG_KEY
         && key.getKeyType() != SchemaKeyType.AUTH_PROVIDER_KEY) {
            log.warn("key {} is bypassing paxos lock", key);
            return null;
        }
        ObjectLock lock = objectLockUtil.lock(key.getKVLockKey());
        if (lock == null) {
            throw new ObjectControllerException(Error.ERROR_INTERNAL, "could not get lock for %s", key.getKVLockKey());
        }
        return lock;
    }

    @Override
    public void unlock(ObjectLock lock, SchemaKeyBase key) {
        if (objectLockUtil == null){
            return;
        }
        if (lock != null) {
            objectLockUtil.unlock(lock, key.getKVLockKey());
        }
    }

    @Override
    protected CompletionService newCompletionService() {
        return new ExecutorCompletionService(executor);
    }

    @Override
    protected DirectoryPaxosResponse sendPaxosRequest(String target, ByteString messagePayload, 
            URI rgId, URI cos, int level, SchemaKey schemaKey, String requestType, boolean encrypt, String requestId) throws ObjectControllerException {
        // A null rgId fails fast with IllegalArgumentException, because the remote path puts it
        // into the x-emc-replication-group header and getCosForRG keys on it.
        Preconditions.checkArgument(rgId != null, "expecting rgId for %s", requestType);
        if (zoneScanner.isCurrentZone(target)) {
            // The index key is built only when debug logging is on, so the usual path avoids the
            // cost of TypeCoder.createIndexKey.
            if (log.isDebugEnabled()) {
                SchemaKeyBase indexKey = TypeCoder.createIndexKey(schemaKey);
                log.debug("processing {} locally key {}, request id {}", requestType, indexKey, requestId);
            }
            switch (requestType) {
            case "read":
                return localRead(schemaKey, messagePayload, cos, level, target, requestId);
            case "query":
                return localQuery(schemaKey, messagePayload, cos, level, target, requestId);
            case "list":
                return localList(schemaKey, messagePayload, cos, level, target, requestId);
            case "abort":
                return localAbort(schemaKey, messagePayload, cos, level, target, requestId);
            case "abortinitiate":
                return localInitiateAbort(schemaKey, messagePayload, cos, level, target, requestId);
            case "deletecomplete":
                return localDeleteComplete(schemaKey, messagePayload, cos, level, target, requestId);
            // delete and purge share one local handler; any type not listed here throws
            // ERROR_INTERNAL instead of falling through to a remote call.
            case "delete":
            case "purge":
                return localDelete(schemaKey, messagePayload, cos, level, target, requestId);
            case "elect":
                return localElect(schemaKey, messagePayload, cos, level, target, requestId);
            case "commit":
                return localCommit(schemaKey, messagePayload, cos, level, target, requestId);
            case "accept":
                return localAccept(schemaKey, messagePayload, cos, level, target, requestId);
            case "bulk_query":
                return localQueryBulk(schemaKey, messagePayload, cos, level, target, requestId);
            default:
                throw new ObjectControllerException(Error.ERROR_INTERNAL, 
                    String.format("unrecognized paxos request rg id %s, request %s, request id %s", rgId, requestType, requestId));
            }
        }
        else {
            if (log.isDebugEnabled()) {
                SchemaKeyBase indexKey = TypeCoder.createIndexKey(schemaKey);
                log.debug("processing {} remotely {} key {}, request id {}", requestType, target, indexKey, requestId);
            }
            return remoteRESTCall(schemaKey, rgId, messagePayload, target, requestType, encrypt, requestId);
        }
    }

    /**
     * Returns the parsed response only for HTTP 200; any other status is logged and returns null,
     * so callers must treat null as a failed peer. ObjectControllerException passes through
     * unchanged and any other exception is wrapped as ERROR_INTERNAL, while the finally block
     * closes the output stream and disconnects in every case.
     */
    private DirectoryPaxosResponse remoteRESTCall(SchemaKey schemaKey, URI rgId, ByteString rawRequest, 
            String targetZone, String requestType, boolean encrypt, String requestId) throws ObjectControllerException {
        HttpURLConnection httpConnection = null;
        OutputStream outputStream = null;

        SchemaKeyBase indexKey = TypeCoder.createIndexKey(schemaKey);
        try {
            httpConnection = getHttpConnectionForGeo(rgId, rawRequest, targetZone, requestType, encrypt, requestId);

            httpConnection.connect();

            // A null payload sends a POST with no body, and the response code is still read.
            if (rawRequest != null) {
                if (log.isDebugEnabled()) {
                    log.debug("sending message to target {}, of type {}, raw request length {}", 
                            targetZone, requestType, rawRequest.size());
                }
                outputStream = httpConnection.getOutputStream();
                rawRequest.writeTo(outputStream);
                outputStream.flush();
            }
            int resp = httpConnection.getResponseCode();
            if (resp == HttpStatus.OK.value()) {
                byte[] bytes = getInputStreamBytes(httpConnection.getInputStream());
                // The whole body is buffered first because DirectoryPaxosResponse.parseFrom is
                // given a complete byte array here.
                DirectoryPaxosResponse response = DirectoryPaxosResponse.parseFrom(bytes);
                if (log.isDebugEnabled()) {
                    log.debug("received response from zone {}", targetZone);
                }
                return response;
            } else {
                log.error("send failed with resp code {}, for indexKey {}, request {}", 
                        resp, indexKey, requestId);
                return null;
            }
        } catch (Exception e) {
            if (e instanceof ObjectControllerException) {
                throw (ObjectControllerException) e;
            }
            throw new ObjectControllerException(Error.ERROR_INTERNAL, e, 
                    "REST call failed for indexKey " + indexKey + ", request " + requestId);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ignore) {}

            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }

    /**
     * Builds a POST connection to the target zone's address at path "paxos/" plus the request
     * type, for example "paxos/accept". The body is encrypted only when the zone has a secret key
     * and the caller asked for encryption; otherwise the plain connection is used and x-emc-scrty
     * is set to false so that the receiver knows. Any failure while building it is logged and
     * rethrown as ERROR_INTERNAL.
     */
    private HttpURLConnection getHttpConnectionForGeo(URI rgId, ByteString rawRequest, 
            String targetZone, String requestType, boolean encrypt, String requestId) throws ObjectControllerException {
        String targetURL = GeoRESTfulHelper.constructTargetURL(GeoRESTfulHelper.ipForZone((ZoneScanner) zoneScanner, targetZone), "paxos/" + requestType);
        if (log.isDebugEnabled()) {
            log.debug("sending request type {} to {}, raw request size {}, request id {}", 
                    requestType, targetURL, rawRequest != null ? rawRequest.size() : 0, requestId);
        }
        HttpURLConnection httpConnection = null;
        try {
            boolean encrypted = true;
            Pair<String, String> zoneSecretKey = zoneScanner.getZoneSecretKey(targetZone);
            if (zoneSecretKey == null) {
                encrypted = false;
                log.info("this message is not encrypted to zone {} {}", targetZone, requestId);
            }
            // With encrypt false, the connection stays plain even when a zone key exists; the log
            // message above fires only when the key is missing.
            encrypted = encrypted && encrypt;
            HttpURLConnection notEncryptedhttpConnection = (HttpURLConnection) new URL(targetURL).openConnection();

            if (encrypted) {
                httpConnection = new EncryptedHttpURLConnection(notEncryptedhttpConnection, zoneSecretKey);
            }
            else {
                httpConnection = notEncryptedhttpConnection;
            }

            httpConnection.setDoOutput(true);
            httpConnection.setDoInput(true);
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("x-emc-replication-group", rgId.toString());
            httpConnection.setRequestProperty("x-emc-request-id", requestId);
            httpConnection.setRequestProperty("x-emc-source-zone", zoneScanner.getCurrentZone().toString());
            if (!encrypted) {
                httpConnection.setRequestProperty("x-emc-scrty", "false");
            }
            // 120000 ms gives a 120-second limit on establishing the connection.
            httpConnection.setConnectTimeout(120000);
            httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
        } catch (Exception e) {
            log.error("getHttpConnectionForGeo {}", targetZone, e);
            throw new ObjectControllerException(Error.ERROR_INTERNAL, e);
        }
        return httpConnection;
    }

    /**
     * Copies the stream into memory in 16384-byte chunks until read returns -1; for example, a
     * 40000-byte body takes reads of 16384, 16384 and 7232 bytes. An IOException becomes
     * ERROR_INTERNAL.
     */
    private byte[] getInputStreamBytes(InputStream is) throws ObjectControllerException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[16384];

        try {
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
        } catch (IOException e) {
            throw new ObjectControllerException(Error.ERROR_INTERNAL, e);
        }
        return buffer.toByteArray();
    }

    /**
     * Looks in the cache first; on a miss, the system replication group takes the system virtual
     * pool, and any other group takes the varray of its entry for this zone from the replication
     * group client. An unknown group returns null without caching, and a group with no entry for
     * this zone throws ERROR_INTERNAL.
     */
    protected URI getCosForRG(URI rgId, String zone) throws ObjectControllerException {
        if (localRgIdZoneToCos.containsKey(rgId.toString().concat(zone))) {
            return localRgIdZoneToCos.get(rgId.toString().concat(zone));
        }
        URI cos = null;
        if (rgId.equals(RepGroupHelper.SYSTEM_RG_ID)) {
            cos = svam.getSystemVirtualPool();
        }
        else {
            try {
                ReplicationGroupInfo rgInfo = repGroupClient.getRG(rgId.toString());
                ReplicationGroupInfoEx group = new ReplicationGroupInfoEx(rgInfo);
                ZoneCosInfo zoneCosInfo = group.getZone(URI.create(zone));
                if (zoneCosInfo != null) {
                    cos = URI.create(zoneCosInfo.getVArray());
                }
            }catch(ObjectControllerException e) {
                if (e.getError() == ObjectControllerException.Error.ERROR_RG_NOT_FOUND) {
                    log.warn("rg not found {}", rgId);
                    return null;
                }
                else {
                    throw e;
                }
            }
        }
        if (cos != null) {
            URI cos_rgId = RepGroupHelper.createVirtualCosId(cos, rgId);
            localRgIdZoneToCos.put(rgId.toString().concat(zone), cos_rgId);
            long currentTime = System.currentTimeMillis();
            // Once more than 24 hours have passed since the last clear, the whole cache is
            // emptied, including the entry just stored, so later calls fetch from the replication
            // group client again.
            if ((currentTime - lastRgIdZoneToCosUpdate) > RGID_ZONE_TO_COS_UPDATE_REFRESH_INTERVAL_MSEC) {
                localRgIdZoneToCos.clear();
                lastRgIdZoneToCosUpdate = currentTime;
            }
            return cos_rgId;
        }
        else {
            throw new ObjectControllerException(Error.ERROR_INTERNAL,
                    "failed to find cos for rg id %s", rgId);
        }    
    }
}
