/*
 * Serves bucket listing, version listing and metadata search requests by calling the directory
 * service and shaping its rows into API response objects. Object listing first tries a server-side
 * ListObjects RPC; when that call reports the operation as unsupported, it pages the bucket's
 * directory table with listKV instead and fetches each row's system metadata through ObjectQuery
 * tasks. Those tasks are grouped by destination zone, directory and original zone and run in
 * bounded parallel batches. Metadata search walks secondary index rows, trims them to the
 * requested bounds, fetches current metadata and drops entries that no longer satisfy the
 * condition. Buckets that only support file access are listed through the file system access
 * layer, with prefix and delimiter grouping done locally. The only state shared between calls is
 * the injected clients, the configured parallelism limit and the static key sets and maps.
 */
package com.emc.storageos.data.object.RESTAccess;

import com.emc.storageos.api.service.impl.resource.ArgValidator;
import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemAccessCommonStructure;
import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemAccessLayer;
import com.emc.storageos.data.object.FileSystemAccessLayer.request.DirectoryReadRequest;
import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.devicescanner.TempFailedZoneObserver;
import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryService.impl.DirectoryClient;
import com.emc.storageos.data.object.directoryService.impl.ObjectQueryTask;
import com.emc.storageos.data.object.directoryclient.DirectoryClientBase;
import com.emc.storageos.data.object.directoryclient.TempFailedZoneClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerExceptionHelper;
import com.emc.storageos.data.object.expiration.ObjectExpirationUtil;
import com.emc.storageos.data.object.expiration.ObjectExpiryDetails;
import com.emc.storageos.data.object.impl.DirectoryListResult;
import com.emc.storageos.data.object.impl.ObjectInfo;
import com.emc.storageos.data.object.impl.ObjectRecords;
import com.emc.storageos.data.object.impl.ObjectRecordsHandler;
import com.emc.storageos.data.object.impl.TaskScheduler;
import com.emc.storageos.data.object.impl.file.FileOperationsHelper;
import com.emc.storageos.data.object.request.KeyPoolListEntry;
import com.emc.storageos.data.object.request.KeyPoolListRequest;
import com.emc.storageos.data.object.request.KeyPoolListResponse;
import com.emc.storageos.data.object.request.KeyPoolListVersionsEntry;
import com.emc.storageos.data.object.request.KeyPoolListVersionsRequest;
import com.emc.storageos.data.object.request.KeyPoolListVersionsResponse;
import com.emc.storageos.data.object.types.ListEntryIndexKey;
import com.emc.storageos.data.object.types.MIEntryIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyBase;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.types.TypeCoder;
import com.emc.storageos.data.object.utils.CredHelper;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.KeyPoolUtils;
import com.emc.storageos.data.object.utils.ObjectQuery;
import com.emc.storageos.data.object.utils.ObjectSystemMetadata;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.TempFailureDetectorHelper;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.ApiType;
import com.emc.storageos.objcontrol.object.shared.VersioningStatus;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;
import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * The ObjectListingHelper class is responsible for servicing object listing requests on a directory table.
 */
public class ObjectListingHelper {

    private static final ViprLogger _log = ViprLoggerFactory.getLogger(ObjectListingHelper.class);

    /**
     * System metadata names requested for each object while building a key listing;
     * processObjectQueryResponseForList reads etag, mtime, owner, size, keyversion and dmarker
     * from the answer.
     */
    private static Set<String> sysMdKeysForList = new HashSet<String>();
    /**
     * Superset of sysMdKeysForList with expiration and createtime added, chosen by
     * getMetadataByObjectQuery when the bucket has an expiration policy.
     */
    private static Set<String> sysMdKeysForListExpCheck ;

    static {
        sysMdKeysForList.add("etag");
        sysMdKeysForList.add("mtime");
        sysMdKeysForList.add("Expires");
        sysMdKeysForList.add("size");
        sysMdKeysForList.add("keyversion");
        sysMdKeysForList.add("owner");
        sysMdKeysForList.add("dmarker");
        // The copy must come after all seven base adds, otherwise the expiration key set would
        // lack some of the base listing keys.
        sysMdKeysForListExpCheck = new HashSet<String>(sysMdKeysForList);
        sysMdKeysForListExpCheck.add("expiration");
        sysMdKeysForListExpCheck.add("createtime");
    }

    /**
     * Placeholder directory id used as the grouping key for every object whose query goes to a
     * remote zone, so all remote objects of one zone are batched by original zone rather than by
     * directory.
     */
    private static final URI remoteZoneDummyURI = URI.create("remoteZoneDummyURI");
    /**
     * Tolerance for matching a decimal index value against an object's current metadata; two
     * values less than 1e-9 apart count as equal.
     */
    private static final double DELTA = 1e-9;

    @Autowired
    private KeyPoolUtils _keyPoolUtils;
    
    @Autowired
    private ObjectOperations _objectOperations;

    @Autowired
    private FileOperationsHelper _fileOperationsHelper;
    
    @Autowired
    private ZoneScanner zoneScanner;

    @Autowired
    private FileSystemAccessLayer _fileSystemAccessLayer;

    @Autowired
    private TaskScheduler _taskScheduler;

    /**
     * Issues every listing, query and zone-ownership RPC made by this class.
     */
    @Autowired
    private DirectoryClient directoryClient;

    /**
     * Passed to the directory client when keypool and owner-history tables are listed together,
     * and consulted when choosing the zone that receives an object query.
     */
    @Autowired
    private TempFailedZoneObserver tempFailedZoneObserver;

    @Autowired
    private TempFailedZoneClient tempFailedZoneClient;

    @Autowired
    private TempFailureDetectorHelper tempFailureDetectorHelper;

    /**
     * Empty key set passed to the version query in listVersions so that no specific metadata names
     * are requested.
     */
    private static final Set<String> _emptyKeySet = Collections.<String> emptySet();
    /**
     * Empty data range list for the same version query, which asks for no object data.
     */
    private static final List<ObjectRecords.DataRange> _emptyRangeList = Collections.<ObjectRecords.DataRange> emptyList();
    /**
     * Limit on in-flight ObjectQueryTasks within one queryObjectsInParallel call; once this many
     * are pending, scheduling pauses until at least one finishes. The property overrides the
     * default of 8.
     */
    @Value("#{objectProperties['object.ParallelRequestsForListKeys']}")
    private int _parallelRequestsForListKeys = 8;

    /**
     * Maps a secondary index metadata type to the query type that selects the matching metadata
     * map of an ObjectQueryEntry, used when checking an index hit against current metadata.
     */
    private static final Map<SchemaKeyRecords.SecondaryIndexMetadataType, ObjectQuery.ObjectQueryType> METADATA_TYPES;

    static {
        METADATA_TYPES = new HashMap<SchemaKeyRecords.SecondaryIndexMetadataType, ObjectQuery.ObjectQueryType>();
        METADATA_TYPES.put(SchemaKeyRecords.SecondaryIndexMetadataType.SYSTEM,
                ObjectQuery.ObjectQueryType.SYSMD);
        METADATA_TYPES.put(SchemaKeyRecords.SecondaryIndexMetadataType.HEAD,
                ObjectQuery.ObjectQueryType.HEADMD);
        METADATA_TYPES.put(SchemaKeyRecords.SecondaryIndexMetadataType.USER, ObjectQuery.ObjectQueryType.USERMD);
    }

    /**
     * Copies each protobuf prefix group into prefixGroupMap under its group name. A group without
     * a kpList is stored with a null value, which listKeyPoolObjects keeps without probing. When
     * prefixGroupMap is null (no delimiter was given), nothing is copied and null is returned.
     */
    private SortedMap<String, List<KeyPoolListEntry>> getKeypoolListMap(SortedMap<String, List<KeyPoolListEntry>> prefixGroupMap,
            DirectoryRecords.KeyPoolListEntryMap entryListMap) {
        if (prefixGroupMap != null) {
            for (DirectoryRecords.KeyPoolListEntryMapEntry kpEntryProto : entryListMap.getMapEntryList()) {
                // Each group gets its own list so entries are never shared between groups.
                LinkedList<KeyPoolListEntry> entryList = new LinkedList<KeyPoolListEntry>();
                prefixGroupMap.put(kpEntryProto.getKey(),
                        kpEntryProto.hasKpList() ? getKeypoolEntryList(entryList, kpEntryProto.getKpList()) : null);
            }
        }
        return prefixGroupMap;
    }

    /**
     * Appends converted entries to entryList in protobuf order and returns that same list; a null
     * entryList means nothing is appended. lastModified is read as epoch milliseconds.
     */
    private List<KeyPoolListEntry> getKeypoolEntryList(List<KeyPoolListEntry> entryList, DirectoryRecords.KeyPoolList entryListProto) {
        if (entryList != null) {
            for (DirectoryRecords.KeyPoolListEntry kpEntryProto : entryListProto.getKpListEntryList()) {
                KeyPoolListEntry kpListEntry = new KeyPoolListEntry();
                kpListEntry.objectName = kpEntryProto.getObjectName();
                kpListEntry.objectId = kpEntryProto.getObjectId();
                kpListEntry.eTag = kpEntryProto.getETag();
                kpListEntry.lastModified = new Date(kpEntryProto.getLastModified());
                kpListEntry.owner = kpEntryProto.getOwner();
                kpListEntry.size = kpEntryProto.getSize();
                // The zone stays null when the server did not send one.
                kpListEntry.zone = (kpEntryProto.hasZone() ? kpEntryProto.getZone() : null);
                entryList.add(kpListEntry);
            }
        }
        return entryList;
    }

    /**
     * Builds the response for an object-capable bucket. prefixGroupMap exists only when a
     * delimiter was given, so requests without a delimiter never report common prefixes. With
     * maxKeys of 0 or below, no listing is done and the response carries no entries and a null
     * token. A shortCircuitKeyCount of 0 means no early stop.
     */
    public KeyPoolListResponse listKeyPoolObjects(KeyPoolListRequest listRequest, KeypoolData kpData) throws ObjectAccessException {
        KeyPoolListResponse response = new KeyPoolListResponse();
        response.setKeypoolId(kpData.KeypoolId);
        SortedMap<String, List<KeyPoolListEntry>> prefixGroupMap = (listRequest.getDelimiter() == null) ? null : new TreeMap<String, List<KeyPoolListEntry>>();
        String nextToken = null;

        if (listRequest.getMaxKeysToReturn() > 0) {
            nextToken = this.listObjects(kpData.KeypoolFullName,
                    kpData.KeypoolId, listRequest.getObjectPrefix(), listRequest.getToken(), listRequest.getMaxKeysToReturn(),
                    listRequest.getDelimiter(), response.getObjectList(), prefixGroupMap, kpData, listRequest.getApiBaseRequest().getUserContext()
                            .getCredential(),
                    0);

            // populate prefix groups
            if (prefixGroupMap != null && !prefixGroupMap.isEmpty()) {
                for (Map.Entry<String, List<KeyPoolListEntry>> prefixGrp : prefixGroupMap.entrySet()) {
                    // An empty but non-null group list means none of the group's sampled rows
                    // produced a listable item, for example because they were delete markers or
                    // expired; entriesExist then re-lists under that prefix and the group is
                    // dropped if nothing visible is found. A null list skips the probe and the
                    // group is reported.
                    if (prefixGrp.getValue() != null && prefixGrp.getValue().isEmpty()) {
                        if (!entriesExist(kpData, prefixGrp.getKey())) {
                            _log.debug("remove CommonPrefix {} from results kp {}", prefixGrp.getKey(), kpData.KeypoolFullName);
                            continue;
                        }
                    }
                    response.getPrefixGroups().add(prefixGrp.getKey());
                }
            }
        }
        // Null when the listing is complete or when no listing was done.
        response.setNextToken(nextToken);
        return response;
    }

    /**
     * Appends results to the caller's entryList and prefixGroupMap and returns the next-page
     * token. Only ERROR_KEYPOOL_OPERATION_NOT_SUPPORTED from the server path triggers the
     * table-walk path; any other ObjectAccessException is rethrown with the same error code and
     * the original as cause. ObjectControllerException from the table walk is mapped to an
     * ObjectAccessException.
     */
    public String listObjects(String keypoolName, String keyPoolId, String keyPrefix, String token, int maxKeys, String delimiter,
            List<KeyPoolListEntry> entryList, SortedMap<String, List<KeyPoolListEntry>> prefixGroupMap, KeypoolData kpData, Credential credential,
            int shortCircuitKeyCount)
            throws ObjectAccessException {
        _log.debug("ListKeys for KP {} Prefix {} token {}", keypoolName, keyPrefix, token);
        try {
            return listObjectsFromServer(keyPrefix, token, delimiter, entryList, prefixGroupMap, kpData, maxKeys, credential,
                    shortCircuitKeyCount);
        }
        catch (ObjectAccessException e) {
            if (e.getError() == ObjectAccessException.Error.ERROR_KEYPOOL_OPERATION_NOT_SUPPORTED) { // fall back to legacy method
                _log.debug("Falling back to legacy ListKeys for KP {} Prefix {} token {}", keypoolName, keyPrefix, token);
                DirectoryListResult listResult = null;
                try {
                    return listObjectsInternal(keyPoolId, keyPrefix, token, maxKeys, delimiter, entryList, prefixGroupMap, kpData, credential,
                            shortCircuitKeyCount, null);
                }
                catch (ObjectControllerException e1) {
                    // Logged before mapping so the directory-level error code is kept in the log.
                    _log.error("failed to list directory table for prefix {}, Exception {}", keyPrefix,
                            e1.getError());
                    throw ObjectControllerExceptionHelper.mapException(e1);
                }
            }
            else {
                throw new ObjectAccessException(e.getError(), e);
            }
        }
    }

