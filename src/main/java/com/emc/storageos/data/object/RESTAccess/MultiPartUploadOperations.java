/*
 * Runs the multipart upload lifecycle (initiate, existence check, upload part, copy part,
 * complete, abort, list parts, list uploads) by handing each call to an MPUInstance together with
 * the injected directory, chunk, writer and scheduling services. Every per-upload method builds
 * its own MPUInstance from the object info, keypool data, key and upload ID, so this class keeps
 * no upload state between calls; the upload ID that initiate returns is what ties the later calls
 * together. The listing methods instead send an ObjectListUploadsRequest straight to
 * DirectoryClient. clearAllUploads pages through that listing, aborts each upload and deletes what
 * the upload left at its key. IOException and ObjectControllerException from the layers below are
 * passed to logExceptionAndThrowObjectAccessException.
 */
package com.emc.storageos.data.object.RESTAccess;

import static com.emc.storageos.data.object.exception.ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException;
import static com.emc.storageos.data.object.utils.KeyPoolUtils.supportFileSystemOnly;
import static com.emc.storageos.data.object.utils.MultipartUploadParams.convertFromGPB;

import com.emc.storageos.api.service.impl.resource.ArgValidator;
import com.emc.storageos.data.api.service.impl.resource.ApiUserContext;
import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemAccessLayer;
import com.emc.storageos.data.object.client.ChunkClient;
import com.emc.storageos.data.object.client.WriterUtils;
import com.emc.storageos.data.object.client.utils.ClientProperties;
import com.emc.storageos.data.object.dataAccess.KeyPoolAclChecker.KeyPoolOperation;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectListPartsResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectListUploadsRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectListUploadsResponse;
import com.emc.storageos.data.object.directoryService.impl.DirectoryClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.MeteringDataCollector;
import com.emc.storageos.data.object.impl.ObjectInfo;
import com.emc.storageos.data.object.impl.TaskScheduler;
import com.emc.storageos.data.object.impl.UserMetadataRecord;
import com.emc.storageos.data.object.impl.multiupload.MPUInstance;
import com.emc.storageos.data.object.request.ObjectCopyResponse;
import com.emc.storageos.data.object.request.ObjectWriteResponse;
import com.emc.storageos.data.object.utils.CredHelper;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.FormatUtil.ByteRange;
import com.emc.storageos.data.object.utils.MPURecords.MultiPart;
import com.emc.storageos.data.object.utils.MPURecords.MultiPartUpload;
import com.emc.storageos.data.object.utils.MultipartUploadParams;
import com.emc.storageos.data.object.utils.MultipartUploadParams.CompleteMultipartUpload;
import com.emc.storageos.data.object.utils.MultipartUploadParams.ListMultipartUploadParam;
import com.emc.storageos.data.object.utils.MultipartUploadParams.ListMultipartUploadsResult;
import com.emc.storageos.data.object.utils.MultipartUploadParams.ListPartsResult;
import com.emc.storageos.data.object.utils.MultipartUploadParams.Role;
import com.emc.storageos.data.object.utils.MultipartUploadParams.Upload;
import com.emc.storageos.data.object.utils.ObjectMD5;
import com.emc.storageos.data.object.utils.PreconditionRecord.RequestPreconditions;
import com.emc.storageos.data.object.utils.RepoGcElapsedTimeChecker;
import com.emc.storageos.data.object.utils.UpgradeHelper;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException.Error;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;

public class MultiPartUploadOperations {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(MultiPartUploadOperations.class);

    @Autowired
    private DirectoryClient directoryClient;

    @Autowired
    private WriterUtils _writeUtils;

    @Autowired
    private ClientProperties clientProperties;

    @Autowired
    private ChunkClient chunkClient;

    @Autowired
    private RepoGcElapsedTimeChecker repoGcElapsedTimeChecker;

    @Autowired
    private TaskScheduler taskScheduler;

