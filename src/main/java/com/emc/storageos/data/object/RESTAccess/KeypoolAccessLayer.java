package com.emc.storageos.data.object.RESTAccess;

import com.emc.storageos.api.service.impl.resource.ArgValidator;
import com.emc.storageos.data.api.service.impl.resource.ApiUserContext;
import com.emc.storageos.data.api.service.impl.resource.utils.KeyPoolDataProvider;
import com.emc.storageos.data.keypool.KeypoolOperations;
import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemAccessCommonStructure;
import com.emc.storageos.data.object.HeadMetaData.HeadMetaDataHelper;
import com.emc.storageos.data.object.dataAccess.KeyPoolAclChecker;
import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryclient.BucketClient;
import com.emc.storageos.data.object.directoryclient.DirectoryClientBase;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerExceptionHelper;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket;
import com.emc.storageos.data.object.request.KeyPoolListEntry;
import com.emc.storageos.data.object.request.KeyPoolListRequest;
import com.emc.storageos.data.object.request.KeyPoolListResponse;
import com.emc.storageos.data.object.request.KeyPoolListVersionsRequest;
import com.emc.storageos.data.object.request.KeyPoolListVersionsResponse;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.ObjectQuery;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.UpgradeHelper;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.HeadMetaData.HeadMetaDataRecord;
import com.emc.storageos.objcontrol.object.shared.HeadType;
import com.emc.storageos.objcontrol.object.shared.VersioningStatus;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.cors.KeypoolCorsConfig;
import com.emc.storageos.objcontrol.object.shared.keypool.KeyPoolExceptionTranslator;
import com.emc.storageos.objcontrol.object.shared.keypool.KeyPoolHelper;
import com.emc.storageos.objcontrol.object.shared.keypool.KeyPoolInfoEx;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;
import com.emc.storageos.objcontrol.object.shared.policy.KeypoolExpirationPolicy;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Thin layer over keypool storage. Reads and writes of keypool data go to KeypoolOperations,
 * KeyPoolDataProvider and BucketClient, and listing goes to ObjectListingHelper. Bucket-level
 * calls address a keypool by the URI from KeyPoolHelper.generateKeyPoolUid(namespace, name), so
 * namespace and name together select the target. ObjectControllerException from the bucket client
 * is passed to a helper that turns it into ObjectAccessException.
 */
public class KeypoolAccessLayer {

    private static final ViprLogger _log = ViprLoggerFactory.getLogger(KeypoolAccessLayer.class);

    @Autowired
    private KeypoolOperations keypoolOperations;

    @Autowired
    private KeyPoolHelper _keyPoolHelper;
    
    @Autowired
    private BucketClient bucketClient;

    @Autowired
    private KeyPoolDataProvider kpDataProvider;

    /**
     * Optional bean, so this field may be null. waitForCacheRefresh checks for null before use.
     */
    @Autowired(required = false)
    private UpgradeHelper upgradeHelper;
    
    @Autowired
    private ObjectListingHelper objectListingHelper;

    private @Value("#{objectProperties['object.ParallelRequestsForListKeys']}") int _parallelRequestsForListKeys = 8;

    public KeypoolData validateKeypoolAndGetKpData(String nameSpace, String keyPoolName,
            ApiUserContext userContext, KeyPoolAclChecker.KeyPoolOperation operation, boolean getKeypoolFromDb, boolean doLicenseCheck) throws ObjectAccessException {
        return kpDataProvider.validateKeypoolAndGetKpData(nameSpace, keyPoolName, userContext, operation);
    }
    
    public KeypoolData getKpDataWithoutHiddenCheck(String nameSpace, String keyPoolName, boolean getKeypoolFromDb) throws ObjectAccessException {
        return kpDataProvider.getKpDataWithoutHiddenCheck(nameSpace, keyPoolName, getKeypoolFromDb);
    }
    
