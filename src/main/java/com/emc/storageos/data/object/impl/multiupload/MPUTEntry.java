/*
 * Records the system and user metadata of a multipart upload as an MPU list entry, and reads it
 * back. syncWrite fills the caller's system metadata map, wraps it with the user metadata in an
 * UpdateFileWriteDelegate and hands it to the inherited repository write. That write inserts the
 * directory entry and caches the combined record. The read methods take the combined update
 * record, either through syncRead or from a finished asynchronous read. They turn it into an
 * upload profile, an ACL string, an owner, a key name or a metadata map. Every read goes through
 * the superclass's shared cached result, so a record written or read once is reused.
 */
package com.emc.storageos.data.object.impl.multiupload;

import com.emc.storageos.data.object.client.ChunkClient;
import com.emc.storageos.data.object.client.WriterUtils;
import com.emc.storageos.data.object.client.utils.ClientProperties;
import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryService.impl.DirectoryClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.ObjectInfo;
import com.emc.storageos.data.object.impl.ObjectRecords;
import com.emc.storageos.data.object.impl.ObjectRecordsHandler;
import com.emc.storageos.data.object.impl.TaskScheduler;
import com.emc.storageos.data.object.impl.UserMetadataRecord;
import com.emc.storageos.data.object.impl.bufferwriter.writedelegate.UpdateFileWriteDelegate;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.ObjectIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.MultipartUploadParams;
import com.emc.storageos.data.object.utils.ObjectSystemMetadata;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.RepoGcElapsedTimeChecker;
import com.emc.storageos.data.object.utils.Timestamp;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;

