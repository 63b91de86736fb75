/*
 * Drives one multipart upload for a single object key. create makes a 32-character hex upload id
 * and writes the upload's tentry. uploadPart and copyPart each write one part's data to the
 * repository and then register that part with the directory service. complete checks the listed
 * parts, places them end to end and writes the final object record. The upload, copy, complete,
 * abort and list operations first ask the directory, through findMPUTargetZone, which zone holds
 * the tentry, and send their requests to that zone. The part list, complete etag and complete
 * version id live only in this instance, and every write path returns its delegate's EC encode
 * buffers in a finally block.
 */
package com.emc.storageos.data.object.impl.multiupload;

import com.emc.storageos.data.object.ObjEncryptionHelperUtils;
import com.emc.storageos.data.object.client.ChunkClient;
import com.emc.storageos.data.object.client.WriteResult;
import com.emc.storageos.data.object.client.WriterUtils;
import com.emc.storageos.data.object.client.utils.ClientProperties;
import com.emc.storageos.data.object.common.SegmentLocationRecord;
import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryService.impl.DirectoryClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.DirectoryListResult;
import com.emc.storageos.data.object.impl.ObjectInfo;
import com.emc.storageos.data.object.impl.ObjectRecordUtil;
import com.emc.storageos.data.object.impl.ObjectRecords;
import com.emc.storageos.data.object.impl.ObjectRecordsHandler;
import com.emc.storageos.data.object.impl.RepositoryFileInfo;
import com.emc.storageos.data.object.impl.TaskScheduler;
import com.emc.storageos.data.object.impl.UserMetadataRecord;
import com.emc.storageos.data.object.impl.bufferwriter.writedelegate.UpdateFileWriteDelegate;
import com.emc.storageos.data.object.impl.file.FileOperationsHelper;
import com.emc.storageos.data.object.request.ObjectCopyResponse;
import com.emc.storageos.data.object.types.ObjectIndexKey;
import com.emc.storageos.data.object.utils.CredHelper;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.FormatUtil;
import com.emc.storageos.data.object.utils.MultipartUploadParams;
import com.emc.storageos.data.object.utils.ObjectMD5;
import com.emc.storageos.data.object.utils.ObjectSystemMetadata;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.PreconditionRecord;
import com.emc.storageos.data.object.utils.RepoGcElapsedTimeChecker;
import com.emc.storageos.data.object.utils.Timestamp;
import com.emc.storageos.data.object.utils.VersionInfoUtil;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.security.dare.DareException;
import com.emc.storageos.data.security.dare.IKeyManager;
import com.emc.storageos.data.security.dare.ObjEncryptionHelper;
import com.emc.storageos.data.security.dare.ObjectEncryptType;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.VersioningStatus;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.perf4j.aop.Profiled;

/**
 * Each instance is bound to one upload id and one keypool. All directory requests carry that
 * keypool's full name, the upload id, and the object id from _objInfo.
 */
public class MPUInstance {
    /**
     * Its id, key name and CoS address the directory requests. Its key name is filled from the
     * constructor's key name argument when it arrives null.
     */
    private ObjectInfo _objInfo;

    private String _keyName;

    /**
     * Supplies the bucket full name put into each directory request, plus the CoS and keypool id
     * used to route findMPU and listKV.
     */
    private KeypoolData _keyPoolData;

    /**
     * Comes from create as 32 hex characters, or as given to the constructor. It is also the
     * prefix of the complete etag.
     */
    private String _uploadId;

    /**
     * Built in the constructor from the keypool id, upload id and CoS. create writes it,
     * uploadPart reads its system metadata, complete reads its records, and abort sends its schema
     * key.
     */
    private MPUTEntry _tEntry;

    /**
     * Filled by complete in the ascending order of the requested part numbers. The second loop of
     * buildToCompleteDataIndices walks it in step with the request list.
     */
    private List<MPUPartEntry> _partsList;

    private String _completeEtag; // only used to generate multipart complete etag in response, can be staled, won't be persisted

    private String _completeVersionId; // only used to generate multipart complete version id in response, can be staled, and it's fully
                                       // computed, won't be persisted

    private long _billableSize;

    /**
     * Passed on to the tentry, each part write delegate, the copy-part delegate and the complete
     * delegate.
     */
    private ClientProperties clientProperties;
    private String currentZone;

    private static final ViprLogger _log = ViprLoggerFactory.getLogger(MPUInstance.class);

    /**
     * Wait limit in milliseconds (5000, five seconds) for each asynchronous read result awaited
     * during complete, for parts and for the tentry.
     */
    public static final long TIMEOUT_MILLIS = 5000L;

    /**
     * Handed to the tentry and to every FileOperationsHelper.repoWrite call.
     */
    private RepoGcElapsedTimeChecker repoGcElapsedTimeChecker;

    private TaskScheduler taskScheduler;
    private ChunkClient chunkClient;

    /**
     * Set only when an encryption helper exists and reports encryption support. Otherwise it stays
     * null, and uploadPart then gets no system data key.
     */
    private IKeyManager keyManager;
    private ObjEncryptionHelper objEncryptionHelper;