    public KeypoolData validateKeypoolAndGetKpData(String nameSpace, String keyPoolName,
            ApiUserContext userContext, KeyPoolAclChecker.KeyPoolOperation operation) throws ObjectAccessException {
        return kpDataProvider.validateKeypoolAndGetKpData(nameSpace, keyPoolName, userContext, operation);
    }

    /**
     * Create a key pool in the given namespace with the given name, OBJECT COS id, and replication group id.
     *
     * @param namespace Namespace name
     * @param tenantId ObjectStore or tenant id - should match the namespace.
     * @param keyPoolName Keypool name
     * @param desiredObjectCos Pool that will store the actual data.
     * @param desiredRepGroup Replication group that will store the repository (meta) data.
     * @param acl ACL to set on the keypool, optional - may be null
     * @param userContext
     * @param enableVersioning Flag to enable versioning on the keypool
     * @param headType type of head metadata ( s3, atmos, swift)
     * @param metadata Metadata to set on the keypool, optional - may be null
     * @return New keypool information.
     * @throws ObjectAccessException If operation cannot be performed.
     */
    public KeyPoolInfoEx createKeyPool(
            String namespace,
            URI tenantId,
            String keyPoolName,
            URI desiredObjectCos,
            URI desiredRepGroup,
            Acl acl,
            ApiUserContext userContext,
            boolean enableVersioning,
            Map<String, String> metadata,
            HeadType headType,
            boolean fileSystemAccessEnabled,
            boolean isStaleAllowed,
            Optional<Long> retentionPeriod) throws ObjectAccessException {
        // Same as the fuller overload, with null for both blockSizeInGB and notificationSizeInGB.
        return createKeyPool(namespace, tenantId, keyPoolName, desiredObjectCos, desiredRepGroup, acl, userContext, enableVersioning,
                metadata, headType, fileSystemAccessEnabled, isStaleAllowed, retentionPeriod, null, null);
    } 
    

    public KeypoolData validateKeypoolAndGetKpData(String nameSpace, String keyPoolName,
    		ApiUserContext userContext, KeyPoolAclChecker.KeyPoolOperation operation, boolean fromCache) throws ObjectAccessException {
        return kpDataProvider.validateKeypoolAndGetKpData(nameSpace, keyPoolName, userContext, operation, fromCache);
    }
    
    public KeyPoolInfoEx createKeyPool(
            String namespace,
            URI tenantId,
            String keyPoolName,
            URI desiredObjectCos,
            URI desiredRepGroup,
            Acl acl,
            ApiUserContext userContext,
            boolean enableVersioning,
            Map<String, String> metadata,
            HeadType headType,
            boolean fileSystemAccessEnabled,
            boolean isStaleAllowed,
            Optional<Long> retentionPeriod,
            Long blockSizeInGB, 
            Long notificationSizeInGB) throws ObjectAccessException {
        // The head type is mapped through HeadType.getDefaultObjectApiForHead before storage, so
        // the stored API type can differ from the headType passed in.
        return keypoolOperations.createKeyPool(namespace, keyPoolName, desiredObjectCos, desiredRepGroup, 
                acl, userContext, enableVersioning, metadata, HeadType.getDefaultObjectApiForHead(headType), fileSystemAccessEnabled, 
                isStaleAllowed, retentionPeriod, blockSizeInGB, notificationSizeInGB, "", null);
    }