import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MPUTEntry extends SimpleUpdateObj {

    private static final  ViprLogger log = ViprLoggerFactory.getLogger(MPUTEntry.class);
    /**
     * Handed to the UpdateFileWriteDelegate that syncWrite builds; set by each constructor that
     * takes it as a parameter.
     */
    private ClientProperties clientProperties;

    /**
     * Passes null as the repo GC elapsed-time checker, so the later repository write in syncWrite
     * receives no checker.
     */
    public MPUTEntry(String keypoolFullName, String uploadId, URI cos, ChunkClient chunkClient) {
        super(keypoolFullName, uploadId, SchemaKeyRecords.ObjectTableKey.ObjectTableKeyType.MPU_LIST, cos, chunkClient, null);
	 this.clientProperties = clientProperties;
    }
    
    /**
     * Builds the MPU list key from the keypool full name and upload id; the superclass rejects any
     * key type other than MPU_LIST.
     */
    public MPUTEntry(String keypoolFullName, String uploadId, URI cos, ChunkClient chunkClient, ClientProperties clientProperties, RepoGcElapsedTimeChecker repoGcElapsedTimeChecker) {
        super(keypoolFullName, uploadId, SchemaKeyRecords.ObjectTableKey.ObjectTableKeyType.MPU_LIST, cos, chunkClient, repoGcElapsedTimeChecker);
	this.clientProperties = clientProperties;
    }

    /**
     * The update record is parsed from the entry's value here, so the first read skips the
     * directory fetch but still merges chunk data.
     */
    public MPUTEntry(DirectoryRecords.DirectoryKVEntry kvEntry, URI cos, ChunkClient chunkClient, ClientProperties clientProperties) throws IOException {
        super(kvEntry, cos, chunkClient);
	this.clientProperties = clientProperties;
    }

    /**
     * Same as the directory-entry constructor, but the record comes from a serialized index value.
     */
    public MPUTEntry(ObjectIndexKey key, IndexValue indexValue, URI cos, ChunkClient chunkClient, ClientProperties clientProperties) throws IOException {
        super(key, indexValue, cos, chunkClient);
        this.clientProperties = clientProperties;
    }

    /**
     * The caller's smdMap is changed in place and must be mutable and non-null; keypoolData must
     * be non-null because its fields are read. Returns the delegate so the caller can query what
     * was written.
     */
    public UpdateFileWriteDelegate syncWrite(String keyName, KeypoolData keypoolData, Acl acl,
            Map<String, String> smdMap, Set<UserMetadataRecord> umdSet, URI cos, DirectoryClient directoryClient, WriterUtils writerUtils,
            String headType, Credential cred, TaskScheduler taskScheduler, ObjectInfo info ) throws IOException, ObjectAccessException, ObjectControllerException {
        if( acl != null ) {
            // Stored under "acl2", the entry that updateToAclStr and updateToOwnerStr read back;
            // with no ACL the owner later falls back to an "owner" entry.
            smdMap.put("acl2", acl.marshal());
        }

        smdMap.put("object-name", keyName);
        smdMap.put("keypoolid", keypoolData.KeypoolFullName);
        smdMap.put("keypool-hash-id", keypoolData.KeypoolId);
        // The creation time is formatted with the same mtime string format that
        // mtimeStringToMillis parses when the profile is built.
        smdMap.put("createtime", ObjectSystemMetadata.toMtimeString(System.currentTimeMillis()));
        smdMap.put("keyversion", String.valueOf(keypoolData.CurrentVersion));

        // User metadata is converted from the set into record form before it goes into the
        // delegate.
        List<ObjectRecords.UserMetadata> umdList = ObjectRecordsHandler.constructUserMetadata(umdSet);
        Timestamp now = new Timestamp();
        // The same Timestamp instance is passed for both time arguments, so the two times stored
        // for this write are identical.
        UpdateFileWriteDelegate ufwd = new UpdateFileWriteDelegate(null, null, null, null, smdMap, null, umdList, null, now, now, clientProperties, null, info);
        // The keypool full name is passed as the bucketId argument, which becomes the bucket id of
        // the directory insert request.
        syncWrite(keyName, cos, ufwd, directoryClient, writerUtils, keypoolData.KeypoolFullName, headType, cred, taskScheduler);
        // syncWrite has just cached the combined record, so this re-reads that cached record
        // through syncRead and converts it. Any failure during conversion reaches the caller
        // before the delegate is returned.
        syncReadUploadProfile(directoryClient);
        return ufwd;
    }

    /**
     * syncRead returns the cached result if there is one, waits on a running async read, or else
     * reads the directory and merges chunk data.
     */
    public MultipartUploadParams.Upload syncReadUploadProfile(DirectoryClient directoryClient) throws IOException, ObjectAccessException, ObjectControllerException {
        ObjectRecords.UpdateMetadataRecord updateMetadataRecord = syncRead(directoryClient).getUpdateMetadataRecord();
        return updateToUploadProfile(updateMetadataRecord);
    }

    public String syncReadAclStr(DirectoryClient directoryClient) throws IOException, ObjectAccessException, ObjectControllerException {
        ObjectRecords.UpdateMetadataRecord updateMetadataRecord = syncRead(directoryClient).getUpdateMetadataRecord();
        return updateToAclStr(updateMetadataRecord);
    }

    public String syncReadOwnerStr(DirectoryClient directoryClient) throws IOException, ObjectAccessException, ObjectControllerException {
        ObjectRecords.UpdateMetadataRecord updateMetadataRecord = syncRead(directoryClient).getUpdateMetadataRecord();
        return updateToOwnerStr(updateMetadataRecord);
    }

    /**
     * Blocks up to timeoutMillis on the shared result holder, which is filled by the async task,
     * syncWrite or syncRead; failures the task stored reach the caller through this call.
     */
    public String getAsyncReadOwnerStr(long timeoutMillis) throws IOException, ObjectAccessException, ObjectControllerException {
        ObjectRecords.UpdateMetadataRecord updateMetadataRecord = getAsyncReadResult(timeoutMillis).getUpdateMetadataRecord();
        return updateToOwnerStr(updateMetadataRecord);
    }

    public String getAsyncReadAclStr(long timeoutMillis) throws IOException, ObjectAccessException, ObjectControllerException {
        ObjectRecords.UpdateMetadataRecord updateMetadataRecord = getAsyncReadResult(timeoutMillis).getUpdateMetadataRecord();
        return updateToAclStr(updateMetadataRecord);
    }

    public MultipartUploadParams.Upload getAyncReadUploadProfile(long timeoutMillis) throws IOException, ObjectAccessException, ObjectControllerException {
        ObjectRecords.UpdateMetadataRecord updateMetadataRecord = getAsyncReadResult(timeoutMillis).getUpdateMetadataRecord();
        return updateToUploadProfile(updateMetadataRecord);
    }

    /**
     * Request to get upload profile based on the history record.
     * Owner and initiator are set to be the same.
     *
     * @param updateMetadataRecord
     *            : a historical update record.
     * @return a Upload object which contains the upload profile.
     */
    private MultipartUploadParams.Upload updateToUploadProfile(ObjectRecords.UpdateMetadataRecord updateMetadataRecord) {
        // Owner and initiator share one value, and the storage class is fixed to "STANDARD"
        // whatever the record holds.
        MultipartUploadParams.Upload upload = new MultipartUploadParams.Upload();
        Map<String, String> smdMap = ObjectRecordsHandler.constructSystemMetadata(updateMetadataRecord.getSysMdList());
        String mtimeStr = smdMap.get("mtime");
        // The initiated date comes from the "mtime" entry, converted to milliseconds and wrapped
        // in a Date.
        upload.m_initiated = new Date(ObjectSystemMetadata.mtimeStringToMillis(mtimeStr));
        upload.m_key = smdMap.get("object-name");
        upload.m_owner = updateToOwnerStr(updateMetadataRecord);
        upload.m_initiator = upload.m_owner;
        upload.m_storageClass = "STANDARD";
        // The upload id is taken from the index key, not from the stored metadata.
        upload.m_uploadId = key.getUploadId();
        return upload;
    }

    /**
     * Request to get Acl record based on the history record.
     *
     * @param updateMetadataRecord
     *            : a historical update record.
     * @return a String object which contains the Acl marshal string.
     */
    private String updateToAclStr(ObjectRecords.UpdateMetadataRecord updateMetadataRecord) {
        Map<String, String> smdMap = ObjectRecordsHandler.constructSystemMetadata(updateMetadataRecord.getSysMdList());
        return smdMap.get("acl2");
    }

    /**
     * Request to get OwnerStr based on the history record.
     *
     * @param updateMetadataRecord
     *            : a historical update record.
     * @return a String object which contains the owner name.
     */
    private String updateToOwnerStr(ObjectRecords.UpdateMetadataRecord updateMetadataRecord) {
        // The owner in the marshalled ACL wins. If there is no "acl2" entry, or the ACL has no
        // owner, the "owner" system metadata entry is used. If both are absent the result is null.
        String aclStr = updateToAclStr(updateMetadataRecord);
        String owner = null;
        if (aclStr != null) {
            Acl acl = Acl.unmarshal(aclStr);
            owner = acl.getOwner();
        }
        if (owner == null) {
            Map<String, String> smdMap = ObjectRecordsHandler.constructSystemMetadata(updateMetadataRecord.getSysMdList());
            owner = smdMap.get("owner");
        }
        return owner;
    }

    /**
     * Returns the "object-name" entry that syncWrite stored from keyName.
     */
    private String updateTokeyNameStr(ObjectRecords.UpdateMetadataRecord updateMetadataRecord) {
        Map<String, String> smdMap = ObjectRecordsHandler.constructSystemMetadata(updateMetadataRecord.getSysMdList());
        return smdMap.get("object-name");
    }

    public String syncReadKeyNameStr(DirectoryClient directoryClient) throws IOException, ObjectAccessException, ObjectControllerException {
        ObjectRecords.UpdateMetadataRecord updateMetadataRecord = syncRead(directoryClient).getUpdateMetadataRecord();
        return updateTokeyNameStr(updateMetadataRecord);
    }

    /**
     * Get correct Object Updater Id from object Index Key to construct correct data node
     * update repository reference.
     * 
     * @param objectIndexKey
     *        object Index Key that MPUT entry belongs to; must be an MPU list key.
     * @return Pair containing object Updater Id (Keypool Id) and reference Id (Upload Id).
     * @throws ObjectControllerException if the key is not an MPU list key
     */
    public static Pair<String, String> getObjectIdVersionForRepositoryReference(ObjectIndexKey objectIndexKey) throws ObjectControllerException {

        // Only MPU list keys carry both a keypool id and an upload id; any other key is an
        // internal error.
        if (objectIndexKey.isMPUListKey()) {
            return new Pair<String, String>(objectIndexKey.getKeypoolId(), objectIndexKey.getUploadId());
        } else {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, "ObjectIdnexKey is not MPU List Key: {}", objectIndexKey);
        }
    }

    /**
     * get system metadata in the map format rather than the array list format which is in updaterecord.
     * 
     * @return map of system metadata;
     */
    public Map<String, String> syncReadSmdMap(DirectoryClient directoryClient) throws IOException, ObjectAccessException, ObjectControllerException {
        // Converts the record's list of system metadata into a name-to-value map.
        ObjectRecords.UpdateMetadataRecord updateMetadataRecord = syncRead(directoryClient).getUpdateMetadataRecord();
        return ObjectRecordsHandler.constructSystemMetadata(updateMetadataRecord.getSysMdList());
    }

}