    /**
     * Used by initiateMultiPartUpload and uploadPart to record each write's billable size and
     * elapsed milliseconds.
     */
    @Autowired
    private MeteringDataCollector meteringDataCollector;

    /**
     * Used in clearAllUploads for the object delete branch after an abort; lookups of object info
     * there go through the static DataAccessLayer.getObjectInfo instead.
     */
    @Autowired
    private DataAccessLayer _dataAccessLayer;

    /**
     * Used in clearAllUploads to delete the file left at an aborted upload's key when the keypool
     * is file-system-only.
     */
    @Autowired
    private FileSystemAccessLayer _fileSystemAccessLayer;

    /**
     * Used in clearAllUploads to validate the keypool and fetch its KeypoolData before any listing
     * starts.
     */
    @Autowired
    private KeypoolAccessLayer _kpHandler;

    /**
     * Decides in completeMultiPartUpload whether the keypool's versioning state is passed to the
     * completion: null helper or unfinished upgrade passes it, finished upgrade passes null.
     */
    @Autowired
    private UpgradeHelper upgradeHelper;

    /**
     * Initiate the multipart upload. This API is called when client initiates multipart upload
     * 
     * @param keyPoolData The keypool data
     * @param key the object name
     * @param acl the given ACL list for access control
     * @return the upload ID string
     * @throws ObjectAccessException
     */
    public String initiateMultiPartUpload(ApiUserContext userContext, ObjectInfo objInfo, KeypoolData keyPoolData,
            String key, Acl acl, Map<String, String> systemMd, Set<UserMetadataRecord> userMd) throws ObjectAccessException {
        // A null key is rejected before any logging or MPUInstance work.
        ArgValidator.checkArgument(key != null, "key");
        MPUInstance mpuInstance = null;
        // Start time is taken before the MPUInstance is created, so the elapsed time sent to
        // metering covers the whole creation.
        long startTime = System.currentTimeMillis();
        try {
            _log.debug("inside initiate multipart upload for keyPool:{}, for key:{}", keyPoolData.KeypoolFullName, key);
            
            // The static factory creates a new upload, unlike the constructor the other methods
            // use with an existing upload ID; it receives the keypool CoS, ACL, both metadata sets
            // and the caller's head type and credential.
            mpuInstance = MPUInstance.create(objInfo, keyPoolData, key, acl, systemMd, userMd,
                    keyPoolData.CoS, directoryClient, clientProperties, _writeUtils, 
                    repoGcElapsedTimeChecker, taskScheduler, chunkClient, userContext.getHeadType().toString(), userContext.getCredential());
            // The billable size and elapsed milliseconds are recorded only after creation
            // succeeds; a failed creation goes to the catch blocks and nothing is metered.
            meteringDataCollector.recordsWrite(mpuInstance.getBillableSize(), System.currentTimeMillis() - startTime);
        } catch (IOException ex) {
            logExceptionAndThrowObjectAccessException("initiateMultiPartUpload", ex);
            
        } catch (ObjectControllerException ex) {
            logExceptionAndThrowObjectAccessException("initiateMultiPartUpload", ex);
        } 
        // The upload ID read back from the instance is what the client must send on every later
        // part, complete, abort or list call.
        return mpuInstance.getUploadId();
    }

    /**
     * Check the MPUpload directory is exist or not for a given uploadID. This API is used to check MPU is
     * still valid or not.
     * 
     * @param keyPoolData The keypool data
     * @param key the object name
     * @param uploadId the upload ID
     * @return whether MPU directory exists or not.
     * @throws ObjectAccessException
     */
    public boolean isMPUExist(ObjectInfo objInfo, KeypoolData keyPoolData, String key, String uploadId)
            throws ObjectAccessException {
        // The upload ID is not checked here; it goes to the MPUInstance constructor as given.
        ArgValidator.checkArgument(key != null, "key");
        MPUInstance mpuInstance = null;
        try {
            _log.debug("inside isMPUExist, keyPool:{}, key:{}", keyPoolData.KeypoolFullName, key);
            // The constructor binds to an existing upload ID and is given no writer or ACL, so
            // building it here is only the lookup handle.
            mpuInstance = new MPUInstance(objInfo, keyPoolData, key, uploadId, 
                    clientProperties, directoryClient, repoGcElapsedTimeChecker, taskScheduler, chunkClient);
            
            // The answer comes from asking the directory whether the upload's record is still
            // there, so an upload that has been completed or aborted reports false.
            return mpuInstance.isMPUExist(directoryClient);
        } catch (ObjectControllerException ex) {
            logExceptionAndThrowObjectAccessException("isMPUExist", ex);
        } 
        return false;
    }

