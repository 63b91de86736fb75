/*
 * Static helpers that turn a parent id, a child id and an entry kind into a directory-table
 * SchemaKey, then send get, insert, remove and list requests for that key through a
 * DirectoryClient using the keypool's CoS. Get, insert and remove build the key with
 * createSchemaKey, so the directory and file entries of one parent sit under different key kinds;
 * lock listings use their own LK keys. ObjectControllerException from the client is mapped to
 * ObjectAccessException: not-found becomes ERROR_OBJECT_NOT_FOUND for gets and is ignored for
 * removes. listParent lists directory entries first and then file entries, passing a schema token
 * from one listing to the next.
 */
package com.emc.storageos.data.object.FileSystemAccessLayer;

import com.emc.storageos.data.object.devicescanner.TempFailedZoneObserver;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryInsertKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryInsertKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryRemoveKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryRemoveKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryService.impl.DirectoryClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerExceptionHelper;
import com.emc.storageos.data.object.impl.DirectoryListResult;
import com.emc.storageos.data.object.impl.file.directoryTable.DirectoryTableKey.KeyType;
import com.emc.storageos.data.object.types.ListEntryIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.KeyHash;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter.StartTime;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;

public class FileSystemKVOperation {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(FileSystemKVOperation.class);

    /**
     * Create the SchemaKey for querying the file system folder
     */
    private static SchemaKey createSchemaKey(String parentId, String childId, boolean isDirectory) {
        ListEntryIndexKey indexKey;
        // The parent id is reduced with getParentCode before keying, and isDirectory picks the FS
        // dir or FS file key kind, so the same parent and child give two distinct keys.
        if (isDirectory) {
            indexKey = ListEntryIndexKey.createFSDirKey(ListEntryIndexKey.getParentCode(parentId), childId);
        } else {
            indexKey = ListEntryIndexKey.createFSFileKey(ListEntryIndexKey.getParentCode(parentId), childId);
        }
        return indexKey.getSchemaKey();
    }
    
    private static SchemaKey createSchemaKeyForLockListing(String parentId, String childId) {        
        // A null childId becomes an empty name, so a missing child still produces a key that
        // listParent can pass as the list token.
        ListEntryIndexKey indexKey = ListEntryIndexKey.createLKLockKey(parentId, childId == null? "" : childId);
        return indexKey.getSchemaKey();
    }

    /**
     * Same as the seven-argument getKV with checkLocal false, so the zone is handed to the client
     * rather than built into the request.
     */
    public static DirectoryGetKVResponse getKV(KeypoolData kpData, DirectoryClient directoryClient, String parentId, String childId,
            boolean isDirectory, String zone) throws ObjectAccessException {
        return getKV(kpData, directoryClient, parentId, childId, isDirectory, zone, false);
    }
    