    /**
     * Sends one ListObjects RPC to the directory service. Optional fields are set only when
     * non-empty, so an empty prefix, delimiter or token behaves exactly like an absent one. A
     * no-response error is turned into ERROR_KEYPOOL_OPERATION_NOT_SUPPORTED, which makes
     * listObjects switch to the table-walk path; access denied keeps its own error code.
     */
    private String listObjectsFromServer(String prefix, String token, String delimiter,
            List<KeyPoolListEntry> entryList, SortedMap<String, List<KeyPoolListEntry>> prefixGroupMap, KeypoolData kpData, int maxKeys,
            Credential credential, int shortCircuitKeyCount)
            throws ObjectAccessException {

        // construct list request
        DirectoryRecords.DirectoryListObjectsRequest.Builder builder = DirectoryRecords.DirectoryListObjectsRequest.newBuilder()
                .setKeyPoolId(kpData.KeypoolFullName)
                .setMaxKeys(maxKeys)
                .setShortCircuitKeyCount(shortCircuitKeyCount);

        if (prefix != null && !prefix.isEmpty()) {
            builder.setPrefix(prefix);
        }

        if (delimiter != null && !delimiter.isEmpty()) {
            builder.setDelimiter(delimiter);
        }

        if (token != null && !token.isEmpty()) {
            builder.setToken(token);
        }

        // A credential whose uid is empty is not sent with the request.
        if (credential != null && !credential.getUid().isEmpty()) {
            builder.setCred(CredHelper.toGPB(credential));
        }

        try {
            DirectoryRecords.DirectoryListObjectsResponse response = directoryClient.listObjects(builder.build(), kpData.CoS, kpData.KeypoolId, null);
            // Entries are appended before prefix groups are copied; both land in the caller's
            // containers.
            getKeypoolEntryList(entryList, response.getEntryList());

            // populate prefix groups
            getKeypoolListMap(prefixGroupMap, response.getPrefixGroupMap());

            // A response without an app token marks the last page, so null is returned.
            return (response != null && response.hasAppToken()) ? response.getAppToken() : null;
        }
        catch (ObjectControllerException e) {
            // A timeout also surfaces as no response, so it leads to the fallback listing as well.
            if (e.getError() == ObjectControllerException.Error.ERROR_RPC_CLIENT_NO_RESPONSE) {
                // Server does not have the handler for ListObject request type
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_KEYPOOL_OPERATION_NOT_SUPPORTED, "Server does not support ListObjects method");
            }
            else if (e.getError() == ObjectControllerException.Error.ERROR_ACCESS_DENIED) {
                // Access Denied on ListObjects
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_ACCESS_DENIED, "Server does not support ListObjects method");
            }
            _log.error("failed to list objects for bucket {} ", kpData.KeypoolFullName, e);
            // Any other directory error is mapped to the matching access exception after logging.
            throw ObjectControllerExceptionHelper.mapException(e);
        }
    }

   
    /*
     * given a regular key, return an ownerHistory key
     * */
    private SchemaKeyRecords.SchemaKey convertToOwnerHistoryKey(SchemaKeyRecords.SchemaKey schemaKey){
    	  // A null key maps to null, so a missing page token stays missing for the owner-history
    	  // request. Otherwise the owner-history key reuses the parent and child of the keypool
    	  // key.
    	  _log.debug("convertToOwnerHistoryKey, schemaKey {}", schemaKey); 
      	if (schemaKey == null){
      		return null;
      	}
      	
      	ListEntryIndexKey schemaIndexKey = ListEntryIndexKey.create(schemaKey);
      	SchemaKeyRecords.SchemaKey ownerHistorySchemaKey =
      			ListEntryIndexKey.createObjectOwnerHistoryKey(schemaIndexKey.getParent(), schemaIndexKey.getChild()).getSchemaKey();
      	return ownerHistorySchemaKey;
    }
    
    /**
     * Walks the bucket's directory table until entryList holds maxKeys items or the table has no
     * more rows. Each pass lists up to newMaxKeys rows and resolves their metadata; rows that
     * yield no listable item (delete markers, expired or missing objects) leave the pass short, so
     * the loop continues from the returned schema token asking only for the shortfall. Example:
     * maxKeys 100, the first pass lists 100 rows of which 7 are delete markers, entryList holds
     * 93, and the second pass asks for 7 rows after the token.
     */
    public String listObjectsInternal(String keyPoolId, String keyPrefix, String token, int maxKeys, String delimiter,
            List<KeyPoolListEntry> entryList, SortedMap<String, List<KeyPoolListEntry>> prefixGroupMap, KeypoolData kpData, Credential credential,
            int shortCircuitKeyCount, String requestId)
            throws ObjectControllerException {

        _log.debug("listObjectsInternal for KP {} Prefix {} token {}", kpData.KeypoolFullName, keyPrefix, token);

        
        DirectoryListResult listResult = null;
        try {
            String bucketHashId = kpData.KeypoolId;
            // The prefix and the page token are both turned into full table keys under the same
            // bucket id; a null prefix is passed through to createKPKey.
            ListEntryIndexKey prefixKey = ListEntryIndexKey.createKPKey(bucketHashId, keyPrefix);
            SchemaKeyRecords.SchemaKey schemaKey = prefixKey.getSchemaKey();
            // The token is an object name, so it is rebuilt as a table key before listing.
            SchemaKeyRecords.SchemaKey tokenKey = (token != null) ? ListEntryIndexKey.createKPKey(bucketHashId, token).getSchemaKey() : null;
            _log.debug("list objects in bucket {} prefix {} token {} requestId {}", keyPoolId, keyPrefix,
                    token, requestId);

            int newMaxKeys = maxKeys;
 
            do {
                // When stale reads are never allowed, one listKV runs against the owner zone's
                // keypool table; otherwise the keypool and owner-history tables are listed
                // together, and the keypool request also carries whether stale reads are allowed
                // right now.
                if(!kpData.isStaleEverAllowed){
                	DirectoryRecords.DirectoryListKVRequest listKpReq = DirectoryRecordsHandler.constructListKVRequest(schemaKey, tokenKey, newMaxKeys,
                            delimiter);
                    listResult = directoryClient.listKV(listKpReq, kpData.CoS, false, kpData.OwnerZone);
                }
                else{                	
                    SchemaKeyRecords.SchemaKey ownerHistorySchemaKey = convertToOwnerHistoryKey(schemaKey);
                    SchemaKeyRecords.SchemaKey ownerHistoryTokenKey = convertToOwnerHistoryKey(tokenKey);
                    // now that all parameters are ready, construct request to listKV in ownerHistory table
                	DirectoryRecords.DirectoryListKVRequest listOwnerHistoryReq = DirectoryRecordsHandler.constructListKVRequest(ownerHistorySchemaKey,
                        	ownerHistoryTokenKey, newMaxKeys, delimiter);   
                	// now that all parameters are ready, construct request to listKV in keypool table
                	DirectoryRecords.DirectoryListKVRequest listKpReq = DirectoryRecordsHandler.constructListKVRequest(schemaKey, tokenKey, newMaxKeys,
                            delimiter, kpData.isStaleAllowed);
                	listResult = directoryClient.listKeypoolAndOwnerHistory(listKpReq, listOwnerHistoryReq, kpData.CoS, kpData.OwnerZone, tempFailedZoneObserver);
                }
                
                // Metadata lookup turns rows into entries appended to entryList; with
                // shortCircuitKeyCount above zero the number of entries resolved for a page is
                // capped.
                getMetadataForEntryList(listResult.entryList, kpData, keyPoolId, kpData.KeypoolFullName, shortCircuitKeyCount, entryList);

                // process CommondPrefixes
                if (prefixGroupMap != null && listResult.prefixGroups != null) {
                    for (Map.Entry<DirectoryRecords.DirectoryKVEntry, List<DirectoryRecords.DirectoryKVEntry>> e : listResult.prefixGroups
                            .entrySet()) {
                        List<KeyPoolListEntry> tmpList = new ArrayList<KeyPoolListEntry>();
                        getMetadataForEntryList(e.getValue(), kpData, keyPoolId, kpData.KeypoolFullName, 1, tmpList);
                        // use the child key as prefix group name
                        prefixGroupMap.put(getAppToken(e.getKey()), tmpList);
                    }
                }

                // entryList accumulates across passes, so its size is the total gathered so far;
                // reaching exactly maxKeys ends the walk.
                if (entryList.size() == maxKeys) {
                    break;
                }
                else if (entryList.size() < maxKeys) {
                    // The next pass resumes from the returned schema token and uses the prefix key
                    // returned by the listing.
                    tokenKey = listResult.schemaToken;
                    schemaKey = listResult.schemaPrefix;
                    // Only the shortfall is requested, e.g. maxKeys 100 with 93 gathered asks for
                    // 7.
                    newMaxKeys = maxKeys - entryList.size();
                }
            }
            while (tokenKey != null);
        }
        catch (IOException e) {
            // Parse or transport failures while reading table rows become an internal error naming
            // the prefix.
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e, "failed to list directory table for prefix %s", keyPrefix);
        }

        _log.debug("listKeys done, entries {} token {}", entryList.size(),
                listResult.useSchemaKey ? listResult.schemaToken : listResult.token);

        // The next-page token is the child name of the last schema token, or null when the table
        // has no more rows; getAppToken requires a schema-key listing.
        return getAppToken(listResult);
    }

    /**
     * Pages the whole bucket table and fetches metadata for each row, letting the directory apply
     * filterConditions. maxObjects of 0 or above 1000 becomes 1000. Results accumulate until
     * maxObjects entries are found or the table is exhausted; result.token is set only when a pass
     * fills the request exactly.
     */
    public ObjectQueryResult queryObjects(KeypoolData kpData, String token, int maxObjects, List<ObjectQuery.QueryMd> queryMds,
            List<ObjectQuery.ObjectQueryFilter> filterConditions)
            throws ObjectAccessException {
        ObjectQueryResult result = new ObjectQueryResult();
        String parentId = kpData.KeypoolId;
        _log.debug("query objects for KP {}, token {}, maxObjects {}", kpData.KeypoolName, token, maxObjects);

        if (maxObjects == 0 || maxObjects > 1000) {
            maxObjects = 1000;
        }

        try {
            // The listing prefix covers every object in the bucket; only the token narrows where
            // each pass starts.
            SchemaKeyRecords.SchemaKey prefixKey = ListEntryIndexKey.createKPPrefixKey(parentId).getSchemaKey();
            int objectsRemaining = maxObjects;
            List<ObjectQueryResult.ObjectQueryEntry> objQueryEntryList = new ArrayList<ObjectQueryResult.ObjectQueryEntry>();
            int iteration = 0;
            do {
                iteration++;
                _log.debug("query objects iteration {} for KP {} : token {}, objectsRemaining {}", iteration,
                        kpData.KeypoolName, token, objectsRemaining);
                // The token is rebuilt each pass from the object name returned by the previous
                // pass.
                SchemaKeyRecords.SchemaKey tokenKey = null;
                if (token != null) {
                    tokenKey = ListEntryIndexKey.createKPKey(parentId, token).getSchemaKey();
                }

                // now that all parameters are ready, construct request to listKV in keypool table
                // Get the owner zone and scan the owner zone for the keypool table
                DirectoryRecords.DirectoryListKVRequest listKpReq = DirectoryRecordsHandler.constructListKVRequest(prefixKey, tokenKey, objectsRemaining, null);
                DirectoryListResult listResult = directoryClient.listKV(listKpReq, kpData.CoS, false, kpData.OwnerZone);
                // An empty page ends the query with result.token left null.
                if (listResult.entryList == null || listResult.entryList.size() == 0) {
                    _log.debug("query objects iteration {} for KP {} : listKV entries {}", iteration, kpData.KeypoolName,
                            (listResult.entryList == null) ? null : listResult.entryList.size());
                    break;
                }

                // Filter conditions travel with each ObjectQueryTask, so a pass can return fewer
                // matches than rows listed; a short-circuit count of 0 means no cap.
                getMetadataByObjectQuery(listResult.entryList, kpData, queryMds, 0,
                        filterConditions, objQueryEntryList);
                _log.debug("query objects iteration {} for KP {} : objectQuery entries {}", iteration, kpData.KeypoolName,
                        objQueryEntryList.size());

                // The token is advanced before the counts are checked so the next pass continues
                // after this page.
                token = getAppToken(listResult);

                if (objQueryEntryList.size() > 0) {
                    result.entryList.addAll(objQueryEntryList);
                    // An exact fill returns the token so the caller can continue; fewer matches
                    // reduce objectsRemaining, e.g. 1000 remaining with 400 matches leaves 600 for
                    // the next pass.
                    if (objQueryEntryList.size() == objectsRemaining) {
                        result.token = token;
                        break;
                    }
                    else if (objQueryEntryList.size() < objectsRemaining) {
                        objectsRemaining -= objQueryEntryList.size();
                    }
                }
                // The scratch list is cleared after its entries have been copied into the result,
                // so they are not added twice.
                objQueryEntryList.clear();
            }
            while (token != null);
        }
        catch (ObjectControllerException | IOException oce) {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, oce, "failed to query objects for KP %s", kpData.KeypoolName);
        }

        _log.debug("query objects for KP {} done, entryList {} token {}", kpData.KeypoolName, result.entryList.size(),
                result.token);

        return result;
    }

    /**
     * Metadata search over a secondary index. The listing key depends on the operator: START_WITH
     * and EQUAL_TO build a key from the value itself, while range operators list every row under
     * the metadata key and type, using a start token for the greater-than forms and trimming the
     * page end for the less-than forms. Each page then has its metadata fetched and re-checked
     * before it is accumulated into the result, until maxObjects entries are gathered or the index
     * has no more rows.
     */
    public ObjectQueryResult queryObjects(KeypoolData kpData, SchemaKeyRecords.SchemaKey token, int maxObjects, List<ObjectQuery.QueryMd> queryMds,
            SchemaKeyRecords.SecondaryIndexMetadataType mdType, String mdKey, DirectoryClientBase.CompareOp op, SchemaKeyRecords.SecondaryIndexValueType valueType,
            String value, boolean excludeOldVersions) throws ObjectAccessException {
        // Rejected up front when metadata search is disabled for the bucket, before any index
        // access.
        if (!kpData.isMetadataSearchEnabled) {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_KEYPOOL_OPERATION_NOT_SUPPORTED,
                    "search based on metadata cannot be performed since metadata search is disabled for the bucket ");
        }

        // maxObjects of 0 or above 1000 is clamped to 1000.
        if (maxObjects == 0 || maxObjects > 1000) {
            maxObjects = 1000;
        }

        ObjectQueryResult queryResult = new ObjectQueryResult();
        MIEntryIndexKey prefixKey;
        // The value becomes part of the listing key, so only index rows whose key begins with it
        // are read; this is allowed for string indices only.
        if (op == DirectoryClientBase.CompareOp.START_WITH) {
            if (valueType != SchemaKeyRecords.SecondaryIndexValueType.STRING_TYPE) {
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL,
                        "startWith operation can only be applied to string type secondary indices");
            }
            prefixKey = MIEntryIndexKey.createStringIndexKey(kpData.KeypoolId, mdType, mdKey, value, null, null);
        }
        else if (op == DirectoryClientBase.CompareOp.EQUAL_TO) {
            try {
                // Datetime values of system metadata are indexed as integers and parsed with Long;
                // a datetime value of any other metadata type goes through the string branch.
                if (valueType == SchemaKeyRecords.SecondaryIndexValueType.INTEGER_TYPE ||
                        (valueType == SchemaKeyRecords.SecondaryIndexValueType.DATETIME_TYPE && mdType == SchemaKeyRecords.SecondaryIndexMetadataType.SYSTEM)) {
                    long longValue = Long.parseLong(value);
                    prefixKey = MIEntryIndexKey.createIntegerIndexKey(kpData.KeypoolId, mdType, mdKey, longValue, null, null);
                } else if (valueType == SchemaKeyRecords.SecondaryIndexValueType.DECIMAL_TYPE) {
                    double doubleValue = Double.parseDouble(value);
                    prefixKey = MIEntryIndexKey.createDecimalIndexKey(kpData.KeypoolId, mdType, mdKey, doubleValue, null, null);
                } else {
                    prefixKey = MIEntryIndexKey.createStringIndexKey(kpData.KeypoolId, mdType, mdKey, value, null, null);
                }
            }
            catch (NumberFormatException e) {
                // A value that does not parse as the index type is reported as an invalid metadata
                // value format.
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INVALID_METADATA_VALUE_FORMAT, "failed to parse %s as %s", value, valueType);
            }
        }
        else {
            try {
                // Range operators list all rows under this metadata key and type; the bounds come
                // from the start token and the end trimming below.
                prefixKey = MIEntryIndexKey.createPrefixKey(kpData.KeypoolId, mdType, mdKey, valueType);
                if (op == DirectoryClientBase.CompareOp.GREATER_THAN || op == DirectoryClientBase.CompareOp.GREATER_THAN_OR_EQUAL) {
                    // The strict and non-strict comparisons use different id sentinels so that the
                    // start key falls on opposite sides of rows whose value equals the query
                    // value.
                    String startId = (op == DirectoryClientBase.CompareOp.GREATER_THAN) ? "MAX" : "MIN";
                    MIEntryIndexKey startKey = MIEntryIndexKey.createIndexKeyOfType(kpData.KeypoolId, mdType,
                            mdKey, value, valueType, startId, null);
                    // Without a caller token the scan starts at the computed start key; a supplied
                    // token must sort after that key, otherwise the request fails instead of
                    // reading below the lower bound.
                    if (token == null) {
                        token = startKey.getSchemaKey();
                    }
                    else {
                        SchemaKeyBase tokenKey = TypeCoder.createIndexKey(token);
                        if (tokenKey.compareTo(startKey) <= 0) {
                            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, "token " + tokenKey
                                    + " is smaller than queryKey " + startKey);
                        }
                    }
                }
            }
            catch (NumberFormatException e) {
                // Parse failures in the range branch raise the same invalid-format error as the
                // equality branch.
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INVALID_METADATA_VALUE_FORMAT, "failed to parse " + value
                        + " as " + valueType);
            }
        }

        int objectsRemaining = maxObjects;
        int iteration = 0;
        do {
            iteration++;
            _log.debug("query objects iteration {} for KP {} : token {} prefix {} objectsRemaining {}", iteration, kpData.KeypoolName,
                    token, prefixKey, objectsRemaining);
            // The prefix key stays fixed across passes; only the token moves.
            DirectoryRecords.DirectoryListKVRequest listReq = DirectoryRecordsHandler.constructListKVRequest(prefixKey.getSchemaKey(), token, objectsRemaining, null);
            DirectoryListResult listResult;
            try {
                // Lists the index rows from the bucket's owner zone.
                listResult = directoryClient.listKVForAll(listReq, kpData.CoS, false, kpData.OwnerZone);
            }
            catch (ObjectControllerException oce) {
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, oce, "failed to query objects for KP %s", kpData.KeypoolName);
            }

            if (listResult.entryList != null && !listResult.entryList.isEmpty()) {
                // remove results beyond the boundary
                if (op == DirectoryClientBase.CompareOp.LESS_THAN || op == DirectoryClientBase.CompareOp.LESS_THAN_OR_EQUAL) {
                    // The end key is built per pass with the id sentinel matching strict or
                    // non-strict comparison, mirroring the start-key choice for greater-than.
                    String startId = (op == DirectoryClientBase.CompareOp.LESS_THAN) ? "MIN" : "MAX";
                    MIEntryIndexKey endKey;
                    if (valueType == SchemaKeyRecords.SecondaryIndexValueType.INTEGER_TYPE ||
                            (valueType == SchemaKeyRecords.SecondaryIndexValueType.DATETIME_TYPE && mdType == SchemaKeyRecords.SecondaryIndexMetadataType.SYSTEM)) {
                        long longValue = Long.parseLong(value);
                        endKey = MIEntryIndexKey.createIntegerIndexKey(kpData.KeypoolId, mdType, mdKey, longValue, startId, null);
                    } else if (valueType == SchemaKeyRecords.SecondaryIndexValueType.DECIMAL_TYPE) {
                        double doubleValue = Double.parseDouble(value);
                        endKey = MIEntryIndexKey.createDecimalIndexKey(kpData.KeypoolId, mdType, mdKey, doubleValue, startId, null);
                    } else {
                        endKey = MIEntryIndexKey.createStringIndexKey(kpData.KeypoolId, mdType, mdKey, value, startId, null);
                    }

                    // extract a ListEntryIndexKey from the last entry
                    SchemaKeyBase lastKey = TypeCoder.createIndexKey(listResult.entryList.get(listResult.entryList.size() - 1)
                            .getSchemaKey());
                    // Only when the page's last row reaches the end key is trimming needed;
                    // earlier pages lie wholly below the bound. The page is cut before the first
                    // row at or past the end key, and the schema token is cleared so this is the
                    // final pass.
                    if (lastKey.compareTo(endKey) >= 0) {
                        // we are looking at the last page, tune the result list to exclude entries beyond the boundary
                        int i = 0;
                        for (DirectoryRecords.DirectoryKVEntry entry : listResult.entryList) {
                            SchemaKeyBase currentKey = TypeCoder.createIndexKey(entry.getSchemaKey());
                            if (currentKey.compareTo(endKey) >= 0) {
                                break;
                            }
                            i++;
                        }
                        // subList returns a view of the original page, not a copy.
                        listResult.entryList = listResult.entryList.subList(0, i);
                        listResult.schemaToken = null;
                    }
                }
                else if (op == DirectoryClientBase.CompareOp.EQUAL_TO && valueType == SchemaKeyRecords.SecondaryIndexValueType.STRING_TYPE) {
                    // remove results beyond the boundary
                    MIEntryIndexKey lastKey = (MIEntryIndexKey) TypeCoder.createIndexKey(listResult.entryList.get(listResult.entryList.size()-1).getSchemaKey());
                    // Key-prefix listing for a string equality can return rows whose stored string
                    // differs from the value; when the last row differs, the page keeps only the
                    // leading run of exact matches and the scan stops.
                    if(!lastKey.getMIEntryIndexKey().getStringValue().equals(value)) {
                        int i = 0;
                        for (DirectoryRecords.DirectoryKVEntry entry : listResult.entryList) {
                            MIEntryIndexKey currentKey = (MIEntryIndexKey) TypeCoder.createIndexKey(entry.getSchemaKey());
                            if(!currentKey.getMIEntryIndexKey().getStringValue().equals(value)) {
                                break;
                            }
                            i++;
                        }
                        listResult.entryList = listResult.entryList.subList(0, i);
                        listResult.schemaToken = null;
                    }
                }
            }
            List<ObjectQueryResult.ObjectQueryEntry> objQueryEntryList;
            try {
                // Resolves current metadata for the surviving rows and drops index rows that no
                // longer match their object; excludeOldVersions asks the directory to skip
                // non-current versions.
                objQueryEntryList = getMetadataForObjectQueryByMI(listResult.entryList, kpData, queryMds, excludeOldVersions);
            }
            catch (ObjectControllerException | IOException e) {
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, e, "failed to query objects for KP %s", kpData.KeypoolName);
            }
            _log.debug("query objects for KP {} : objectQuery entries before filtering {}", kpData.KeypoolName, objQueryEntryList.size());
            // Each entry's current metadata is re-checked against the operator, dropping objects
            // that lack the key or no longer satisfy the condition.
            List<ObjectQueryResult.ObjectQueryEntry> filteredObjQueryEntryList = filterObjectEntryList(objQueryEntryList, mdType, mdKey, op, valueType, value);
            _log.debug("query objects for KP {} : objectQuery entries after filtering {}", kpData.KeypoolName, filteredObjQueryEntryList.size());
            // The token is read after trimming, so a trimmed page ends the loop.
            token = listResult.schemaToken;

            if (filteredObjQueryEntryList.size() > 0) {
                queryResult.entryList.addAll(filteredObjQueryEntryList);
                // An exact fill returns the schema token for the next call; fewer matches reduce
                // objectsRemaining and the loop continues while a token exists.
                if (filteredObjQueryEntryList.size() == objectsRemaining) {
                    //its possible that this case is hit even when there are no more entries. The user will then
                    //need to call the api again to see that there are no more entries.
                    queryResult.schemaToken = token;
                    break;
                }
                else if (filteredObjQueryEntryList.size() < objectsRemaining) {
                    objectsRemaining -= filteredObjQueryEntryList.size();
                }
            }
            // Both scratch lists are cleared after their entries were copied into the result.
            filteredObjQueryEntryList.clear();
            objQueryEntryList.clear();
        }
        while (token != null);
        // schemaToken is null unless some pass filled the request exactly.
        return queryResult;
    }

    /**
     * Returns a filtered copy: the loop walks the original list and removes failing entries from
     * the copy, so removal never disturbs the iteration.
     */
    private List<ObjectQueryResult.ObjectQueryEntry> filterObjectEntryList(List<ObjectQueryResult.ObjectQueryEntry> objQueryEntryList, SchemaKeyRecords.SecondaryIndexMetadataType mdType, String mdKey, DirectoryClientBase.CompareOp op, SchemaKeyRecords.SecondaryIndexValueType valueType,
            String value) {

        List<ObjectQueryResult.ObjectQueryEntry> objList = new ArrayList<ObjectQueryResult.ObjectQueryEntry>(objQueryEntryList);
        for (ObjectQueryResult.ObjectQueryEntry entry : objQueryEntryList) {
            String compareWith = null;
            // The metadata map is chosen by index type; any other type leaves compareWith null,
            // and such entries are removed.
            if (mdType.equals(SchemaKeyRecords.SecondaryIndexMetadataType.SYSTEM)) {
                compareWith = entry.getMd(ObjectQuery.ObjectQueryType.SYSMD).get(mdKey);
            }
            else if (mdType.equals(SchemaKeyRecords.SecondaryIndexMetadataType.USER)) {
                compareWith = entry.getMd(ObjectQuery.ObjectQueryType.USERMD).get(mdKey);
            }
            else if (mdType.equals(SchemaKeyRecords.SecondaryIndexMetadataType.HEAD)) {
                compareWith = entry.getMd(ObjectQuery.ObjectQueryType.HEADMD).get(mdKey);
            }
            if (!checkIfSatisfies(op, value, compareWith, valueType, mdType)) {
                objList.remove(entry);
            }
        }
        return objList;
    }

    /**
     * Tests the object's value compareWith against the query value compareAgainst. A missing
     * object value fails every test. Integer values, and datetime values of system metadata, are
     * compared as longs, decimals as doubles, and everything else lexicographically with
     * String.compareTo. Example for GREATER_THAN against "9": integer type accepts "10", string
     * type rejects it because "1" sorts before "9". Unparseable numbers throw
     * NumberFormatException to the caller.
     */
    private boolean checkIfSatisfies(DirectoryClientBase.CompareOp op, String compareAgainst, String compareWith, SchemaKeyRecords.SecondaryIndexValueType valueType, SchemaKeyRecords.SecondaryIndexMetadataType mdType) {
        boolean checkSatisfied = false;
        if (compareWith == null) {
            return checkSatisfied;
        }

        switch (op) {
            case EQUAL_TO:
                if (valueType == SchemaKeyRecords.SecondaryIndexValueType.INTEGER_TYPE ||
                        (valueType == SchemaKeyRecords.SecondaryIndexValueType.DATETIME_TYPE && mdType == SchemaKeyRecords.SecondaryIndexMetadataType.SYSTEM)) {
                    if (Long.parseLong(compareWith) == Long.parseLong(compareAgainst)) {
                        checkSatisfied = true;
                    }
                    break;
                } else if (valueType == SchemaKeyRecords.SecondaryIndexValueType.DECIMAL_TYPE) {
                    if (Double.parseDouble(compareWith) == Double.parseDouble(compareAgainst)) {
                        checkSatisfied = true;
                    }
                    break;
                } else if (compareWith.equals(compareAgainst)) {
                    checkSatisfied = true;
                }
                break;
            case GREATER_THAN:
                if (valueType == SchemaKeyRecords.SecondaryIndexValueType.INTEGER_TYPE ||
                        (valueType == SchemaKeyRecords.SecondaryIndexValueType.DATETIME_TYPE && mdType == SchemaKeyRecords.SecondaryIndexMetadataType.SYSTEM)) {
                    if (Long.parseLong(compareWith) > Long.parseLong(compareAgainst)) {
                        checkSatisfied = true;
                    }
                    break;
                } else if (valueType == SchemaKeyRecords.SecondaryIndexValueType.DECIMAL_TYPE) {
                    if (Double.parseDouble(compareWith) > Double.parseDouble(compareAgainst)) {
                        checkSatisfied = true;
                    }
                    break;
                } else if (compareWith.compareTo(compareAgainst) > 0) {
                    checkSatisfied = true;
                }
                break;
            case LESS_THAN:
                if (valueType == SchemaKeyRecords.SecondaryIndexValueType.INTEGER_TYPE ||
                        (valueType == SchemaKeyRecords.SecondaryIndexValueType.DATETIME_TYPE && mdType == SchemaKeyRecords.SecondaryIndexMetadataType.SYSTEM)) {
                    if (Long.parseLong(compareWith) < Long.parseLong(compareAgainst)) {
                        checkSatisfied = true;
                    }
                    break;
                } else if (valueType == SchemaKeyRecords.SecondaryIndexValueType.DECIMAL_TYPE) {
                    if (Double.parseDouble(compareWith) < Double.parseDouble(compareAgainst)) {
                        checkSatisfied = true;
                    }
                    break;
                } else if (compareWith.compareTo(compareAgainst) < 0) {
                    checkSatisfied = true;
                }
                break;
            case GREATER_THAN_OR_EQUAL:
                if (valueType == SchemaKeyRecords.SecondaryIndexValueType.INTEGER_TYPE ||
                        (valueType == SchemaKeyRecords.SecondaryIndexValueType.DATETIME_TYPE && mdType == SchemaKeyRecords.SecondaryIndexMetadataType.SYSTEM)) {
                    if (Long.parseLong(compareWith) >= Long.parseLong(compareAgainst)) {
                        checkSatisfied = true;
                    }
                    break;
                } else if (valueType == SchemaKeyRecords.SecondaryIndexValueType.DECIMAL_TYPE) {
                    if (Double.parseDouble(compareWith) >= Double.parseDouble(compareAgainst)) {
                        checkSatisfied = true;
                    }
                    break;
                } else if (compareWith.compareTo(compareAgainst) > 0 || compareWith.equals(compareAgainst)) {
                    checkSatisfied = true;
                }
                break;
            case LESS_THAN_OR_EQUAL:
                if (valueType == SchemaKeyRecords.SecondaryIndexValueType.INTEGER_TYPE ||
                        (valueType == SchemaKeyRecords.SecondaryIndexValueType.DATETIME_TYPE && mdType == SchemaKeyRecords.SecondaryIndexMetadataType.SYSTEM)) {
                    if (Long.parseLong(compareWith) <= Long.parseLong(compareAgainst)) {
                        checkSatisfied = true;
                    }
                    break;
                } else if (valueType == SchemaKeyRecords.SecondaryIndexValueType.DECIMAL_TYPE) {
                    if (Double.parseDouble(compareWith) <= Double.parseDouble(compareAgainst)) {
                        checkSatisfied = true;
                    }
                    break;
                } else if (compareWith.compareTo(compareAgainst) < 0 || compareWith.equals(compareAgainst)) {
                    checkSatisfied = true;
                }
                break;
            default:
                break;
        }

        return checkSatisfied;
    }

    /**
     * Fetches all system metadata for one object and fills the list entry; used by the per-row
     * fallback and by file-system listing. S3 buckets pass the object's expiration details so
     * expiry applies, while other API types pass "IGNORE". Returns null for missing objects,
     * missing versions, expired objects and delete markers, and callers skip null results.
     */
    private KeyPoolListEntry populateListEntry(KeypoolData kpData, KeyPoolListEntry item, String zone) throws IOException,
            ObjectControllerException {
        ObjectExpiryDetails expiryDetails = ObjectExpirationUtil.getObjectExpirationDetails(item.objectName, kpData);
        ObjectInfo objInfo = null;
        if (kpData.ApiType.equals(ApiType.S3.name())) {
            objInfo = new ObjectInfo(kpData.CoS, item.objectId, (expiryDetails == null) ? null : expiryDetails.expiryAbsoluteDate,
                    (expiryDetails == null) ? null : expiryDetails.expiryDays,
                    (expiryDetails == null) ? null : expiryDetails.ruleId, kpData.KeypoolFileAccessMode,
                    kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion, kpData.FileAccessEndVersion, null);
        }
        else {
            objInfo = new ObjectInfo(kpData.CoS, item.objectId, "IGNORE", null, null, kpData.KeypoolFileAccessMode,
                    kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion, kpData.FileAccessEndVersion, null);
        }

        // The owner zone decides which zone the metadata read is sent to.
        objInfo.setObjectOwnerZone(zone);

        Map<String, String> sysMd;
        try {
            sysMd = (_fileOperationsHelper.getAllSystemMetadata(objInfo, kpData, null, null, true));
        } catch (ObjectControllerException e) {
            if (e.getError() == ObjectControllerException.Error.ERROR_OBJECT_NOT_FOUND || e.getError() == ObjectControllerException.Error.ERROR_VERSION_NOT_FOUND) {
                return null;
            } else if (e.getError() == ObjectControllerException.Error.ERROR_OBJECT_EXPIRED) {
                _log.info("Object {} for kp {} has expired, not including it in the list result",
                        item.objectId, kpData.KeypoolName);
                return null;
            }
            else {
                // Errors other than the not-found, version-not-found and expired cases propagate
                // to the caller.
                throw e;
            }
        }

        if (sysMd.containsKey("dmarker")) {
            // we should not show the dmarker objects on the list key response
            return null;
        }

        // The owner is taken from the stored acl2 ACL here, whereas the batched path reads the
        // owner system metadata key.
        String aclStr = sysMd.get("acl2");
        Acl acl = Acl.unmarshal(aclStr);
        item.eTag = sysMd.get("etag");
        long date = ObjectSystemMetadata.mtimeStringToMillis(sysMd.get("mtime"));
        item.lastModified = new DateTime(date).toDate();
        item.owner = (acl != null ? acl.getOwner() : null);
        // A missing or non-numeric size throws NumberFormatException.
        item.size = Long.parseLong(sysMd.get("size"));
        item.keypoolVersion = sysMd.get("keyversion");
        return item;
    }

    /**
     * Converts query results into list entries in the order given, which getMetadataByObjectQuery
     * has already sorted by name; delete markers are left out.
     */
    private void processObjectQueryResponseForList(List<KeyPoolListEntry> entryList,
            List<ObjectQueryResult.ObjectQueryEntry> objQueryEntryList) {
        if (objQueryEntryList == null || objQueryEntryList.isEmpty()) {
            return;
        }

        String keyOwner;
        Map<String, String> sysMd = null;
        for (ObjectQueryResult.ObjectQueryEntry entry : objQueryEntryList) {
            KeyPoolListEntry item = new KeyPoolListEntry();
            item.objectId = entry.objectId;
            item.objectName = entry.objectName;
            sysMd = entry.getMd(ObjectQuery.ObjectQueryType.SYSMD);
            if (sysMd.containsKey("dmarker")) {
                // delete marker objects are not shown in the list key response
                continue;
            }
            item.eTag = sysMd.get("etag");
            // mtime is stored as a string and converted to epoch milliseconds before building the
            // Date.
            long date = ObjectSystemMetadata.mtimeStringToMillis(sysMd.get("mtime"));
            item.lastModified = new DateTime(date).toDate();
            keyOwner = sysMd.get("owner");
            item.owner = (keyOwner != null) ? keyOwner : null;
            item.size = Long.parseLong(sysMd.get("size"));
            item.keypoolVersion = sysMd.get("keyversion");
            entryList.add(item);
            _log.debug("Added item for {} to the result ", item.objectName);
        }
    }

    /**
     * Merges one ObjectQuery response into objQueryEntryByObjectId, keyed by object id or by
     * "objectId.versionId" when a version is present. Expired, version-not-found and skipped old
     * versions are dropped. A not-found object is kept only when objectIdMetadataMap is supplied
     * (the index search path), carrying the metadata read from the index row; in the listing path
     * it is dropped. Any other status is treated as a normal hit.
     */
    private void processObjectQueryResponse(DirectoryRecords.ObjectQueryResponse resp, Map<String, String> objectIdNameMap,
            Map<String, ObjectQueryResult.ObjectQueryEntry> objQueryEntryByObjectId, Map<String, List<QueryResult.QueryMetadata>> objectIdMetadataMap)
            throws ObjectControllerException {

        List<DirectoryRecords.ObjectQueryEntry> objectQueryResultList = resp.getEntriesList();
        if (objectQueryResultList == null || objectQueryResultList.isEmpty()) {
            return;
        }

        Map<String, String> sysMd = null;
        Map<String, String> userMd = null;
        Map<String, String> headMd = null;
        for (DirectoryRecords.ObjectQueryEntry entry : objectQueryResultList) {
            if (entry.hasStatus() && (entry.getStatus() == DirectoryRecords.DirectoryOperationStatus.ERROR_OBJECT_EXPIRED ||
                    entry.getStatus() == DirectoryRecords.DirectoryOperationStatus.ERROR_VERSION_NOT_FOUND ||
                    entry.getStatus() == DirectoryRecords.DirectoryOperationStatus.ERROR_OLD_VERSION_SKIPPED)) {
                // skip this entry
                continue;
            }
            else if (entry.hasStatus() && entry.getStatus() == DirectoryRecords.DirectoryOperationStatus.ERROR_OBJECT_NOT_FOUND) {
                // deleted object: use the metadata taken from the index entry
                if (objectIdMetadataMap != null) {
                    // Example key: object "o1" with version "v2" becomes "o1.v2", the same form
                    // getMetadataForObjectQueryByMI looks up.
                    String objectName = objectIdNameMap.get(entry.getObjectId());
                    String entryKey = entry.hasVersionId() ? entry.getObjectId() + "." + entry.getVersionId() : entry.getObjectId();
                    // Index metadata is stored per object id, so for several versions of one
                    // object the last index row grouped wins.
                    List<QueryResult.QueryMetadata> queryMds2 = objectIdMetadataMap.get(entry.getObjectId());
                    objQueryEntryByObjectId.put(entryKey, new ObjectQueryResult.ObjectQueryEntry(objectName, entry.getObjectId(), queryMds2));
                    _log.debug("Added entry for {} associated with deleted object {} to the result", entryKey, objectName);
                }
                continue;
            }

            String objectName = objectIdNameMap.get(entry.getObjectId());
            // Every queried id was recorded from a listed row, so an unknown id is reported as an
            // internal error.
            if (objectName == null) {
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, " No Corresponding object name found for ObjectId %s",
                        entry.getObjectId());
            }

            String entryKey = entry.hasVersionId() ? entry.getObjectId() + "." + entry.getVersionId() : entry.getObjectId();
            // System, head and user metadata are rebuilt into maps so later filtering can read
            // them by key.
            sysMd = ObjectRecordsHandler.constructSystemMetadata(entry.getSysMdList());
            headMd = ObjectRecordsHandler.constructHeadSystemMetadataMap(entry.getHeadSmdList());
            userMd = ObjectRecordsHandler.constructUserMetadataMap(entry.getUmdList());
            // A repeated key replaces the earlier entry.
            objQueryEntryByObjectId.put(entryKey, new ObjectQueryResult.ObjectQueryEntry(objectName, entry.getObjectId(), sysMd, headMd, userMd));
            _log.debug("Added entry for {} to the result", entryKey);
        }
    }

    /**
     * Tries the batched ObjectQuery path first and, when it times out with no response, resolves
     * the same rows one at a time. The batched path adds to entryList only after every task has
     * finished, so a failed batch leaves entryList untouched and the retry does not duplicate
     * entries. Other errors are logged and rethrown.
     */
    private void getMetadataForEntryList(List<DirectoryRecords.DirectoryKVEntry> listResult, KeypoolData kpData,
            String keyPoolId, String keypoolName, int shortCircuitKeyCount, List<KeyPoolListEntry> entryList) throws IOException, ObjectControllerException {
        try {
            getMetadataByObjectQuery(listResult, kpData, shortCircuitKeyCount, entryList);
        } catch (ObjectControllerException e) {
            if (e.getError() == ObjectControllerException.Error.ERROR_RPC_CLIENT_NO_RESPONSE) {
                // on timeout, retry by fetching the metadata entry by entry
                _log.info("listKey object query request times out, retry it. kpid {} kpname {}" , keyPoolId, keypoolName);
                getMetadataForEntryList(listResult, kpData, shortCircuitKeyCount, entryList);
            }
            else {
                _log.error("list key object query returned an error keyPoolId:{} error:", keyPoolId, e);
                throw e;
            }
        }
    }

    /**
     * Sequential per-row path: one metadata read per row through populateListEntry. entryList may
     * already hold entries from earlier pages, so the short-circuit test counts the total; e.g.
     * with a count of 5 and 3 existing entries it stops after two more.
     */
    private void getMetadataForEntryList(List<DirectoryRecords.DirectoryKVEntry> listResult, KeypoolData kpData, int shortCircuitKeyCount,
            List<KeyPoolListEntry> entryList) throws IOException, ObjectControllerException {
        for (DirectoryRecords.DirectoryKVEntry entry : listResult) {
            KeyPoolListEntry item = new KeyPoolListEntry();
            ListEntryIndexKey indexKey = ListEntryIndexKey.create(entry.getSchemaKey());
            item.objectName = indexKey.getKey().getChild();
            // The row value holds the object id and, when set, the object's owner zone.
            DirectoryRecords.DirectoryTableListValueEntry valueEntry = DirectoryRecords.DirectoryTableListValueEntry.parseFrom(entry.getValue());
            item.objectId = valueEntry.getOid();

            item =
                    populateListEntry(kpData, item, valueEntry.hasObjectOwnerZone() ? valueEntry.getObjectOwnerZone() : null);
            if (item == null) {
                continue;
            }

            entryList.add(item);
            if (shortCircuitKeyCount > 0 && entryList.size() >= shortCircuitKeyCount) {
                // false positives.. possible but ensures maxKey is not exceeded
                break;
            }
        }
    }

    /**
     * Chooses the system metadata keys to request, runs the batched query without filter
     * conditions and converts the sorted results into list entries.
     */
    private void getMetadataByObjectQuery(List<DirectoryRecords.DirectoryKVEntry> listResult, KeypoolData kpData, int shortCircuitKeyCount, List<KeyPoolListEntry> entryList)
            throws IOException, ObjectControllerException {

        Set<String> sysMdKeys;
        if (kpData.ExpirationPolicy != null) {
            sysMdKeys = sysMdKeysForListExpCheck;
        }
        else {
            sysMdKeys = sysMdKeysForList;
        }

        List<ObjectQueryResult.ObjectQueryEntry> objQueryEntryList = new ArrayList<>();
        List<ObjectQuery.QueryMd> queryMds = DirectoryRecordsHandler.constructQueryMd(sysMdKeys, null, null);
        getMetadataByObjectQuery(listResult, kpData, queryMds, shortCircuitKeyCount, null, objQueryEntryList);
        processObjectQueryResponseForList(entryList, objQueryEntryList);
    }

    /**
     * Groups the rows, runs the ObjectQuery tasks and adds every result to objQueryEntryList
     * sorted by object name; the map they come from has no order. When shortCircuitKeyCount is
     * above zero and exceeded, the sorted list is cut to its first names. Example: count 1 with
     * results "b", "a", "c" keeps only "a".
     */
    public void getMetadataByObjectQuery(List<DirectoryRecords.DirectoryKVEntry> listResult, KeypoolData kpData, List<ObjectQuery.QueryMd> queryMds, int shortCircuitKeyCount, List<ObjectQuery.ObjectQueryFilter> filterConditions, List<ObjectQueryResult.ObjectQueryEntry> objQueryEntryList)
            throws IOException, ObjectControllerException {

        Preconditions.checkNotNull(objQueryEntryList);
        Map<String, String> objectIdNameMap = new HashMap<String, String>();

        // objectIdNameMap is filled during grouping and later used to name each query result.
        Map<String, Map<URI, Map<String, SortedSet<Pair<String, String>>>>> zoneDirObjMap = groupEntryList(listResult, kpData, objectIdNameMap);

        // invoke ObjectQuery DirectoryRPC in parallel
        Map<String, ObjectQueryResult.ObjectQueryEntry> objQueryEntryByObjectId = new HashMap<String, ObjectQueryResult.ObjectQueryEntry>();
        queryObjectsInParallel(kpData, queryMds, filterConditions, objQueryEntryByObjectId, objectIdNameMap, zoneDirObjMap, null, false);

        // put all the query results in the objQueryEntryList
        objQueryEntryList.addAll(objQueryEntryByObjectId.values());
        _log.debug("ObjectQuery done, keypool {}, objQueryEntries {}", kpData.KeypoolId, objQueryEntryList.size());

        // do the following two tasks only if size of entry list > shortCircuitKeyCount.
        if (shortCircuitKeyCount <= 0 || objQueryEntryList.size() <= shortCircuitKeyCount) {
            if (objQueryEntryList.size() > 0) {
                Collections.sort(objQueryEntryList, new Comparator<ObjectQueryResult.ObjectQueryEntry>() {
                    public int compare(ObjectQueryResult.ObjectQueryEntry o1, ObjectQueryResult.ObjectQueryEntry o2) {
                        return (o1.objectName.compareTo(o2.objectName));
                    }
                });
            }
            return;
        }

        if (objQueryEntryList.size() > 0) {
            Collections.sort(objQueryEntryList, new Comparator<ObjectQueryResult.ObjectQueryEntry>() {
                public int compare(ObjectQueryResult.ObjectQueryEntry o1, ObjectQueryResult.ObjectQueryEntry o2) {
                    return (o1.objectName.compareTo(o2.objectName));
                }
            });
        }

        // do the following two tasks only if shortCircuitKeyCount > 0
        if (shortCircuitKeyCount > 0) {
            // Clearing the subList view removes the tail from objQueryEntryList in place.
            objQueryEntryList.subList(shortCircuitKeyCount, objQueryEntryList.size()).clear();
        }
    }

    /**
     * Creates one ObjectQueryTask per (destination zone, directory, original zone) group,
     * schedules it, then drains finished tasks whenever the pending count reaches the parallel
     * limit. A final drain with limit 0 waits for every remaining task. Results are merged into
     * objQueryEntryByObjectId in completion order.
     */
    private void queryObjectsInParallel(KeypoolData kpData, List<ObjectQuery.QueryMd> queryMds, List<ObjectQuery.ObjectQueryFilter> filterConditions,
             Map<String, ObjectQueryResult.ObjectQueryEntry> objQueryEntryByObjectId,
            Map<String, String> objectIdNameMap,
            Map<String, Map<URI, Map<String, SortedSet<Pair<String, String>>>>> zoneDirOriginalZoneObjMap,
            Map<String, List<QueryResult.QueryMetadata>> objectIdMetadataMap, boolean skipOldVersions)
            throws ObjectControllerException {
        List<ObjectQueryTask> queryTasks = new LinkedList<ObjectQueryTask>();
        for (Map.Entry<String, Map<URI, Map<String, SortedSet<Pair<String, String>>>>> zoneDirOriginalZoneObjEntry : zoneDirOriginalZoneObjMap.entrySet()) {
            String destinationZone = zoneDirOriginalZoneObjEntry.getKey();
            Map<URI, Map<String, SortedSet<Pair<String, String>>>> dirOriginalZoneObj = zoneDirOriginalZoneObjEntry.getValue();
            for (Map.Entry<URI, Map<String, SortedSet<Pair<String, String>>>> dirOriginalZoneObjEntry : dirOriginalZoneObj.entrySet()) {
                URI directoryId = dirOriginalZoneObjEntry.getKey();
                Map<String, SortedSet<Pair<String, String>>> originalZoneObjectMap = dirOriginalZoneObjEntry.getValue();
                for (Map.Entry<String, SortedSet<Pair<String, String>>> originalZoneObjectEntry : originalZoneObjectMap.entrySet()) {
                    String originalZone = originalZoneObjectEntry.getKey();
                    List<DirectoryRecords.ObjectId> objectIds = DirectoryRecordsHandler.constructObjectIdList(
                            originalZoneObjectEntry.getValue().iterator(), objectIdNameMap);

                    // The parameters carry the bucket's full name, an empty key name and the
                    // original zone of the objects in this group.
                    DirectoryRecords.ObjectParams objectParams = DirectoryRecordsHandler.constructObjectParams(kpData.KeypoolFullName, "", originalZone);

                    if (_log.isDebugEnabled()) {
                        _log.debug("send ObjectQuery to zone {} directoryId {}, objects {}, objectParams {} ",
                                destinationZone, directoryId, objectIds, objectParams);
                    }

                    // A null or empty metadata list asks the directory for all system metadata.
                    boolean getAllSysMd = false;
                    // If query metadata is null, get all sys metadata
                    if (queryMds == null || queryMds.isEmpty()) {
                        getAllSysMd = true;
                    }

                    ObjectQueryTask queryTask = new ObjectQueryTask(
                            kpData.CoS, directoryClient, directoryId, objectIds, getAllSysMd, false, false, queryMds,
                            filterConditions, objectParams, destinationZone, skipOldVersions);
                    queryTasks.add(queryTask);
                    // The task is scheduled right away; the check that follows blocks only while
                    // the pending count is at or above the limit.
                    queryTask.schedule(_taskScheduler);
                    // check and waiting finished tasks (batched model)
                    checkAndWaitQueryTasks(queryTasks, kpData, objQueryEntryByObjectId, objectIdNameMap, objectIdMetadataMap,
                            _parallelRequestsForListKeys);
                }
            }
        }
        // wait for all the pending ObjectQueryTasks
        checkAndWaitQueryTasks(queryTasks, kpData, objQueryEntryByObjectId, objectIdNameMap, objectIdMetadataMap, 0);

    }

    /**
     * Index-search counterpart of getMetadataByObjectQuery. After the queries finish, it walks the
     * index keys in listing order and keeps a result only when one exists for that object and
     * version and its current metadata still equals the indexed value, so stale index rows are
     * dropped. The output follows index order and each entry records its index key for paging.
     */
    public List<ObjectQueryResult.ObjectQueryEntry> getMetadataForObjectQueryByMI(List<DirectoryRecords.DirectoryKVEntry> listResult,
            KeypoolData kpData, List<ObjectQuery.QueryMd> queryMds, boolean excludeOldVersions)
            throws IOException, ObjectAccessException, ObjectControllerException {
        Map<String, String> objectIdNameMap = new HashMap<String, String>(listResult.size());
        Map<String, List<QueryResult.QueryMetadata>> objectIdMetadataMap = new HashMap<String, List<QueryResult.QueryMetadata>>(listResult.size());
        List<MIEntryIndexKey> metadataKeys = new ArrayList<MIEntryIndexKey>(listResult.size());

        Map<String, Map<URI, Map<String, SortedSet<Pair<String, String>>>>> zoneDirObjMap = groupEntryListForMI(listResult, kpData,
                objectIdNameMap, metadataKeys, objectIdMetadataMap);

        // invoke ObjectQuery DirectoryRPC in parallel
        Map<String, ObjectQueryResult.ObjectQueryEntry> objQueryEntryByObjectId = new HashMap<String, ObjectQueryResult.ObjectQueryEntry>();
        queryObjectsInParallel(kpData, queryMds, null, objQueryEntryByObjectId, objectIdNameMap, zoneDirObjMap, objectIdMetadataMap, excludeOldVersions);

        _log.debug("ObjectQuery done, keypool {}, objQueryEntries {}", kpData.KeypoolId, objQueryEntryByObjectId.size());
        List<ObjectQueryResult.ObjectQueryEntry> objQueryEntryList = new ArrayList<ObjectQueryResult.ObjectQueryEntry>();
        if (objQueryEntryByObjectId.size() > 0) {
            // for correctness, reorganize the hits as a list of MIEntryIndexKey.
            for (MIEntryIndexKey metadataKey : metadataKeys) {
                // The lookup key has the same "objectId.versionId" form used when results were
                // stored.
                String key = metadataKey.getObjectId() + "." + metadataKey.getVersionId();
                ObjectQueryResult.ObjectQueryEntry objectQueryEntry = objQueryEntryByObjectId.get(key);
                // A missing result or a metadata mismatch skips the index row.
                if (objectQueryEntry != null  && indexKeyMatchesObjectMetadata(metadataKey, objectQueryEntry)) {
                    objectQueryEntry.indexKey = metadataKey.getSchemaKey();
                    objQueryEntryList.add(objectQueryEntry);
                } else {
                    _log.debug("Skipping index entry: {}, object entry: {}", metadataKey, objectQueryEntry);
                }
            }
        }
        return objQueryEntryList;
    }

    /**
     * Compares the indexed value with the object's current value of the same metadata key. A
     * missing current value counts as a match. Integer and datetime values must be equal as longs,
     * strings must be equal, and decimals must differ by less than DELTA, e.g. an index value 2.5
     * matches "2.5000000001" because the gap of 1e-10 is below 1e-9. A value that fails to parse
     * becomes an internal error.
     */
    private boolean indexKeyMatchesObjectMetadata(MIEntryIndexKey metadataKey, ObjectQueryResult.ObjectQueryEntry objectQueryEntry)
            throws ObjectControllerException {
        SchemaKeyRecords.MIEntryKey miKey = metadataKey.getMIEntryKey();
        // METADATA_TYPES picks which of the entry's metadata maps to read.
        String objectMetadataValue = objectQueryEntry.getMd(METADATA_TYPES.get(miKey.getMetadataType())).get(miKey.getMetadataKey());
        if (objectMetadataValue == null) {
            // If the object does not have this metadata, ignore.
            return true;
        }
        try {
            switch (miKey.getValueType()) {
                case DATETIME_TYPE:
                case INTEGER_TYPE: {
                    long longValue = miKey.getIntegerValue();
                    return Long.parseLong(objectMetadataValue) == longValue;
                }
                case DECIMAL_TYPE: {
                    double decimalValue = miKey.getDecimalValue();
                    return Math.abs(Double.parseDouble(objectMetadataValue) - decimalValue) < DELTA;
                }
                case STRING_TYPE: {
                    String stringValue = miKey.getStringValue();
                    return stringValue.equals(objectMetadataValue);
                }
            }
        } catch (NumberFormatException ex) {
            _log.error("failed to parse type {} value {}", miKey.getValueType(), objectMetadataValue);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, "failed to parse type %s value %s", miKey.getValueType(),
                    objectMetadataValue);
        }
        // A value type not handled by the switch does not match.
        return false;
    }

    /**
     * Polls pending tasks, merging each finished response and removing its task, until fewer than
     * maxTasks remain or none are left. With maxTasks 0 the size test holds until the list is
     * empty, so this waits for all tasks; with 8 it returns as soon as 7 or fewer are pending.
     * Between sweeps it sleeps 10 ms.
     */
    private void checkAndWaitQueryTasks(List<ObjectQueryTask> queryTasks, KeypoolData kpData,
            Map<String, ObjectQueryResult.ObjectQueryEntry> objQueryEntryByObjectId, Map<String, String> objectIdNameMap,
            Map<String, List<QueryResult.QueryMetadata>> objectIdMetadataMap, int maxTasks)
            throws ObjectControllerException {
        if (queryTasks.size() == 0) {
            // no pending requests
            return;
        }

        // in the current implementation, without an external event, any call in the loop is not expected
        // to block, and yield to any other thread of the same or higher priority.
        while (queryTasks.size() >= maxTasks) {
            // Sweeping a snapshot array lets finished tasks be removed from the list during the
            // sweep.
            ObjectQueryTask[] tasks = queryTasks.toArray(new ObjectQueryTask[queryTasks.size()]);
            for (ObjectQueryTask task : tasks) {
                // check if the response is already available.
                if (task.isDone()) {
                    // The task is already done, so a zero wait returns its response immediately.
                    DirectoryRecords.ObjectQueryResponse resp = task.waitFinish(0L);
                    processObjectQueryResponse(resp, objectIdNameMap, objQueryEntryByObjectId, objectIdMetadataMap);
                    queryTasks.remove(task);
                }
            }
            _log.debug("ObjectQuery: keypool {}, pending requests {}, max requests {}", kpData.KeypoolId, queryTasks.size(), maxTasks);
            // The size==0 test ends the loop for maxTasks 0, where size<maxTasks can never hold.
            if (queryTasks.size() < maxTasks || queryTasks.size() == 0) {
                break;
            }

            try {
                long waitQueryResponseMillis = 10L;
                Thread.sleep(waitQueryResponseMillis);
            }
            catch (InterruptedException e) {
                // Interruption is reported as an interrupted error; tasks still pending remain in
                // the list.
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERRUPTED, e);
            }
        }
    }

    /**
     * Groups listing rows for ObjectQuery. Rows with an empty value are skipped. Each object's
     * name is recorded by id, and its zone comes from the row or defaults to the current zone.
     * Version id is null because a listing row names the object, not a version.
     */
    private Map<String, Map<URI, Map<String, SortedSet<Pair<String, String>>>>> groupEntryList(List<DirectoryRecords.DirectoryKVEntry> listResult,
            KeypoolData kpData,
            Map<String, String> objectIdNameMap) throws ObjectControllerException,
            IOException {
        // group object by zone -> directoryId -> originalZone -> <objectId, versionId>s
        Map<String, Map<URI, Map<String, SortedSet<Pair<String, String>>>>> zoneDirOriginalZoneObjMap = new HashMap<String, Map<URI, Map<String, SortedSet<Pair<String, String>>>>>();
        for (DirectoryRecords.DirectoryKVEntry entry : listResult) {
            if (entry.getValue().isEmpty()) {
                _log.info("empty value for list entry {}", entry);
                continue;
            }

            ListEntryIndexKey indexKey = ListEntryIndexKey.create(entry.getSchemaKey());
            String objectName = indexKey.getKey().getChild();

            DirectoryRecords.DirectoryTableListValueEntry valueEntry = DirectoryRecords.DirectoryTableListValueEntry.parseFrom(entry.getValue());
            String objectId = valueEntry.getOid();
            // If two rows carry the same object id, the later name wins.
            objectIdNameMap.put(objectId, objectName);

            String zone;
            if (valueEntry.hasObjectOwnerZone()) {
                zone = valueEntry.getObjectOwnerZone();
            }
            else {
                zone = zoneScanner.getCurrentZone().toString();
            }
            populateObjectGroupMap(zoneDirOriginalZoneObjMap, kpData, zone, objectId, null);
        }

        return zoneDirOriginalZoneObjMap;
    }

    /**
     * Groups secondary index rows for ObjectQuery. Object and version ids come from the index key,
     * while name, system metadata, user metadata and owner zone come from the row value. The
     * metadata is kept per object id for not-found objects, and keys are appended to metadataKeys
     * in listing order for the later match step.
     */
    private Map<String, Map<URI, Map<String, SortedSet<Pair<String, String>>>>> groupEntryListForMI(List<DirectoryRecords.DirectoryKVEntry> listResult,
            KeypoolData kpData, Map<String, String> objectIdNameMap,
            List<MIEntryIndexKey> metadataKeys,
            Map<String, List<QueryResult.QueryMetadata>> objectIdMetadataMap)
            throws ObjectControllerException, IOException {
        // group objects by zone -> directoryId -> originalZone -> <objectId, versionId>s
        Map<String, Map<URI, Map<String, SortedSet<Pair<String, String>>>>> zoneDirObjMap = new HashMap<String, Map<URI, Map<String, SortedSet<Pair<String, String>>>>>();
        for (DirectoryRecords.DirectoryKVEntry entry : listResult) {
            MIEntryIndexKey miEntryKey = MIEntryIndexKey.create(entry.getSchemaKey());
            String objectId = miEntryKey.getObjectId();
            String versionId = miEntryKey.getVersionId();

            DirectoryRecords.SecondaryIndexValueEntry valueEntry = DirectoryRecords.SecondaryIndexValueEntry.parseFrom(entry.getValue());
            String objectName = valueEntry.getObjectName();
            objectIdNameMap.put(objectId, objectName);

            List<ObjectRecords.SystemMetadata> sysMds = valueEntry.getSysMdList();
            List<ObjectRecords.UserMetadata> userMds = valueEntry.getUserMdList();
            List<QueryResult.QueryMetadata> queryMds = new ArrayList<>();
            Map<String, String> sysMdMap = ObjectRecordsHandler.constructSystemMetadata(sysMds);
            Map<String, String> userMdMap = ObjectRecordsHandler.constructUserMetadataMap(userMds);
            queryMds.add(new QueryResult.QueryMetadata(ObjectQuery.ObjectQueryType.SYSMD, sysMdMap));
            queryMds.add(new QueryResult.QueryMetadata(ObjectQuery.ObjectQueryType.USERMD, userMdMap));

            objectIdMetadataMap.put(objectId, queryMds);

            metadataKeys.add(miEntryKey);

            String zone;
            if (valueEntry.hasObjectOwnerZone()) {
                zone = valueEntry.getObjectOwnerZone();
            } else {
                zone = zoneScanner.getCurrentZone().toString();
            }

            populateObjectGroupMap(zoneDirObjMap, kpData, zone, objectId, versionId);
        }
        return zoneDirObjMap;
    }

    /**
     * Places one object into zone -> directory -> original zone -> sorted (objectId, versionId)
     * groups. The destination zone is replaced by the object's entry owner when the zone has
     * failed, and by the local zone when a remote zone is temporarily failed. Only the local zone
     * resolves a real directory id; remote zones share a placeholder. The original zone from the
     * row is kept as the innermost key and is later sent to the server in the object parameters.
     */
    private void populateObjectGroupMap(
            Map<String, Map<URI, Map<String, SortedSet<Pair<String, String>>>>> zoneDirOriginalZoneObjMap, KeypoolData kpData,
            String zone, String objectId, String versionId)
            throws ObjectControllerException {
        String originzone = zone;

        // check if zone failed
        if (directoryClient.zoneFailed(kpData.CoS, zone)) {
            zone = directoryClient.getObjectEntryOwner(kpData.CoS, objectId, zone);
            // The failed zone must resolve to some owner, otherwise the grouping cannot proceed.
            Preconditions.checkNotNull(zone);
        }

        if (!zone.equals(zoneScanner.getCurrentZone().toString())) {
            boolean isTempFailedZone = tempFailedZoneObserver.isZoneFailed(
                    RepGroupHelper.extractRepGroup(kpData.CoS), zone, kpData.isStaleAllowed);
            if (isTempFailedZone) {
                _log.debug("ownerZone {} temporarily failed, send request to local zone", zone);
                zone = zoneScanner.getCurrentZone().toString();
            }
        }

        URI directoryId;

        if (zone.equals(zoneScanner.getCurrentZone().toString())) {
            directoryId = directoryClient.getDirectoryId(kpData.CoS, objectId);
        }
        else {
            // use a dummy directoryId for remote zones
            directoryId = remoteZoneDummyURI;
        }

        Map<URI, Map<String, SortedSet<Pair<String, String>>>> dirOriginzoneObjMap = zoneDirOriginalZoneObjMap.get(zone);
        if (dirOriginzoneObjMap == null) {
            dirOriginzoneObjMap = new HashMap<URI, Map<String, SortedSet<Pair<String, String>>>>();
            zoneDirOriginalZoneObjMap.put(zone, dirOriginzoneObjMap);
        }

        Map<String, SortedSet<Pair<String, String>>> originalZoneObjMap = dirOriginzoneObjMap.get(directoryId);
        if (originalZoneObjMap == null) {
            originalZoneObjMap = new HashMap<String, SortedSet<Pair<String, String>>>();
            dirOriginzoneObjMap.put(directoryId, originalZoneObjMap);
        }

        SortedSet<Pair<String, String>> objectIdSet = originalZoneObjMap.get(originzone);
        if (objectIdSet == null) {
            // Orders by object id, then by version id with null first, and collapses duplicate
            // pairs; example ("a", null) < ("a", "v1") < ("b", null).
            objectIdSet = new TreeSet<>((p1, p2) -> {
                if(!p1.getLeft().equals(p2.getLeft())) {
                    return p1.getLeft().compareTo(p2.getLeft());
                } else { // the same objectId
                    if (p1.getRight() == null && p2.getRight() == null) {
                        return 0;
                    } else if (p1.getRight() != null && p2.getRight() != null) {
                        return p1.getRight().compareTo(p2.getRight());
                    } else if (p1.getRight() != null && p2.getRight() == null) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });
            originalZoneObjMap.put(originzone, objectIdSet);
        }
        objectIdSet.add(new Pair(objectId, versionId));
    }

    /**
     * Turns a schema-key page token into the object name at its child part, or null when the
     * listing has no further rows. A listing that did not use schema keys fails the precondition
     * with IllegalArgumentException.
     */
    private String getAppToken(DirectoryListResult listResult) {
        Preconditions.checkArgument(listResult.useSchemaKey, "should use schema key");
        if (listResult.schemaToken != null) {
            ListEntryIndexKey indexKey = (ListEntryIndexKey) TypeCoder.createIndexKey(listResult.schemaToken);
            return indexKey.getKey().getChild();
        }
        else {
            return null;
        }
    }

    /**
     * Names a prefix group by the child part of its key; the entry must carry a schema key.
     */
    private String getAppToken(DirectoryRecords.DirectoryKVEntry entry) {
        Preconditions.checkArgument(entry.hasSchemaKey(), "should use schema key");
        ListEntryIndexKey indexKey = (ListEntryIndexKey) TypeCoder.createIndexKey(entry.getSchemaKey());
        return indexKey.getKey().getChild();
    }

    /**
     * Serves a version listing from a plain key listing: each object becomes one version entry,
     * common prefixes are copied, and the next object token comes from the listing. The request's
     * version token plays no part.
     */
    private void adaptListVersionsToListKeyPool(KeyPoolListVersionsRequest listVersionsRequest, KeyPoolListVersionsResponse listVersionsResponse, KeypoolData kpData) throws ObjectAccessException {
        KeyPoolListRequest listRequest = new KeyPoolListRequest(listVersionsRequest.getApiBaseRequest());
        listRequest.setMaxKeysToReturn(listVersionsRequest.getMaxEntriesToReturn());
        listRequest.setObjectPrefix(listVersionsRequest.getObjectPrefix());
        listRequest.setToken(listVersionsRequest.getObjectToken());
        listRequest.setDelimiter(listVersionsRequest.getDelimiter());
        // listKeyPool picks the file-system or object path for the bucket; only the response half
        // of the pair is used here.
        KeyPoolListResponse listResponse = listKeyPool(listRequest, kpData).getRight();
        listVersionsResponse.getPrefixGroups().addAll(listResponse.getPrefixGroups());
        for (KeyPoolListEntry listEntry : listResponse.getObjectList()) {
            listVersionsResponse.getVersionList().add(new KeyPoolListVersionsEntry(listEntry));
        }
        listVersionsResponse.setNextObjectToken(listResponse.getNextToken());
        listVersionsResponse.setKeypoolId(listResponse.getKeypoolId());
    }

    /**
     * Sends one version-listing RPC and copies its entries, prefix groups and tokens into the
     * response. Optional request fields are set only when non-empty; the credential is attached
     * only when the request, user context and credential are all present. A no-response error
     * becomes ERROR_KEYPOOL_OPERATION_NOT_SUPPORTED, which listObjectVersions answers by falling
     * back.
     */
    public KeyPoolListVersionsResponse listObjectVersionsFromServer(
            KeyPoolListVersionsRequest listRequest, KeypoolData kpData)
            throws ObjectAccessException {

        _log.debug("listObjectVersions for KP {}", kpData.KeypoolName);
        DirectoryRecords.DirectoryListObjectsRequest.Builder reqBuilder = DirectoryRecords.DirectoryListObjectsRequest.newBuilder();

        String objectPrefix      = listRequest.getObjectPrefix();
        String objectToken      = listRequest.getObjectToken();
        String versionToken     = listRequest.getVersionToken();
        String delimiter        = listRequest.getDelimiter();
        // The request identifies the bucket by its full name.
        String keypoolId        = kpData.KeypoolFullName;

        if (objectPrefix != null  && !objectPrefix.isEmpty()) {
            reqBuilder.setPrefix(objectPrefix);
        }
        if (objectToken != null  && !objectToken.isEmpty()) {
            reqBuilder.setToken(objectToken);
        }
        if (versionToken != null  && !versionToken.isEmpty()) {
            reqBuilder.setVersionToken(versionToken);
        }
        if (delimiter != null  && !delimiter.isEmpty()) {
            reqBuilder.setDelimiter(delimiter);
        }
        if (keypoolId != null && !keypoolId.isEmpty()) {
            reqBuilder.setKeyPoolId(keypoolId);
        }
        if ((listRequest.getApiBaseRequest() != null) &&
           (listRequest.getApiBaseRequest().getUserContext() != null) &&
           (listRequest.getApiBaseRequest().getUserContext().getCredential() != null)) {
            reqBuilder.setCred(CredHelper.toGPB(listRequest.getApiBaseRequest().getUserContext().getCredential()));
        }

        reqBuilder.setMaxKeys(listRequest.getMaxEntriesToReturn());

        DirectoryRecords.DirectoryListObjectsRequest req = reqBuilder.build();
        DirectoryRecords.DirectoryListObjectsResponse gpbResponse = null;

        try {
            gpbResponse = directoryClient.listKpObjectVersions(req, kpData.CoS, kpData.KeypoolId, null);
        }
        catch (ObjectControllerException e) {
            if (e.getError() == ObjectControllerException.Error.ERROR_RPC_CLIENT_NO_RESPONSE) {
                // Server does not have the handler for ListVersions request type
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_KEYPOOL_OPERATION_NOT_SUPPORTED, "Server does not support listObjectVersions method");
            }
            _log.error("failed to list objects for keyPoolId {}, Exception {}", kpData.KeypoolId,
                    e.getError());
            // Any other directory error is mapped after logging its code.
            throw ObjectControllerExceptionHelper.mapException(e);
        }


        KeyPoolListVersionsResponse response = new KeyPoolListVersionsResponse();

        // Add versionList to the response
        if (gpbResponse.hasEntryList() && gpbResponse.getEntryList() != null) {
            KeyPoolListVersionsEntry entry = null;
            for (DirectoryRecords.KeyPoolListEntry gpbEntry : gpbResponse.getEntryList().getKpListEntryList()) {
                entry = new KeyPoolListVersionsEntry();
                entry.key       = gpbEntry.getObjectName();
                entry.versionId = gpbEntry.getObjectId();
                entry.eTag      = gpbEntry.getETag();
                entry.lastModified = new Date(gpbEntry.getLastModified());
                entry.size      = gpbEntry.getSize();
                entry.sizeOnDevice = gpbEntry.getSizeOnDevice();
                entry.isDeleteMarker = gpbEntry.getIsDeleteMarker();
                entry.ownerId   = gpbEntry.getOwner();
                entry.isLatest  = gpbEntry.getIsLatest();
                response.getVersionList().add(entry);
            }
        }
        else {
            _log.debug("listKpObjectVersions: gpbResponse had no version list");
        }

        // Add prefix groups (common delimited objectNames) to the response
        if (gpbResponse.hasPrefixGroupMap() && gpbResponse.getPrefixGroupMap() != null) {
            for (DirectoryRecords.KeyPoolListEntryMapEntry entry : gpbResponse.getPrefixGroupMap().getMapEntryList()) {
                response.getPrefixGroups().add(entry.getKey());
            }
        }

        // Each token is copied only when the server returned it, so a missing one marks the end of
        // that dimension.
        if (gpbResponse.hasNextObjectToken()) {
            response.setNextObjectToken(gpbResponse.getNextObjectToken());
        }
        if (gpbResponse.hasNextVersionToken()) {
            response.setNextVersionIdToken(gpbResponse.getNextVersionToken());
        }
        // The response's keypool id is set from the server's object id field only when that field
        // is present.
        if (gpbResponse.hasObjectId()) {
            response.setKeypoolId(gpbResponse.getObjectId());
        }

        return response;
    }

    /**
     * Tries the server-side version listing and falls back to the table walk only when the server
     * reports the operation unsupported; other access errors are rethrown with their error code.
     */
    public KeyPoolListVersionsResponse listObjectVersions(
            KeyPoolListVersionsRequest listRequest, KeypoolData kpData)
            throws ObjectAccessException {
        _log.debug("listKeyPoolVersions for KP {}", kpData.KeypoolName);

        try {
            return listObjectVersionsFromServer(listRequest, kpData);
        }
        catch (ObjectAccessException e) {
            if (e.getError() == ObjectAccessException.Error.ERROR_KEYPOOL_OPERATION_NOT_SUPPORTED) { // fall back to legacy method
                _log.debug("Falling back to legacy listKeyPoolVersions for KP {}", kpData.KeypoolName);
                try {
                    return listObjectVersionsInternal(listRequest, kpData);
                }
                catch (ObjectControllerException e1) {
                    // Failures of the fallback are handed to the helper with the operation name
                    // for logging and conversion.
                    ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(
                            "listObjectVersions", e1);
                }
            }
            else {
                throw new ObjectAccessException(e.getError(), e);
            }
        }
        return null; // should never be reached
    }

    /**
     * Table-walk version listing over a single listKV page. With versioning OFF it reuses the
     * plain key listing. Otherwise, for each listed name it resolves the owner zone, fetches all
     * versions and appends them until the maximum is reached, setting the object and version
     * tokens for resumption. Example: maximum 5, object A with 3 versions and B with 4: A adds 3,
     * B would overflow, so B's first 2 are added and the tokens become B and B's second version
     * id.
     */
    public KeyPoolListVersionsResponse listObjectVersionsInternal(KeyPoolListVersionsRequest listRequest, KeypoolData kpData)
            throws ObjectControllerException {
        _log.debug("listObjectVersionsInternal for KP {}", kpData.KeypoolName);

        KeyPoolListVersionsResponse response = new KeyPoolListVersionsResponse();
        try {
            // fill in response objectId
            response.setKeypoolId(kpData.KeypoolId);

            // when versioning state is off, fall back to list object listing
            if (kpData.KeypoolVersioningState == VersioningStatus.OFF) {
                adaptListVersionsToListKeyPool(listRequest, response, kpData);
                return response;
            }
            String parentId = kpData.KeypoolId;

            // The object prefix may be null; createKPKey receives it as given.
            ListEntryIndexKey prefixKey = ListEntryIndexKey.createKPKey(parentId, listRequest.getObjectPrefix());

            SchemaKeyRecords.SchemaKey tokenKey = null;
            if (listRequest.getObjectToken() != null) {
                tokenKey = ListEntryIndexKey.createKPKey(parentId, listRequest.getObjectToken()).getSchemaKey();
            }

            // now that all parameters are ready, construct request to listKV in keypool table
            // Get the owner zone and scan the owner zone for the keypool table

            DirectoryListResult listResult = null;
            SchemaKeyRecords.SchemaKey schemaKey = prefixKey.getSchemaKey();
            int newMaxKeys = listRequest.getMaxEntriesToReturn();
            // An empty delimiter is treated as no delimiter.
            String delimiter = (listRequest.getDelimiter() == null || listRequest.getDelimiter().isEmpty()) ? null : listRequest.getDelimiter();
            
            // Same table choice as listObjectsInternal: keypool table alone, or keypool and
            // owner-history tables together when stale reads are ever allowed.
            if(!kpData.isStaleEverAllowed){
            	DirectoryRecords.DirectoryListKVRequest listKpReq = DirectoryRecordsHandler.constructListKVRequest(schemaKey, tokenKey, newMaxKeys, delimiter);
                listResult = directoryClient.listKV(listKpReq, kpData.CoS, false, kpData.OwnerZone);
            }
            else{                	
                // now that all parameters are ready, construct request to listKV in ownerHistory table
                SchemaKeyRecords.SchemaKey ownerHistorySchemaKey = convertToOwnerHistoryKey(schemaKey);
                SchemaKeyRecords.SchemaKey ownerHistoryTokenKey = convertToOwnerHistoryKey(tokenKey);
            	DirectoryRecords.DirectoryListKVRequest listOwnerHistoryReq = DirectoryRecordsHandler.constructListKVRequest(ownerHistorySchemaKey,
                 		ownerHistoryTokenKey, newMaxKeys, delimiter);   
            	// now that all parameters are ready, construct request to listKV in keypool table
            	DirectoryRecords.DirectoryListKVRequest listKpReq = DirectoryRecordsHandler.constructListKVRequest(schemaKey, tokenKey, newMaxKeys,
                        delimiter, kpData.isStaleAllowed);
            	listResult = directoryClient.listKeypoolAndOwnerHistory(listKpReq, listOwnerHistoryReq, kpData.CoS, kpData.OwnerZone, tempFailedZoneObserver);
            }
            
            
            // Common prefixes are added by name only; their members are not expanded into
            // versions.
            if (response.getPrefixGroups() != null && listResult.prefixGroups != null && !listResult.prefixGroups.isEmpty()) {
                for (DirectoryRecords.DirectoryKVEntry prefixGrp : listResult.prefixGroups.keySet()) {
                    response.getPrefixGroups().add(getAppToken(prefixGrp));
                }
            }

            int entriesReturned = 0;
            Iterator<DirectoryRecords.DirectoryKVEntry> it = listResult.entryList.iterator();
            while (it.hasNext()) {
                DirectoryRecords.DirectoryKVEntry entry = it.next();
                ListEntryIndexKey indexKey = ListEntryIndexKey.create(entry.getSchemaKey());
                String key = indexKey.getKey().getChild();
                ObjectInfo objectInfo = DataAccessLayer.getObjectInfo(kpData, key);
                // The row value supplies the owner zone when it was stored with the entry.
                DirectoryRecords.DirectoryTableListValueEntry valueEntry = DirectoryRecords.DirectoryTableListValueEntry.parseFrom(entry.getValue());
                // get owner zone.
                // if zone info is not obtained from keypool tablename, use the current zone as owner zone
                String objectOwnerZone = null;
                if (valueEntry.hasObjectOwnerZone()) {
                    objectOwnerZone = valueEntry.getObjectOwnerZone();
                    // check owner zone is temp failed.
                    // for non-RoLP case, no action, set objectOwnerZone as normal
                    if (kpData.isStaleEverAllowed) {
                        boolean isTempFailedZone = checkAndSetTempFailedZone(
                                RepGroupHelper.extractRepGroup(kpData.CoS),
                                objectOwnerZone,
                                kpData.isStaleAllowed);
                        if (isTempFailedZone) {
                            _log.debug("ownerZone {} temporarily failed, set ownerZone to local zone", objectOwnerZone);
                            objectOwnerZone = zoneScanner.getCurrentZone().toString();
                        }
                    }
                }
                else {
                    objectOwnerZone = zoneScanner.getCurrentZone().toString();
                }

                // check if zone failed
                if (directoryClient.zoneFailed(kpData.CoS, objectOwnerZone)) {
                    objectOwnerZone = directoryClient.getObjectEntryOwner(kpData.CoS, objectInfo.getId(), objectOwnerZone);
                    Preconditions.checkNotNull(objectOwnerZone);
                }
                objectInfo.setObjectOwnerZone(objectOwnerZone);

                List<KeyPoolListVersionsEntry> versionResult = listVersions(objectInfo, kpData, key, kpData.KeypoolVersioningState);
                // If version num token is not empty and object num token is not empty, get index of last read versionId from result list
                if (StringUtils.isNotEmpty(listRequest.getObjectToken()) && StringUtils.isNotEmpty(listRequest.getVersionToken()) && key.equals(listRequest.getObjectToken())) {
                    int index = 0;
                    ListIterator<KeyPoolListVersionsEntry> itr = versionResult.listIterator();
                    while(itr.hasNext()) {
                        KeyPoolListVersionsEntry versionEntry = itr.next();
                        if (listRequest.getVersionToken().compareTo(versionEntry.versionId) > 0) {
                            break;
                        }
                        index++;
                    }
                    // skip the versions already returned
                    versionResult = versionResult.subList(index, versionResult.size());
                }
                //add to repsonse, stop if max entries is reached
                if (entriesReturned + versionResult.size() > listRequest.getMaxEntriesToReturn()) {
                    // Adding only required number of elements from versionList
                    int remainingNum = listRequest.getMaxEntriesToReturn() - entriesReturned;
                    response.getVersionList().addAll(versionResult.subList(0, remainingNum));
                    response.setNextObjectToken(key);
                    // The last version returned becomes the version token so the next call resumes
                    // inside the same object.
                    response.setNextVersionIdToken(versionResult.get(remainingNum - 1).versionId);
                    return response;
                }
                else {
                    response.getVersionList().addAll(versionResult);
                    entriesReturned += versionResult.size();
                }
                // An exact fill names the next listed object as the token with no version token;
                // if the page has no further row, no token is set.
                if (entriesReturned == listRequest.getMaxEntriesToReturn()) {
                    // set the nextObjectToken from the following entry
                    if (it.hasNext()) {
                        DirectoryRecords.DirectoryKVEntry nextEntry = it.next();
                        String nextKey = ListEntryIndexKey.create(nextEntry.getSchemaKey()).getKey().getChild();
                        response.setNextObjectToken(nextKey);
                    }
                    return response;
                }
            }

            // all entries consumed, take the nextObjectToken from the list result
            String nextObjectToken = getAppToken(listResult);
            if (nextObjectToken != null) {
                response.setNextObjectToken(nextObjectToken);
            }
            return response;
        }
        catch (ObjectAccessException e) {
            // Access denied keeps its meaning; other access errors become internal errors with the
            // same message.
            if (e.getError() == ObjectAccessException.Error.ERROR_ACCESS_DENIED) {
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_ACCESS_DENIED, "{}", e.getMessage());
            } else {
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, "{}", e.getMessage());
            }
        }
        catch (InvalidProtocolBufferException e) {
            _log.error("failed to parse DirectoryTableListValueEntry");
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, "failed to parse DirectoryTableListValueEntry");
        }
    }
    
    /**
     * Sends one ObjectQuery with version listing enabled to the object's owner zone and converts
     * each version entry. A missing or expired object yields an empty list, as does a deleted
     * object when versioning is OFF. The first entry returned is flagged latest.
     */
    private List<KeyPoolListVersionsEntry> listVersions(ObjectInfo objectInfo, KeypoolData kpData, String key, VersioningStatus versioningStatus) throws ObjectControllerException {
        // fetch the object info
        List<KeyPoolListVersionsEntry> result = new LinkedList<KeyPoolListVersionsEntry>();

        DirectoryRecords.ObjectParams objectParams = DirectoryRecordsHandler.constructObjectParams(kpData.KeypoolFullName, objectInfo.getKeyName(),
                objectInfo.getObjectOwnerZone());
        List<String> objectIds = DirectoryRecordsHandler.constructObjectIdStringList(objectInfo.getId());
        List<DirectoryRecords.ObjectId> objectVersionIds = DirectoryRecordsHandler.constructObjectIdList(DirectoryRecordsHandler.constructObjectId(objectInfo
                                .getId(), null, objectInfo.getKeyName()));
        DirectoryRecords.ObjectQueryRequest.Builder reqBuilder = DirectoryRecordsHandler.constructObjectQueryRequestBuilder(objectIds, objectVersionIds, false, _emptyKeySet, false,
                _emptyKeySet, false, _emptyKeySet, false, _emptyRangeList, null, false, null, objectInfo.getFileAccessMode(),
                objectInfo.getPrevFileAccessMode(), objectInfo.getFileAccessStartVersion(),
                objectInfo.getFileAccessEndVersion(), true, objectParams, false, false);
        reqBuilder.setGetVersions(true);

        URI directoryId = directoryClient.getDirectoryId(objectInfo.getCoS(), objectInfo.getId());
        DirectoryRecords.ObjectQueryResponse resp = directoryClient.queryObject(reqBuilder.build(), directoryId, objectInfo.getCoS(), objectInfo.getObjectOwnerZone());
        
        DirectoryRecords.ObjectQueryEntry entry;
        try {
            entry = FileOperationsHelper.getObjectQueryEntry(resp, objectInfo.getId(), null);
        }
        catch (ObjectControllerException ex) {
            // A missing or expired object is not an error here; the object simply contributes no
            // versions.
            if (ex.getError() == ObjectControllerException.Error.ERROR_OBJECT_NOT_FOUND || ex.getError() == ObjectControllerException.Error.ERROR_OBJECT_EXPIRED) {
                return result;
            }
            
            throw ex;
        }
       
        DirectoryRecords.GetObjectVersionsResult versionsResult = entry.getVersionsResult();

        // If versioning state is off and the object is deleted, do not add any versions to result list
        if (!(versioningStatus == VersioningStatus.OFF && versionsResult.getIsDeleted())) {
            boolean isFirst = true;
            for (DirectoryRecords.GetObjectVersionsResultEntry versionEntry : versionsResult.getEntriesList()) {
                KeyPoolListVersionsEntry e = new KeyPoolListVersionsEntry();

                if (versionEntry.hasETag()) {
                    e.eTag      = versionEntry.getETag();
                }

                e.key           = key;
                e.isDeleteMarker     = versionEntry.getIsDeleteMarker();

                if (versionEntry.hasVersionId()){
                    e.versionId = versionEntry.getVersionId();
                }
                // Entries without a version id are reported with the literal version id "null".
                if (e.versionId == null) {
                    e.versionId = "null";
                }
                e.isLatest = isFirst;
                isFirst = false;

                e.lastModified = new DateTime(versionEntry.getLastModified()).toDate();
                if (versionEntry.hasOwnerId()){
                    e.ownerId       = versionEntry.getOwnerId();
                }
                e.size          = versionEntry.getSize();
                e.sizeOnDevice  = versionEntry.getSizeOnDevice();
                result.add(e);
            }
        }
        
        return result;
    }

    /**
     * Reports whether a zone should be treated as temporarily failed; this is only possible when
     * stale reads are allowed. A zone already in the temp-failed table returns true; otherwise, if
     * the failure detector reports it, the zone is recorded and true is returned. A failure to
     * record it logs and returns false.
     */
    private boolean checkAndSetTempFailedZone(String rgId, String zoneId, boolean isStaleAllowed)
            throws ObjectControllerException {
        _log.debug("checkAndSetTempFailedZone, {} {} {}", rgId, zoneId, isStaleAllowed);

        if (!isStaleAllowed) {
            return false;
        }
        
        if (tempFailedZoneClient.isTempFailedZone(rgId, zoneId)) {
            _log.debug("{} is temp failed zone, rg {}", zoneId, rgId);
            return true;
        }
     
        // zone is not in tempFailedZone Table
        // check to see if we need to add zone to temp failed zone table
        if (tempFailureDetectorHelper.isFailedZone(URI.create(zoneId))) {
            try {
                tempFailedZoneClient.setTempFailedZone(rgId, zoneId);
                _log.info("successfully set temp failed zone {}, rg {}", zoneId, rgId);
                return true;
            } catch (Exception e) {
                _log.error("failed to setTempFailedZone, rgId {}, zoneId {}, ", rgId, zoneId, e);
                return false;
            }
        }
        
        return false;
     
    }

    /**
     * Probes whether any visible object exists under a prefix, listing 1000 rows per page with a
     * short-circuit count of 1 and stopping at the first entry. Pages continue while a token is
     * returned, so a prefix holding 2500 delete markers takes three pages before answering false.
     */
    public boolean entriesExist(KeypoolData keyPoolData, String prefix) throws ObjectAccessException {

        String token = null;
        List<KeyPoolListEntry> entryList = new ArrayList<KeyPoolListEntry>();

        // only check for at least one entry in the result for the prefix
        do {
            // No delimiter, no prefix map and no credential are passed, so groups are not formed
            // and the listing runs without user credentials.
            token = listObjects(keyPoolData.KeypoolFullName, keyPoolData.KeypoolId, prefix,
                    token, 1000, null, entryList, null, keyPoolData, null, 1);

            if (!entryList.isEmpty()) {
                _log.debug("contains at least 1 entry - kp: {} prefix: {}", keyPoolData.KeypoolFullName, prefix);
                return true;
            } else {
                entryList.clear();
            }

        } while (token != null);

        _log.debug("no entries found - kp: {} prefix: {}", keyPoolData.KeypoolFullName, prefix);
        return false;
    }

    /**
     * Reads one page of the bucket's root directory starting at the token, then filters and groups
     * its entries locally by prefix and delimiter. Because filtering happens after reading up to
     * the maximum, a page can yield fewer entries than requested. The returned directory response
     * carries the token for the next page.
     */
    public FileSystemAccessCommonStructure.ListDirectoryResponse listFileSystemKeys(KeypoolData kpData, KeyPoolListRequest listRequest,
            List<KeyPoolListEntry> entryList, SortedMap<String, List<String>> prefixGroupMap) throws ObjectAccessException {
        try {
            String token = null;
            if (listRequest.getToken() != null && !listRequest.getToken().isEmpty()) {
                token = listRequest.getToken();
            }

            DirectoryReadRequest listrootReq = new DirectoryReadRequest(
                    listRequest.getApiBaseRequest(), "", token, listRequest.getMaxKeysToReturn(),
                    true, listRequest.shouldExcludeDirectory());

            FileSystemAccessCommonStructure.ListDirectoryResponse listrootResp = this._fileSystemAccessLayer.listDirectory(kpData, listrootReq);

            // A local map is created when the caller passes none, so grouping can run
            // unconditionally.
            if (prefixGroupMap == null) {
                prefixGroupMap = new TreeMap<String, List<String>>();
            }

            getMetadataForFileSystemEntryList(listrootResp.directoryEntryList, kpData, 0, listRequest.getObjectPrefix(), entryList,
                    listRequest.getDelimiter(), prefixGroupMap);

            return listrootResp;

        }
        catch (ObjectControllerException e) {
            // Directory and IO failures are both reported as internal errors naming the bucket id.
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, e, "failed to list file system for bucket %s", kpData.KeypoolId);
        }
        catch (IOException e) {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, e, "failed to list file system for bucket %s", kpData.KeypoolId);
        }
    }

    public KeyPoolListResponse listKeyPoolFileSystem(KeyPoolListRequest listRequest, KeypoolData kpData) throws ObjectAccessException {
        // A null request is rejected before any work is done.
        ArgValidator.checkArgument(listRequest != null, "listRequest");

        KeyPoolListResponse response = new KeyPoolListResponse();
        response.setKeypoolId(kpData.KeypoolId);
        SortedMap<String, List<String>> prefixGroupMap = new TreeMap<String, List<String>>();
        String nextToken = null;

        // Nothing is listed when the maximum is 0 or below, leaving a null token.
        if (listRequest.getMaxKeysToReturn() > 0) {
            FileSystemAccessCommonStructure.ListDirectoryResponse resp = listFileSystemKeys(kpData, listRequest, response.getObjectList(), prefixGroupMap);
            nextToken = resp.token;
        }
        response.setNextToken(nextToken);
        // Group names come out in sorted order from the TreeMap; their member names are not
        // returned.
        for (Map.Entry<String, List<String>> entry : prefixGroupMap.entrySet()) {
            response.getPrefixGroups().add(entry.getKey());
        }

        return response;

    }

    /**
     * Routes file-system-only buckets to the directory-based listing and all others to object
     * listing; the bucket data is returned unchanged beside the response.
     */
    public Pair<KeypoolData, KeyPoolListResponse> listKeyPool(KeyPoolListRequest listRequest, KeypoolData kpData) throws ObjectAccessException {
        KeyPoolUtils utils = _keyPoolUtils;
        if (KeyPoolUtils.supportFileSystemOnly(kpData)) {
            return new Pair<KeypoolData, KeyPoolListResponse>(kpData, listKeyPoolFileSystem(listRequest, kpData));
        }
        else {
            return new Pair<KeypoolData, KeyPoolListResponse>(kpData, listKeyPoolObjects(listRequest, kpData));
        }
    }

    /**
     * Filters directory entries by prefix and splits them into plain entries and pseudo-directory
     * groups. Every entry has its metadata fetched first, and null results are skipped. Example
     * with prefix "a/" and delimiter "/": "a/x.txt" has no more delimiters than the prefix and is
     * listed; "a/b/c.txt" groups under "a/b/"; "a/b/c/d.txt" gives "a/b/c/", which has 3
     * delimiters against 2 allowed, so it is cut after the second one to "a/b/".
     */
    private void getMetadataForFileSystemEntryList(List<FileSystemAccessCommonStructure.DirectoryEntry> listResult, KeypoolData kpData,
            int shortCircuitKeyCount, String prefix, List<KeyPoolListEntry> entryList, String delimiter,
            SortedMap<String, List<String>> prefixGroupMap) throws IOException, ObjectAccessException, ObjectControllerException {
        Boolean validPrefix = false;

        if (prefix != null && !prefix.isEmpty()) {
            validPrefix = true;
        }
        else {
            validPrefix = false;
        }
        for (FileSystemAccessCommonStructure.DirectoryEntry entry : listResult) {
            KeyPoolListEntry item = new KeyPoolListEntry();
            item.objectName = entry.filename;
            item.objectId = entry.oid;
            item.zone = entry.zone;
            // Metadata is fetched before the prefix test, so entries outside the prefix are read
            // too.
            item = populateListEntry(kpData, item, entry.zone);
            if (item == null) {
                continue;
            }
            else {
                // An empty prefix matches every name.
                if (prefix != null && !entry.filename.startsWith(prefix)) {
                    continue;
                }
            }

            // prefix is not given or prefix is given and object matches prefix
            if (delimiter != null && validPrefix && testForDelimiter(delimiter, entry.filename)
                    && doesContainMoreDelimiters(delimiter, prefix, entry.filename)) {

                String pseudoSubDir = getPseudoDir(delimiter, entry.filename);

                Integer prefixDelimCount = getDelimiterCount(delimiter, prefix);
                Integer subDirDelimCount = getDelimiterCount(delimiter, pseudoSubDir);
                if (subDirDelimCount > (prefixDelimCount + 1)) {
                    Integer occur = nthOccurrence(pseudoSubDir, delimiter, prefixDelimCount);
                    pseudoSubDir = pseudoSubDir.substring(0, (occur + 1));
                }

                // A name whose only delimiter is its first character, e.g. "/x", has no pseudo
                // directory and is skipped, appearing neither as an entry nor as a group.
                if (pseudoSubDir == null || pseudoSubDir.isEmpty()) {
                    continue;
                }
                // delimiter present in object and more than one delimiter in object name
                if (prefixGroupMap.containsKey(pseudoSubDir)) {
                    prefixGroupMap.get(pseudoSubDir).add(entry.filename);
                }
                else {
                    ArrayList<String> tmpList = new ArrayList<String>();
                    tmpList.add(entry.filename);
                    prefixGroupMap.put(pseudoSubDir, tmpList);
                }
            }
            else if (delimiter != null && !validPrefix && testForDelimiter(delimiter, entry.filename)) {
                // delimiter is given but no prefix is given and delimiter is present in the object
                // First get string till the first delimiter in the object
                String pseudoSubDir = getPseudoDir(delimiter, entry.filename);
                // Without a prefix the group is cut after the first delimiter, e.g. "a/b/c.txt"
                // gives pseudo directory "a/b/", which becomes "a/".
                Integer prefixDelimCount = 0;
                Integer subDirDelimCount = getDelimiterCount(delimiter, pseudoSubDir);
                if (subDirDelimCount > (prefixDelimCount + 1)) {
                    Integer occur = nthOccurrence(pseudoSubDir, delimiter, prefixDelimCount);
                    pseudoSubDir = pseudoSubDir.substring(0, (occur + 1));
                }

                if (pseudoSubDir == null || pseudoSubDir.isEmpty()) {
                    continue;
                }

                if (prefixGroupMap.containsKey(pseudoSubDir)) {
                    prefixGroupMap.get(pseudoSubDir).add(entry.filename);
                }
                else {
                    ArrayList<String> tmpList = new ArrayList<String>();
                    tmpList.add(entry.filename);
                    prefixGroupMap.put(pseudoSubDir, tmpList);
                }
            }
            else {
                entryList.add(item);
            }

            // The caller passes 0, which disables this cap.
            if (shortCircuitKeyCount > 0 && entryList.size() >= shortCircuitKeyCount) {
                // false positives.. possible but ensures maxKey is not exceeded
                break;
            }
        }
        return;
    }

    /**
     *
     * Check if given string (in) contains the delimiter
     *
     * @param delimiter string to check
     * @param in string to check
     * @return true if the delimiter is in string otherwise false
     */
    private boolean testForDelimiter(String delimiter, String in) {

        // Null or empty inputs count as not containing the delimiter.
        if (delimiter == null || delimiter.isEmpty()) {
            return false;
        }
        if (in == null || in.isEmpty()) {
            return false;
        }

        if (in.contains(delimiter)) {
            return true;
        }

        return false;
    }

    /**
     *
     * Fetch the pseudo directory from the objectName
     *
     * @param delimiter
     * @param in string
     * @return string till the last delimiter
     */
    private String getPseudoDir(String delimiter, String in) {

        if (delimiter == null || delimiter.isEmpty()) {
            return null;
        }
        if (in == null || in.isEmpty()) {
            return null;
        }
        String pDir = null;

        // The result includes a trailing delimiter, e.g. "a/b/c" gives "a/b/"; a delimiter found
        // only at position 0, or not at all, gives null.
        int index1 = in.lastIndexOf(delimiter);
        if (index1 <= 0) {
            return null;
        }
        pDir = in.substring(0, index1);
        // The delimiter is appended only when missing, so "a//b" yields "a/" rather than "a//".
        if (!pDir.endsWith(delimiter)) {
            pDir += delimiter;
        }
        return pDir;
    }

    /**
     *
     * Checks if an objectName contains the delimiter more times than the prefix
     *
     * @param delimiter string to check
     * @param prefix string to check
     * @param in string to check
     * @return true if in starts with prefix and contains the delimiter more times than prefix, otherwise false
     */
    private static boolean doesContainMoreDelimiters(String delimiter, String prefix, String in) {
        // Callers pass only a non-empty prefix, which startsWith needs.
        if (delimiter == null || delimiter.isEmpty()) {
            return false;
        }
        if (in == null || in.isEmpty()) {
            return false;
        }

        if (!in.startsWith(prefix)) {
            return false;
        }

        if (delimiter == null || delimiter.isEmpty()) {
            delimiter = "/"; // default
        }

        // Pattern.quote makes the delimiter match literally, so "." or "|" are not read as regex
        // syntax.
        Pattern p = Pattern.compile(Pattern.quote(delimiter));
        Matcher m = p.matcher(prefix);
        int prefixCount = 0;
        int inCount = 0;

        while (m.find()) {
            prefixCount++;
        }

        m = p.matcher(in);

        while (m.find()) {
            inCount++;
        }

        if (inCount > prefixCount) {
            return true;
        }

        return false;
    }

    /**
     * Returns the index of the given zero-based occurrence, or -1 if there are fewer; e.g.
     * "a/b/c/" with "/" and occurrence 1 returns 3. Searching from pos + 1 lets overlapping
     * matches of multi-character patterns count.
     */
    private int nthOccurrence(String str, String pattern, int occurrence) {
        int pos = str.indexOf(pattern, 0);
        while (occurrence-- > 0 && pos != -1)
            pos = str.indexOf(pattern, pos + 1);
        return pos;
    }

    /**
     * Counts non-overlapping literal matches, e.g. 2 for "a/b/"; null or empty inputs return -1.
     */
    private Integer getDelimiterCount(String delimiter, String in) {
        if (delimiter == null || delimiter.isEmpty()) {
            return -1;
        }
        if (in == null || in.isEmpty()) {
            return -1;
        }

        Pattern p = Pattern.compile(Pattern.quote(delimiter));
        int prefixCount = 0;
        int inCount = 0;

        Matcher m = p.matcher(in);

        while (m.find()) {
            inCount++;
        }

        return inCount;
    }
}