    /**
     * @param keyPoolData The keypool data
     * @param key the object name
     * @param uploadId the upload ID
     * @param partNumber the part number the current request is uploading.
     * @param stream The inputstream to be upload.
     * @param eTag expected etag.
     * 
     * @throws ObjectAccessException
     */
    public long uploadPart(Credential cred, ObjectInfo objInfo, KeypoolData keyPoolData, String key, String uploadId,
            int partNumber, InputStream stream, long contentLength, ObjectMD5 eTag)
            throws ObjectAccessException {
        ArgValidator.checkArgument(key != null, "key");
        // The stream is checked as well as the key, since the part body is read from it.
        ArgValidator.checkArgument(stream != null, "inStream");
        MPUInstance mpuInstance = null;
        long startTime = System.currentTimeMillis();
        try {
            _log.debug("inside uploadPart, keyPool:{}, key:{}", keyPoolData.KeypoolFullName, key);
            // A fresh instance is built per part, so concurrent part uploads to one upload ID
            // share nothing through this class.
            mpuInstance = new MPUInstance(objInfo, keyPoolData, key,
                    uploadId, clientProperties, directoryClient, repoGcElapsedTimeChecker, taskScheduler, chunkClient);
            // The part is written with the keypool's CoS, and the declared content length and
            // expected eTag are passed through for the instance to use.
            mpuInstance.uploadPart(cred, partNumber, stream,
                    contentLength, eTag, keyPoolData.CoS, directoryClient, _writeUtils);
            // Metering uses the instance's billable size after the part write, with the time since
            // the method started.
            meteringDataCollector.recordsWrite(mpuInstance.getBillableSize(), System.currentTimeMillis() - startTime);
        } catch (IOException ex) {
            logExceptionAndThrowObjectAccessException("upload part", ex);
            
        } catch (ObjectControllerException ex) {
            logExceptionAndThrowObjectAccessException("upload part", ex);
        } 
        
        // The same billable size that was metered is returned to the caller as the method's
        // result.
        return mpuInstance.getBillableSize();
    }