    public KeyPoolInfoEx createKeyPool(
            String namespace,
            URI tenantId,
            String keyPoolName,
            URI desiredObjectCos,
            URI desiredRepGroup,
            Acl acl,
            ApiUserContext userContext,
            boolean enableVersioning,
            Map<String, String> metadata,
            HeadType headType,
            boolean fileSystemAccessEnabled,
            boolean isStaleAllowed,
            Optional<Long> retentionPeriod,
            Long blockSizeInGB, 
            Long notificationSizeInGB, 
            String isEncryptionEnabled) throws ObjectAccessException {
        return keypoolOperations.createKeyPool(namespace, keyPoolName, desiredObjectCos, desiredRepGroup,
                acl, userContext, enableVersioning, metadata, HeadType.getDefaultObjectApiForHead(headType), fileSystemAccessEnabled, 
                isStaleAllowed, retentionPeriod, blockSizeInGB, notificationSizeInGB, isEncryptionEnabled, null);
    }
    
    
    /**
     * This overload routes to the KeypoolOperations variant that carries the metadata-search flag
     * and secondary indexes. The other createKeyPool overloads reach a different variant.
     */
    public KeyPoolInfoEx createKeyPool(
            String namespace,
            URI tenantId,
            String keyPoolName,
            URI desiredObjectCos,
            URI desiredRepGroup,
            Acl acl,
            ApiUserContext userContext,
            boolean enableVersioning,
            Map<String, String> metadata,
            HeadType headType,
            boolean fileSystemAccessEnabled,
            boolean isStaleAllowed,
            Optional<Long> retentionPeriod,
            Long blockSizeInGB, 
            Long notificationSizeInGB,
            boolean isMetadataSearchEnabled,
            Bucket.SecondaryIndexList secondaryIndexes, 
            String isSSEEnabled) throws ObjectAccessException {
        return keypoolOperations.createKeyPool(namespace, keyPoolName, desiredObjectCos, desiredRepGroup,
                acl, userContext, enableVersioning, metadata, HeadType.getDefaultObjectApiForHead(headType), fileSystemAccessEnabled, 
                isStaleAllowed, retentionPeriod, blockSizeInGB, notificationSizeInGB, isMetadataSearchEnabled, secondaryIndexes, isSSEEnabled);
    }

    public KeyPoolListResponse listKeyPoolObjects(KeyPoolListRequest listRequest)
            throws ObjectAccessException {
        // Rejects a null request before it is dereferenced for tenant, keypool and user context.
        ArgValidator.checkArgument(listRequest != null, "listRequest", new Object[0]);
        KeypoolData kpData = validateKeypoolAndGetKpData(listRequest.getTenantName(),
                listRequest.getKeypoolId(), listRequest.getApiBaseRequest().getUserContext(),
                KeyPoolAclChecker.KeyPoolOperation.LIST_KEYS);
        return objectListingHelper.listKeyPoolObjects(listRequest, kpData);
    }

    public String listKeys(String keyPoolName, String keyPoolId,
            String keyPrefix, String token, int maxKeys,
            Credential credential, List<KeyPoolListEntry> entryList, KeypoolData kpData) throws ObjectAccessException {
        // Short form with no delimiter and no prefix grouping. shortCircuitKeyCount 0 is not
        // positive, so the listing is not cut short and is bounded only by maxKeys.
        return listKeys(keyPoolName, keyPoolId, keyPrefix, token, maxKeys, null, entryList, null, kpData, credential, 0);
    }

    /**
     * List the keys in the keypool beginning with the given prefix.
     * 
     * @param keypoolName Key pool name.
     * @param keyPrefix Key prefix - pattern to match.
     * @param token Token, may be null.
     * @param maxKeys The maximum number of keys to include in the result.
     * @param entryList List of key entries to fill in.
     * @param kpData
     * @param credential user credentials.
     * @param shortCircuitKeyCount If positive, stop listing after we have found this many keys.
     * @return Token for the next invocation, if more keys are available.
     * @throws ObjectAccessException If operation cannot be performed.
     */
    public String listKeys(String keypoolName, String keyPoolId, 
            String keyPrefix, 
            String token,
            int maxKeys, String delimiter,
            List<KeyPoolListEntry> entryList, SortedMap<String, List<KeyPoolListEntry>> prefixGroupMap, KeypoolData kpData,
            Credential credential, int shortCircuitKeyCount) throws ObjectAccessException {
        _log.debug("ListKeys for KP {} Prefix {} token {}", keypoolName, keyPrefix, token);
        // The listing is keyed by kpData.KeypoolFullName. The keypoolName argument only appears in
        // the debug log, so the two must refer to the same keypool.
        return objectListingHelper.listObjects(kpData.KeypoolFullName, keyPoolId, keyPrefix, token, maxKeys,
                delimiter, entryList, prefixGroupMap, kpData, credential, shortCircuitKeyCount);
    }
    
