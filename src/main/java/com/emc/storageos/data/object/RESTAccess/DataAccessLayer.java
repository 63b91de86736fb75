/*
 * Forwards object create, write, read, truncate, delete, metadata, ACL, retention, copy and lock
 * requests to the injected ObjectOperations, ObjectAcl and ObjectRetention beans. Create, update,
 * append and read take a wall-clock start time, call the delegate, then report bytes and elapsed
 * milliseconds to MeteringDataCollector; read also feeds a static PerformanceCounter. Shorter
 * overloads fill the missing arguments with null or false and pass everything else through
 * unchanged. The static helpers derive an object id and an ObjectInfo from keypool data and a key.
 * The four collaborators are field-injected with @Autowired, so an instance built with plain new
 * has them null.
 */
package com.emc.storageos.data.object.RESTAccess;

import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemMetadata;
import com.emc.storageos.data.object.common.SegmentLocationRecord;
import com.emc.storageos.data.object.dataAccess.DeletionResult;
import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.enums.MetadataDirective;
import com.emc.storageos.data.object.enums.MetadataType;
import com.emc.storageos.data.object.expiration.ObjectExpirationUtil;
import com.emc.storageos.data.object.expiration.ObjectExpiryDetails;
import com.emc.storageos.data.object.impl.MeteringDataCollector;
import com.emc.storageos.data.object.impl.ObjectInfo;
import com.emc.storageos.data.object.impl.ObjectRecords;
import com.emc.storageos.data.object.impl.UserMetadataRecord;
import com.emc.storageos.data.object.impl.file.ObjectDetails;
import com.emc.storageos.data.object.request.ObjectCopyResponse;
import com.emc.storageos.data.object.request.ObjectReadRequest;
import com.emc.storageos.data.object.request.ObjectReadResponse;
import com.emc.storageos.data.object.request.ObjectWriteResponse;
import com.emc.storageos.data.object.request.lock.LockTypes;
import com.emc.storageos.data.object.retention.RetentionInfo;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.ObjectMD5;
import com.emc.storageos.data.object.utils.PreconditionRecord;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.ApiType;
import com.emc.storageos.objcontrol.object.shared.HeadType;
import com.emc.storageos.objcontrol.object.shared.KeyHash;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;

public class DataAccessLayer {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(DataAccessLayer.class);

    @Autowired
    private ObjectOperations _objectOperations;

    @Autowired
    private ObjectAcl _objectAcl;

    @Autowired
    private ObjectRetention _objectRetention;

    /**
     * Called only after create, update, append and read return normally; ingest, truncate, delete,
     * copy, metadata, ACL, retention and lock calls are not metered here.
     */
    @Autowired
    private MeteringDataCollector _meteringDataCollector;

    public CreateObjectResult createObject(ObjectInfo objectInfo, String key, FileSystemParam fileSystemParam, KeypoolData kpData, long contentLength, InputStream inputStream, Credential cred,
            Acl acl, Map<String, String> systemMd, Map<String, String> headSystemMd, Set<UserMetadataRecord> userMd, ObjectMD5 etag, Boolean skipObjectExistsCheck,boolean checkAclForCreationOrDeletion) throws ObjectAccessException {
        // Passes null for headType and callback and forwards every other argument unchanged to the
        // full overload below.
        return createObject(objectInfo, key, fileSystemParam, kpData, contentLength, inputStream, cred, acl, systemMd, headSystemMd, userMd, etag, null, null, skipObjectExistsCheck,checkAclForCreationOrDeletion);
    }