    /**
     * @param cred cred the user credentials
     * @param key target key
     * @param kpData The keypool data
     * @param sourceKpData The source keypool data
     * @param sourceObjectInfo the source object Object Info
     * @param sourceObjectVersionString the source object version
     * @param sourceRange the source range
     * @param sourceRequestPreconditions the copy source key conditions (etag, update time, etc)
     * @param uploadId upload id of this MPU upload
     * @param partNumber part number of this part (part #n)
     */
    public ObjectCopyResponse copyPart(Credential cred, ObjectInfo objInfo, KeypoolData kpData, String key,
            KeypoolData sourceKpData,
            ObjectInfo sourceObjectInfo, String sourceObjectVersionString,
            ByteRange sourceRange,
            RequestPreconditions sourceRequestPreconditions,
            String uploadId,
            int partNumber)
            throws ObjectAccessException {

        // All five inputs the copy needs are checked up front, unlike the other methods, which
        // check only the key.
        ArgValidator.checkArgument(sourceObjectInfo != null, "sourceObjectInfo");
        ArgValidator.checkArgument(sourceKpData != null, "sourceKpData");
        ArgValidator.checkArgument(objInfo != null, "objInfo");
        ArgValidator.checkArgument(kpData != null, "kpData");
        ArgValidator.checkArgument(key != null, "key");
        
        try {
            _log.debug("inside copyPart, keyPool:{}, obj:{}, Source keyPool:{}, objId:{}, version:{}",
                    kpData.KeypoolFullName, key,
                    sourceKpData.KeypoolFullName, sourceObjectInfo.getId(), sourceObjectVersionString);
            // The CoS check runs before the MPUInstance is built, so a cross-CoS copy fails with
            // ERROR_INVALID_ARGUMENT without touching the directory.
            checkIsCopyAllowed(sourceKpData, kpData);         
            MPUInstance mpuInstance = new MPUInstance(objInfo, kpData, key,
                    uploadId, clientProperties, directoryClient, repoGcElapsedTimeChecker, taskScheduler, chunkClient);
            // The copy response from the instance is returned directly; the part is written under
            // the destination keypool's CoS.
            return mpuInstance.copyPart(cred, 
                    partNumber,
                    sourceKpData,
                    sourceObjectInfo, 
                    sourceObjectVersionString,
                    sourceRange,
                    sourceRequestPreconditions,
                    kpData.CoS,
                    directoryClient, 
                    _writeUtils);
        } catch (IOException ex) {
            logExceptionAndThrowObjectAccessException("copy part", ex);
            
        } catch (ObjectControllerException ex) {
            logExceptionAndThrowObjectAccessException("copy part", ex);
        } 
        // Reached only if the catch helper returns without throwing, in which case the caller gets
        // null.
        return null;
    }

    /**
     * @param keyPoolData The keypool data
     * @param key the object name
     * @param uploadId the upload ID
     * @param completeParts is the list of parts with its part number and etags.
     * 
     * @throws ObjectAccessException
     */
    public ObjectWriteResponse completeMultiPartUpload(Credential cred, ObjectInfo objInfo, KeypoolData keyPoolData,
            String key, String uploadId, CompleteMultipartUpload completeParts, boolean insertListEntry) 
            throws ObjectAccessException {

        ArgValidator.checkArgument(key != null, "key");
        ObjectWriteResponse writeResponse = null;
        try {
            _log.debug("inside completeMultiPartUpload, keyPoolId:{}, key:{}", keyPoolData.KeypoolFullName, key);
            MPUInstance mpuInstance = new MPUInstance(objInfo, keyPoolData, key,
                    uploadId, clientProperties, directoryClient, repoGcElapsedTimeChecker, taskScheduler, chunkClient);
            // With no upgrade helper, or an upgrade not yet finished, the keypool's versioning
            // state is passed; once the upgrade reports completed, null is passed. For example,
            // upgradeCompleted() returning true gives null here.
            mpuInstance.complete(
                    cred, 
                    (upgradeHelper == null || !upgradeHelper.upgradeCompleted()) ?
                            keyPoolData.KeypoolVersioningState : null, 
                    completeParts.partList, 
                    keyPoolData.CoS, 
                    directoryClient, 
                    _writeUtils);
            // The response is built only after complete returns, and the ETag and version ID are
            // read from the instance after completion.
            writeResponse = new ObjectWriteResponse("0");
            writeResponse.setETag(mpuInstance.getCompleteEtag());
            writeResponse.setVersionId(mpuInstance.getCompleteVersionId());
            
        } catch (IOException ex) {
            logExceptionAndThrowObjectAccessException("completeMultiPartUpload", ex);
            
        } catch (ObjectControllerException ex) {
            logExceptionAndThrowObjectAccessException("completeMultiPartUpload", ex);
        } 
        // Stays null if the catch helper returns without throwing.
        return writeResponse;
    }