    /**
     * Builds the in-memory state only and makes no directory request. A DareException while
     * fetching the key manager is rethrown as an internal ObjectControllerException.
     */
    public MPUInstance(ObjectInfo objInfo, KeypoolData keypoolData, String keyName, String uploadId, ClientProperties clientProperties,
            DirectoryClient directoryClient, RepoGcElapsedTimeChecker repoGcElapsedTimeChecker,
            TaskScheduler taskScheduler, ChunkClient chunkClient) throws ObjectControllerException {
        this._objInfo = objInfo;
        this._keyPoolData = keypoolData;
        this._keyName = keyName;
        this._uploadId = uploadId;
        this.repoGcElapsedTimeChecker = repoGcElapsedTimeChecker;
        this._tEntry = new MPUTEntry(keypoolData.KeypoolId, uploadId, keypoolData.CoS, chunkClient,
                clientProperties, repoGcElapsedTimeChecker);
        this._partsList = new LinkedList<MPUPartEntry>();
        this._completeEtag = null;
        this._completeVersionId = null;
        this.clientProperties = clientProperties;
        this.taskScheduler = taskScheduler;
        this.chunkClient = chunkClient;
        // Key name is taken from the argument only when the object info has none, so an existing
        // key name on the object info wins.
        if (this._objInfo.getKeyName() == null) {
            this._objInfo.setKeyName(this._keyName);
        }
        // May be null. Each encryption decision below checks it before use.
        this.objEncryptionHelper = ObjEncryptionHelperUtils.getObjEncryptionHelper();
        try {
            if (objEncryptionHelper != null && objEncryptionHelper.isEncryptionSupported()) {
            	keyManager = objEncryptionHelper.getKeyManager();
            }
        } catch (DareException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e);
        }
    }

    public String getUploadId() {
        return this._uploadId;
    }

    public String getCompleteEtag() {
        return this._completeEtag;
    }

    /**
     * complete calls this with the count of listed parts, not with a part's own number. Three
     * parts under upload id U yield "U-3". That string is cached and also stored as the final
     * object's etag.
     */
    public String genCompleteEtag(int partNumber) {
        // multiupload etag is 32char_uploadid-partnumber
        StringBuffer etag = new StringBuffer(this._uploadId);
        etag.append("-").append(partNumber);
        this._completeEtag = etag.toString();
        return this._completeEtag;
    }

    public String getCompleteVersionId() {
        return this._completeVersionId;
    }

    /**
     * Holds only the tentry write's billable bytes from create. Part uploads pass their own
     * billable sizes to the directory and do not change this value.
     */
    public long getBillableSize() {
        return this._billableSize;
    }

    public void setBillableSize(long billableSize) {
        this._billableSize = billableSize;
    }

    public void setCurrentZone(String currentZone) {
        this.currentZone = currentZone;
    }

    /**
     * Creates a new multipart upload with a generated upload id and writes its tentry.
     *
     * @return Returns the created MPUinstance.
     */
    static public MPUInstance create(ObjectInfo objInfo, KeypoolData keyPoolData, String keyName, Acl effectiveAcl,
            Map<String, String> smdMap, Set<UserMetadataRecord> umdSet, URI cos, DirectoryClient directoryClient,
            ClientProperties clientProperties, WriterUtils writerUtils, RepoGcElapsedTimeChecker repoGcElapsedTimeChecker,
            TaskScheduler taskScheduler, ChunkClient chunkClient, String headType, Credential credential) throws IOException,
            ObjectAccessException, ObjectControllerException {
        // A UUID string with its four dashes removed leaves 32 hex characters.
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        MPUInstance mpuInstance = new MPUInstance(objInfo, keyPoolData, keyName, uploadId, clientProperties, directoryClient,
                repoGcElapsedTimeChecker, taskScheduler, chunkClient);

        // The tentry is written synchronously before the instance is returned. If that write
        // throws, no instance is returned and later zone lookups have nothing to find.
        UpdateFileWriteDelegate writeDelegate = mpuInstance._tEntry.syncWrite(keyName, keyPoolData, effectiveAcl, smdMap,
                umdSet, cos, directoryClient, writerUtils, headType, credential, taskScheduler, objInfo);
        // Recorded so the caller can bill the tentry write itself.
        long billableSize = writeDelegate.getBillableBytes();
        mpuInstance.setBillableSize(billableSize);

        // References are logged under the tentry key, after the write has succeeded.
        FileOperationsHelper.logRepositoryReferences(mpuInstance._tEntry.getKey(), writeDelegate);

        return mpuInstance;
    }

    /**
     * Order matters here. First the target zone is resolved, then a delegate is built over the
     * stream, the cipher key is chosen from the tentry's metadata, the data is written to the
     * repository, and finally the part record is sent to the directory in that zone.
     */
    public void uploadPart(Credential cred, int partNumber, InputStream stream, long contentLength, ObjectMD5 eTag, URI cos,
            DirectoryClient directoryClient,
            WriterUtils writerUtils) throws IOException, ObjectAccessException, ObjectControllerException {
        _log.debug("mpu uploadPart, object {} tEntry {} partNumber {}", _objInfo.getId(), _tEntry.getKey(), partNumber);

        // Called without broadcast and with owner creation allowed. If no zone comes back,
        // ERROR_UPLOAD_ZONE is thrown before the stream is read.
        String targetZone = findMPUTargetZone(directoryClient, false, true);

        UpdateFileWriteDelegate writeDelegate = null;
        byte[] bKey = null;
        Key key = null;
        try {
            writeDelegate = MPUPartEntry.genWriteDelegate(stream, contentLength, eTag, clientProperties, _objInfo);

            // encryption parameters
            try {
                // Reads the tentry's system metadata from the directory on every part. That
                // metadata decides whether this upload is encrypted.
                Map<String, String> sysMdMap = getSmdMap(directoryClient);
                // With no helper, or no encryption support, the type is NONE whatever the metadata
                // says.
                ObjectEncryptType objectEncryptType = (objEncryptionHelper != null
                		&& objEncryptionHelper.isEncryptionSupported()) ? objEncryptionHelper
                		.isObjectEncrypted(sysMdMap) : ObjectEncryptType.NONE;
                // A part that asks for encryption is rejected when the upload itself is not
                // encrypted. When the upload is encrypted, the checks below apply whatever the
                // part asks for.
                if (objectEncryptType == ObjectEncryptType.NONE && _objInfo.isEncryptionDesired()) {
                    throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL,
                    		"Mismatched encryption part request", new String[0]);
                }
                if (objectEncryptType != ObjectEncryptType.NONE) {
                    // Both keys are fetched for any encrypted type. The user key may be null here,
                    // and the system key is null without a key manager.
                    bKey = _objInfo.getEncryptKey();
                    key = (keyManager != null ? keyManager.manageDEK(sysMdMap) : null);
                    // USER encryption needs a key from the request. Without one, no data is
                    // written.
                    if ((objectEncryptType == ObjectEncryptType.USER) && (bKey == null)) {
                        throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL,
                                "User specified encryption of part requested without valid key", new String[0]);
                    }
                    // SYSTEM encryption needs a data key from the key manager. It is null when
                    // there is no key manager or manageDEK returns none.
                    if ((objectEncryptType == ObjectEncryptType.SYSTEM) && (key == null)) {
                        throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL,
                                "System encryption key missing", new String[0]);
                    }
                }
            } catch (DareException e) {
                // Key manager failures surface as internal access errors, keeping DareException
                // out of the caller's signature.
                throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, e);
            }
            // A request key takes priority over the system data key. With neither, the part is
            // written with no cipher key set.
            if (bKey != null) {
                writeDelegate.setCipherKey(bKey);
            } else if (key != null) {
                writeDelegate.setCipherKey(key);
            }

            // Data reaches the repository before the directory learns of the part. A directory
            // failure after this point leaves written segments behind, which are reported through
            // the repository reference logging in sendUploadPartToServer only on success.
            List<SegmentLocationRecord.SegmentLocation> locationList = FileOperationsHelper.repoWrite(writerUtils, cos, chunkClient.getCmClient(),
                    writeDelegate, repoGcElapsedTimeChecker, taskScheduler).getSegmentLocationList();
            // Folds the repository segment locations into the part's directory update record.
            ObjectRecords.UpdateMetadataRecord dtRecord = writeDelegate.updateGetDirectoryUpdateRecord(locationList);

            // Sends a null cross reference id and a null chunk set, which only copyPart fills in.
            // The billable size is the delegate's billable bytes. isCopyPart false makes a remote
            // request send every segment together with its offset.
            sendUploadPartToServer(dtRecord, partNumber, writeDelegate, directoryClient, null, null, this._objInfo.getKeyName(),
                    cred, writeDelegate.getBillableBytes(), targetZone, false);
        } finally {
            // Runs even when the write or the directory call throws. The delegate is null only if
            // genWriteDelegate itself threw, and then there is nothing to return.
            if (writeDelegate != null && writerUtils.getEcEncodeBufferPoolManager() != null) {
                writerUtils.getEcEncodeBufferPoolManager().returnChunkTypeIIBuffers(writeDelegate.getId());
            }
        }
    }

    /**
     * Copy part to server side
     *
     * @return the copy response with the etag and last modified time of the part.
     */
    public ObjectCopyResponse copyPart(Credential cred, int partNumber, KeypoolData sourceKpData,
            ObjectInfo sourceObjectInfo,
            String sourceObjectVersionString, FormatUtil.ByteRange sourceRange,
            PreconditionRecord.RequestPreconditions sourceRequestPreconditions,
            URI cos, DirectoryClient directoryClient, WriterUtils writerUtils)
            throws IOException, ObjectAccessException, ObjectControllerException {

        // Same zone lookup as uploadPart: no broadcast, and owner creation allowed.
        String targetZone = findMPUTargetZone(directoryClient, false, true);
        // The same fresh 32-hex-character id goes into the prepare-copy request and into the
        // upload-part request below.
        String crossReferenceId = UUID.randomUUID().toString().replace("-", "");

        // Checked against the source keypool before the prepare request is sent.
        FileOperationsHelper.checkBucketOwnerChange(cred, sourceKpData, false, null);

        // Create partObjectParams for prepare request
        DirectoryRecords.ObjectParams objectParams = DirectoryRecordsHandler.constructObjectParams(sourceKpData.KeypoolFullName,
                sourceObjectInfo.getKeyName(), sourceObjectInfo.getObjectOwnerZone());

        // Sending prepare request to directory service.
        DirectoryRecords.ObjectPrepareCopyResponse prepareCopyResponse = FileOperationsHelper.sendPrepareCopyRequest(directoryClient,
                sourceObjectInfo, sourceObjectVersionString, _objInfo.getId(),
                cos.toString(), targetZone, cred, sourceRequestPreconditions, crossReferenceId, sourceRange,
                sourceObjectInfo.getObjectOwnerZone(), objectParams,
                RepositoryFileInfo.RepoFileReferInfo.RepoReferenceObjectType.MPU_PENTRY);

        /*
         * Iterate over each data index from the prepare copy response, and find the distinct set of chunks.
         */
        List<ObjectRecords.DataIndex> dataIndexes = prepareCopyResponse.getDataIndicesList();
        // Computed before the repository write and passed unchanged to sendUploadPartToServer with
        // the part record.
        Set<String> chunkSet = FileOperationsHelper.getChunkSet(dataIndexes);

        UpdateFileWriteDelegate writeDelegate = null;
        try {
            // The delegate is built from the source object info and the prepare response, not from
            // a client stream.
            writeDelegate = FileOperationsHelper.buildCopyPartWriteDelegate(sourceObjectInfo, prepareCopyResponse, clientProperties);

            // write the part to the repository
            List<SegmentLocationRecord.SegmentLocation> locationList = FileOperationsHelper.repoWrite(writerUtils, cos, chunkClient.getCmClient(),
                    writeDelegate, repoGcElapsedTimeChecker, taskScheduler).getSegmentLocationList();
            ObjectRecords.UpdateMetadataRecord dtRecord = writeDelegate.updateGetDirectoryUpdateRecord(locationList);
            // Billable size is sent as 0 for a copied part. isCopyPart true makes a remote request
            // carry only segments with a negative offset, and no offsets at all.
            sendUploadPartToServer(dtRecord, partNumber, writeDelegate, directoryClient, crossReferenceId, chunkSet,
                    this._objInfo.getKeyName(), cred, 0, targetZone, true);

            // Create the response for the client.
            Map<String, String> sysMdMap = writeDelegate.getSysMdMap();
            ObjectCopyResponse response = new ObjectCopyResponse(null);
            // The caller's source version string is echoed back unchanged, and may be null.
            response.setSourceObjectVersionId(sourceObjectVersionString);
            response.setETag(sysMdMap.get("etag"));
            // The mtime string from system metadata is converted to milliseconds for the response.
            long mtime = ObjectSystemMetadata.mtimeStringToMillis(sysMdMap.get("mtime"));
            response.setLastModifiedTime(mtime);
            return response;
        } finally {
            // Same buffer release as uploadPart, and it also runs when the prepare or write steps
            // throw.
            if (writeDelegate != null && writerUtils.getEcEncodeBufferPoolManager() != null) {
                writerUtils.getEcEncodeBufferPoolManager().returnChunkTypeIIBuffers(writeDelegate.getId());
            }
        }
    }

    /**
     * Resolves the zone, checks and joins the listed parts, reads the tentry, writes a new object
     * record holding the joined data indices, sends the complete request, and stores the version
     * id for the response.
     */
    public void complete(Credential cred, VersioningStatus versioningStatus, List<MultipartUploadParams.Part> completeParts, URI cos,
            DirectoryClient directoryClient, WriterUtils writerUtils)
            throws IOException, ObjectAccessException, ObjectControllerException {

        // Uses the write-path lookup, so an upload whose tentry is missing from the owner zone
        // fails here with ERROR_UPLOAD_ZONE.
        String targetZone = findMPUTargetZone(directoryClient, false, true);

        ObjectRecords.VersionInfo versionInfo = null;
        // With no versioning status, versionInfo stays null and the version id is later taken from
        // the directory's response.
        if (versioningStatus != null) {
            versionInfo = ObjectRecordsHandler.constructVersionInfo(ObjectRecords.VersionInfo.OperationType.NEW, versioningStatus);
        }
        // Filled in place by buildToCompleteDataIndices. The returned length is the sum of the
        // listed parts' sizes.
        List<ObjectRecords.DataIndex> dataIndexes = new LinkedList<ObjectRecords.DataIndex>();
        long contentLength = buildToCompleteDataIndices(completeParts, directoryClient, taskScheduler, dataIndexes, targetZone);

        // One timestamp is passed for both time arguments of the complete delegate.
        Timestamp timestamp = new Timestamp();
        UpdateFileWriteDelegate writeDelegate = null;
        try {
            // The target zone is set on the tentry before its synchronous read and before its
            // async result is awaited in constructDelegateForCompleteUpdate.
            this._tEntry.setTargetZone(targetZone);
            // The tentry's update record supplies the system metadata that the final object
            // inherits, before size, mpu-tentry and etag are overwritten.
            writeDelegate = constructDelegateForCompleteUpdate(this._tEntry, this._tEntry.syncRead(directoryClient)
                    .getUpdateMetadataRecord(),
                    contentLength, dataIndexes, versionInfo, timestamp, completeParts.size());
            // Writes the final object's record data to the repository. The part data itself is
            // referenced through the shifted data indices.
            WriteResult writeResult = FileOperationsHelper.repoWrite(writerUtils, cos, chunkClient.getCmClient(), writeDelegate,
                    repoGcElapsedTimeChecker, taskScheduler);
            List<SegmentLocationRecord.SegmentLocation> locationList = writeResult.getSegmentLocationList();
            ObjectRecords.UpdateMetadataRecord dtRecord = writeDelegate.updateGetDirectoryUpdateRecord(locationList);

            // send complete MPU request to server
            DirectoryRecords.ObjectCompleteMPUResponse resp = sendCompleteMPUToServer(dtRecord, writeDelegate, directoryClient, this._objInfo.getKeyName(), cred, targetZone);
            // extract new version id
            this._completeVersionId = VersionInfoUtil.toVersionStringInResponse(
                    VersionInfoUtil.extractVersionId(versionInfo == null ? resp.getVersionInfo() : versionInfo, resp.getMtime()));
        } catch (ObjectControllerException e) {
            // On ERROR_KEY_EXIST, _completeVersionId keeps its previous value (null on a fresh
            // instance) and complete returns normally. Every other error code is rethrown.
            if (!e.getError().equals(ObjectControllerException.Error.ERROR_KEY_EXIST)) {
                throw e;
            }
            // an existing key is not treated as a failure
        } catch (Exception e) {
            throw e;
        } finally {
            // Skipped when the failure came before the delegate was built, for example in part
            // validation.
            if (writeDelegate != null && writerUtils.getEcEncodeBufferPoolManager() != null) {
                writerUtils.getEcEncodeBufferPoolManager().returnChunkTypeIIBuffers(writeDelegate.getId());
            }
        }
    }

    /**
     * Only a remote target zone gets cross-reference parameters: the combined record's segments
     * with a negative offset, and no offset list. The complete request is sent under the object's
     * CoS, and repository references are logged under the object id and the sequence number
     * returned.
     */
    @Profiled(tag = "MPUInstance.sendCompleteMPUToServer", logFailuresSeparately = true)
    public DirectoryRecords.ObjectCompleteMPUResponse sendCompleteMPUToServer(ObjectRecords.UpdateMetadataRecord umr, UpdateFileWriteDelegate writeDelegate,
            DirectoryClient client, String keyName, Credential cred, String targetZone)
            throws ObjectControllerException {

        DirectoryRecords.CrossReferenceParams crossReferenceParams = null;
        if (client.remoteRequest(targetZone)) {
            List<Pair<Long, SegmentLocationRecord.SegmentLocation>> segmentsForCrossReference = ObjectRecordUtil.getSegmentLocations(
                    writeDelegate.getCombinedUpdateRecord());
            List<SegmentLocationRecord.SegmentLocation> spillOverCrossReference = new LinkedList<SegmentLocationRecord.SegmentLocation>();
            for (Pair<Long, SegmentLocationRecord.SegmentLocation> segment : segmentsForCrossReference) {
                // Example: segment offsets 0, 4096 and -1 keep only the third segment for cross
                // reference.
                if (segment.getLeft() < 0) {
                    spillOverCrossReference.add(segment.getRight());
                }
            }
            crossReferenceParams = DirectoryRecordsHandler.constructCrossReferenceParameters(spillOverCrossReference, null);
        }

        // Carries the bucket full name, the upload id and the key name passed in, which complete
        // takes from _objInfo.
        DirectoryRecords.ObjectCompleteMPURequest request = DirectoryRecordsHandler.constructObjectCompleteMPURequest(_objInfo.getId(), umr,
                _keyPoolData.KeypoolFullName, this._uploadId, keyName, cred, targetZone, crossReferenceParams);
        DirectoryRecords.ObjectCompleteMPUResponse resp = client.completeMPU(request, _objInfo.getCoS());
        FileOperationsHelper.logRepositoryReferences(_objInfo.getId(), resp.getSequenceNum(), writeDelegate);
        return resp;
    }

    /**
     * Registers one part with the directory. For a remote zone it first builds cross-reference
     * parameters, whose shape depends on whether the part was copied or streamed. Repository
     * references are logged only after the directory answers.
     */
    @Profiled(tag = "MPUInstance.sendUploadPartToServer", logFailuresSeparately = true)
    public DirectoryRecords.ObjectUploadPartResponse sendUploadPartToServer(ObjectRecords.UpdateMetadataRecord umr, int partNum,
            UpdateFileWriteDelegate writeDelegate,
            DirectoryClient client, String crossReferenceId, Set<String> chunkSet, String keyName, Credential cred, long billableSize,
            String targetZone, boolean isCopyPart)
            throws ObjectControllerException {

        DirectoryRecords.CrossReferenceParams crossReferenceParams = null;
        if (client.remoteRequest(targetZone)) {
            List<SegmentLocationRecord.SegmentLocation> segmentLocationsList;
            List<Long> offsetInObjectsList;

            // A copied part carries only its negative-offset segments, and the offset list is
            // null.
            if (isCopyPart) {
                segmentLocationsList = new LinkedList<SegmentLocationRecord.SegmentLocation>();
                offsetInObjectsList = null;
                List<Pair<Long, SegmentLocationRecord.SegmentLocation>> segmentsForCrossReference = ObjectRecordUtil.getSegmentLocations(
                        writeDelegate.getCombinedUpdateRecord());
                for (Pair<Long, SegmentLocationRecord.SegmentLocation> segmentLocationEntry : segmentsForCrossReference) {
                    if (segmentLocationEntry.getLeft() < 0) {
                        segmentLocationsList.add(segmentLocationEntry.getRight());
                    }
                }
            } else {
                List<Pair<Long, SegmentLocationRecord.SegmentLocation>> segmentsForCrossReference = ObjectRecordUtil.getSegmentLocations(
                        writeDelegate.getCombinedUpdateRecord());
                segmentLocationsList = new ArrayList<SegmentLocationRecord.SegmentLocation>(segmentsForCrossReference.size());
                offsetInObjectsList = new ArrayList<Long>(segmentsForCrossReference.size());
                for (Pair<Long, SegmentLocationRecord.SegmentLocation> segmentLocationEntry : segmentsForCrossReference) {
                    segmentLocationsList.add(segmentLocationEntry.getRight());
                    offsetInObjectsList.add(segmentLocationEntry.getLeft());
                }
            }

            // Both branches reach this call; for a local zone crossReferenceParams stays null.
            crossReferenceParams = DirectoryRecordsHandler.constructCrossReferenceParameters(segmentLocationsList,
                    offsetInObjectsList);
        }

        DirectoryRecords.ObjectUploadPartRequest request = DirectoryRecordsHandler.constructObjectUploadPartRequest(_objInfo.getId(), partNum, umr,
                _keyPoolData.KeypoolFullName, this._uploadId, crossReferenceId, chunkSet, keyName, cred, billableSize, targetZone,
                crossReferenceParams);
        // Routed by the object's CoS. Any failure propagates before references are logged.
        DirectoryRecords.ObjectUploadPartResponse resp = client.uploadPart(request, _objInfo.getCoS());
        // The key needs the sequence number from the response, so this can only run after
        // uploadPart returns.
        FileOperationsHelper.logRepositoryReferences(
                MPUPartEntry.buildKey(_objInfo.getId(), _uploadId, partNum, resp.getSequenceNum()), writeDelegate);
        return resp;
    }

    /**
     * Sends an abort upload request for this MPU to the directory service.
     *
     * @param cred -
     *            Credential
     * @param directoryClient -
     *            Directory Client
     */
    public void abort(Credential cred, DirectoryClient directoryClient)
            throws IOException, ObjectAccessException, ObjectControllerException {

        // Broadcast allowed and owner creation off. A tentry found in no zone throws
        // ERROR_INACTIVE_UPLOAD, so an upload can still be aborted when the owner zone no longer
        // holds it.
        String targetZone = findMPUTargetZone(directoryClient, true, false);

        DirectoryRecords.ObjectAbortUploadRequest request = DirectoryRecordsHandler.constructObjectAbortUploadRequest(_objInfo.getId(),
                _keyPoolData.KeypoolFullName, this._uploadId, this._tEntry.getKey().getSchemaKey(), cred);
        // Sent to the zone found above, with the object's CoS.
        directoryClient.abortUpload(request, _objInfo.getCoS(), targetZone);
    }

    /**
     * Lists the parts recorded for this upload in the zone that holds the tentry, paging by marker
     * and maxParts.
     */
    public DirectoryRecords.ObjectListPartsResponse listParts(Credential cred, DirectoryClient directoryClient, String headType, int maxParts,
            int partNumberMarker) throws ObjectControllerException {
        String targetZone = findMPUTargetZone(directoryClient, true, false);

        DirectoryRecords.ObjectListPartsRequest.Builder request = DirectoryRecords.ObjectListPartsRequest.newBuilder();
        // A value of -1 means no marker, so listing starts at the first part. Any other value, 0
        // included, is sent as the marker.
        if (partNumberMarker != -1) {
            request.setPartIdMarker(partNumberMarker);
        }
        request.setBucketId(this._keyPoolData.KeypoolFullName);
        request.setObjectId(this._objInfo.getId());
        request.setUploadId(this._uploadId);
        request.setMaxParts(maxParts);
        // The head type is optional and is left off the request when null.
        if (headType != null) {
            request.setHeadType(headType);
        }

        request.setCred(CredHelper.toGPB(cred));

        // Routed with the keypool's CoS, while abort, uploadPart and complete use the object's
        // CoS.
        DirectoryRecords.ObjectListPartsResponse response = directoryClient.listParts(request.build(), this._keyPoolData.CoS, targetZone);
        _log.debug("listParts upload id {}, response {}", this._uploadId, response);
        return response;
    }

    /**
     * Check if the MPU tentry can still be found in some zone.
     *
     * @param directoryClient
     *            - Directory Client
     * @return - true if the tentry is found
     * @throws ObjectControllerException
     */
    public boolean isMPUExist(DirectoryClient directoryClient) throws ObjectControllerException {
        // Uses the broadcast form, so a tentry in any zone counts as existing.
        try {
            // findMPUTargetZone returns ERROR_INACTIVE_UPLOAD or ERROR_UPLOAD_ZONE when the TEntry is not found, which is
            // caught and turned into false; all other errors are raised to the upper layer.
            findMPUTargetZone(directoryClient, true, false);
            return true;
        } catch (ObjectControllerException oce) {
            if (oce.getError().equals(ObjectControllerException.Error.ERROR_INACTIVE_UPLOAD)
                    || oce.getError().equals(ObjectControllerException.Error.ERROR_UPLOAD_ZONE)) {
                _log.debug("This message is not error. isMPUExist false: {}", oce);
                return false;
            }
            throw oce;
        }
    }

    /**
     * Both flags are passed through into the request. broadcastIfNeeded also selects the error
     * when no zone comes back: ERROR_INACTIVE_UPLOAD with broadcast, ERROR_UPLOAD_ZONE without.
     * Write paths call it as (false, true); abort, listParts and isMPUExist call it as (true,
     * false).
     */
    private String findMPUTargetZone(DirectoryClient directoryClient, boolean broadcastIfNeeded, boolean createOwnerIfNeeded)
            throws ObjectControllerException {
        DirectoryRecords.ObjectFindMPUZoneRequest findMPUZoneRequest = DirectoryRecordsHandler.constructObjectFindMPUZoneRequest(false,
                _keyPoolData.KeypoolFullName, this._uploadId, this._objInfo.getKeyName(), broadcastIfNeeded, createOwnerIfNeeded);
        // Routed by the object's CoS and the keypool id.
        DirectoryRecords.ObjectFindMPUZoneResponse findMPUZoneResponse = directoryClient.findMPU(findMPUZoneRequest, this._objInfo.getCoS(),
                this._keyPoolData.KeypoolId, null);
        // An absent target zone field is treated as "not found", never as an empty zone name.
        String targetZone = findMPUZoneResponse.hasTargetZone() ? findMPUZoneResponse.getTargetZone() : null;

        if (targetZone == null) {
            if (broadcastIfNeeded) {
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INACTIVE_UPLOAD,
                        "cannot find TEntry in all zones, upload id: %s", new String[] { this._uploadId });
            } else {
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_UPLOAD_ZONE,
                        "cannot find TEntry in object owner zone, it can only be aborted. upload id: %s", new String[] { this._uploadId });
            }
        }

        _log.debug("find MPU target zone for upload id {}, target zone {}", this._uploadId, targetZone);
        return targetZone;
    }

    /**
     * Orders part KV entries by part number, then by part sequence, both parsed from each entry's
     * schema key. For one part number the largest sequence sorts last; for part 3 with sequences
     * 12 and 7, the order is 7 then 12.
     */
    public static class PartKVComparator implements Comparator<DirectoryRecords.DirectoryKVEntry> {

        @Override
        public int compare(DirectoryRecords.DirectoryKVEntry o1, DirectoryRecords.DirectoryKVEntry o2) {
            ObjectIndexKey key1 = ObjectIndexKey.create(o1.getSchemaKey());
            ObjectIndexKey key2 = ObjectIndexKey.create(o2.getSchemaKey());
            if (key1.getPartNum() == key2.getPartNum()) {
                return Long.compare(key1.getPartSeq(), key2.getPartSeq());
            } else {
                return key1.getPartNum() - key2.getPartNum();
            }
        }
    }

    /**
     * Runs in two passes. The first checks that part numbers ascend, lists each part's entries in
     * the target zone, keeps the newest one and starts its async read. The second waits for each
     * read, checks the etag, appends the data indices shifted by the running offset and adds the
     * part size. An empty part list returns 0 with no indices.
     */
    private long buildToCompleteDataIndices(List<MultipartUploadParams.Part> completeParts, DirectoryClient directoryClient,
            TaskScheduler taskScheduler, List<ObjectRecords.DataIndex> dataIndexes, String targetZone)
            throws IOException, ObjectAccessException, ObjectControllerException {
        long offset = 0;
        int prevPartNum = -1;
        for (MultipartUploadParams.Part partInfo : completeParts) {
            _log.debug(" part num:{}, etag:{}", partInfo.m_partNumber, partInfo.m_etag);

            // Part numbers must strictly ascend. [1, 3, 2] fails at 2, and [2, 2] fails at the
            // second 2, but gaps such as [1, 5] pass. Starting from -1 lets part 0 through, while
            // -1 itself fails.
            if (partInfo.m_partNumber <= prevPartNum) {
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_NOT_ASCENDING_PARTS,
                        "upload part number is not ascending (%d, %d) for %s with upload id %s",
                        new Object[] { partInfo.m_partNumber, prevPartNum, this._objInfo.getId(), this._uploadId });
            }
            prevPartNum = partInfo.m_partNumber;

            // The null sequence makes this a prefix over every stored sequence of that part
            // number.
            ObjectIndexKey listPrefix = ObjectIndexKey.getMPUPartKey(_objInfo.getId(), this._uploadId, partInfo.m_partNumber, null);
            DirectoryRecords.DirectoryListKVRequest listKVRequest = DirectoryRecordsHandler.constructListKVRequest(listPrefix.getSchemaKey());
            DirectoryListResult listResult = directoryClient.listKV(listKVRequest, this._keyPoolData.CoS, true, targetZone);
            List<DirectoryRecords.DirectoryKVEntry> kvEntryList = listResult.entryList;
            // Sorts the listed entries in place so the entry with the highest sequence ends up
            // last.
            Collections.sort(kvEntryList, new PartKVComparator());
            // A listed part with no stored entry fails the whole complete before any data is
            // written.
            if (kvEntryList.size() == 0) {
                _log.error("no result for:{}", listKVRequest.getSchemaListPrefix());
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_PART,
                        "invalid part, part for %s with upload id %s not exists", new String[] { this._objInfo.getId(), this._uploadId });
            }
            // Takes the last sorted entry, the one with the highest sequence, so the latest upload
            // of a part number wins.
            MPUPartEntry partEntry = new MPUPartEntry(kvEntryList.get(kvEntryList.size() - 1), _keyPoolData.CoS, chunkClient);
            partEntry.setTargetZone(targetZone);
            // Every part's read is started in this loop and awaited only in the next one.
            partEntry.initAsyncRead(directoryClient, taskScheduler);
            _partsList.add(partEntry);
        }

        Iterator<MPUPartEntry> partEntryIterator = _partsList.iterator();
        for (MultipartUploadParams.Part partInfo : completeParts) {
            // Both loops run over the same completeParts, and each entry added to _partsList
            // during this call is paired in order with its request.
            if (!partEntryIterator.hasNext()) {
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                        "two lists should correspond for %s with upload id %s", new String[] { this._objInfo.getId(), this._uploadId });
            }
            MPUPartEntry partEntry = partEntryIterator.next();
            // Each wait is bounded by TIMEOUT_MILLIS. The comparison is exact, case-sensitive
            // string equality with the etag the client listed.
            String eTag = partEntry.getAsyncReadEtag(TIMEOUT_MILLIS);
            if (!eTag.equals(partInfo.m_etag)) {
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_PART,
                        "part not match specified etag for %s with upload id %s part %d",
                        new Object[] { this._objInfo.getId(), this._uploadId, partInfo.m_partNumber });
            }
            List<ObjectRecords.DataIndex> originalIndices = partEntry.getAsynReadDataIndices(TIMEOUT_MILLIS);
            // Example: parts of 5242880 and 3145728 bytes. The first part's indices are shifted by
            // 0, the second part's by 5242880, and the method returns 8388608.
            dataIndexes.addAll(ObjectRecordsHandler.shiftDataIndicesOffset(originalIndices, offset));
            // The offset grows by the part's stored size, not by any size the client sent.
            offset += partEntry.getAsyncReadListPartsRecord(TIMEOUT_MILLIS).m_size;
        }
        return offset;
    }

    /**
     * The final object's delegate takes its system metadata from the tentry record, with size,
     * mpu-tentry and etag replaced. User metadata comes from the tentry's async read result, and
     * the data indices, version info and timestamps come from complete.
     */
    private UpdateFileWriteDelegate constructDelegateForCompleteUpdate(MPUTEntry tEntry,
            ObjectRecords.UpdateMetadataRecord mpuMdRecord, long contentLength, List<ObjectRecords.DataIndex> dataIndexes,
            ObjectRecords.VersionInfo versionInfo, Timestamp timestamp, int partsNumber)
            throws IOException, ObjectAccessException, ObjectControllerException {
        // put final values into system metadata
        Map<String, String> smdMap = ObjectRecordsHandler.constructSystemMetadata(mpuMdRecord.getSysMdList());
        // The content length is the summed part sizes from buildToCompleteDataIndices.
        smdMap.put("size", Long.toString(contentLength));
        _log.debug("complete, uploadid:{}, content length:{}", this._uploadId, contentLength);
        // The tentry key is serialized to bytes and stored as a UTF-8 string in the final object's
        // system metadata.
        smdMap.put("mpu-tentry", tEntry.getKey().serializeToByteString().toStringUtf8());
        // Also sets _completeEtag, even if a later step of complete fails.
        smdMap.put("etag", genCompleteEtag(partsNumber));

        // Waits up to TIMEOUT_MILLIS for the tentry's async read, and takes the user metadata from
        // its update record.
        List<ObjectRecords.UserMetadata> umdList = tEntry.getAsyncReadResult(TIMEOUT_MILLIS).getUpdateMetadataRecord().getUserMdList();

        return new UpdateFileWriteDelegate(null, null, dataIndexes, null, smdMap, null, umdList, versionInfo, timestamp, timestamp,
                clientProperties, null, _objInfo);
    }

    /**
     * Reads the tentry's system metadata from the directory on every call, with no caching here;
     * uploadPart calls it once per part.
     */
    public Map<String, String> getSmdMap(DirectoryClient directoryClient) throws ObjectControllerException, ObjectAccessException,
            IOException {
        return this._tEntry.syncReadSmdMap(directoryClient);
    }
}