    public CreateObjectResult createObject(ObjectInfo objectInfo, String key, FileSystemParam fileSystemParam, KeypoolData kpData, long contentLength, InputStream inputStream, Credential cred,
            Acl acl, Map<String, String> systemMd, Map<String, String> headSystemMd, Set<UserMetadataRecord> userMd, ObjectMD5 etag, HeadType headType,
            Callable<Map<MetadataType, Map<String, String>>> callback, Boolean skipObjectExistsCheck,boolean checkAclForCreationOrDeletion) throws ObjectAccessException {
        // The elapsed time measured from here covers the whole delegate call, not only the
        // metering step.
        long startTime = System.currentTimeMillis();
        ObjectDetails objectDetails = _objectOperations.createObject(objectInfo, key, fileSystemParam, kpData, contentLength, inputStream, cred, acl, systemMd, headSystemMd, userMd, etag, headType, callback,
                skipObjectExistsCheck,checkAclForCreationOrDeletion);
        // Runs only if createObject returns without throwing, so a failed create records nothing.
        // The recorded size is the write result's billable size, not the contentLength the caller
        // passed in.
        _meteringDataCollector.recordsWrite(objectDetails.getWriteResult().getBillableSize(), (System.currentTimeMillis() - startTime));
        // The object id from ObjectDetails fills the result's version slot, so
        // CreateObjectResult.getVersion returns that id.
        CreateObjectResult createObjectResult = new CreateObjectResult(objectDetails.getObjectName(), objectDetails.getObjectId(), objectDetails.getLastModifiedTime());
        // Copies the previous size the delegate reports; ingestObject below skips this step, so
        // its result keeps prevSize at 0.
        createObjectResult.setPrevSize(objectDetails.getPrevSize());
        return createObjectResult;
    }

    public CreateObjectResult ingestObject(ObjectInfo objectInfo, String key, FileSystemParam fileSystemParam, KeypoolData kpData,
                                           List<SegmentLocationRecord.SegmentLocation> segmentLocations, Acl acl, Map<String, String> systemMd,
                                           Map<String, String> headSystemMd, Set<UserMetadataRecord> userMd, ObjectMD5 etag,
                                           Boolean skipObjectExistsCheck) throws ObjectAccessException {
        // Ingest passes existing segment locations instead of a stream and length, and no timing
        // or metering is recorded for it.
        ObjectDetails objectDetails = _objectOperations.ingestObject(objectInfo, key, fileSystemParam, kpData, segmentLocations, acl, systemMd, headSystemMd, userMd, etag, skipObjectExistsCheck);
        CreateObjectResult createObjectResult = new CreateObjectResult(objectDetails.getObjectName(), objectDetails.getObjectId(), objectDetails.getLastModifiedTime());
        return createObjectResult;
    }

    public ObjectWriteResponse updateObject(ObjectInfo objectInfo, KeypoolData kpData,
            Credential cred, long offset, long contentLength, InputStream inputStream, PreconditionRecord.RequestPreconditions requestPreconditions) throws ObjectAccessException {
        // Passes null user metadata to the full overload.
        return updateObject(objectInfo, kpData, cred, offset, contentLength, inputStream, requestPreconditions, null);
    }

    public ObjectWriteResponse updateObject(ObjectInfo objectInfo, KeypoolData kpData,
            Credential cred, long offset, long contentLength, InputStream inputStream, PreconditionRecord.RequestPreconditions requestPreconditions, Set<UserMetadataRecord> userMetadata) throws ObjectAccessException {
        long startTime = System.currentTimeMillis();
        ObjectWriteResponse result = _objectOperations.updateObject(objectInfo, kpData, cred, offset, contentLength, inputStream, requestPreconditions, userMetadata);
        // As in createObject, the metering call is reached only when the delegate returns, and it
        // uses the response's billable size.
        _meteringDataCollector.recordsWrite(result.getBillableSize(), System.currentTimeMillis() - startTime);
        return result;
    }

    public ObjectWriteResponse appendObject(ObjectInfo objectInfo, KeypoolData kpData,
            Credential cred, long contentLength, InputStream inputStream, PreconditionRecord.RequestPreconditions requestPreconditions) throws ObjectAccessException {
        long startTime = System.currentTimeMillis();
        // Append takes no offset; the delegate decides where the data goes, and the metering
        // afterwards follows the same pattern as update.
        ObjectWriteResponse result = _objectOperations.appendObject(objectInfo, kpData, cred, contentLength, inputStream, requestPreconditions);
        _meteringDataCollector.recordsWrite(result.getBillableSize(), (System.currentTimeMillis() - startTime));
        return result;
    }