    /**
     * @param keyPoolData The keypool data
     * @param key the object name
     * @param uploadId the upload ID
     * 
     * @throws ObjectAccessException
     */
    public void abortMultiPartUpload(Credential cred, ObjectInfo objInfo, KeypoolData keyPoolData, String key, String uploadId)
            throws ObjectAccessException {

        // Keypool name and namespace are checked here, which no other method in this class does,
        // before the key.
        ArgValidator.checkArgument(keyPoolData.KeypoolName != null, "keyPoolData.KeypoolName");
        ArgValidator.checkArgument(keyPoolData.Namespace != null, "keyPoolData.Namespace");
        ArgValidator.checkArgument(key != null, "key");
        try {
            _log.debug("inside abortMultiPartUpload, keyPoolId:{}, key:{}", keyPoolData.KeypoolFullName, key);
            MPUInstance mpuInstance = new MPUInstance(objInfo, keyPoolData, key,
                    uploadId, clientProperties, directoryClient, repoGcElapsedTimeChecker, taskScheduler, chunkClient);
            // The abort goes through the directory client with the caller's credential;
            // clearAllUploads also calls this method once per listed upload.
            mpuInstance.abort(cred, directoryClient);
        } catch (IOException ex) {
            logExceptionAndThrowObjectAccessException("abortMultiPartUpload", ex);
        } catch (ObjectControllerException ex) {
            logExceptionAndThrowObjectAccessException("abortMultiPartUpload", ex);
        }
    }

    /**
     * @param keyPoolData The keypool data
     * @param key the object name
     * @param uploadId the upload ID
     * @param maxParts is the max limit of upload parts to list.
     * @param partNumberMarker the part number marker.
     * 
     * @throws ObjectAccessException
     */
    public ListPartsResult listParts(ApiUserContext userContext, ObjectInfo objInfo, KeypoolData keyPoolData,
            String key, String uploadId, int maxParts, int partNumberMarker) throws ObjectAccessException {

        // The result object is created before the try so a populated result is returned on
        // success.
        ArgValidator.checkArgument(key != null, "key");
        ListPartsResult result = new ListPartsResult();
        try {
            _log.debug("inside listParts, keyPoolId:{}, key:{}", keyPoolData.KeypoolFullName, key);
            MPUInstance mpuInstance = new MPUInstance(objInfo, keyPoolData, key, uploadId, clientProperties, 
                    directoryClient, repoGcElapsedTimeChecker, taskScheduler, chunkClient);
            // The head type is null-checked here, so a context without one sends null to the
            // listing rather than failing.
            String headType = null;
            if (userContext.getHeadType() != null) {
                headType = userContext.getHeadType().toString();
            }
            ObjectListPartsResponse response = mpuInstance.listParts(
                    userContext.getCredential(), 
                    directoryClient, 
                    headType, 
                    maxParts, 
                    partNumberMarker);
            
            // A next part ID in the response means more parts remain; it becomes the marker the
            // client sends as partNumberMarker on the next page.
            if (response.hasNextPartId()) {
                result.m_isTruncated = true;
                result.m_nextPartNumberMarker = response.getNextPartId();
            }
            
            // Each protocol-buffer part is converted into the API's part model, keeping the
            // response order.
            result.m_partList = new LinkedList<MultipartUploadParams.ModifiedPart>();
            for(MultiPart part : response.getPartsList()){
                result.m_partList.add(convertFromGPB(part));
            }
            
            // The owner string from the upload record fills both display name and ID; with no
            // upload in the response the Role keeps unset fields.
            result.m_owner = new Role();
            if (response.hasUpload()) {
                result.m_owner.m_displayName = response.getUpload().getOwner();
                result.m_owner.m_id = response.getUpload().getOwner();
            }

            // maxParts and key echo the request so the caller can build the reply body from this
            // object alone.
            result.m_maxParts = maxParts;
            result.m_key = key;
            
        } catch (ObjectControllerException ex) {
            logExceptionAndThrowObjectAccessException("listParts", ex);
        }
        
        return result;
    }

