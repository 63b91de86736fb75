/*
 * Stores and reads metering statistics as protobuf-encoded values in a directory key-value table:
 * per-directory storage stats, their aggregate, per-node bandwidth stats and the bandwidth
 * aggregate, each keyed by an MTTableKey that carries a version number. Every table access goes
 * through the private get, put, remove and list helpers, which build a request with
 * DirectoryRecordsHandler and send it through dtClient at DT_LEVEL to the varray returned by
 * getVarray. aggregateStorageStats finds the highest Completed collector version per directory ID,
 * reads each stat and sums it per resource ID into _resourceIDStats. It then writes the sums as a
 * new aggregate whose version is one above the latest, and older aggregates are removed. Several
 * of the "latest version" readers also delete every entry except the highest-version one while
 * they scan, so reading changes the table.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryInsertKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryKVEntry;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryRemoveKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.DirectoryListResult;
import com.emc.storageos.data.object.statsProto.StatsProtoBuf.Stats;
import com.emc.storageos.data.object.statsProto.StorageProtoBuf;
import com.emc.storageos.data.object.statsProto.StorageProtoBuf.ObjectCapacityStat;
import com.emc.storageos.data.object.types.MTTableKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.MTStorageStatKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.MTStorageStatKey.State;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

public class MtClient {

    private static final ViprLogger logger = ViprLoggerFactory.getLogger(MtClient.class);

    /**
     * When non-null, this URI is the target of every table call and overrides the system virtual
     * pool; it is set by the constructor or setCosForDT.
     */
    protected URI _cosForDT = null;

    /**
     * Passed unchanged as the level argument of every dtClient call in this class.
     */
    protected static final int DT_LEVEL = 0;

    /**
     * Built from the routing client in the constructor; all get, put, remove and list traffic goes
     * through it.
     */
    protected final DirectoryClientBase dtClient;
    
    /**
     * Fallback source of the target varray, consulted only while _cosForDT is null.
     */
    protected final SystemVirtualArrayModule sysVAModule;

    protected final RoutingClientBase routingClient;

    /**
     * cos may be null, in which case every call resolves its target through sysVAModule instead.
     */
    public MtClient(RoutingClientBase routingClient, SystemVirtualArrayModule sysVAModule, URI cos) {
        dtClient = new DirectoryClientBase(routingClient);
        this.routingClient = routingClient;
        this.sysVAModule = sysVAModule;
        this._cosForDT = cos;
    }

    /**
     * Returns virtual array used for Metering Service APIs.
     * 
     * @return System virtual array ID
     * @throws ObjectControllerException
     *             if system virtual array is not defined.
     */
    protected URI getVarray() throws ObjectControllerException {
        // An explicitly set cos always wins, so the system module is not consulted at all once one
        // is present.
        if (this._cosForDT != null) {
            return this._cosForDT;
        }

        // getVarray runs on every get, put, list and remove, so with no cos and no system pool
        // each table operation fails with ERROR_NO_SYSTEM_VARRAY.
        URI sysVA = this.sysVAModule.getSystemVirtualPool();
        if (sysVA == null) {
            throw new ObjectControllerException(
                    ObjectControllerException.Error.ERROR_NO_SYSTEM_VARRAY,
                    "no system virtual array defined");
        }
        return sysVA;
    }

    /**
     * set Cos to be used for DT
     * 
     */
    public void setCosForDT(URI cos) {
        // The new value is picked up by the next table call, since getVarray reads this field each
        // time; no locking is shown around it.
        this._cosForDT = cos;
    }

    /**
     * get Cos to be used for DT
     * 
     */
    public URI getCosForDT() {
        return this._cosForDT;
    }

    /**
     * Running totals per resource ID, holding the same-package StorageStats type rather than the
     * protobuf message; filled by updateResourceIDStats, read by writeCache2AggregatedStat and
     * cleared at the start of each aggregation run.
     */
    private HashMap<String, StorageStats> _resourceIDStats = new HashMap<String, StorageStats>();

    /**
     * aggregate all the individual stat for MT
     * 
     */
    public long aggregateStorageStats() {

        // get all the individual available version for MT
        HashMap<URI, Long> collectorOBVersionMap;
        // A listing failure aborts the whole run before the cache is touched, leaving the existing
        // aggregate as the latest.
        try {
            collectorOBVersionMap = getListPairForOBandVersion();
        } catch (ObjectControllerException e) {
            logger.error("fail to get all the individual storage stats, aggregation abort");
            return 0;
        }
        logger.info("got all collection info needed to be aggregated in varray {}", getCosForDT());
        // check all the individual stat to be aggregated
        _resourceIDStats.clear();
        // Each entry pairs a directory ID with its highest Completed collector version, so every
        // directory contributes at most one stat.
        for (Entry<URI, Long> collectorEntry : collectorOBVersionMap.entrySet()) {
            long versionNum = collectorEntry.getValue();
            logger.info("Aggregating storage stats for DT ID {} Version {}", collectorEntry, versionNum);
            StorageProtoBuf.StorageStats stat;
            try {
                // A read failure only skips that directory, so the aggregate is still written but
                // without that directory's numbers.
                stat = readIndividualStat(collectorEntry.getKey(), versionNum);
            } catch (ObjectControllerException e) {
                logger.error("fail to read individual storage stats for directoryID {}", collectorEntry.toString());
                continue;
            }
            // call method to update the HashMap Cache
            updateResourceIDStats(stat);
            // TODO: need check the result status to give up abnormal execution

        }
        // write result back to DT
        if ((_resourceIDStats == null) || (_resourceIDStats.size() == 0)) {
            logger.warn("fail to fetch anything for the storage stats for varray {}", this._cosForDT);
            return 0;
        } else
            return writeCache2AggregatedStat();

    }

    /**
     * Builds one ObjectCapacityStat per cached resource and sums object counts, e.g. resource A
     * with 3 objects and B with 5 gives a returned total of 8.
     */
    private long writeCache2AggregatedStat(){
        long totalObjectCount = 0;
        StorageProtoBuf.StorageStats.Builder result = StorageProtoBuf.StorageStats.newBuilder();
        for (Entry<String, StorageStats> entry : _resourceIDStats.entrySet()) {
            ObjectCapacityStat.Builder stat = ObjectCapacityStat.newBuilder();
            stat.setResourceId(entry.getKey());
            stat.setTenantId(entry.getValue().getTenantId());
            stat.setSize(entry.getValue().getSize());
            stat.setUmdSize(entry.getValue().getUmdSize());
            stat.setObjCount(entry.getValue().getObjectCount());
            ObjectCapacityStat singleStat = stat.build();
            result.addStorageStat(singleStat);
            // The total is taken from the built stat, so it matches exactly the counts that are
            // stored.
            totalObjectCount += singleStat.getObjCount();
            logger.info("Aggregation stats for resource {} Size {} UMD-Size {} ObjCount {} TotalCount {}", 
                    entry.getKey(), entry.getValue().getSize(), entry.getValue().getUmdSize(), 
                    entry.getValue().getObjectCount(), totalObjectCount);
        }
        try {
            // This call also removes every aggregate entry except the highest-version one as it
            // scans.
            Pair<Long, StorageProtoBuf.StorageStats> aggStats = getLatestStorageAggregateVersion();
            // When no aggregate exists the pair is (0, null), so the first write uses version 1; a
            // latest version of 4 leads to a write at version 5.
            long agVersion = (aggStats != null && aggStats.getRight() != null) ? aggStats.getLeft() : 0;
            agVersion++;
            logger.info("Writing aggregated storage stats with version {} for varray {}", agVersion, getCosForDT());
            writeAggregatedStorageStat(agVersion, result);
        } catch (ObjectControllerException e) {
            logger.error("fail to get latest agversion, aggregated stat has not been updated");
        }
        
        return totalObjectCount;
    }
    
    /**
     * Merges one directory's stat into the cache: the first sighting of a resource copies its
     * values, and later sightings add size, UMD size and object count, e.g. sizes 10 and 15 from
     * two directories give 25. Tenant ID is overwritten, so the last directory read sets it.
     */
    private void updateResourceIDStats(StorageProtoBuf.StorageStats storageStats){
        try {
            for (StorageProtoBuf.ObjectCapacityStat objStat : storageStats.getStorageStatList()) {
                String resourceId = objStat.getResourceId();
                long size = objStat.getSize();
                long count = objStat.getObjCount();
                long umdSize = objStat.getUmdSize();
        
                if (!_resourceIDStats.containsKey(resourceId)) {
                    StorageStats resourceIdStat = new StorageStats();
                    resourceIdStat.setObjectCount(count);
                    resourceIdStat.setTenantId(objStat.getTenantId());
                    resourceIdStat.setSize(size);
                    resourceIdStat.setUmdSize(umdSize);
                    _resourceIDStats.put(resourceId, resourceIdStat);
                } else {
                    StorageStats resourceIdStat = _resourceIDStats.get(resourceId);
                    resourceIdStat.setTenantId(objStat.getTenantId());
                    resourceIdStat.setSize(resourceIdStat.getSize() + size);
                    resourceIdStat.setUmdSize(resourceIdStat.getUmdSize() + umdSize);
                    resourceIdStat.setObjectCount(resourceIdStat.getObjectCount() + count);
                    _resourceIDStats.put(resourceId, resourceIdStat);
                }
            }
        } catch (Exception e) {
            logger.error("Exception caught while reading storage statistics", e);
        }   
    }
    
    /**
     * Get all available version number for each OB major version
     * 
     * @return HashMap<OB-DTID, Version>
     * @throws ObjectControllerException
     */
    private HashMap<URI, Long> getListPairForOBandVersion()
            throws ObjectControllerException {
        try {
            MTTableKey prefixKey = MTTableKey.createIndividualListPrefix();
            // Only one list call is made with no token; the continuation token in the pair's left
            // side is not followed, so only the entries that call returns are considered.
            Pair<SchemaKey, List<DirectoryKVEntry>> ret = list(prefixKey, null, 0);
            HashMap<URI, Long> map = new HashMap<URI, Long>();
            for (DirectoryKVEntry entry : ret.getRight()) {
                SchemaKey schemaKey = entry.getSchemaKey();
                MTTableKey key = MTTableKey.createMTTableKey(schemaKey);
                long versionNum = key.getCollectorVersion();
                String dtIDString = key.getDtId();
                MTStorageStatKey.State state = key.getstatState();
                // Only Completed entries count; entries in any other state are skipped and left in
                // the table.
                if (!state.equals(MTStorageStatKey.State.Completed)) {
                    logger.info("Storage stat with version {} for DT-ID {} is not in completed state, so ignoring it. ", 
                            versionNum, dtIDString);
                    continue;
                }
                // TODO: need double check how to handle the key version here (use the max value only???)
                URI directoryID;
                try {
                    // A directory ID that is not a valid URI skips just that entry instead of
                    // failing the whole listing.
                    directoryID = new URI(dtIDString);
                } catch (Exception e) {
                    logger.error("cannot construct URI from directory id {}", dtIDString);
                    continue;
                }
                // Keeps the maximum version, so the order in which entries arrive does not matter.
                if (map.containsKey(directoryID)) {
                    if (map.get(directoryID) < versionNum) {
                        map.put(directoryID, versionNum);
                    }
                } else {
                    map.put(directoryID, versionNum);
                }
                
                //TODO: delete all the stale entries, need double check how to handle these entries (in-complete, too old, used...)
            }
            return map;
        } catch (ObjectControllerException e) {
            logger.error("fail to fetch all the entry from MT", e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL, 
                    "fail to fetch all the entry from MT", new Object[]{e});
        }
    }
    
    /**
     * Lists entries under this directory's prefix and removes those with a version strictly below
     * collectorVersion; entries at that version or above are kept.
     */
    private void deleteStaleIndividualStat(URI directoryID, long collectorVersion) throws ObjectControllerException {
        MTTableKey prefixKey = MTTableKey.createIndividualDtPrefix(directoryID, null);
        Pair<SchemaKey, List<DirectoryKVEntry>> pair = list(prefixKey, null, 0);
        for (DirectoryKVEntry entry: pair.getRight()) {
            SchemaKey schemaKey = entry.getSchemaKey();
            MTTableKey key = MTTableKey.createMTTableKey(schemaKey);
            long version = key.getCollectorVersion();
            if (version < collectorVersion) {
                remove(key);
            }
        }
    }
    
    /**
     * Returns the highest collector version for the directory, or 0 when none exists, and removes
     * every other entry under the prefix. For versions 2, 7, 4 it keeps 2, removes 2 on seeing 7,
     * then removes 4, returning 7; an entry with version 0 or equal to the current maximum is
     * removed.
     */
    public long getLatestCollectorVersion(URI directoryID) throws ObjectControllerException {
        MTTableKey prefixKey = MTTableKey.createIndividualDtPrefix(directoryID, null);
        Pair<SchemaKey, List<DirectoryKVEntry>> pair = list(prefixKey, null, 0);
        long latest = 0;
        MTTableKey latestKey = null;
        for (DirectoryKVEntry entry: pair.getRight()) {
            SchemaKey schemaKey = entry.getSchemaKey();
            MTTableKey key = MTTableKey.createMTTableKey(schemaKey);
            long version = key.getCollectorVersion();
            if ( version > latest) {
                latest = version;
                if (latestKey != null) {
                    remove(latestKey);
                }
                latestKey = key;
            } else {
                remove(key);
            }
        }
        return latest;
    }
    
    /**
     * Stamps the written and reported times, stores the value under the key for this directory,
     * state and version, replacing any existing value, and optionally prunes lower versions.
     */
    public void writeIndividualStat(URI directoryID, State state, long collectorVersion, 
            StorageProtoBuf.StorageStats.Builder result, boolean removeStale) throws ObjectControllerException {
        MTTableKey key = MTTableKey.createIndividualKey(directoryID, state, collectorVersion);
        // Each timestamp comes from its own clock read, so the two can differ by a millisecond.
        result.setWrittenTime(System.currentTimeMillis());
        result.setReportedTime(System.currentTimeMillis());
        ByteString value = result.build().toByteString();
        put(key, value);
        if (removeStale) {
            try {
                // A pruning failure is only logged, so the new stat stays written and the call
                // still succeeds.
                deleteStaleIndividualStat(directoryID, collectorVersion);
            } catch (ObjectControllerException e) {
                logger.warn("fail to delete stale entries for OB {}", directoryID);
            }
        }
    }
    
    
    // TODO: need double check when to delete all the stale entry, now I put all the logic into write
    private void deleteStaleAggregateStat(long agVersion) throws ObjectControllerException {
        logger.info("Removing aggregated storage stats for version less than {} for varray {}", agVersion, this._cosForDT );
        MTTableKey prefixKey = MTTableKey.createAggregateStorageListPrefix();
        Pair<SchemaKey, List<DirectoryKVEntry>> pair = list(prefixKey, null, 0);
        for (DirectoryKVEntry entry: pair.getRight()) {
            SchemaKey schemaKey = entry.getSchemaKey();
            MTTableKey key = MTTableKey.createMTTableKey(schemaKey);
            long version = key.getStorageAggregatorVersion();
            if (version < agVersion) {
                logger.info("Removing version {}", version);
                remove(key);
            }
        }
    }

    /**
     * Removes every bandwidth entry for the node whose version is at most latestVersion, so the
     * entry at latestVersion is removed too; with latestVersion 5, versions 1 to 5 go and 6 stays.
     */
    public void deleteStaleBandwidthStat(String nodeId, long latestVersion) throws ObjectControllerException {
        logger.info("Deleting bandwidth version {} for node {}", latestVersion, nodeId);
        MTTableKey prefixKey = MTTableKey.createBandwidthListPrefix(nodeId);
        Pair<SchemaKey, List<DirectoryKVEntry>> pair = list(prefixKey, null, 0);
        for (DirectoryKVEntry entry: pair.getRight()) {
            SchemaKey schemaKey = entry.getSchemaKey();
            MTTableKey key = MTTableKey.createMTTableKey(schemaKey);
            long version = key.getBandwidthVersion();
            logger.info("Checking bandwidth stats with node id {} and version {} for removal. Latest Version {}",
                    nodeId, version, latestVersion);
            if (version <= latestVersion) {
                logger.info("Removing version {}", version);
                remove(key);
            }
        }
    }

    /**
     * Uses a strict comparison, so the aggregate at latestVersion itself is kept.
     */
    public void deleteStaleStorageAggStats(long latestVersion) throws ObjectControllerException {
        logger.info("Deleting storage agg version {} ", latestVersion);
        MTTableKey prefixKey = MTTableKey.createAggregateStorageListPrefix();
        Pair<SchemaKey, List<DirectoryKVEntry>> pair = list(prefixKey, null, 0);
        for (DirectoryKVEntry entry: pair.getRight()) {
            SchemaKey schemaKey = entry.getSchemaKey();
            MTTableKey key = MTTableKey.createMTTableKey(schemaKey);
            long version = key.getStorageAggregatorVersion();
            logger.info("Checking storage agg stats version {} for removal. Latest Version {}", version, latestVersion);
            if (version < latestVersion) {
                logger.info("Removing version {}", version);
                remove(key);
            }
        }
    }

    /**
     * Removes bandwidth aggregates older than latestVersion, then rewrites the latest one with the
     * same stat list and modified time but a fresh reported time.
     */
    public void deleteStaleBandwidthAggStatsAndUpdatedReportedTime(long latestVersion, Stats latestStats) throws ObjectControllerException {
        logger.info("Deleting bandwidth agg stats which are older than version {} ", latestVersion);
        MTTableKey prefixKey = MTTableKey.createAggregateBandwidthListPrefix();
        Pair<SchemaKey, List<DirectoryKVEntry>> pair = list(prefixKey, null, 0);
        for (DirectoryKVEntry entry: pair.getRight()) {
            SchemaKey schemaKey = entry.getSchemaKey();
            MTTableKey key = MTTableKey.createMTTableKey(schemaKey);
            long version = key.getBandwidthAggregatorVersion();
            logger.info("Checking bandwidth agg stats version {} for removal. Latest Version {}", version, latestVersion);
            if (version < latestVersion) {
                logger.info("Removing version {}", version);
                remove(key);
            }
        }
        //Update the reported time for the latest BW stats
        if (latestVersion > 0) {
            Stats.Builder builder = Stats.newBuilder();
            builder.addAllStat(latestStats.getStatList());
            builder.setReportedTime(System.currentTimeMillis());
            builder.setModifiedTime(latestStats.getModifiedTime());
            logger.info("Updating the reported time for bandwidth agg stats of varray {} with version {} to {}", this._cosForDT,
                    latestVersion, System.currentTimeMillis());
            // Written under the same version key, so the existing entry is replaced in place
            // rather than adding a new version.
            writeAggregatedBandwidthStat(builder.build(), latestVersion);
        }
    }
    
    /**
     * Always reads the Completed-state key, so only stats written with State.Completed can be
     * found here; lookup errors from get propagate unchanged.
     */
    public StorageProtoBuf.StorageStats readIndividualStat(URI directoryID, long collectorVersion) throws ObjectControllerException {
        MTTableKey key = MTTableKey.createIndividualKey(directoryID, State.Completed, collectorVersion);
        ByteString value = get(key);
        try {
            StorageProtoBuf.StorageStats ret = StorageProtoBuf.StorageStats.parseFrom(value);
            return ret;
        } catch (InvalidProtocolBufferException pbe) {
            // A value that does not parse is reported as ERROR_DIRECTORYTABLE_INTERNAL rather than
            // as a protobuf exception.
            logger.error("invalid response format in MT, OB DT id {}, collector version {}", directoryID, collectorVersion);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL, pbe,
                    "invalid response format");
        }
    }    
    
    /**
     * Uses the same scan as getLatestCollectorVersion: it keeps the highest aggregator version and
     * its value bytes and removes every other entry. Returns (0, null) when no entry has a version
     * above 0.
     */
    public Pair<Long, StorageProtoBuf.StorageStats> getLatestStorageAggregateVersion() throws ObjectControllerException {
        MTTableKey prefixKey = MTTableKey.createAggregateStorageListPrefix();
        Pair<SchemaKey, List<DirectoryKVEntry>> pair = list(prefixKey, null, 0);
        long latest = 0;
        MTTableKey latestKey = null;
        ByteString value = null;
        for (DirectoryKVEntry entry: pair.getRight()) {
            SchemaKey schemaKey = entry.getSchemaKey();
            MTTableKey key = MTTableKey.createMTTableKey(schemaKey);
            long version = key.getStorageAggregatorVersion();
            if (version > latest) {
                latest = version;
                value = entry.getValue();
                if (latestKey != null) {
                    remove(latestKey);
                }
                latestKey = key;
            } else {
                remove(key);
            }
        }
        StorageProtoBuf.StorageStats ret = null;
        // A latest of 0 means no value was captured, so parsing is skipped and the right side
        // stays null.
        if (latest != 0) {
            try {
                ret = StorageProtoBuf.StorageStats.parseFrom(value);
            } catch (InvalidProtocolBufferException pbe) {
                logger.warn("invalid response format in MT, agg version {} ", latest);
                // The removals during the scan have already happened, so a parse failure still
                // leaves the table pruned to this one entry.
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL, pbe,
                        "invalid response format");
            }
        }
        return new Pair<Long, StorageProtoBuf.StorageStats>(latest, ret);
    }

    /**
     * Same prune-while-scanning pattern as the storage aggregate reader, but over bandwidth
     * aggregator versions and Stats values.
     */
    public Pair<Long, Stats> getLatestBandwidthAggregateVersion() throws ObjectControllerException {
        MTTableKey prefixKey = MTTableKey.createAggregateBandwidthListPrefix();
        Pair<SchemaKey, List<DirectoryKVEntry>> pair = list(prefixKey, null, 0);
        long latest = 0;
        MTTableKey latestKey = null;
        ByteString value = null;
        for (DirectoryKVEntry entry: pair.getRight()) {
            SchemaKey schemaKey = entry.getSchemaKey();
            MTTableKey key = MTTableKey.createMTTableKey(schemaKey);
            long version = key.getBandwidthAggregatorVersion();
            if (version > latest) {
                latest = version;
                value = entry.getValue();
                if (latestKey != null) {
                    remove(latestKey);
                }
                latestKey = key;
            } else {
                remove(key);
            }
        }
        Stats ret = null;
        if (latest != 0) {
            try {
                ret = Stats.parseFrom(value);
            } catch (InvalidProtocolBufferException pbe) {
                logger.warn("invalid response format in MT, agg version {} ", latest);
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL, pbe,
                        "invalid response format");
            }
        }
        return new Pair<Long, Stats>(latest,ret);
    }

    /**
     * Per-node version of the same pattern: keeps only the node's highest bandwidth version and
     * returns it with its parsed Stats, or (0, null).
     */
    public Pair<Long, Stats> getLatestBandwidthVersion(String nodeId) throws ObjectControllerException {
        MTTableKey prefixKey = MTTableKey.createBandwidthListPrefix(nodeId);
        Pair<SchemaKey, List<DirectoryKVEntry>> pair = list(prefixKey, null, 0);
        long latest = 0;
        MTTableKey latestKey = null;
        ByteString value = null;
        for (DirectoryKVEntry entry: pair.getRight()) {
            SchemaKey schemaKey = entry.getSchemaKey();
            MTTableKey key = MTTableKey.createMTTableKey(schemaKey);
            long version = key.getBandwidthVersion();
            if (version > latest) {
                latest = version;
                value = entry.getValue();
                if (latestKey != null) {
                    remove(latestKey);
                }
                latestKey = key;
            } else {
                remove(key);
            }
        }
        Stats ret = null;
        if (latest != 0) {
            try {
                ret = Stats.parseFrom(value);
            } catch (InvalidProtocolBufferException pbe) {
                logger.warn("invalid response format in MT, bw version {} ", latest);
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL, pbe,
                        "invalid response format");
            }
        }
        return new Pair<Long, Stats>(latest,ret);
    }

    /**
     * Unlike the latest-version readers, this removes nothing and returns every entry for the node
     * with its version, in the order the list call returns them.
     */
    public List<Pair<Long, Stats>> getAllBandwidthStatsForNode(String nodeId) throws ObjectControllerException {
        List<Pair<Long, Stats>> result = new ArrayList<Pair<Long, Stats>>();
        
        logger.info("prefix search for node {}", nodeId);
        MTTableKey prefixKey = MTTableKey.createBandwidthListPrefix(nodeId);
        Pair<SchemaKey, List<DirectoryKVEntry>> pair = list(prefixKey, null, 0);
        logger.info("Got {} records for bandwidth stats for node {}", pair == null ? 0: pair.getRight().size(), 
                nodeId);
        
        long latest = 0;
        MTTableKey latestKey = null;
        ByteString value = null;
        for (DirectoryKVEntry entry: pair.getRight()) {
            SchemaKey schemaKey = entry.getSchemaKey();
            MTTableKey key = MTTableKey.createMTTableKey(schemaKey);
            long version = key.getBandwidthVersion();
            value = entry.getValue();
            Stats stats = null;
            try {
                // One unparsable value aborts the whole call, and no partial list is returned.
                stats = Stats.parseFrom(value);
            } catch (InvalidProtocolBufferException pbe) {
                logger.warn("invalid response format in MT, bw version {} ", version);
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL, pbe,
                        "invalid response format");
            }
            long versionFound = version; 
            
            result.add(new Pair<Long, Stats>(versionFound, stats));
        }
        return result;
    }
    
    /**
     * Stamps both times, stores the aggregate and then removes lower versions; a pruning failure
     * is only logged, so the write is still kept.
     */
    public void writeAggregatedStorageStat(long agVersion, StorageProtoBuf.StorageStats.Builder result) throws ObjectControllerException {
        MTTableKey key = MTTableKey.createAggregateKey(agVersion);
        result.setWrittenTime(System.currentTimeMillis());
        result.setReportedTime(System.currentTimeMillis());
        ByteString value = result.build().toByteString();
        put(key, value);
        try {
            deleteStaleAggregateStat(agVersion);
        } catch (ObjectControllerException e) {
            logger.warn("fail to delete stale entries aggregated stat");
        }
    }
    
    /**
     * Stores the stats as given, with no timestamps set and no pruning; callers set times and
     * remove old versions themselves.
     */
    public void writeAggregatedBandwidthStat(Stats result, Long version) throws ObjectControllerException {
        logger.info("Persisting aggregated bandwidth data for varray {} and version {}", this._cosForDT, version);
        MTTableKey key = MTTableKey.createAggregatedBandwidthKey(version);
        ByteString value = result.toByteString();
        put(key, value);
    }

    /**
     * No pruning happens here; old node versions are removed by deleteStaleBandwidthStat or by
     * getLatestBandwidthVersion's scan.
     */
    public void writeBandwidthStat(long version, String nodeId, Stats nodeStats) throws ObjectControllerException {
        MTTableKey key = MTTableKey.createBandwidthKey(nodeId, version);
        ByteString value = nodeStats.toByteString();
        put(key, value);
        logger.info("Persisted bandwidth stats for node {} version {}", nodeId, version);
    }
    
    /**
     * Reads one aggregate by exact version; unlike getLatestStorageAggregateVersion it removes
     * nothing.
     */
    public StorageProtoBuf.StorageStats readAggregatedStat(long agVersion) throws ObjectControllerException {
        MTTableKey key = MTTableKey.createAggregateKey(agVersion);
        ByteString value = get(key);
        try {
            StorageProtoBuf.StorageStats ret = StorageProtoBuf.StorageStats.parseFrom(value);
            return ret;
        } catch (InvalidProtocolBufferException pbe) {
            logger.error("invalid response format in MT, aggregated version {}", agVersion);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL, pbe,
                    "invalid response format");
        }
    }
    
    /**
     * Resolves the varray anew on each call and returns the value of the response's single entry;
     * errors from dtClient propagate to the caller.
     */
    private ByteString get(MTTableKey key) throws ObjectControllerException {
        DirectoryGetKVRequest request = DirectoryRecordsHandler.constructGetKVRequest(key.getSchemaKey());
        DirectoryGetKVResponse response = dtClient.getKV(request, getVarray(), true, DT_LEVEL, null);
        return response.getEntry().getValue();
    }
    
    /**
     * Swallowing the not-found error keeps the pruning loops running when a key has already been
     * removed; any other error stops the loop that called it.
     */
    private void remove(MTTableKey key) throws ObjectControllerException {
        try {
            DirectoryRemoveKVRequest request = DirectoryRecordsHandler.constructRemoveKVRequest(key.getSchemaKey());
            dtClient.removeKV(request, getVarray(), true, DT_LEVEL, null);
        }
        catch (ObjectControllerException objectControllerException)
        {
            // a key that is already gone is not an error
            if (objectControllerException.getError() != ObjectControllerException.Error.ERROR_KEY_NOT_FOUND)
            {
                throw objectControllerException;
            }
        }
    }

    /**
     * Returns the continuation token and the entries of one list call. Callers in this class
     * always pass a null token and 0 as the count and read only the entries.
     */
    private Pair<SchemaKey, List<DirectoryKVEntry>> list(MTTableKey prefix, MTTableKey token, int numOfEntries)
            throws ObjectControllerException {
        DirectoryListKVRequest request = DirectoryRecordsHandler.constructListKVRequest(prefix.getSchemaKey(),
                token == null ? null: token.getSchemaKey(), numOfEntries, null);
        DirectoryListResult response = dtClient.listKV(request, getVarray(), true, DT_LEVEL, null);
        return new Pair<SchemaKey, List<DirectoryKVEntry>>(response.schemaToken, response.entryList);
    }

    /**
     * replaceIfExists is passed through to the insert request unchanged.
     */
    private void put(MTTableKey key, ByteString value, boolean replaceIfExists) throws ObjectControllerException {
        DirectoryInsertKVRequest request =
                DirectoryRecordsHandler.constructInsertKVRequest(key.getSchemaKey(), value, replaceIfExists);
        dtClient.insertKV(request, getVarray(), true, DT_LEVEL, null);
    }

    /**
     * Every write in this class goes through this overload, so storing under an existing key
     * replaces its value.
     */
    private void put(MTTableKey key, ByteString value) throws ObjectControllerException {
        put(key, value, true);
    }    
}