    /**
     * Static, so one counter is shared by every instance and thread of this class.
     */
    private static final PerformanceCounter readObjCounter = new PerformanceCounter("DataAccessLayer.readObject");

    public ObjectReadResponse readObject(ObjectInfo objectInfo, KeypoolData kpData,
            ObjectReadRequest readRequest) throws ObjectAccessException {
        // Taken before the metering start time, so the counter's interval also includes the
        // metering call.
        final PerformanceCounter.StartTime pcStartTime = new PerformanceCounter.StartTime();

        long startTime = System.currentTimeMillis();
        ObjectReadResponse result = _objectOperations.readObject(objectInfo, kpData, readRequest);
        // Records the length reported by the read response, not the size of the stored object. If
        // readObject throws, both the metering record and the counter update are skipped.
        _meteringDataCollector.recordRead(result.getLength(), (System.currentTimeMillis() - startTime));
        readObjCounter.count(pcStartTime);
        return result;
    }

    public void truncateObject(ObjectInfo objectInfo, KeypoolData kpData, Credential cred, long length) throws ObjectAccessException {
        // Not timed or metered, unlike update and append.
        _objectOperations.truncateObject(objectInfo, kpData, cred, length);
    }

    public DeletionResult deleteObject(ObjectInfo objectInfo, String key, Credential cred,KeypoolData kpData, String versionId, boolean checkAclForCreationOrDeletion, List<ObjectRecords.SystemMetadata> sysMds, List<ObjectRecords.UserMetadata> userMds) throws ObjectAccessException {
        // The false argument keeps the delegate's existence check enabled; sysMds and userMds are
        // passed through as given.
        return _objectOperations.deleteObject(objectInfo, key, cred, kpData, versionId, false, checkAclForCreationOrDeletion, sysMds, userMds);
    }

    public DeletionResult deleteObject(ObjectInfo objectInfo, String key, Credential cred,KeypoolData kpData, String versionId, boolean checkAclForCreationOrDeletion) throws ObjectAccessException {
        // Same as the overload above, with null metadata lists.
        return _objectOperations.deleteObject(objectInfo, key, cred, kpData, versionId, false, checkAclForCreationOrDeletion, null, null);
    }

    public DeletionResult deleteObjectSkipExistsCheck(ObjectInfo objectInfo, String key, Credential cred,KeypoolData kpData, String versionId, List<ObjectRecords.SystemMetadata> sysMds, List<ObjectRecords.UserMetadata> userMds) throws ObjectAccessException {
        // Passes true to skip the existence check and always passes false for the ACL check flag,
        // because this overload does not take that flag.
        return _objectOperations.deleteObject(objectInfo, key, cred, kpData, versionId, true, false, sysMds, userMds);
    }

    public DeletionResult deleteObjectSkipExistsCheck(ObjectInfo objectInfo, String key, Credential cred,KeypoolData kpData, String versionId) throws ObjectAccessException {
        // Same as the overload above, with null metadata lists.
        return _objectOperations.deleteObject(objectInfo, key, cred, kpData, versionId, true, false, null,null);
    }

    public Map<String, UserMetadataRecord> getUserMetadata(ObjectInfo objectInfo, KeypoolData kpData,
            String versionId, Credential cred, Set<String> metaKeys) throws ObjectAccessException {
        // Only the keys in metaKeys are requested from the delegate; getAllUserMetadata below
        // fetches every key.
        return _objectOperations.getUserMetadataForObject(objectInfo, kpData, versionId, cred, metaKeys);
    }

    public ObjectWriteResponse setUserMetadata(ObjectInfo objectInfo, KeypoolData kpData,
            Credential cred, Set<UserMetadataRecord> userMd, Boolean isPrivilegedOperation) throws ObjectAccessException {
        // Returns the delegate's write response; unlike the data writes, this metadata write is
        // not metered.
        return _objectOperations.setUserMetadataForObject(objectInfo, kpData, cred, userMd, isPrivilegedOperation);
    }