    /**
     * @param keyPoolData The keypool data
     * @param listParam is the input parameters of the listUploads
     * 
     * @throws ObjectAccessException
     */
    public ListMultipartUploadsResult listUploads(KeypoolData keyPoolData, ApiUserContext userContext,
            ListMultipartUploadParam listParam) throws ObjectAccessException {
        // The result mirrors every parameter that is also set on the request, so the reply echoes
        // what was asked.
        ListMultipartUploadsResult listUploadsResult = new ListMultipartUploadsResult();
        ObjectListUploadsRequest.Builder request = ObjectListUploadsRequest.newBuilder();
        //bucket parameters
        listUploadsResult.m_bucket = keyPoolData.KeypoolName;
        request.setBucketId(keyPoolData.KeypoolFullName);
        //max-uploads
        listUploadsResult.m_maxUploads = listParam.m_maxUploads;
        request.setMaxUploads(listParam.m_maxUploads);
        //key-marker
        if (!listParam.m_keyMarker.equals("NONE_KEY_MARKER")) {
            listUploadsResult.m_keyMarker = listParam.m_keyMarker;
            request.setKeyMarker(listParam.m_keyMarker);
        }

        //upload-id marker
        if (!listParam.m_uploadIdMarker.equals("NONE_UPLOAD_ID_MARKER")) {
            listUploadsResult.m_uploadIdMarker = listParam.m_uploadIdMarker;
            request.setUploadIdMarker(listParam.m_uploadIdMarker);
        }

        // Defaults are set before the call so an empty directory answer yields an empty upload
        // list, no truncation and an empty prefix set.
        listUploadsResult.m_uploadList = new LinkedList<Upload>();
        listUploadsResult.m_isTruncated = false;
        listUploadsResult.m_commonPrefixSet = new TreeSet<String>();

        //prefix parameters
        if (!listParam.m_prefix.equals("NONE_PREFIX")) {
            listUploadsResult.m_prefix = listParam.m_prefix;
            request.setPrefix(listParam.m_prefix);
        }

        //delimiter parameters
        if (!listParam.m_delimiter.equals("NONE_DELIMITER")) {
            listUploadsResult.m_delimiter = listParam.m_delimiter;
            request.setDelimeter(listParam.m_delimiter);
        }
        
        if (userContext.getHeadType() != null) {
            request.setHeadType(userContext.getHeadType().toString());
        }
        
        // The caller's credential is converted to the protocol-buffer form and sent with the
        // request.
        request.setCred(CredHelper.toGPB(userContext.getCredential()));
        
        try {
            //call listUploads
           request.setFindLocally(false);
           request.setNonblockOnNodeFailure(true);
            ObjectListUploadsResponse response = directoryClient.listUploads(
                    request.build(), 
                    keyPoolData.KeypoolId, 
                    keyPoolData.CoS,
                    null);
            
            // A next key in the response marks the page as truncated; both the next key and next
            // upload ID are copied so the client can resume from that exact pair.
            if (response.hasNextKey()) {
                listUploadsResult.m_isTruncated = true;
                listUploadsResult.m_nextKeyMarker = response.getNextKey();
                listUploadsResult.m_nextUploadIdMarker = response.getNextUploadId();
            }
            // The prefix set is replaced only when the response has prefixes, otherwise the empty
            // TreeSet stays; TreeSet keeps the prefixes sorted.
            if (response.getCommonPrefixSetCount() > 0) {
                listUploadsResult.m_commonPrefixSet = new TreeSet<String>(response.getCommonPrefixSetList());
            }
            for(MultiPartUpload upload : response.getUploadsList()){
                listUploadsResult.m_uploadList.add(convertFromGPB(upload));
            }
        } catch (ObjectControllerException ex) {
            logExceptionAndThrowObjectAccessException("listUploads", ex);
        }
        return listUploadsResult;
    }