    /**
     * Not-found errors become ERROR_OBJECT_NOT_FOUND with the parent and child ids in the message;
     * any other controller error is logged and turned into ObjectAccessException by the helper.
     */
    public static DirectoryGetKVResponse getKV(KeypoolData kpData, DirectoryClient directoryClient, String parentId, String childId,
            boolean isDirectory, String zone, boolean checkLocal) throws ObjectAccessException {
        _log.debug("getKV {} {} {} {} {}", parentId, childId, isDirectory, zone, checkLocal);
        try {
            return getKV_wControllerEx(kpData, directoryClient, parentId, childId, isDirectory, zone, checkLocal);
        } catch (ObjectControllerException ex) {
            if (ex.getError() == ObjectControllerException.Error.ERROR_KEY_NOT_FOUND
                    || ex.getError() == ObjectControllerException.Error.ERROR_OBJECT_NOT_FOUND) {
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND, "parentId:%s,childId:%s", parentId,
                        childId);
            }
            ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("getKV", ex);
        }
        return null;
    }

    /**
     * Lets ObjectControllerException through unchanged, so callers can inspect the controller
     * error code themselves.
     */
    public static DirectoryGetKVResponse getKV_wControllerEx(KeypoolData kpData, DirectoryClient directoryClient, String parentId,
            String childId, boolean isDirectory, String zone, boolean checkLocal) throws ObjectControllerException {
        _log.debug("getKV {} {} {} {}", parentId, childId, isDirectory, zone);
        SchemaKey key = createSchemaKey(parentId, childId, isDirectory);
        // With checkLocal the zone goes into the request and the client gets a null zone;
        // otherwise the request has no zone and the zone is passed to the client. In both branches
        // childId == null is passed to the client as a flag.
        if (checkLocal) {
            // check if its on the local node 
            DirectoryGetKVRequest req = DirectoryRecordsHandler.constructGetKVRequest(key, zone);
            return directoryClient.getKV(req, kpData.CoS, childId == null, null);
        } else {
            DirectoryGetKVRequest req = DirectoryRecordsHandler.constructGetKVRequest(key);
            return directoryClient.getKV(req, kpData.CoS, childId == null, zone);
        }
    }

    /**
     * The overwrite flag travels in the insert request; every controller error, including
     * not-found, is logged and turned into ObjectAccessException.
     */
    public static DirectoryInsertKVResponse insertKV(KeypoolData kpData, DirectoryClient directoryClient, String parentId, String childId,
            byte[] value, boolean overwrite, boolean isDirectory, String zone) throws ObjectAccessException {
        _log.debug("insertKV {} {} {} ", parentId, childId, isDirectory);
        try {
            SchemaKey key = createSchemaKey(parentId, childId, isDirectory);
            DirectoryInsertKVRequest req = DirectoryRecordsHandler.constructInsertKVRequest(key, value, overwrite);
            return directoryClient.insertKV(req, kpData.CoS, childId == null, zone);
        } catch (ObjectControllerException ex) {
            ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("insertKV", ex);
        }
        return null;
    }
    
    public static DirectoryRemoveKVResponse removeKV(KeypoolData kpData, DirectoryClient directoryClient, String parentId, String childId,
            boolean isDirectory, String zone) throws ObjectAccessException {
        _log.debug("removeKV {} ", parentId, childId, isDirectory, zone);
        try {
            SchemaKey key = createSchemaKey(parentId, childId, isDirectory);
            // The remove request carries the keypool full name along with the key.
            DirectoryRemoveKVRequest req = DirectoryRecordsHandler.constructRemoveKVRequest(key, null, kpData.KeypoolFullName);
            return directoryClient.removeKV(req, kpData.CoS, childId == null, zone);

        } catch (ObjectControllerException ex) {
            // to be idempotent, a key or object that is already gone is not an error
            if (ex.getError().equals(ObjectControllerException.Error.ERROR_OBJECT_NOT_FOUND)
                    || ex.getError().equals(ObjectControllerException.Error.ERROR_KEY_NOT_FOUND)) {
                // that is ok
                return null;
            } else {
                ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("removeKV", ex);
            }

        }
        return null;
    }

    /**
     * Shared by all calls; each listParent call, whether it returns or throws, is counted in the
     * finally block.
     */
    private static final PerformanceCounter listParentCounter = new PerformanceCounter("FileSystemKVOperations.listParent");

    /**
     * Lists the entries under parentId that follow childId, up to limit entries.
     * Lock listings are listed on their own; otherwise directory entries are listed before file entries.
     */
    public static DirectoryListResult listParent(KeypoolData kpData, DirectoryClient directoryClient, String parentId, String childId,
            KeyType keyType, int limit, String zone, TempFailedZoneObserver tempFailedZoneObserver) throws ObjectAccessException {
        _log.debug("listParent {} ", parentId);
        StartTime startTime = new StartTime();

        try {            
            DirectoryListResult result = null;
            SchemaKey tokenKey = null;
            // Lock listings take one list call over the LK lock prefix of parentId and return it
            // directly, without the stale-allowed flag or the failed-zone observer.
            if(keyType != null && keyType.equals(KeyType.LOCK_LIST_ENTRY)) {                
                tokenKey = createSchemaKeyForLockListing(parentId, childId);
                ListEntryIndexKey dirIndexKey = ListEntryIndexKey.createLKLockPrefixKey(parentId);
                DirectoryListKVRequest listKpReq = DirectoryRecordsHandler.constructListKVRequest(dirIndexKey.getSchemaKey(), tokenKey, limit,
                        null);
                result = directoryClient.listKV(listKpReq, kpData.CoS, false, zone);
                return result;             
            } 
            
            // A null keyType counts as a directory listing, so the token is a directory key; a
            // null childId gives a token with an empty name.
            boolean isDirectory = keyType == null || keyType.equals(KeyType.FSNS_DIR_ENTRY);            
            tokenKey = createSchemaKey(parentId, childId == null? "" : childId, isDirectory);
            
            // Directories are listed when starting with no childId or when the token points at a
            // directory entry; a token at a file entry skips straight to files. The directory
            // prefix is built from the SHA-256 hash of parentId.
            if (childId == null || keyType == KeyType.FSNS_DIR_ENTRY) {
                ListEntryIndexKey dirIndexKey = ListEntryIndexKey.createFSDirPrefixKey(KeyHash.hashSHA256(parentId));
                DirectoryListKVRequest listKpReq = DirectoryRecordsHandler.constructListKVRequest(dirIndexKey.getSchemaKey(), tokenKey,
                        limit, null, kpData.isStaleAllowed);
                result = directoryClient.listKV(listKpReq, kpData.CoS, false, zone, tempFailedZoneObserver);
                // Example: with limit 100 and 30 directories returned, 70 slots are left for
                // files; if all 100 are used and a continuation token exists, the directory page
                // is returned as it is.
                limit = Math.max(0, limit - result.entryList.size());
                if (limit == 0 && result.schemaToken != null) {
                    return result;
                }
                // The directory listing's continuation token becomes the starting point for the
                // file listing.
                tokenKey = result.schemaToken;
            }
            
            // find files
            SchemaKey fileKey = createSchemaKey(parentId, "", false);
            // The file prefix key uses an empty child name so it covers all file entries under
            // parentId.
            DirectoryListKVRequest listKpReq = DirectoryRecordsHandler.constructListKVRequest(fileKey, tokenKey, limit, null,
                    kpData.isStaleAllowed);
            DirectoryListResult resultFiles = directoryClient.listKV(listKpReq, kpData.CoS, false, zone, tempFailedZoneObserver);
           
            // When the directories used up the whole limit, the first file's key becomes the
            // continuation token, so the next page resumes at the files.
            if (limit == 0 && !resultFiles.entryList.isEmpty()) {
                    result.schemaToken = resultFiles.entryList.get(0).getSchemaKey();
                    return result;
            }                
                         
            // result is null when the directory listing was skipped, so the file page is returned
            // as it is.
            if (result == null) {
                return resultFiles;
            }
            
            // The file entries are appended after the directory entries, and the file listing's
            // token replaces the directory token.
            result.entryList.addAll(resultFiles.entryList);
            result.schemaToken = resultFiles.schemaToken;
            return result;
        } catch (ObjectControllerException ex) {
            ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("listParent", ex);
        } finally {
            listParentCounter.count(startTime);
        }
        return null;
    }
}