    public void setUserAndSystemMetadataForLatestVersion(ObjectInfo objectInfo, KeypoolData kpData,
            Credential cred, Set<UserMetadataRecord> userMd, Map<String, String> systemMd) throws ObjectAccessException {
        // Applies to the latest version only, since no versionId is taken, and returns nothing to
        // the caller.
        _objectOperations.setUserAndSystemMetadataForObjectLatestVersion(objectInfo, kpData, cred, userMd, systemMd);
    }

    public void deleteUserMetadata(ObjectInfo objectInfo, KeypoolData kpData,
            Credential cred, List<String> deleteUserMdKeys) throws ObjectAccessException {
        _objectOperations.deleteUserMetadataForObject(objectInfo, kpData, cred, deleteUserMdKeys);
    }

    public Map<String, UserMetadataRecord> getAllUserMetadata(ObjectInfo objectInfo, KeypoolData kpData, String versionId,
            Credential cred) throws ObjectAccessException {
        return _objectOperations.getAllUserMetadataForObject(objectInfo, kpData, versionId, cred);
    }

    public Map<String, String> getSystemMetadata(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred, Set<String> systemKeys)
            throws ObjectAccessException {
        // Defaults skipFileAccessCheck to false, so the file access check stays enabled.
        return getSystemMetadata(objectInfo, kpData, versionId, cred, systemKeys, false);
    }

    public Map<String, String> getSystemMetadata(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred, Set<String> systemKeys, boolean skipFileAccessCheck)
            throws ObjectAccessException {
        return _objectOperations.getSystemMetadataForObject(objectInfo, kpData, versionId, cred, systemKeys, skipFileAccessCheck);
    }

    public ObjectWriteResponse setSystemMetadata(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred, Map<String, String> systemMd, boolean updateMtime,
            boolean updateCtime, Boolean isPrivileged) throws ObjectAccessException {
        // updateMtime and updateCtime are passed straight to the delegate; no time stamps are
        // built here, unlike the five-argument updateParentDirectory below.
        return _objectOperations.setSystemMetadataForObject(objectInfo, kpData, versionId, cred, systemMd, updateMtime, updateCtime, isPrivileged);
    }

    public DirectoryRecords.UpdateParentDirectoryResponse updateParentDirectory(String childName, ObjectInfo parentObjectInfo, Map<String, String> systemMd, DirectoryRecords.objType objectType, DirectoryRecords.opType op, KeypoolData kpData,
            boolean updateMtime, boolean updateCtime) throws ObjectAccessException {
        return _objectOperations.updateParentDirectory(childName, parentObjectInfo, systemMd, objectType, op, kpData, updateMtime, updateCtime);
    }

    public void updateParentDirectory(String entryOid, String entryOwnerZone, KeypoolData kpData,
            String time, boolean updateMtime, boolean updateCtime, String childName, DirectoryRecords.objType objectType, DirectoryRecords.opType op)
            throws ObjectAccessException {
        // Uses entryOid directly as the parent's object id instead of hashing a key as
        // getObjectInfo does, and copies the keypool's CoS, file access modes and version range.
        final ObjectInfo parentObjectInfo = new ObjectInfo(kpData.CoS, entryOid, kpData.KeypoolFileAccessMode,
            kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion, kpData.FileAccessEndVersion);
        parentObjectInfo.setObjectOwnerZone(entryOwnerZone);
        // Only the time stamps the flags request are added. With both flags false, the map stays
        // empty and is still passed on; with updateMtime true and updateCtime false, it holds only
        // mtime mapped to time.
        Map<String, String> sysMap = new HashMap<>();
        if (updateMtime) {
            sysMap.put(FileSystemMetadata.mtime, time);
        }
        if (updateCtime) {
            sysMap.put(FileSystemMetadata.ctime, time);
        }
        // The same two flags are also forwarded, so the delegate receives both the filled map and
        // the booleans.
        updateParentDirectory(childName, parentObjectInfo, sysMap, objectType, op, kpData, updateMtime, updateCtime);

    }