    public ObjectQueryResult queryObjects(KeypoolData kpData, String token,
            int maxObjects, List<ObjectQuery.QueryMd> queryMds,
            List<ObjectQuery.ObjectQueryFilter> filterConditions)
            throws ObjectAccessException {
        return objectListingHelper.queryObjects(kpData, token, maxObjects, queryMds, filterConditions);
    }
       
    public ObjectQueryResult queryObjects(KeypoolData kpData,
            SchemaKeyRecords.SchemaKey token, int maxObjects, List<ObjectQuery.QueryMd> queryMds,
            SchemaKeyRecords.SecondaryIndexMetadataType mdType, String mdKey, DirectoryClientBase.CompareOp op,
            SchemaKeyRecords.SecondaryIndexValueType valueType, String value, boolean excludeOldVersions)
            throws ObjectAccessException {
        return objectListingHelper.queryObjects(kpData, token, maxObjects, queryMds, 
                mdType, mdKey, op, valueType, value, excludeOldVersions);
    }
    
    public void getMetadataByObjectQuery(
			List<DirectoryRecords.DirectoryKVEntry> listResult,
			KeypoolData kpData,
			List<ObjectQuery.QueryMd> queryMds,
			int shortCircuitKeyCount,
			List<ObjectQuery.ObjectQueryFilter> filterConditions,
			List<ObjectQueryResult.ObjectQueryEntry> objQueryEntryList) throws IOException,
			ObjectAccessException, ObjectControllerException {
    	objectListingHelper.getMetadataByObjectQuery(listResult, kpData, queryMds, shortCircuitKeyCount,
    			filterConditions, objQueryEntryList);
	}

    /**
     * Delete the key pool with the given name.
     * 
     * @param namespace name
     * @param keypoolName
     * @param userContext
     * @throws ObjectAccessException If operation cannot be performed.
     */
    public String deleteKeyPool(String namespace, String keypoolName, ApiUserContext userContext) throws ObjectAccessException {
        return keypoolOperations.deleteKeyPool(namespace, keypoolName, userContext);
    }

    /**
     * Get key pools associated with a namespace.
     * 
     * @param namespace Namespace name
     * @param apiType
     * @param marker This marker is key pool name to start the listing from.
     * @param prefix
     * @param limit The maximum number of key pools to include in the result.
     * @param apiUserContext The APIs user context
     * @return New Pair<nextMarker, key pool list>
     * @throws ObjectAccessException If operation cannot be performed.
     */
    public Pair<String, List<KeyPoolInfoEx>> getKeyPools(String namespace, HeadType apiType, String marker, String prefix,
            int limit, ApiUserContext apiUserContext) throws ObjectAccessException {
        return keypoolOperations.getKeyPools(namespace, apiType, marker, prefix, limit, apiUserContext);
    }

    /**
     * No user context is passed, so no per-user check happens in this method.
     */
    public void changeKeypoolOwner(String namespaceName, String kpName, String owner) throws ObjectAccessException {
        keypoolOperations.changeKeypoolOwner(namespaceName, kpName, owner);
    }

    /**
     * Update the isStaleAllowed setting of a key pool.
     * 
     * @param namespace name
     * @param kpName
     * @param isStaleAllowed Boolean.
     * @param userContext
     * @throws ObjectAccessException If operation cannot be performed.
     */
    public void updateKeyPoolIsStaleAllowed(String namespace, String kpName, boolean isStaleAllowed, ApiUserContext userContext)
            throws ObjectAccessException {
        keypoolOperations.updateKeyPoolIsStaleAllowed(namespace, kpName, isStaleAllowed, userContext);
    }
    