    /**
     * Rejects a copy whose source and destination keypools have different CoS values; equal CoS
     * values pass with no further checks.
     */
    private void checkIsCopyAllowed(KeypoolData srcKpData, KeypoolData dstKpData)
            throws ObjectAccessException {
        // For example, source CoS "a" and destination CoS "b" produce an ERROR_INVALID_ARGUMENT
        // whose message names both values.
        if (!srcKpData.CoS.equals(dstKpData.CoS)) {
            throw new ObjectAccessException(Error.ERROR_INVALID_ARGUMENT,
                    "varray mismatch: source bucket has %s, dest bucket has %s",
                    srcKpData.CoS, dstKpData.CoS);
        }

    }

    /**
     * @param nameSpace the nameSpace
     * @param keyPoolid the keyPoolid
     * @param userContext the user information
     * 
     * @throws ObjectAccessException
     */
    public void clearAllUploads(String nameSpace, String keyPoolid, ApiUserContext userContext) throws ObjectAccessException {
        KeypoolData keyPoolData;
        try {
            // Validation asks for the LIST_KEYS operation, since the sweep lists uploads before
            // aborting them.
            keyPoolData = _kpHandler.validateKeypoolAndGetKpData(nameSpace, keyPoolid, userContext, KeyPoolOperation.LIST_KEYS);
        } catch (ObjectAccessException e) {
            // An operation-not-supported error whose message contains "is locked" is rethrown as
            // ERROR_BUCKET_LOCKED; any other validation error is rethrown unchanged.
            if (e.getError() == Error.ERROR_OPERATION_NOT_SUPPORTED && e.getMessage().contains("is locked")) {
                throw new ObjectAccessException(Error.ERROR_BUCKET_LOCKED, e);
            }
            throw e;
        }

        // Keypools that are not file-system-only return here without listing or aborting anything.
        if (!supportFileSystemOnly(keyPoolData)) {
            return;
        }

        // The flag forces the loop body to run once even though m_isTruncated starts false.
        boolean first_iteration = true;
        ListMultipartUploadsResult listUploadsResult = new ListMultipartUploadsResult();
        listUploadsResult.m_isTruncated = false;
        ObjectListUploadsRequest.Builder request = ObjectListUploadsRequest.newBuilder();
        //bucket parameters
        listUploadsResult.m_bucket = keyPoolData.KeypoolName;
        request.setBucketId(keyPoolData.KeypoolFullName);
        //max-uploads
        listUploadsResult.m_maxUploads = 1000;
        request.setMaxUploads(listUploadsResult.m_maxUploads);
        //key-marker
        listUploadsResult.m_keyMarker = "NONE_KEY_MARKER";
        // Unlike listUploads, which leaves unset any parameter equal to its "NONE_" string, this
        // request is sent with those strings as its marker, prefix and delimiter values.
        request.setKeyMarker("NONE_KEY_MARKER");

        //upload-id marker
        listUploadsResult.m_uploadIdMarker = "NONE_UPLOAD_ID_MARKER";
        request.setUploadIdMarker("NONE_UPLOAD_ID_MARKER");

        listUploadsResult.m_uploadList = new LinkedList<Upload>();
        listUploadsResult.m_isTruncated = false;
        listUploadsResult.m_commonPrefixSet = new TreeSet<String>();

        //prefix parameters
        listUploadsResult.m_prefix = "NONE_PREFIX";
        request.setPrefix("NONE_PREFIX");

        //delimeter parameters
        listUploadsResult.m_delimiter = "NONE_DELIMITER";
        request.setDelimeter("NONE_DELIMITER");
        
        if (userContext.getHeadType() != null) {
            request.setHeadType(userContext.getHeadType().toString());
        }
        
        request.setCred(CredHelper.toGPB(userContext.getCredential()));
        
        // The loop runs the first pass, then keeps going while the last response reported a next
        // key.
        while (listUploadsResult.m_isTruncated || first_iteration) {
            first_iteration = false;
            try {
               //call listUploads
               request.setFindLocally(false);
               ObjectListUploadsResponse response = directoryClient.listUploads(
                       request.build(), 
                       keyPoolData.KeypoolId, 
                       keyPoolData.CoS,
                       null);
               
                // On a truncated page the next markers are stored; on the last page truncation is
                // cleared and the markers go back to the "NONE_" strings, which ends the loop.
                if (response.hasNextKey()) {
                    listUploadsResult.m_isTruncated = true;
                    listUploadsResult.m_nextKeyMarker = response.getNextKey();
                    listUploadsResult.m_nextUploadIdMarker = response.getNextUploadId();
                } else {
                    listUploadsResult.m_isTruncated = false;
                    listUploadsResult.m_nextKeyMarker = "NONE_KEY_MARKER";
                    listUploadsResult.m_nextUploadIdMarker = "NONE_UPLOAD_ID_MARKER";
                }
                if (response.getCommonPrefixSetCount() > 0) {
                    listUploadsResult.m_commonPrefixSet = new TreeSet<String>(response.getCommonPrefixSetList());
                }
                // The page's uploads are added to the list that the abort loop below walks.
                for(MultiPartUpload upload : response.getUploadsList()){
                    listUploadsResult.m_uploadList.add(convertFromGPB(upload));
                }
            } catch (ObjectControllerException ex) {
                logExceptionAndThrowObjectAccessException("listUploads", ex);
            }
            // Each upload is aborted first and then whatever remains at its key is deleted; an
            // exception from either step stops the sweep with the remaining uploads left in place.
            for (Upload upload : listUploadsResult.m_uploadList) {
                _log.info("Aborting upload " + upload.m_uploadId);
                // The object info is derived from the keypool and the upload's key, because the
                // listing gives only key and upload ID.
                ObjectInfo objectInfo = DataAccessLayer.getObjectInfo(keyPoolData, upload.m_key);
                abortMultiPartUpload(userContext.getCredential(), objectInfo,
                        keyPoolData, upload.m_key, upload.m_uploadId);

                // For file-system-only keypools the file at the key is deleted through the file
                // system layer; otherwise the object delete skips its existence check.
                if (supportFileSystemOnly(keyPoolData)) {
                    try {
                        _fileSystemAccessLayer.deleteFile(keyPoolData, upload.m_key, userContext.getCredential(), null, null);
                    } catch (ObjectAccessException e) {
                        // A missing file is only logged at debug level, so an upload that left
                        // nothing behind does not stop the sweep; any other error is rethrown.
                        if (e.getError() == Error.ERROR_OBJECT_NOT_FOUND) {
                            _log.debug("Could not delete " + upload.m_key + "left by " + "Upload" + upload.m_uploadId + " Object was not found!");
                        } else {
                            throw e;
                        }
                    }
                } else {
                    _dataAccessLayer.deleteObjectSkipExistsCheck(objectInfo, upload.m_key, userContext.getCredential(), keyPoolData, null);
                }
            }
            // Clearing the list after each page stops the next pass from aborting the same uploads
            // again, since entries are appended to this list.
            listUploadsResult.m_uploadList.clear();
        }
    }

    /**
     * Builds an instance for the given upload and returns the system metadata map that the
     * instance reads from the directory.
     */
    public Map<String, String> getSmdMap(ObjectInfo objInfo, KeypoolData keyPoolData, String key,
            String uploadId) throws ObjectAccessException {

        // Starts as an empty map, which is what the caller gets if the catch helper returns
        // without throwing.
        Map<String, String> smdMap = new HashMap<String, String>();
        try {
            MPUInstance mpuInstance = new MPUInstance(objInfo, keyPoolData, key,
                    uploadId, clientProperties, directoryClient, repoGcElapsedTimeChecker, taskScheduler, chunkClient);
            smdMap = mpuInstance.getSmdMap(directoryClient);
            
        } catch (IOException ex) {
            // Errors here are logged under the label "upload part", the same label uploadPart
            // uses.
            logExceptionAndThrowObjectAccessException("upload part", ex);
            
        } catch (ObjectControllerException ex) {
            logExceptionAndThrowObjectAccessException("upload part", ex);
        } 
        return smdMap;
    }
}