    public Map<String, String> getAllSystemMetadata(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred) throws ObjectAccessException {
        // Defaults skipFileAccessCheck to false.
        return getAllSystemMetadata(objectInfo, kpData, versionId, cred, false);
    }

    public Map<String, String> getAllSystemMetadata(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred, boolean skipFileAccessCheck) throws ObjectAccessException {
        return _objectOperations.getAllSystemMetadataForObject(objectInfo, kpData, versionId, cred, skipFileAccessCheck);
    }

    public void setObjectAcl(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred, Acl acl) throws ObjectAccessException {
        _objectAcl.setObjectAcl(objectInfo, kpData, versionId, cred, acl);
    }

    public Acl getObjectAcl(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred) throws ObjectAccessException {
        // Defaults skipFileAccessCheck to false before asking ObjectAcl.
        return getObjectAcl(objectInfo, kpData, versionId, cred, false);
    }

    public Acl getObjectAcl(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred, boolean skipFileAccessCheck) throws ObjectAccessException {
        return _objectAcl.getObjectAcl(objectInfo, kpData, versionId, cred, skipFileAccessCheck);
    }

    public void setObjectRetention(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred,
            RetentionInfo retentioInfo) throws ObjectAccessException {
        // Goes to ObjectRetention rather than ObjectOperations.
        _objectRetention.setObjectRetention(objectInfo, kpData, versionId, cred, retentioInfo);
    }

    public RetentionInfo getObjectRetention(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred)
            throws ObjectAccessException {
        return _objectRetention.getObjectRetention(objectInfo, kpData, versionId, cred);
    }