    /**
     * Update the isMetadataSearchEnabled setting of a key pool.
     * 
     * @param namespace name
     * @param kpName
     * @param isMetadataSearchEnabled
     * @param userContext
     * @throws ObjectAccessException If operation cannot be performed.
     */
    public void updateKeyPoolIsMetadataSearchEnabled(String namespace, String kpName, 
    		boolean isMetadataSearchEnabled, ApiUserContext userContext)
            throws ObjectAccessException {
        keypoolOperations.updateKeyPoolIsMetadataSearchEnabled(namespace, kpName, isMetadataSearchEnabled, userContext);
    }

    /**
     * Get the expiration policy of an existing keypool
     * 
     * @param namespace name
     * @param kpName
     * @param uid
     * @return the keypool expiration policy
     * @throws ObjectAccessException If operation cannot be performed.
     */
    public KeypoolExpirationPolicy getKeypoolLifeCycleConfiguration(String namespace, String kpName, String uid) throws ObjectAccessException {
        // getKeyPool throws ERROR_KEYPOOL_NOT_FOUND instead of returning null, so kpInfo can be
        // dereferenced without a check.
        KeyPoolInfoEx kpInfo = getKeyPool(namespace, kpName);
        _log.debug("Existing lifecycle policy for kp {}: {}", kpName, kpInfo.getExpirationPolicyString());
        return KeyPoolHelper.getExpirationPolicy(kpInfo);
    }

