/*
 * Carries file-system operations on a keypool (create, read, update, truncate, rename, delete;
 * directories, symlinks, metadata, ACLs, retention, multipart uploads and byte-range locks) over a
 * remote directory service and, for file bytes, over the data access layer. Nearly every public
 * method builds an NfsLookupRequest with one of the constructNfsLookupRequest overloads, sends it
 * through nfsProcessOperation under a command type, and copies the response's optional fields into
 * its return value. Methods that move bytes first look up the path to get an object id and owner
 * zone, then build an ObjectInfo from the keypool data and pass it to the data layer or the
 * multipart operations. nfsProcessOperation is where directory-service statuses and controller
 * exceptions become ObjectAccessException. The injected collaborators and static performance
 * counters are the only state the methods share.
 */
package com.emc.storageos.data.object.FileSystemAccessLayer;

import com.emc.storageos.data.api.service.impl.resource.ApiUserContext;
import com.emc.storageos.data.object.FileSystemAccessLayer.request.DirectoryCreateRequest;
import com.emc.storageos.data.object.FileSystemAccessLayer.request.DirectoryReadRequest;
import com.emc.storageos.data.object.FileSystemAccessLayer.request.FileCreateRequest;
import com.emc.storageos.data.object.FileSystemAccessLayer.request.FileCreateResponse;
import com.emc.storageos.data.object.FileSystemAccessLayer.request.FileReadRequest;
import com.emc.storageos.data.object.RESTAccess.CreateObjectResult;
import com.emc.storageos.data.object.RESTAccess.DataAccessLayer;
import com.emc.storageos.data.object.RESTAccess.FileSystemParam;
import com.emc.storageos.data.object.RESTAccess.MultiPartUploadOperations;
import com.emc.storageos.data.object.common.LockInfoRecord;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads;
import com.emc.storageos.data.object.dataAccess.DeletionResult;
import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryService.impl.DirectoryClient;
import com.emc.storageos.data.object.enums.MetadataDirective;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerExceptionHelper;
import com.emc.storageos.data.object.impl.ObjectInfo;
import com.emc.storageos.data.object.impl.ObjectRecordsHandler;
import com.emc.storageos.data.object.impl.UserMetadataRecord;
import com.emc.storageos.data.object.ipc.protocol.Api;
import com.emc.storageos.data.object.request.ObjectCopyResponse;
import com.emc.storageos.data.object.request.ObjectReadResponse;
import com.emc.storageos.data.object.request.ObjectWriteResponse;
import com.emc.storageos.data.object.request.lock.LockListEntry;
import com.emc.storageos.data.object.request.lock.LockListResponse;
import com.emc.storageos.data.object.request.lock.LockTypes;
import com.emc.storageos.data.object.retention.RetentionInfo;
import com.emc.storageos.data.object.retention.RetentionInfoFactoryImpl;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.LocalUniqueId;
import com.emc.storageos.data.object.utils.MPURecords;
import com.emc.storageos.data.object.utils.MultipartUploadParams;
import com.emc.storageos.data.object.utils.ObjectMD5;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.PreconditionRecord;
import com.emc.storageos.data.object.utils.Timestamp;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.HeadType;
import com.emc.storageos.objcontrol.object.shared.KeyHash;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;
import com.emc.storageos.objcontrol.object.shared.VersioningStatus;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class FileSystemAccessHelper {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(FileSystemAccessHelper.class);

    /**
     * deleteFilesystem passes this as the directory path when it deletes the whole keypool tree.
     */
    public static final String ROOT_PATH = "";
    /**
     * Stores and reads object data and system metadata for objects whose oid is already known. The
     * directory service is reached separately through directoryClient.
     */
    @Autowired
    private DataAccessLayer _dataLayer;

    /**
     * Sends every NfsLookupRequest to the remote directory service. Only nfsProcessOperation uses
     * it, so status and exception handling for all directory calls lives in that one method.
     */
    @Autowired
    private DirectoryClient directoryClient;

    /**
     * Starts the upload, stores parts and completes it for multipart uploads once the target
     * file's oid is known. Listing parts and aborting go through the directory service instead.
     */
    @Autowired
    private MultiPartUploadOperations multiPartUploadOperations;

    /**
     * Times the directory-service phase of createFile. It is counted in a finally block, so failed
     * lookups are timed as well.
     */
    private static final PerformanceCounter _prepareCreateFileCounter = new PerformanceCounter(
            "FileSystemAccessHelper.prepareCreateFile");

    /**
     * Times the data phase in processInternalCreateFile. It is counted only after the object write
     * and the parent update both return, so failures are not recorded.
     */
    private static final PerformanceCounter _dataCreateFileCounter = new PerformanceCounter(
            "FileSystemAccessHelper.dataCreateFile");

    /**
     * Creates a file in two phases. The directory service first creates or resolves the entry and
     * returns the parent's oid and zone, the ACL to apply, and the existing file's oid and zone if
     * the file already exists. processInternalCreateFile then writes the object data.
     * req.getApiBaseRequest().getUserContext() must be non-null, because its head type is read
     * without a check. parentOid is forwarded as the request's last argument and may be null.
     */
    public FileCreateResponse createFile(String parentOid, FileCreateRequest req, KeypoolData kpData,
            boolean checkAclForCreationOrDeletion) throws ObjectAccessException {
        String parentId = null;
        String parentOwnerZone = null;
        String fileOid = null;
        String fileOwnerZone = null;
        Acl acl = null;

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        _log.debug("nfsCreateFile {} {}", new Object[] { kpData.CoS, req.get_path() });
        // The file itself gets the keypool's default file permissions, while any ancestor
        // directories created along the way get the default directory permissions. Both setters
        // run before the request is built from req.
        req.setDefaultGroup(kpData.defaultGroupName, kpData.defaultGroupFilePermissions);
        req.setAncestorDefaultGroup(kpData.defaultGroupName, kpData.defaultGroupDirPermissions);

        try {
            // When no UUID factory is set, the literal name DEFAULT_FACTORY is sent. When the user
            // context has no head type, null is sent. ACLs travel in marshalled form and are null
            // when req has none.
            DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(req.get_path(), kpData.KeypoolFullName,
            		req.getCred(), 
            		(req.get_ancestorAcl() != null)? req.get_ancestorAcl().marshal() : null,
            		req.shouldCreateAncestor(), 
            		req.get_parentPath(),
            		(req.get_UUIDFactory()!= null) ? req.get_UUIDFactory().name(): "DEFAULT_FACTORY",
            		req.getApiBaseRequest().getUserContext().getHeadType() != null? req.getApiBaseRequest().getUserContext().getHeadType().name() : null, 
            		req.get_fileName(),
            		req.shouldOverwriteData(),
            		req.getRequestId(),
            		(req.get_acl() != null)? req.get_acl().marshal() :null,
            		req.getUid(), null, null, 
            		null, null, null, parentOid != null? parentOid : null);
    		
            // Each field of the response is optional, so anything the service leaves out stays
            // null here. A non-null fileOid means an existing file was found;
            // processInternalCreateFile then reuses that oid instead of allocating one.
            DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS,
                    FileOperationsPayloads.CommandType.REQUEST_NFSFILE_CREATE, "nfsCreateFile");
            if (resp.hasParentOid()) {
            	parentId = resp.getParentOid();
            }
            if (resp.hasParentOwnerZone()) {
            	parentOwnerZone = resp.getParentOwnerZone();
            }
            if (resp.hasAclInfo()) {
            	// The ACL returned by the service, not req's own ACL, is what gets passed to the
            	// data layer and placed in the FileCreateResponse.
            	acl = Acl.unmarshal(resp.getAclInfo());
            }
            if (resp.hasFileOrDirOid()) {
            	fileOid = resp.getFileOrDirOid();
            }
            if (resp.hasFileOrDirOwnerZone()) {
            	fileOwnerZone = resp.getFileOrDirOwnerZone();
            }
        } finally {
            // Runs whether the lookup succeeded or threw, so every attempt is timed.
            _prepareCreateFileCounter.count(startTime);
        }

        // Runs only after the directory phase succeeds. Any exception from nfsProcessOperation
        // leaves this method before any data is written.
        return processInternalCreateFile(req, kpData, checkAclForCreationOrDeletion, parentId, parentOwnerZone, acl, fileOid, fileOwnerZone);
    }

    /**
     * Creates a directory entirely through the directory service; nothing is written through the
     * data layer. Unlike createFile, it also sends the system, head-system and user metadata from
     * req. Both the directory and any ancestors get the default directory permissions. Returns the
     * new directory's oid, or null if the response carries none.
     */
    public String createDirectory(DirectoryCreateRequest req, KeypoolData kpData)
            throws ObjectAccessException {
        req.setDefaultGroup(kpData.defaultGroupName, kpData.defaultGroupDirPermissions);
        req.setAncestorDefaultGroup(kpData.defaultGroupName, kpData.defaultGroupDirPermissions);
        _log.debug("nfsCreateDirectory {} {} ", new Object[] { kpData.CoS, req.get_path() });
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(req.get_path(), kpData.KeypoolFullName, req.getCred(), 
        		(req.get_ancestorAcl() != null)? req.get_ancestorAcl().marshal() : null,
        		req.shouldCreateAncestor(),
        		req.get_parentPath(),
        		(req.get_UUIDFactory()!= null) ? req.get_UUIDFactory().name(): "DEFAULT_FACTORY",
        		req.getApiBaseRequest().getUserContext().getHeadType() != null? req.getApiBaseRequest().getUserContext().getHeadType().name() : null,
        		req.get_fileName(), null, req.getRequestId(), 
        		((req.get_acl() != null)?req.get_acl().marshal():null),
        		req.getUid(), req.get_systemMd(),
        		req.getHeadSystemMd(), req.get_userMd(), null, null, null);
        DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFSDIR_CREATE, "nfsCreateDirectory");       
        String dirOid = null;
        if (resp.hasFileOrDirOid()) {
        	dirOid = resp.getFileOrDirOid();
        }
        return dirOid;
    }

    /**
     * Overwrites a byte range of an existing file. A plain lookup resolves the path to its type,
     * oid and owner zone, and processUpdateFile then checks the type and writes through the data
     * layer. returnPartialMD5sum is handed on and decides whether the write is marked as a
     * partial-range update.
     */
    public ObjectWriteResponse updateFile(KeypoolData kpData, String filePath, Credential cred,
            long offset, long contentLength, InputStream inputStream, Set<UserMetadataRecord> umd, PreconditionRecord.RequestPreconditions requestPreconditions, boolean returnPartialMD5sum)
            throws ObjectAccessException {
        // The lookup sends only path, keypool and credential; the other arguments are null, false
        // or 0, so nothing is created or changed by this call.
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(filePath, kpData.KeypoolFullName, cred,  
        		null, null, null, false, null, null, 0, null);   
        DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFS_LOOKUP, "nfsLookup"); 
        String fileType = null;
        String fileOid = null;
        String fileOwnerZone = null;
        if (resp.hasFileType()) {
        	fileType = resp.getFileType();
        }
        if (resp.hasFileOrDirOid()) {
        	fileOid = resp.getFileOrDirOid();
        }
        if (resp.hasFileOrDirOwnerZone()) {
        	fileOwnerZone = resp.getFileOrDirOwnerZone();
        }
        
        // The type string from the response is converted with Enum.valueOf. A name with no
        // matching constant raises IllegalArgumentException, and a response without a file type
        // passes null, which raises NullPointerException.
        return processUpdateFile(kpData, filePath, cred, offset, contentLength, inputStream, umd, requestPreconditions,
        		FileSystemAccessCommonStructure.FileType.valueOf(fileType), fileOid, fileOwnerZone, returnPartialMD5sum); 
    }  

    /**
     * Only regular files may be updated; directories and other types fail with
     * ERROR_OPERATION_NOT_SUPPORTED before any data is touched. ObjectInfo takes the keypool's
     * current and previous file-access modes and its access version range, plus the owner zone
     * from the lookup. offset, contentLength, the stream, preconditions and user metadata go
     * unchanged to the data layer, which produces the response.
     */
    private ObjectWriteResponse processUpdateFile(KeypoolData kpData, String filePath, Credential cred,
            long offset, long contentLength, InputStream inputStream, Set<UserMetadataRecord> umd, PreconditionRecord.RequestPreconditions requestPreconditions,
            FileSystemAccessCommonStructure.FileType fileType, String fileOid, String fileOwnerZone, boolean returnPartialMD5sum)
            throws ObjectAccessException {
        ObjectWriteResponse resp;
        if (!fileType.equals(FileSystemAccessCommonStructure.FileType.regular)) {
            throw new ObjectAccessException(
                    ObjectAccessException.Error.ERROR_OPERATION_NOT_SUPPORTED,
                    "the path %s, type is %s", filePath, fileType);
        }
        ObjectInfo objectInfo = new ObjectInfo(kpData.CoS, fileOid, kpData.KeypoolFileAccessMode,
                kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion,
                kpData.FileAccessEndVersion);
        objectInfo.setObjectOwnerZone(fileOwnerZone);
        // This flag is only switched on here. When returnPartialMD5sum is false, ObjectInfo keeps
        // whatever its constructor set.
        if (returnPartialMD5sum) {
            objectInfo.setIsUpdatingPartialRange(true);
        }
        resp = _dataLayer.updateObject(objectInfo,
                kpData, cred, offset, contentLength, inputStream, requestPreconditions, umd);
        return resp;
    }
    
    /**
     * Sends the new length in the truncate request. Nothing from the response is used, so success
     * means only that nfsProcessOperation did not throw.
     */
    public void truncateFile(KeypoolData kpData, String filePath, Credential cred, long length)
            throws ObjectAccessException {
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(filePath, kpData.KeypoolFullName, cred,
        		length, null, null, 0, 0);  
        nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFSFILE_TRUNCATE, "nfsTruncateFile");  
    }

    /**
     * Deletes a file, optionally a specific version, with the versioning status sent by enum name
     * or null. If the response lacks a version id the result has null, and if it lacks the
     * delete-marker flag the result has false.
     */
    public DeletionResult deleteFile(KeypoolData kpData, String filePath, Credential cred, String versionId, VersioningStatus status)
            throws ObjectAccessException {
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(filePath, null,
				null, null, cred, null, 
				kpData.KeypoolFullName, null, versionId, status != null? status.name() : null);
        DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFSFILE_DELETE, "nfsDeleteFile"); 
        String verId = null;
        boolean isDeleteMarker = false;
        if(resp.hasVersionId()) {
        	verId = resp.getVersionId();
        }
        if (resp.hasIsDeleteMarker()){
        	isDeleteMarker = resp.getIsDeleteMarker();
        }    
        return new DeletionResult(verId,isDeleteMarker);
        
    }

    /**
     * Deletes the keypool's whole tree by deleting the root directory, with no parent id, owner
     * zone or file name.
     */
    public void deleteFilesystem(KeypoolData kpData, Credential credential) throws ObjectAccessException {
        deleteDirectory(kpData, ROOT_PATH, null, null, null, credential);
    }

    /**
     * Forwards the path together with the optional parent id, directory owner zone and file name.
     * Only the status is checked, through nfsProcessOperation.
     */
    public void deleteDirectory(KeypoolData kpData, String dirPath,
            String parentId, String directoryOwnerZone, String fileName, Credential cred) throws ObjectAccessException {
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(dirPath, parentId,
        		directoryOwnerZone, fileName, cred, null, kpData.KeypoolFullName,
				null, null, null);  
        nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFSDIR_DELETE, "nfsDeleteDirectory");  
    }
    
    /**
     * Identical to getAllUserMetadata except that it sends metaKeys and uses the
     * REQUEST_NFS_GET_UMD command. The records are copied into a TreeMap, so the caller gets the
     * keys in ascending string order whatever order the service used.
     */
    public Map<String, UserMetadataRecord> getUserMetadata(KeypoolData kpData, String path, String parentOid,
    		String parentOwnerZone, String fileName, String versionId, Credential cred, Set<String> metaKeys, Boolean isDirectory)
            throws ObjectAccessException {
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(path, kpData.KeypoolFullName, cred,
				parentOid, parentOwnerZone, fileName, isDirectory, versionId, null, null, metaKeys, null, null, null, null, null);   
        DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFS_GET_UMD, "nfsGetUMD");
        Map<String, UserMetadataRecord> umd = new TreeMap<String, UserMetadataRecord>();
        umd.putAll(ObjectRecordsHandler.constructUserMetadataRecord(resp.getUserMdList()));
        return umd;
    }
    
    /**
     * Sends the user metadata records, the privileged-operation flag and the optional version id.
     * The result wraps the service's request id, or null if the response has none.
     */
    public ObjectWriteResponse setUserMetadata(KeypoolData kpData, String path, String parentOid,
    		String parentOwnerZone, String fileName, String versionId, Credential cred, Set<UserMetadataRecord> userMd, Boolean isDirectory, Boolean isPrivilegedOperation)
            throws ObjectAccessException {
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(path, kpData.KeypoolFullName, cred,
				parentOid, parentOwnerZone, fileName, isDirectory, versionId, null, null, null, null, isPrivilegedOperation, null, userMd, null);   
        DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFS_SET_UMD, "nfsSetUMD");  
        String requestId = null;
        if (resp.hasRequestId()) {
        	requestId = resp.getRequestId();
        }
        return new ObjectWriteResponse(requestId);
    }
    
    /**
     * Takes the same parameters and builds the same request shape as getUserMetadata, but under
     * the delete command. Nothing is returned beyond success or an exception.
     */
    public void deleteUserMetadata(KeypoolData kpData, String path, String parentOid,
    		String parentOwnerZone, String fileName, String versionId, Credential cred, Set<String> metaKeys, Boolean isDirectory)
            throws ObjectAccessException {
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(path, kpData.KeypoolFullName, cred,
				parentOid, parentOwnerZone, fileName, isDirectory, versionId, null, null, metaKeys, null, null, null, null, null);   
        nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFS_DELETE_UMD, "nfsDeleteUMD");  
    }
    
    /**
     * Sends no key set, unlike getUserMetadata. The result is a sorted TreeMap copy of whatever
     * records come back.
     */
    public Map<String, UserMetadataRecord> getAllUserMetadata(KeypoolData kpData, String path, String parentOid,
    		String parentOwnerZone, String fileName, String versionId, Credential cred, Boolean isDirectory)
            throws ObjectAccessException {
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(path, kpData.KeypoolFullName, cred,
				parentOid, parentOwnerZone, fileName, isDirectory, versionId, null, null, null, null, null, null, null, null);   
        DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFS_GET_ALL_UMD, "nfsGetAllUMD");  
        Map<String, UserMetadataRecord> umd = new TreeMap<String, UserMetadataRecord>();
        umd.putAll(ObjectRecordsHandler.constructUserMetadataRecord(resp.getUserMdList()));
        return umd;
    }
    
    /**
     * Sends the requested system keys together with coreSmd, and returns them as a sorted TreeMap.
     * An empty response gives an empty map.
     */
    public Map<String, String> getSystemMetadata(KeypoolData kpData, String path, String parentOid,
    		String parentOwnerZone, String fileName, String versionId, Credential cred, Set<String> systemKeys, boolean coreSmd, Boolean isDirectory)
            throws ObjectAccessException {

        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(path, kpData.KeypoolFullName, cred,
				parentOid, parentOwnerZone, fileName, isDirectory, versionId, null, null, systemKeys, coreSmd, null, null,null, null);   
        DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFS_GET_SMD, "nfsGetSMD");  
        Map<String, String> sysMd = new TreeMap<String, String>();
        
        sysMd.putAll(ObjectRecordsHandler.constructSystemMetadata(resp.getSysMdList()));
        
        return sysMd;
    }
    
    /**
     * Sends the metadata map, coreSmd, the privileged flag and request preconditions, so the
     * service can refuse the change on a failed precondition. Its status is then mapped by
     * nfsProcessOperation. Returns the service's request id, or null.
     */
    public ObjectWriteResponse setSystemMetadata(KeypoolData kpData, String path, String parentOid,
    		String parentOwnerZone, String fileName, String versionId, Credential cred, Map<String, String> systemMd, boolean coreSmd, Boolean isDirectory, PreconditionRecord.RequestPreconditions requestPreconditions, boolean isPrivilegedOperation)
            throws ObjectAccessException {
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(path, kpData.KeypoolFullName, cred,
				parentOid, parentOwnerZone, fileName, isDirectory, versionId, null, null, null, coreSmd, isPrivilegedOperation, systemMd, null, requestPreconditions);   
        DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFS_SET_SMD, "nfsSetSMD");  
        String requestId = null;
        if (resp.hasRequestId()) {
        	requestId = resp.getRequestId();
        }
        return new ObjectWriteResponse(requestId);
    }
    
    /**
     * Builds exactly the request of deleteUserMetadata; only the command type differs, and selects
     * head system metadata instead.
     */
    public void deleteHeadSystemMetadata(KeypoolData kpData, String path, String parentOid,
    		String parentOwnerZone, String fileName, String versionId, Credential cred, Set<String> metaKeys, Boolean isDirectory)
            throws ObjectAccessException {
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(path, kpData.KeypoolFullName, cred,
				parentOid, parentOwnerZone, fileName, isDirectory, versionId, null, null, metaKeys, null, null, null, null, null);   
        nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFS_DELETE_HEAD_SMD, "nfsDeleteHeadSMD");  
    }
    
    /**
     * Like getSystemMetadata, but sends no key set. The coreSmd flag is still forwarded.
     */
    public Map<String, String> getAllSystemMetadata(KeypoolData kpData, String path, String parentOid,
    		String parentOwnerZone, String fileName, String versionId, Credential cred, boolean coreSmd, Boolean isDirectory)
            throws ObjectAccessException {
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(path, kpData.KeypoolFullName, cred,
				parentOid, parentOwnerZone, fileName, isDirectory, versionId, null, null, null, coreSmd, null, null,null, null);   
        DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFS_GET_ALL_SMD, "nfsGetAllSMD");  
        Map<String, String> sysMd = new TreeMap<String, String>();
        sysMd.putAll(ObjectRecordsHandler.constructSystemMetadata(resp.getSysMdList()));
        return sysMd;
    }
    
    /**
     * Retention settings are marshalled through the RetentionInfoFactoryImpl singleton. A null
     * retentionInfo is sent as null rather than marshalled.
     */
    public void setRetention(KeypoolData kpData, String path, String parentOid,
    		String parentOwnerZone, String fileName, String versionId, 
    		Credential cred, RetentionInfo retentionInfo, Boolean isDirectory) throws ObjectAccessException {
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(path, kpData.KeypoolFullName, cred,
        		parentOid, parentOwnerZone, fileName, isDirectory, versionId, retentionInfo != null? RetentionInfoFactoryImpl.getInstance().marshalRetentionInfo(retentionInfo) : null, null, 
        		null, null, null, null, null, null);
        nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFS_SET_RETENTION, "nfsSetRetention");
    }
    
    /**
     * Retention arrives as a marshalled string. When the response has none, null goes to
     * unmarshalRetentionInfo and its result is returned as is.
     */
    public RetentionInfo getRetention(KeypoolData kpData, String path, String parentOid,
    		String parentOwnerZone, String fileName, String versionId, 
    		Credential cred, Boolean isDirectory) throws ObjectAccessException {
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(path, kpData.KeypoolFullName, cred,
				parentOid, parentOwnerZone, fileName, isDirectory, versionId, null, null, 
				null, null, null, null, null, null);
        DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFS_GET_RETENTION, "nfsGetRetention");
        String retentionInfo = null;
        if (resp.hasRetentionInfo()) {
        	retentionInfo = resp.getRetentionInfo();
        }
        return  RetentionInfoFactoryImpl.getInstance().unmarshalRetentionInfo(retentionInfo!=null ? retentionInfo : null);
    }
    
    /**
     * The ACL is sent marshalled in the slot after the retention argument; a null ACL is sent as
     * null.
     */
    public void setAcl(KeypoolData kpData, String path, String parentOid,
    		String parentOwnerZone, String fileName, String versionId, 
    		Credential cred, Acl acl, Boolean isDirectory) throws ObjectAccessException {
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(path, kpData.KeypoolFullName, cred, 
        		parentOid, parentOwnerZone, fileName, isDirectory, versionId, null, acl != null? acl.marshal() : null, 
        		null, null, null, null, null, null);
        nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFS_SET_ACL, "nfsSetAcl");
    }
    
    /**
     * Returns null when the response carries no ACL. Otherwise the marshalled form is
     * unmarshalled.
     */
    public Acl getAcl(KeypoolData kpData, String path, String parentOid,
    		String parentOwnerZone, String fileName, String versionId, Credential cred, Boolean isDirectory)
            throws ObjectAccessException {
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(path, kpData.KeypoolFullName, cred,
				parentOid, parentOwnerZone, fileName, isDirectory, versionId, null, null, 
				null, null, null, null, null, null);
        DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFS_GET_ACL, "nfsGetAcl");
        String aclInfo = null;
        if (resp.hasAclInfo()) {
        	aclInfo = resp.getAclInfo();
        	return Acl.unmarshal(aclInfo);
        }
        return null;
    }
    
    /**
     * Renames srcPath to dstPath in one directory-service call; the destination rides in the
     * request's dstPath slot. overwrite decides whether an existing destination may be replaced,
     * and headType is sent by name or as null.
     */
    public void rename(KeypoolData kpData, String srcPath, String dstPath, Credential cred, boolean overwrite, HeadType headType)
            throws ObjectAccessException {
        _log.debug("nfsRename {} {} {}", new Object[] { kpData.CoS, srcPath, dstPath });  
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(srcPath,
        		kpData.KeypoolFullName, cred, null, null, null, null, headType != null? headType.name() : null, null, overwrite,  
        		null, null, null, null, null, null, dstPath, null, null );    
        nfsProcessOperation(nfsReq,
        		kpData.CoS, FileOperationsPayloads.CommandType.REQUEST_NFSOBJECT_RENAME, "nfsRename");
      
    }

    /**
     * Chooses the oid and writes the object. If the directory phase found an existing file, its
     * oid is reused and no new lookup entry is inserted. Otherwise req's own oid is used if set,
     * then the request's UUID factory, and finally a SHA-256 of a fresh local unique id. For
     * example, fileOid null, req.getOid() null and no factory for the request's type gives
     * KeyHash.hashSHA256(LocalUniqueId.getNewId()).
     */
    private FileCreateResponse processInternalCreateFile(FileCreateRequest req,
            KeypoolData kpData, boolean checkAclForCreationOrDeletion, 
            String parentOid, String parentOwnerZone, Acl acl, String fileOid, String fileOwnerZone) throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        FileCreateResponse resp;
        String Oid = req.getOid();
        boolean insertLookupEntry = true;
        if (fileOid != null) {
            _log.debug("resue the oid, parent {} name {}", parentOid, req.get_fileName());
            Oid = fileOid;
            // false tells FileSystemParam not to insert a list entry, because the directory
            // already has an entry for this reused oid.
            insertLookupEntry = false;
        }
        if (Oid == null) {
            ObjectUUIDFactory uuidFactory = ObjectUUIDFactoryType.getUUIDFactory(req.get_UUIDFactory());
            if (uuidFactory == null) {
                Oid = KeyHash.hashSHA256(LocalUniqueId.getNewId());
            } else {
                Oid = uuidFactory.allocateNewObjectID();
            }
        }
        FileSystemAccessCommonStructure.FileType fileType = FileSystemAccessCommonStructure.FileType.regular;

        // The base system metadata is built from the oid, name, parent oid, length, type, uid and
        // keypool. req's own system metadata is then put on top, so a caller-supplied key replaces
        // the computed one. For instance, an entry for a key that prepareSystemMD also set ends up
        // with the caller's value.
        Map<String, String> sysMD = FileSystemMetadata.prepareSystemMD(req.get_systemMd(),
                null, Oid, req.get_fileName(), parentOid,
                req.get_contentLength(), fileType, req.getUid(), kpData.KeypoolFullName, kpData.KeypoolId);
        if(req.get_systemMd() != null) {
        	sysMD.putAll(req.get_systemMd());
        }
        ObjectInfo objectInfo = new ObjectInfo(kpData.CoS, Oid,
                kpData.KeypoolFileAccessMode, kpData.KeypoolPrevFileAccessMode,
                kpData.FileAccessStartVersion,
                kpData.FileAccessEndVersion);
        // Because insertLookupEntry is false only when fileOid was non-null, the owner zone is set
        // only for a reused oid. A freshly allocated object leaves the zone to ObjectInfo's
        // default.
        if (fileOwnerZone != null && insertLookupEntry == false) {
            objectInfo.setObjectOwnerZone(fileOwnerZone);
        }

        String ver = null;
        String objectName = null;
        CreateObjectResult createObjectResult = null;
        HeadType headType = req.getApiBaseRequest().getUserContext().getHeadType();
        // The list-entry parent key is the SHA-256 of the parent's oid, not the raw oid. It is
        // paired with the parent's owner zone in FileSystemParam.
        String parentId = KeyHash.hashSHA256(parentOid);
        // S3 and SWIFT heads set ignoreIfExists; every other head type leaves it false. headType
        // comes from the user context and may be null, which also leaves it false.
        boolean ignoreIfExists = HeadType.S3.equals(headType) || HeadType.SWIFT.equals(headType);
        FileSystemParam fileSystemParam = new FileSystemParam(parentId, SchemaKeyRecords.ListEntryKey.ListEntryType.FSNS_FILE, insertLookupEntry, ignoreIfExists, parentOwnerZone);
        // Without segment locations, the bytes are read from req's input stream and written with
        // the credential, head type and ACL-check flag. With segment locations, existing segments
        // are ingested, and no stream, credential, head type or ACL check is passed.
        if (null == req.get_segmentLocations()) {
        	createObjectResult = _dataLayer.createObject(objectInfo, req.get_fileName(), fileSystemParam, kpData,
                req.get_contentLength(), req.get_inputStream(), req.getCred(), acl, sysMD, req.getHeadSystemMd(), req.get_userMd(), 
                req.get_etag(), req.getHeadType(), null, req.shouldOverwriteData(),checkAclForCreationOrDeletion);
        } else {
       
        	createObjectResult = _dataLayer.ingestObject(objectInfo, req.get_fileName(), fileSystemParam, kpData,
                    req.get_segmentLocations(), acl, sysMD, req.getHeadSystemMd(), 
                    req.get_userMd(), req.get_etag(), req.shouldOverwriteData());
        }
        ver = createObjectResult.getVersion();
        // The name comes from getObjectNameNoNull, so the response gets the name reported by the
        // write result.
        objectName = createObjectResult.getObjectNameNoNull();
        _log.debug("create file {} {}", req.get_path(), Oid);
        // The parent directory is updated only after the object write returns, so a failed write
        // leaves the parent untouched. The parent is told that a FILE named req.get_fileName() was
        // created, with the current time in milliseconds as a string.
        String curtime = Timestamp.getCurrentTimeMillisStr();
        _dataLayer.updateParentDirectory(parentOid, parentOwnerZone, kpData, 
        		curtime, true, true, req.get_fileName(), DirectoryRecords.objType.FILE, DirectoryRecords.opType.CREATE);
        // The response carries the write's version and last-modified time, the chosen oid, req's
        // etag and length, the parent oid and the ACL from the directory phase. Its first field is
        // null.
        resp = new FileCreateResponse(null, ver, Oid, req.get_etag(), createObjectResult.getLastModifiedTime(), objectName, parentOid, acl, req.get_contentLength());

        _dataCreateFileCounter.count(startTime);
        return resp;
    }

    /**
     * Sets mtime, ctime or both on an object's system metadata to the same time string. If both
     * flags are false, nothing is called. For example, updateMtime true and updateCtime false
     * writes only the mtime key. The flags are also passed to setSystemMetadata.
     */
    private void updateStatTime(String entryOid, KeypoolData kpData, String time,
            boolean updateMtime, boolean updateCtime, Credential cred) throws ObjectAccessException {
        if (updateMtime || updateCtime) {
            ObjectInfo objectInfo = new ObjectInfo(kpData.CoS, entryOid, kpData.KeypoolFileAccessMode,
            		kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion, kpData.FileAccessEndVersion);
            Map<String, String> sysMap = new HashMap<String, String>();
            if (updateMtime) {
                sysMap.put(FileSystemMetadata.mtime, time);
            }
            if (updateCtime) {
                sysMap.put(FileSystemMetadata.ctime, time);
            }
            
            _dataLayer.setSystemMetadata(objectInfo,
            		kpData, null, cred, sysMap, updateMtime, updateCtime, false);    
        }
    }

    /**
     * Times readFile from the lookup through the data read. It is counted only when both succeed.
     */
    private static final PerformanceCounter readFileCounter = new PerformanceCounter(
            "FileOperationsHelper.readFile");

    /**
     * Reads a file in two steps: a lookup resolves the path to its oid and owner zone, then
     * processReadFile reads through the data layer. The file type in the response is not read
     * here.
     */
    public ObjectReadResponse readFile(FileReadRequest req, KeypoolData kpData)
            throws ObjectAccessException {

        PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        ObjectReadResponse response = null;
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(req.get_path(), kpData.KeypoolFullName, 
        		req.getCred(), null, null, null, false, null, null, 0, null);
        DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFS_LOOKUP, "nfsLookup");
        String fileOid = null;
        String fileOwnerZone = null;
        if (resp.hasFileOrDirOid()) {
        	fileOid = resp.getFileOrDirOid();
        }
        if (resp.hasFileOrDirOwnerZone()) {
        	fileOwnerZone = resp.getFileOrDirOwnerZone();
        }
        response = processReadFile(req, kpData, fileOid, fileOwnerZone);
        readFileCounter.count(startTime);
        return response;
    }
    
    /**
     * Builds the ObjectInfo the same way as processUpdateFile but with no type check. The object
     * read request inside req is passed to the data layer unchanged.
     */
    private ObjectReadResponse processReadFile(FileReadRequest req, KeypoolData kpData,
            String fileOid, String fileOwnerZone)
            throws ObjectAccessException {

        ObjectInfo objectInfo = new ObjectInfo(kpData.CoS, fileOid, kpData.KeypoolFileAccessMode,
                kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion,
                kpData.FileAccessEndVersion);
        objectInfo.setObjectOwnerZone(fileOwnerZone);
        ObjectReadResponse response = _dataLayer.readObject(objectInfo,
                kpData, req.get_objReadReq());
        return response;
    }

    // return systemMetadata of files
    public FileSystemAccessCommonStructure.ListDirectoryResponse listDirectory(DirectoryReadRequest req,
            KeypoolData kpData) throws ObjectAccessException {    
    	 // Paging state travels in the request: limit and the continuation token, plus the
    	 // recursive and exclude-directory flags. The optional parent oid, parent zone and file
    	 // name go with the path.
    	 DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(req.get_path(), kpData.KeypoolFullName, req.getCred(), 
    			 req.get_parentOid(), req.get_parentOwnerZone(), req.get_fileName(), null, 
    			 req.is_recursive(), req.shouldExcludeDirectory(), req.get_limit(), req.get_token());
         DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS,
         		FileOperationsPayloads.CommandType.REQUEST_NFSDIR_LIST, "nfsListDir");
         DirectoryRecords.ListDirectoryResponse listDirectoryResponse = null;
         // If the response has no listing, an empty ListDirectoryResponse is returned whose entry
         // list and token keep their constructor defaults.
         if (resp.hasListDirResp()) {
        	 listDirectoryResponse = resp.getListDirResp();
         }
         FileSystemAccessCommonStructure.ListDirectoryResponse listDirResp = new FileSystemAccessCommonStructure.ListDirectoryResponse();
         List<FileSystemAccessCommonStructure.DirectoryEntry> childrenList = new ArrayList<FileSystemAccessCommonStructure.DirectoryEntry>();
         if (listDirectoryResponse != null) {
             // Copies each child field only when present. A missing file name, type, oid or zone
             // stays at DirectoryEntry's default. The type string goes through Enum.valueOf, so an
             // unknown type name raises IllegalArgumentException. System metadata is always
             // converted, even when the child carries none.
             for (DirectoryRecords.DirectoryEntry e : listDirectoryResponse.getChildrenList()) {
            	 FileSystemAccessCommonStructure.DirectoryEntry de = new FileSystemAccessCommonStructure.DirectoryEntry();
                 if (e.hasFileName()) {
                     de.filename = e.getFileName();
                 }
                 if (e.hasFileType()) {
                     de.fileType = FileSystemAccessCommonStructure.FileType.valueOf(e.getFileType());
                 }
                 if (e.hasOid()) {
                     de.oid = e.getOid();
                 }
                 if (e.hasZone()) {
                     de.zone = e.getZone();
                 }
                 de.systemMetadata = ObjectRecordsHandler.constructSystemMetadata(e.getSysMdList());  
                 childrenList.add(de);
             }
             listDirResp.directoryEntryList = childrenList;
             // The token is set only when the service returned one. A caller can pass it back in a
             // later request to continue the listing.
             if (listDirectoryResponse.hasToken()) {
            	 listDirResp.token = listDirectoryResponse.getToken();
             }

         }
        return listDirResp;
    }   
    
    /**
     * Reads the parent oid and object name straight from the directory object's system metadata
     * through the data layer, without the directory service. The pair is (parentOid, objname).
     * Either side is null if that key is missing from the returned map.
     */
    public Pair<String, String> getDirectoryParentAndName(KeypoolData kpData, String directoryOid, Credential cred) throws ObjectAccessException {
        Set<String> keySet = new HashSet<>();
        keySet.add(FileSystemMetadata.parentOid);
        keySet.add(FileSystemMetadata.objname);
        
        ObjectInfo objectInfo = new ObjectInfo(kpData.CoS, directoryOid, kpData.KeypoolFileAccessMode,
                kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion,
                kpData.FileAccessEndVersion);
        Map<String,String> smd = _dataLayer.getSystemMetadata(objectInfo, kpData, null, cred, keySet);
        Pair<String,String> pair = new Pair<String, String>(smd.get(FileSystemMetadata.parentOid), smd.get(FileSystemMetadata.objname)); 
        return pair;
    }
    
    public void createSymlink(KeypoolData kpData, String target, String link, Credential cred,
    		Acl acl, Acl ancestorAcl, boolean createAncestor, ObjectUUIDFactoryType uuidFactoryType, Api.SymLinkType symLinkType, HeadType headType)
            throws ObjectAccessException {
        // The link path is the request path and the target rides in its own slot with the symlink
        // type. Ancestor creation, the ancestor ACL and the UUID factory name are handled as in
        // createFile; DEFAULT_FACTORY is sent when the factory type is null.
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(link, kpData.KeypoolFullName, cred, 
        		ancestorAcl != null? ancestorAcl.marshal() : null, createAncestor, null, uuidFactoryType != null? uuidFactoryType.name() : "DEFAULT_FACTORY", 
        		headType != null? headType.name() : null, null, null, null, acl !=null? acl.marshal(): null, null, null, null, null, target, symLinkType, null);
        nfsProcessOperation(nfsReq, kpData.CoS, FileOperationsPayloads.CommandType.REQUEST_NFSSYMLINK_CREATE, "nfsCreateSymLink");
    }
    
    public void deleteSymlink(KeypoolData kpData, String linkPath, Credential cred)
            throws ObjectAccessException {
        // Addressed by link path, keypool and credential only. Nothing is returned beyond success
        // or an exception.
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(linkPath, null, null, 
        		null, cred, null, kpData.KeypoolFullName, 
				null, null, null);
        nfsProcessOperation(nfsReq, kpData.CoS, FileOperationsPayloads.CommandType.REQUEST_NFSSYMLINK_DELETE, "nfsDeleteSymlink");
    }
    
    public Map<String, String> getSymlinkSystemMetadata(KeypoolData kpData, String linkPath, Credential cred, Set<String> systemKeys)
            throws ObjectAccessException {
        // Sends only the requested system keys. The result is a sorted TreeMap copy of what the
        // service returns.
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(linkPath, kpData.KeypoolFullName, cred,
				null, null, null, null, null, null, null, systemKeys, null, null, null, null, null);
        DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFSSYMLINK_GET_SMD, "nfsSymlinkGetSMD");  
        Map<String, String> sysMd = new TreeMap<String, String>();
        sysMd.putAll(ObjectRecordsHandler.constructSystemMetadata(resp.getSysMdList()));
        return sysMd;
    }
    
    /**
     * The file is created first, with no parent oid and no ACL check for creation, so that an oid
     * exists. Only then is the upload started on that oid. The ObjectInfo built here has no owner
     * zone or key name set, unlike the ones used for uploadPart and completion. Returns whatever
     * the multipart operations return for the started upload.
     */
    public String initiateMultiPartUpload(ApiUserContext userContext, KeypoolData kpData, FileCreateRequest req) throws ObjectAccessException {
    	FileCreateResponse resp = createFile(null, req, kpData, false);
        ObjectInfo objectInfo = new ObjectInfo(kpData.CoS, resp.get_oid(), kpData.KeypoolFileAccessMode,
                kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion,
                kpData.FileAccessEndVersion);
        
        return multiPartUploadOperations.initiateMultiPartUpload(userContext, objectInfo, kpData, req.get_fileName(), req.get_acl(), req.get_systemMd(), req.get_userMd());
    }
    
    public ObjectCopyResponse copyObject(String srcPath, String destPath, ObjectInfo dstObjectInfo, String sourceObjectVersionString, KeypoolData destKpData, KeypoolData sourceKpData, 
    		Credential cred, Acl acl, MetadataDirective metadataDirective, PreconditionRecord.RequestPreconditions requestPreconditions, Map<String, String> sysMd, Set<UserMetadataRecord> userMd, Acl ancestorAcl) throws ObjectAccessException {
    	_log.debug("nfsCopyObject {} {} {} {}", new Object[] { sourceKpData.CoS, destKpData.CoS, srcPath, destPath });
        // Sends source and destination paths and keypools, both ACLs marshalled, replacement
        // metadata, the destination key name and the source version. metadataDirective is read by
        // name without a null check, so a null directive throws NullPointerException.
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(srcPath, destPath, 
        		sourceKpData.KeypoolFullName, destKpData.KeypoolFullName, cred, ancestorAcl != null? ancestorAcl.marshal() : null, acl !=null ? acl.marshal()  : null, sysMd, userMd, 
        		dstObjectInfo != null? dstObjectInfo.getKeyName() : null, sourceObjectVersionString, metadataDirective.name(), requestPreconditions, null, null, null);
    	// The request is routed with the source keypool's CoS, not the destination's.
    	DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, sourceKpData.CoS, FileOperationsPayloads.CommandType.REQUEST_NFSOBJECT_COPY, "nfsCopyFile");
    	String versionId = null;
    	String srcObjectVersionId = null;
    	String etag = null;
    	String requestId = null;
    	long lastModifiedTime = 0;
    	ObjectCopyResponse copyResponse =null;
    	// Every copy field is optional. Missing version ids and etag stay null, the last-modified
    	// time stays 0, and the response is built with a null request id when none came back.
    	if (resp.hasRequestId()) {
        	requestId = resp.getRequestId();
        	copyResponse = new ObjectCopyResponse(requestId); 
        } else {
        	copyResponse = new ObjectCopyResponse(null);
        }
    	if (resp.hasVersionId()) {
        	versionId = resp.getVersionId();
        }
    	if (resp.hasSrcObjectVersionId()) {
        	srcObjectVersionId = resp.getSrcObjectVersionId();
        }
    	if (resp.hasEtag()) {
        	etag = resp.getEtag();
        }
    	if (resp.hasLastModifiedTime()) {
        	lastModifiedTime = resp.getLastModifiedTime();
        }

    	copyResponse.setSourceObjectVersionId(srcObjectVersionId);
    	copyResponse.setVersionId(versionId);
    	copyResponse.setETag(etag);
    	copyResponse.setLastModifiedTime(lastModifiedTime);
    	return copyResponse;
    }
    
    
    /**
     * Resolves the path to type, oid, owner zone and stored file name with a plain lookup, then
     * hands the part to processUploadPart. As in updateFile, a missing type string makes
     * Enum.valueOf throw.
     */
    public void uploadPart(KeypoolData kpData, Credential cred, String filePath,
            String uploadId, int partNumber, InputStream inputStream, long contentLength, ObjectMD5 eTag)
            throws ObjectAccessException {
    	 DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(filePath, kpData.KeypoolFullName, cred, 
         		null, null, null, false, null, null, 0, null);   
         DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS,
         		FileOperationsPayloads.CommandType.REQUEST_NFS_LOOKUP, "nfsLookup"); 
         String fileType = null;
         String fileOid = null;
         String fileOwnerZone = null;
         String fileName = null;
         if (resp.hasFileType()) {
         	fileType = resp.getFileType();
         }
         if (resp.hasFileOrDirOid()) {
         	fileOid = resp.getFileOrDirOid();
         }
         if (resp.hasFileOrDirOwnerZone()) {
         	fileOwnerZone = resp.getFileOrDirOwnerZone();
         }
       
         if (resp.hasFileOrDirFileName()) {
          	fileName = resp.getFileOrDirFileName();
         }
     	
         processUploadPart(kpData, cred, filePath, uploadId, partNumber, inputStream, contentLength, eTag,
         		FileSystemAccessCommonStructure.FileType.valueOf(fileType), fileOid, fileOwnerZone, fileName );
     	
    }
    
    /**
     * Only regular files accept parts; other types fail with ERROR_OPERATION_NOT_SUPPORTED. The
     * file name returned by the lookup becomes the ObjectInfo key name alongside the owner zone,
     * and the part goes to the multipart operations.
     */
    private void processUploadPart(KeypoolData kpData, Credential cred, String filePath,
            String uploadId, int partNumber, InputStream inputStream, long contentLength, ObjectMD5 eTag, FileSystemAccessCommonStructure.FileType fileType, String fileOid, String fileOwnerZone, String fileName)
                    throws ObjectAccessException {
    	if (!fileType.equals(FileSystemAccessCommonStructure.FileType.regular)) {
            throw new ObjectAccessException(
                    ObjectAccessException.Error.ERROR_OPERATION_NOT_SUPPORTED,
                    "the path %s, type is %s", filePath, fileType);
    	}
    	_log.debug("oid={}, path={}", fileOid, filePath);

    	ObjectInfo objectInfo = new ObjectInfo(kpData.CoS, fileOid, kpData.KeypoolFileAccessMode,
                kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion,
                kpData.FileAccessEndVersion);
    	objectInfo.setKeyName(fileName);
    	objectInfo.setObjectOwnerZone(fileOwnerZone);
    	multiPartUploadOperations.uploadPart(cred, objectInfo, kpData, filePath, uploadId, partNumber, inputStream, contentLength, eTag);
     
    }
    
    public MultipartUploadParams.ListPartsResult listParts(KeypoolData kpData, ApiUserContext userContext, String filePath,
            String uploadId, int maxParts, int partNumberMarker)
                    throws ObjectAccessException {
    	 // Sends the upload id, head type name, maxParts and partNumberMarker. The length slot
    	 // carries 0L.
    	 DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(filePath, kpData.KeypoolFullName, 
         		userContext.getCredential(), 0L, uploadId, 
         		userContext.getHeadType() != null? userContext.getHeadType().name() : null,
         				maxParts, partNumberMarker);   
         DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS,
         		FileOperationsPayloads.CommandType.REQUEST_NFS_LIST_PARTS, "nfsListParts");
      
         DirectoryRecords.ListPartsResultResponse listPartsResp = null;
         if (resp.hasListPartsResp()) {
        	 listPartsResp = resp.getListPartsResp();
         }
         // Each field of the result is copied only when present in the response. A response
         // without a parts listing gives a result with every field at its default.
         MultipartUploadParams.ListPartsResult m_listPartsResult = new MultipartUploadParams.ListPartsResult();
         if (listPartsResp != null ) {
        	 if (listPartsResp.hasIsTruncated()){
        		 m_listPartsResult.m_isTruncated = listPartsResp.getIsTruncated();
        	 }
        	 if (listPartsResp.hasKeypool()){
        		 m_listPartsResult.m_keypool = listPartsResp.getKeypool();
        	 }
        	 if (listPartsResp.hasMaxParts()){
        		 m_listPartsResult.m_maxParts = listPartsResp.getMaxParts();
        	 }
        	 if (listPartsResp.hasNextPartNumberMarker()){
        		 m_listPartsResult.m_nextPartNumberMarker = listPartsResp.getNextPartNumberMarker();
        	 }
        	 if (listPartsResp.hasPartNumberMarker()){
        		 m_listPartsResult.m_partNumberMarker = listPartsResp.getPartNumberMarker();
        	 }
        	 if (listPartsResp.hasMpu()) {
        		 if (listPartsResp.getMpu().hasKey()){
        			 m_listPartsResult.m_key = listPartsResp.getMpu().getKey();
        		 }
        		 if (listPartsResp.getMpu().hasUploadId()){
        			 m_listPartsResult.m_uploadId = listPartsResp.getMpu().getUploadId();
        		 }
        		 if (listPartsResp.getMpu().hasStorageClass()){
        			 m_listPartsResult.m_storageClass = listPartsResp.getMpu().getStorageClass();
        		 }
        		 // The service sends initiator and owner as single strings, and each is used for
        		 // both the display name and the id of its Role.
        		 if (listPartsResp.getMpu().hasInitiator()){
        			 m_listPartsResult.m_initiator = new MultipartUploadParams.Role();
        			 m_listPartsResult.m_initiator.m_displayName = listPartsResp.getMpu().getInitiator();
        			 m_listPartsResult.m_initiator.m_id = listPartsResp.getMpu().getInitiator();
        		 }
        		 if (listPartsResp.getMpu().hasOwner()){
        			 m_listPartsResult.m_owner = new MultipartUploadParams.Role();
        			 m_listPartsResult.m_owner.m_displayName = listPartsResp.getMpu().getOwner();
        			 m_listPartsResult.m_owner.m_id = listPartsResp.getMpu().getOwner();
        		 }
        	 }
        	 // m_partList is allocated only when at least one part came back. Otherwise it keeps
        	 // the default from ListPartsResult's constructor. Each part is converted with
        	 // convertFromGPB.
        	 if (listPartsResp.getPartsList() != null && listPartsResp.getPartsList().size() > 0){
        		 m_listPartsResult.m_partList = new LinkedList<>();
        		 for ( MPURecords.MultiPart part: listPartsResp.getPartsList()){
        			 m_listPartsResult.m_partList.add(MultipartUploadParams.convertFromGPB(part));
        		 }
        	 }
         }
         return m_listPartsResult;

    }
    
    
    /**
     * Resolves type, oid, owner zone and file name with a plain lookup, then completes the upload
     * in processCompleteMultiPartUpload. A missing type string makes Enum.valueOf throw, as in
     * uploadPart.
     */
    public ObjectWriteResponse completeMultiPartUpload(KeypoolData kpData, Credential cred, String filePath,
            String uploadId, MultipartUploadParams.CompleteMultipartUpload completeParts)
                    throws ObjectAccessException {
    	 DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(filePath, kpData.KeypoolFullName, cred, 
         		null, null, null, false, null, null, 0, null);   
         DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS,
         		FileOperationsPayloads.CommandType.REQUEST_NFS_LOOKUP, "nfsLookup"); 
         String fileType = null;
         String fileOid = null;
         String fileOwnerZone = null;
         String fileName = null;   
         if (resp.hasFileType()) {
         	fileType = resp.getFileType();
         }
         if (resp.hasFileOrDirOid()) {
         	fileOid = resp.getFileOrDirOid();
         }
         if (resp.hasFileOrDirOwnerZone()) {
         	fileOwnerZone = resp.getFileOrDirOwnerZone();
         }
         if (resp.hasFileOrDirFileName()) {
          	fileName = resp.getFileOrDirFileName();
         }
    	 
         return processCompleteMultiPartUpload(kpData, cred, filePath,
        		 uploadId, completeParts, FileSystemAccessCommonStructure.FileType.valueOf(fileType), fileOid, fileOwnerZone, fileName);
     	
    }
    
    /**
     * Non-regular files are rejected first. The file's mtime and ctime are then set to the current
     * time before the upload is completed, so if completion fails afterwards the new times are
     * already stored. Completion is called with its last flag false.
     */
    private ObjectWriteResponse processCompleteMultiPartUpload(KeypoolData kpData, Credential cred, String filePath,
            String uploadId, MultipartUploadParams.CompleteMultipartUpload completeParts, FileSystemAccessCommonStructure.FileType fileType, String fileOid, String fileOwnerZone, String fileName)
                    throws ObjectAccessException {
    	if (!fileType.equals(FileSystemAccessCommonStructure.FileType.regular)) {
            throw new ObjectAccessException(
                    ObjectAccessException.Error.ERROR_OPERATION_NOT_SUPPORTED,
                    "the path %s, type is %s", filePath, fileType);
    	}
    	ObjectInfo objectInfo = new ObjectInfo(kpData.CoS, fileOid, kpData.KeypoolFileAccessMode,
                kpData.KeypoolPrevFileAccessMode, kpData.FileAccessStartVersion,
                kpData.FileAccessEndVersion);
    	objectInfo.setObjectOwnerZone(fileOwnerZone);
    	objectInfo.setKeyName(fileName);
      	String curtime = Timestamp.getCurrentTimeMillisStr();
    	updateStatTime(fileOid, kpData, curtime, true, true, cred);
    	return multiPartUploadOperations.completeMultiPartUpload(cred, objectInfo, kpData, filePath, uploadId, completeParts, false);
     
    }
    
    public void abortMultiPartUpload(KeypoolData kpData, Credential cred, String filePath,
            String uploadId) throws ObjectAccessException {
    	 // Sends the upload id with 0L in the length slot and zeros for the paging arguments. Only
    	 // the status is checked.
    	 DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(filePath, kpData.KeypoolFullName, cred, 
         		0L, uploadId, null, 0, 0);  
         nfsProcessOperation(nfsReq, kpData.CoS,
         		FileOperationsPayloads.CommandType.REQUEST_NFS_ABORT_MULTIPART_UPLOAD, "nfsAbortMultiPartUpload");  
    }
    
    /**
     * Either side of the returned pair is null when the response lacks it; a failed status throws
     * in nfsProcessOperation instead.
     */
    public Pair<String, String> getOIDAndOwnerZone(KeypoolData kpData, String path, Credential cred) throws ObjectAccessException {
   	 DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(path, null,
				null, null, cred, null, 
				kpData.KeypoolFullName, null, null, null);
        DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS,
        		FileOperationsPayloads.CommandType.REQUEST_NFS_GET_OID_AND_OWNERZONE, "nfsGetOidAndOwnerZone"); 
   	 	String fileOid = null;
        String fileOwnerZone = null;
        if (resp.hasFileOrDirOid()) {
        	fileOid = resp.getFileOrDirOid();
        }
        if (resp.hasFileOrDirOwnerZone()) {
        	fileOwnerZone = resp.getFileOrDirOwnerZone();
        }
        return new Pair<String, String>(fileOid, fileOwnerZone);
   }
    
    
    /**
     * Sends a request to the directory service and maps the outcome. SUCCESS returns the response.
     * KEY_NOT_FOUND or OBJECT_NOT_FOUND, whether reported as a status or as a thrown
     * ObjectControllerException, becomes ObjectAccessException ERROR_OBJECT_NOT_FOUND. Any other
     * status or exception is logged and converted by ObjectControllerExceptionHelper. A null
     * response is logged and returned as null.
     */
    private DirectoryRecords.NfsLookupResponse nfsProcessOperation(DirectoryRecords.NfsLookupRequest nfsReq, URI cos, FileOperationsPayloads.CommandType operationType, String methodName) throws ObjectAccessException{
    	 // Builds the label used in log and error messages: the path when it is non-null and
    	 // non-empty, otherwise the object id. For example, path /a/b gives "path : /a/b", and a
    	 // lookup by oid alone gives "objectId : " followed by the id.
    	 String reqAdd = (nfsReq.getPath() != null && nfsReq.getPath().length() > 0)? "path : " + nfsReq.getPath() : "objectId : " + nfsReq.getObjectId();  
    	 try {
    		 // The request path also goes to remoteBlobsvcRequest as its own argument. The reply
    		 // is parsed with NfsLookupResponse.PARSER and cast.
    		 DirectoryRecords.NfsLookupResponse resp = (DirectoryRecords.NfsLookupResponse) directoryClient.remoteBlobsvcRequest(nfsReq, operationType, cos,
    				 nfsReq.getPath(), DirectoryRecords.NfsLookupResponse.PARSER);
    	 
    		 if (resp == null) {
    			 _log.warn("nfsProcessOperation: Request {} returns null by method {}", reqAdd, methodName);
    			 return null;
    		 }
    		 // Not-found statuses are checked before the general non-SUCCESS branch, so they reach
    		 // callers as ERROR_OBJECT_NOT_FOUND instead of a mapped controller error. The message
    		 // names the CoS and the label, e.g. "cos: <cos>   path : /a/b".
    		 if (resp.getStatus() == DirectoryRecords.DirectoryOperationStatus.ERROR_KEY_NOT_FOUND || 
    			 resp.getStatus() == DirectoryRecords.DirectoryOperationStatus.ERROR_OBJECT_NOT_FOUND) {
    			 _log.warn("nfsProcessOperation : Object {} was not found by method {}", reqAdd, methodName);
    			 throw new ObjectAccessException(ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND, "cos: " + cos + "   " + reqAdd);

    		 }
    		 // Any other non-SUCCESS status is turned into a controller error code, wrapped in an
    		 // ObjectControllerException that is not thrown itself, and passed through
    		 // mapException. Whatever mapException returns is thrown.
    		 if (resp.getStatus() != DirectoryRecords.DirectoryOperationStatus.SUCCESS) {
    			 _log.error("nfsProcessOperation : for method {} failed to process {}", methodName, reqAdd);
    			 throw ObjectControllerExceptionHelper
    			 .mapException(new ObjectControllerException(DirectoryRecordsHandler.convertToControllerError(resp.getStatus()), 
    					 "directory server returns error " + resp.getStatus()));
    		 
    		 }
    		 return resp;
    	 } catch (ObjectControllerException ex) {
    		 // Catches ObjectControllerException raised during the remote call. Not-found errors
    		 // get the same ObjectAccessException as the status path, so callers handle one error
    		 // for both routes. All other errors are logged with the exception and passed through
    		 // mapException.
    		 if (ex.getError() == ObjectControllerException.Error.ERROR_KEY_NOT_FOUND || 
        			 ex.getError() == ObjectControllerException.Error.ERROR_OBJECT_NOT_FOUND) {
    			 throw new ObjectAccessException(ObjectAccessException.Error.ERROR_OBJECT_NOT_FOUND, "cos: " + cos + "   " + reqAdd);
    		 } else {
    			 _log.error("nfsProcessOperation failed to process {} due to exception", reqAdd, ex);  
    			 throw ObjectControllerExceptionHelper.mapException(ex);
    		 }
    	 }
    }
    
    /**
     * Resolves an object id back to its path. The request has no path, so nfsProcessOperation
     * labels its messages with the object id. Returns null when the response carries no path.
     */
    public String lookupPathByOID(KeypoolData kpData, String objectId,
    		Credential cred) throws ObjectAccessException {
    	DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(null, null, 
    			kpData.KeypoolFullName, null, cred, null, null, null, null, null, null, null,
				null, objectId, null, null);
    	DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS, FileOperationsPayloads.CommandType.REQUEST_NFS_LOOKUP_PATH_BY_OID,
    			"nfsLookupPathByOid");
        String path = null; 
        if (resp.hasPath()) {
        	path = resp.getPath();
        }
        return path;
    }
    
    /**
     * Converts the lock description into a LockInfo record, then sends it with the path and object
     * id. Lock type and operation type are converted by name: lowercased, then first letter
     * capitalized, so a constant named EXCLUSIVE would be looked up as Exclusive. A name with no
     * such constant throws IllegalArgumentException. Missing owner info leaves owner and prefix
     * null, and a null lockOperationInfo sends no lock. Returns the service's request id, or null.
     */
    public ObjectWriteResponse createFileLock(KeypoolData kpData, String pathname, String objectId,
            Credential cred, LockTypes.LockOperationInfo lockOperationInfo ) throws ObjectAccessException {
    	LockInfoRecord.LockInfo lock = null;
    	if (lockOperationInfo != null){
    		lock = ObjectRecordsHandler.constructLockInfo(lockOperationInfo.getOffset(),
 				   lockOperationInfo.getLength(), 
 				   lockOperationInfo.getOwnerInfo()!= null? lockOperationInfo.getOwnerInfo()._owner : null,
 				   lockOperationInfo.getOwnerInfo()!= null? lockOperationInfo.getOwnerInfo()._ownerPrefix : null,
 				   lockOperationInfo.getLockType()!=null? LockInfoRecord.LockType.valueOf(StringUtils.capitalize(lockOperationInfo.getLockType().name().toLowerCase())): null,
 				   lockOperationInfo.getLockOperationType()!=null? LockInfoRecord.LockOperationType.valueOf(StringUtils.capitalize(lockOperationInfo.getLockOperationType().name().toLowerCase())): null, 
 				   lockOperationInfo.isBlocking(), 
 				   lockOperationInfo.getCookie());
         
    	}
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(pathname, null, 
    			kpData.KeypoolFullName, null, cred, null, null, null, null, null, null, null,
				null, objectId, null, lock);        
        DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS, FileOperationsPayloads.CommandType.REQUEST_NFS_CREATE_FILE_LOCK,
        		"nfsCreateFileLock");
        String requestId = null;
        if (resp.hasRequestId()) {
        	requestId = resp.getRequestId();
        }
        return new ObjectWriteResponse(requestId);
    }
    
    public LockListResponse listFileLocks(KeypoolData kpData, String pathname, String objectId,
    		Credential cred, String lockOwner ) throws ObjectAccessException {
        // Sends the path, object id and lockOwner. Which of them narrow the listing is decided by
        // the service.
        DirectoryRecords.NfsLookupRequest nfsReq = DirectoryRecordsHandler.constructNfsLookupRequest(pathname, null, 
    			kpData.KeypoolFullName, null, cred, null, null, null, null, null, null, null,
				null, objectId, lockOwner, null);
   
        DirectoryRecords.NfsLookupResponse resp = nfsProcessOperation(nfsReq, kpData.CoS, FileOperationsPayloads.CommandType.REQUEST_NFS_LIST_FILE_LOCKS,
        		"nfsListFileLocks");  
        DirectoryRecords.LockListResponse listLockResp = null;
        if (resp.hasLockListResp()) {
        	listLockResp = resp.getLockListResp();
        }
        LockListResponse lockListResponse = new LockListResponse();
        List<LockListEntry> childrenList = new ArrayList<LockListEntry>();
        // Optional string fields of each entry become null when absent; offset and length are
        // always read. If the response has no lock list, the result holds an empty list rather
        // than null.
        if (listLockResp != null) {
            for (DirectoryRecords.LockListEntry le : listLockResp.getChildrenList()) {
           	 LockListEntry entry = new LockListEntry(le.hasLockOwner() ? le.getLockOwner() : null,
                       le.hasLockOwnerPrefix() ? le.getLockOwnerPrefix() : null , 
                       le.hasPath() ? le.getPath() : null , le.hasObjectId() ? le.getObjectId() : null,
                       le.getOffset(), le.getLength(), le.hasLockType()? le.getLockType() : null);  
                childrenList.add(entry);
            }
        }
        lockListResponse.setLockEntries(childrenList);
        return lockListResponse;
    }
  
}