    private void checkIsCopyAllowed(KeypoolData srcKpData, KeypoolData dstKpData) throws ObjectAccessException {
        // Copying is allowed only when both keypools have equal CoS; otherwise it throws
        // ERROR_INVALID_ARGUMENT naming both values, so a copy never crosses CoS.
        if (!srcKpData.CoS.equals(dstKpData.CoS)) {
            throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INVALID_ARGUMENT,
                "varray mismatch: source bucket has %s, dest bucket has %s", new Object[]{srcKpData.CoS, dstKpData.CoS});
        }
    }

    public ObjectCopyResponse copyObject(ObjectInfo destObjectInfo, String destParentId, String destParentOwnerZone, String destKey, ObjectInfo sourceObjectInfo,
            String sourceObjectVersionString, KeypoolData destKpData, KeypoolData sourceKpData, Credential cred, Acl acl,
            MetadataDirective metadataDirective, PreconditionRecord.RequestPreconditions requestPreconditions, Map<String, String> sysMd,
            Set<UserMetadataRecord> userMd) throws ObjectAccessException {
        // Runs before the delegate, so a CoS mismatch fails without calling copyObject on either
        // object.
        checkIsCopyAllowed(sourceKpData, destKpData);
        return _objectOperations.copyObject(destObjectInfo, destParentId, destParentOwnerZone, destKey,
            sourceObjectInfo, sourceObjectVersionString, destKpData, sourceKpData, cred,
            acl, metadataDirective, requestPreconditions, sysMd, userMd);
    }

    /**
     * Static, so it works without the injected beans; the ObjectInfo it returns has its id derived
     * from the keypool id and key.
     */
    public static ObjectInfo getObjectInfo(KeypoolData kpData, String key) {
        String objectId =  generateObjectId(kpData.KeypoolId, key);
        ObjectInfo objectInfo = new ObjectInfo(kpData.CoS, objectId, kpData.KeypoolFileAccessMode, kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion, kpData.FileAccessEndVersion);
        objectInfo.setKeyName(key);
        // Expiry details are attached only when the keypool's ApiType string equals the S3 enum
        // name; with a null or any other ApiType, no expiry details are set here.
        if (kpData.ApiType != null && (kpData.ApiType.equals(ApiType.S3.name()) || kpData.ApiType.equals(ApiType.S3.name()))) {
            ObjectExpiryDetails expirationDetails = ObjectExpirationUtil.getObjectExpirationDetails(key, kpData);
            objectInfo.setExpiryDetails(expirationDetails);
        }
        return objectInfo;
    }

    // create a unique objectid
    // objectid = sha256(poolId + "." + key)
    public static String generateObjectId(String kpId, String key) {
        // Example: keypool id kp1 with key a/b.txt hashes the string kp1.a/b.txt, so the same pair
        // always produces the same id, and getObjectInfo relies on that to find the object again.
        return KeyHash.hashSHA256(kpId + "." + key);
    }

    public List<ObjectRecords.DataIndex> getObjectByteRangeMap(ObjectInfo objectInfo, KeypoolData kpData, Credential cred,
            String versionId) throws ObjectAccessException {

        // The byte range map is the list of data index records for the given version, returned as
        // the delegate gives it.
        return _objectOperations.getObjectDataIndices(objectInfo, kpData, cred, versionId);
    }

    public ObjectWriteResponse setMetadata(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred, Map<String, String> systemMd,
            Map<String, String> headMd, List<ObjectRecords.UserMetadata> umdRecords, PreconditionRecord.RequestPreconditions requestPreconditions, boolean isPrivilegedOperation) throws ObjectAccessException {

        // Sets system, head and user metadata in one delegate call, checked against the request
        // preconditions, unlike the single-kind setters above.
        return _objectOperations.setMetadataForObject(objectInfo, kpData, versionId, cred, systemMd, headMd, umdRecords, requestPreconditions, isPrivilegedOperation);
    }

    public Map<String, String> getHeadSystemMetadata(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred, Set<String> systemKeys)
            throws ObjectAccessException {
        // Only the keys in systemKeys are requested; getAllHeadSystemMetadata below fetches them
        // all.
        return _objectOperations.getHeadSystemMetadataForObject(objectInfo, kpData, versionId, cred, systemKeys);
    }

    public ObjectWriteResponse setHeadSystemMetadata(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred, Map<String, String> systemMd,
            PreconditionRecord.RequestPreconditions requestPreconditions, boolean isPrivilegedOperation) throws ObjectAccessException {
        // Unlike setSystemMetadata, this takes request preconditions and no mtime or ctime flags.
        return _objectOperations.setHeadSystemMetadataForObject(objectInfo, kpData, versionId, cred, systemMd, requestPreconditions, isPrivilegedOperation);
    }

    public void deleteHeadSystemMetadata(ObjectInfo objectInfo, KeypoolData kpData, Credential cred, List<String> deleteMdKeys) throws ObjectAccessException {
        // Removes only the listed head metadata keys and returns nothing.
        _objectOperations.deleteHeadSystemMetadataForObject(objectInfo, kpData, cred, deleteMdKeys);
    }

    public Map<String, String> getAllHeadSystemMetadata(ObjectInfo objectInfo, KeypoolData kpData,
            String versionId, Credential cred) throws ObjectAccessException {
        return _objectOperations.getAllHeadSystemMetadataForObject(objectInfo, kpData, versionId, cred);
    }

    public ObjectWriteResponse updateObjectLock(ObjectInfo objectInfo, KeypoolData kpData, Credential cred,
            LockTypes.LockOperationInfo lockOperationInfo) throws ObjectAccessException {
        // Lock changes return a write response like the metadata writes but are not metered.
        return _objectOperations.updateLockForObject(objectInfo, kpData, cred, lockOperationInfo);
    }

    public List<ObjectRecords.LockIndex> getObjectLocks(ObjectInfo objectInfo, KeypoolData kpData, Credential cred,
            String versionId) throws ObjectAccessException {
        // Returns the lock index records for the given version.
        return _objectOperations.getObjectLockIndices(objectInfo, kpData, cred, versionId);
    }
}