    public void setKeypoolLifeCycleConfiguration(String namespace, String kpName, KeypoolExpirationPolicy newPolicy, String uid)
            throws ObjectAccessException {
        // The id is derived without checking that the keypool exists. A missing keypool surfaces
        // only as a bucket-client error.
        URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, kpName);
        try {
            _log.debug("Updating lifecycle policy for keypool {} to {}", kpName, newPolicy);
            // The user context is built from the uid alone. Its other three fields are null.
            bucketClient.setBucketExpirationPolicy(kpId.toString(), newPolicy, new ApiUserContext(uid, null, null, null));
        } catch (ObjectControllerException ex) {
            // The failure is reported against the derived keypool URI, not the raw name.
            KeyPoolExceptionTranslator.logAndThrowObjectAccessException(ex, kpId, "setKeypoolLifeCycleConfiguration");
        }
    }
    
    public void deleteKeypoolLifeCycleConfiguration(String namespace, String kpName, String uid)
            throws ObjectAccessException {
        URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, kpName);
        try {
        	bucketClient.deleteBucketExpirationPolicy(kpId.toString(), new ApiUserContext(uid, null, null, null));
        } catch (ObjectControllerException ex) {
            KeyPoolExceptionTranslator.logAndThrowObjectAccessException(ex, kpId, "deleteKeypoolLifeCycleConfiguration");
        }
    }

    public String setKeyPoolAcl(String namespace, String kpName, Acl acl, ApiUserContext userContext)
            throws ObjectAccessException {
        return keypoolOperations.setKeyPoolAcl(namespace, kpName, acl, userContext);
    }

    public Acl getKeyPoolAcl(String namespace, String keypoolName, ApiUserContext userContext) throws ObjectAccessException {
        URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, keypoolName);
        try {
            return bucketClient.getAcl(kpId.toString(), userContext);
        } catch (ObjectControllerException e) {
            // Unlike the other bucket calls, this failure goes through
            // ObjectControllerExceptionHelper without the keypool URI.
            ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("getKeyPoolAcl", e);
            // A value must be returned on this path for the method to compile. Callers see null
            // only if the helper returns without throwing.
            return null;
        }
    }
    
    /**
     * Blocks the calling thread for 15 seconds (15L * 1000L = 15000 ms) unless an UpgradeHelper is
     * wired and reports the upgrade completed. A missing UpgradeHelper counts as "not completed",
     * so the sleep always happens in that case. On interrupt the sleep ends early and the error is
     * logged. The catch sets the thread's interrupt flag again.
     */
    public void waitForCacheRefresh() {
    	/*
		 * Wait for the cache refresher to reload the caches, unless the upgrade has completed.
    	 */
		if (upgradeHelper == null || !upgradeHelper.upgradeCompleted()) {
			try {
				_log.debug("Sleeping for {} seconds before responding to request", 15L);
				Thread.sleep(15L * 1000L);
			} catch (InterruptedException e) {
				_log.error("Thread sleep interrupted", e);
				Thread.currentThread().interrupt();
			}
		}
	}
    
    /**
     * Set versioning on the given key pool.
     * 
     * @param kpId Key pool id
     * @param userContext
     * @param status Versioning status to set on the keypool
     * @throws ObjectAccessException If the versioning status cannot be set.
     */
    public void setKeyPoolVersioning(URI kpId, ApiUserContext userContext, VersioningStatus status) throws ObjectAccessException {
        try {
            bucketClient.setBucketVersioning(kpId.toString(), status, userContext);
        } catch (ObjectControllerException e) {
            KeyPoolExceptionTranslator.logAndThrowObjectAccessException(e, kpId, "setKeyPoolVersioning");
        }
        // Runs after the versioning call, so every versioning change pays the cache-refresh wait
        // before this method returns.
        waitForCacheRefresh();
    }

    /**
     * Set HeadMetadata
     * 
     * @param namespace name
     * @param keyPoolName keypool name
     * @param headType the object api type ( s3, atmos, swift).
     * @param metadata Metadata to set on the keypool
     * @throws ObjectAccessException If operation cannot be performed.
     */

    public void setHeadMetadata(String namespace, String keyPoolName, HeadType headType, Map<String, String> metadata)
            throws ObjectAccessException {
        URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, keyPoolName);
        try {
            // The head type's enum name is the key for the stored head metadata. getHeadMetadata
            // must be called with the same head type to read it back. A null headType fails here
            // with NullPointerException, which the catch does not handle.
            HeadMetaDataRecord.HeadMetaData hm = HeadMetaDataHelper.constructHeadMetadata(headType.name(), metadata);
            bucketClient.setHeadMetadata(kpId.toString(), hm);
        } catch (ObjectControllerException e) {
            KeyPoolExceptionTranslator.logAndThrowObjectAccessException(e, kpId, "setHeadMetadata");
        }
    }

    /**
     * Get HeadMetadata
     * 
     * @param namespace name
     * @param keyPoolName keypool name
     * @param headType the object api type ( s3, atmos, swift)
     * @return Map of metadata
     * @throws ObjectAccessException If operation cannot be performed.
     */
    public Map<String,String> getHeadMetadata(String namespace, String keyPoolName, HeadType headType)
            throws ObjectAccessException {
        URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, keyPoolName);
        try {
            // The lookup is by enum name, matching the key written by setHeadMetadata.
            HeadMetaDataRecord.HeadMetaData hm = bucketClient.getHeadMetadata(kpId.toString(), headType.name());
            return HeadMetaDataHelper.convertToMap(hm);
        } catch (ObjectControllerException e) {
            KeyPoolExceptionTranslator.logAndThrowObjectAccessException(e, kpId, "getHeadMetadata");
            // Reached only if the translator returns without throwing. The method then returns
            // null instead of a map.
            return null;
        }
    }

    public KeyPoolInfoEx getKeyPool(String namespace, String keypoolName) throws ObjectAccessException {
        KeyPoolInfoEx keyPoolInfo = keypoolOperations.getKeyPool(namespace, keypoolName);
        // keypoolOperations signals a missing keypool with null. It is turned into an exception
        // here, so every caller of getKeyPool gets a non-null result or an exception. The
        // placeholders take keypoolName first, then namespace.
        if (keyPoolInfo == null) {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_KEYPOOL_NOT_FOUND,
                    "keypool %s in namespace %s not found",
                    new String[] { keypoolName, namespace });
        }
        return keyPoolInfo;
    }

    public KeyPoolListVersionsResponse listKeyPoolVersions(KeyPoolListVersionsRequest listRequest)
            throws ObjectAccessException {
    	// A null request fails here through Guava's NullPointerException with the message
    	// "listRequest", not through ArgValidator as in the other list entry points.
    	Preconditions.checkNotNull(listRequest, "listRequest");
        KeypoolData kpData = validateKeypoolAndGetKpData(listRequest.getTenantName(),
                listRequest.getKeypoolId(), listRequest.getApiBaseRequest().getUserContext(),
                KeyPoolAclChecker.KeyPoolOperation.LIST_KEYS);
        // Validation with LIST_KEYS happens first. Callers that already hold validated KeypoolData
        // can use the two-argument overload and skip it.
        return listKeyPoolVersions(listRequest, kpData);
    }
    
    public KeyPoolListVersionsResponse listKeyPoolVersions(KeyPoolListVersionsRequest listRequest, KeypoolData kpData)
            throws ObjectAccessException {
    	_log.debug("listKeyPoolVersions for KP {}", kpData.KeypoolName);    		        
        return objectListingHelper.listObjectVersions(listRequest, kpData);
    }
    
    public boolean entriesExist(KeypoolData keyPoolData, String prefix)
            throws ObjectAccessException {
        String token = null;
        List<KeyPoolListEntry> entryList = new ArrayList<KeyPoolListEntry>();
        // Pages of up to 1000 keys with shortCircuitKeyCount 1, so the listing stops as soon as
        // one key is found. A page that comes back empty but with a non-null token does not prove
        // the prefix is empty. The loop keeps paging until the token is null.
        do {
            // The credential is passed as null here, and the listing uses the keypool data already
            // resolved by the caller.
            token = listKeys(keyPoolData.KeypoolFullName, keyPoolData.KeypoolId, prefix, token, 1000, null, entryList,
                    null, keyPoolData, null, 1);
            if (!entryList.isEmpty()) {
                _log.debug("contains at least 1 entry - kp: {} prefix: {}", keyPoolData.KeypoolFullName, prefix);
                return true;
            } else {
                entryList.clear();
            }
        } while(token != null);
        _log.debug("no entries found - kp: {} prefix: {}", keyPoolData.KeypoolFullName, prefix);
        return false;
    }
    
    public void setKeypoolMetadata(String namespace, String kpName, Map<String, String> metadata, ApiUserContext userContext)
            throws ObjectAccessException {
        URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, kpName);
        try {
            bucketClient.setBucketMetadata(kpId.toString(), metadata, userContext);
        } catch (ObjectControllerException e) {
            KeyPoolExceptionTranslator.logAndThrowObjectAccessException(e, kpId, "setKeypoolMetadata");
        }
    }
    
    public Map<String, String> getKeypoolMetadata(String namespace, String kpName, Set<String> keySet, ApiUserContext userContext)
    		throws ObjectAccessException {
    	URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, kpName);
    	try {
    		return bucketClient.getBucketMetadata(kpId.toString(), keySet, userContext);
    	} catch (ObjectControllerException e) {
    		KeyPoolExceptionTranslator.logAndThrowObjectAccessException(e, kpId, "getKeypoolMetadata");
    		// Reached only if the translator returns without throwing. The method then returns
    		// null instead of a metadata map.
    		return null;
    	}
    }
    
    public void setKeyPoolVersioningSource(String namespace, String versionsKeypool, String sourceKeypool) 
    		throws ObjectAccessException {
    	// Only the versions keypool is turned into a URI. The source keypool is passed to the
    	// bucket client as a plain name.
    	URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, versionsKeypool);
    	try {
    		bucketClient.setBucketVersioningSource(kpId.toString(), sourceKeypool);
    	} catch (ObjectControllerException e) {
    		KeyPoolExceptionTranslator.logAndThrowObjectAccessException(e, kpId, "setKeyPoolVersioningSource");
    	}
    }
    
    public FileSystemAccessCommonStructure.ListDirectoryResponse listFileSystemKeys(KeypoolData kpData, KeyPoolListRequest listRequest,
			List<KeyPoolListEntry> entryList, SortedMap<String, List<String>> prefixGroupMap) throws ObjectAccessException {
		return objectListingHelper.listFileSystemKeys(kpData, listRequest, entryList, prefixGroupMap);
	}

    
    public KeyPoolListResponse listKeyPoolFileSystem(KeyPoolListRequest listRequest)
            throws ObjectAccessException {
        ArgValidator.checkArgument(listRequest != null, "listRequest", new Object[0]);
        KeypoolData kpData = validateKeypoolAndGetKpData(listRequest.getTenantName(),
                listRequest.getKeypoolId(), listRequest.getApiBaseRequest().getUserContext(),
                KeyPoolAclChecker.KeyPoolOperation.LIST_KEYS);
        return objectListingHelper.listKeyPoolFileSystem(listRequest, kpData);
    }

   
	/**
	 * No null check on listRequest, so a null request fails at the first getter call. The
	 * validated KeypoolData is returned alongside the response for callers that need it
	 * afterwards.
	 */
	public Pair<KeypoolData, KeyPoolListResponse> listKeyPool(KeyPoolListRequest listRequest) throws ObjectAccessException {
		KeypoolData kpData = validateKeypoolAndGetKpData(listRequest.getTenantName(), listRequest.getKeypoolId(),
				listRequest.getApiBaseRequest().getUserContext(), KeyPoolAclChecker.KeyPoolOperation.LIST_KEYS);

		return objectListingHelper.listKeyPool(listRequest, kpData);
	}

    public void setKeypoolCorsConfiguration(String namespace, String keyPoolName, KeypoolCorsConfig kpCorsConfig, String uid) throws ObjectAccessException {
        URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, keyPoolName);
        try {
            // Rules are validated before anything is sent to the bucket client. The validation
            // call sits inside the try, so ObjectControllerException from it is translated the
            // same way.
            KeyPoolCorsValidator.validateCorsRules(namespace, keyPoolName ,kpCorsConfig);
            // The guard skips marshalling the CORS config when debug logging is off. The
            // marshalled text is built only for this log line.
            if (_log.isDebugEnabled()) {
                _log.debug("Updating CORS configuration for KeyPool {} to {}", keyPoolName, kpCorsConfig.marshal());
            }
            bucketClient.setBucketCorsConfiguration(kpId.toString(), kpCorsConfig, new ApiUserContext(uid, null, null, null));
        } catch (ObjectControllerException oce) {
            KeyPoolExceptionTranslator.logAndThrowObjectAccessException(oce, kpId, "setKeyPoolCorsConfiguration");
        }
    }

    public KeypoolCorsConfig getKeyPoolCorsConfiguration(String namespace, String keyPoolName) throws ObjectAccessException {
        // Reads CORS from the keypool record, so a missing keypool raises ERROR_KEYPOOL_NOT_FOUND
        // rather than returning an empty config.
        KeyPoolInfoEx keyPool = getKeyPool(namespace, keyPoolName);
        // The guard skips building the debug message when debug logging is off.
        if (_log.isDebugEnabled()) {
            _log.debug("Existing CorsConfig for KeyPool {}: {}", keyPoolName, keyPool.getCorsConfigStr());
        }
        return KeyPoolHelper.getCorsConfig(keyPool);
    }

    public void deleteKeyPoolCorsConfiguration(String namespace, String keyPoolName, String uid) throws ObjectAccessException {
        URI kpId = KeyPoolHelper.generateKeyPoolUid(namespace, keyPoolName);
        try {
            // The user context is built from the uid alone, as in the lifecycle calls.
            bucketClient.deleteBucketCorsConfiguration(kpId.toString(), new ApiUserContext(uid, null, null, null));
        } catch (ObjectControllerException oce) {
            KeyPoolExceptionTranslator.logAndThrowObjectAccessException(oce, kpId, "deleteKeyPoolCorsConfiguration");
        }
    }

}
