/*
 * Exposes file, directory, symlink, metadata, ACL, retention, lock and multipart-upload operations
 * on keypool data through one facade class. Each method forwards its arguments to the autowired
 * FileSystemAccessHelper and returns its result unchanged. Many operations come in two overloads:
 * one names the target by a path string, the other by a parent object id, the parent's owner zone
 * and a child file name. Each overload passes null for the addressing fields it does not use. The
 * injected helper is the only state, so the class must come from a Spring container that fills
 * that field before any method runs.
 */
package com.emc.storageos.data.object.FileSystemAccessLayer;

import com.emc.storageos.data.api.service.impl.resource.ApiUserContext;
import com.emc.storageos.data.object.FileSystemAccessLayer.request.DirectoryCreateRequest;
import com.emc.storageos.data.object.FileSystemAccessLayer.request.DirectoryReadRequest;
import com.emc.storageos.data.object.FileSystemAccessLayer.request.FileCreateRequest;
import com.emc.storageos.data.object.FileSystemAccessLayer.request.FileCreateResponse;
import com.emc.storageos.data.object.FileSystemAccessLayer.request.FileReadRequest;
import com.emc.storageos.data.object.dataAccess.DeletionResult;
import com.emc.storageos.data.object.enums.MetadataDirective;
import com.emc.storageos.data.object.impl.ObjectInfo;
import com.emc.storageos.data.object.impl.UserMetadataRecord;
import com.emc.storageos.data.object.ipc.protocol.Api;
import com.emc.storageos.data.object.request.ObjectCopyResponse;
import com.emc.storageos.data.object.request.ObjectReadResponse;
import com.emc.storageos.data.object.request.ObjectWriteResponse;
import com.emc.storageos.data.object.request.lock.LockListResponse;
import com.emc.storageos.data.object.request.lock.LockTypes;
import com.emc.storageos.data.object.retention.RetentionInfo;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.MultipartUploadParams;
import com.emc.storageos.data.object.utils.ObjectMD5;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.PreconditionRecord;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.HeadType;
import com.emc.storageos.objcontrol.object.shared.VersioningStatus;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;
import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no logic of its own. Argument checking, permission handling and storage access happen
 * inside the helper. The exception is getBlobHandleAndOwnerZone, which checks its file name
 * itself.
 */
public class FileSystemAccessLayer {
    /**
     * Filled by Spring field injection. An instance built with new keeps this null, and every
     * method would then throw NullPointerException on its first line.
     */
    @Autowired
    private FileSystemAccessHelper _fileSystemAccessHelper;
	
    /**
     * Creates a file with no parent object id, so the helper gets null as parentOid. The helper's
     * parameter order differs from this method's: the request comes before the keypool data.
     */
    public FileCreateResponse createFile(KeypoolData kpData, FileCreateRequest req, boolean checkAclForCreationOrDeletion) throws ObjectAccessException {
	return _fileSystemAccessHelper.createFile(null, req, kpData, checkAclForCreationOrDeletion);
    }

    /**
     * Same as the overload above, except the caller supplies parentOid, which is forwarded as the
     * helper's first argument.
     */
    public FileCreateResponse createFile(String parentOid, KeypoolData kpData, FileCreateRequest req, boolean checkAclForCreationOrDeletion) throws ObjectAccessException {
	return _fileSystemAccessHelper.createFile(parentOid, req, kpData, checkAclForCreationOrDeletion);
    }
	
    /**
     * Returns the string produced by the helper's createDirectory, unchanged. Note the argument
     * order swap: request first, keypool data second.
     */
    public String createDirectory(KeypoolData kpData, DirectoryCreateRequest req) throws ObjectAccessException {
	return _fileSystemAccessHelper.createDirectory(req, kpData);
    }
	
    /**
     * Convenience form of updateFile for callers that do not need a partial MD5 sum.
     */
    public ObjectWriteResponse updateFile(KeypoolData kpData,
                                          String filePath,
                                          Credential cred,
                                          long offset,
                                          long contentLength,
                                          InputStream inputStream,
                                          Set<UserMetadataRecord> umd,
                                          PreconditionRecord.RequestPreconditions requestPreconditions) throws ObjectAccessException {
        // Passes false for the trailing returnPartialMD5sum flag. Apart from that flag, this is
        // identical to the nine-argument overload below.
        return _fileSystemAccessHelper.updateFile(kpData, filePath, cred, offset, contentLength, inputStream, umd, requestPreconditions, false);
    }

    /**
     * Full form of updateFile. The caller picks returnPartialMD5sum, and offset, contentLength,
     * the stream, user metadata and preconditions are forwarded as given.
     */
    public ObjectWriteResponse updateFile(KeypoolData kpData,
                                          String filePath,
                                          Credential cred,
                                          long offset,
                                          long contentLength,
                                          InputStream inputStream,
                                          Set<UserMetadataRecord> umd,
                                          PreconditionRecord.RequestPreconditions requestPreconditions,
                                          boolean returnPartialMD5sum) throws ObjectAccessException {
        return _fileSystemAccessHelper.updateFile(kpData, filePath, cred, offset, contentLength, inputStream, umd, requestPreconditions, returnPartialMD5sum);
    }
    
    /**
     * Passes the request before the keypool data, matching the helper's signature rather than this
     * method's.
     */
    public ObjectReadResponse readFile(KeypoolData kpData, FileReadRequest req) throws ObjectAccessException {
	return _fileSystemAccessHelper.readFile(req, kpData);
    }
		
    /**
     * Returns the helper's ListDirectoryResponse, a nested type of
     * FileSystemAccessCommonStructure. The request and keypool data are swapped in the same way as
     * in readFile.
     */
    public FileSystemAccessCommonStructure.ListDirectoryResponse listDirectory(KeypoolData kpData, DirectoryReadRequest req) throws ObjectAccessException {
	return _fileSystemAccessHelper.listDirectory(req, kpData);
    }
	
    /*
     * write path
     */
    public void truncateFile(KeypoolData kpData, String filePath, Credential cred, long length) throws ObjectAccessException {
        // Forwards the target length unchanged. Any range checking on length happens in the
        // helper.
        _fileSystemAccessHelper.truncateFile(kpData, filePath, cred, length);
    }
	
    /**
     * Passes versionId and the versioning status straight through, so the helper decides how a
     * versioned delete behaves. Its DeletionResult is returned to the caller.
     */
    public DeletionResult deleteFile(KeypoolData kpData, String filePath, Credential cred, String versionId, VersioningStatus status) throws ObjectAccessException {
	return _fileSystemAccessHelper.deleteFile(kpData, filePath, cred, versionId, status);
    }

    /**
     * Operates on the whole keypool given by kpData. No path is involved; only the credential is
     * passed.
     */
    public void deleteFilesystem(KeypoolData kpData, Credential credential) throws ObjectAccessException {
	_fileSystemAccessHelper.deleteFilesystem(kpData, credential);
    }
	
    /**
     * Path-addressed directory delete. The three parent-addressing arguments (parentId,
     * parentOwnerZone, fileName) are sent as null.
     */
    public void deleteDirectory(KeypoolData kpData, String dirPath, Credential cred) throws ObjectAccessException {
	// Helper argument order is kpData, dirPath, parentId, parentOwnerZone, fileName, cred. Here
	// dirPath is filled and the other three addressing slots are null.
	_fileSystemAccessHelper.deleteDirectory(kpData, dirPath, null, null, null, cred);
    }
	
    /**
     * Parent-addressed directory delete. The directory is named by parentId plus fileName inside
     * the zone parentOwnerZone.
     */
    public void deleteDirectory(KeypoolData kpData, String parentId, String parentOwnerZone, String fileName, Credential cred) throws ObjectAccessException {
	// Sends null in the dirPath slot so the helper resolves the target from the parent fields.
	_fileSystemAccessHelper.deleteDirectory(kpData, null, parentId, parentOwnerZone, fileName, cred);
    }
    
    /**
     * Forwards the overwrite flag and the source's HeadType, passed as srcDirectory, unchanged to
     * the helper's rename.
     */
    public void rename(KeypoolData kpData, String srcPath, String dstPath, Credential cred, boolean overwrite, HeadType srcDirectory) throws ObjectAccessException {
	_fileSystemAccessHelper.rename(kpData, srcPath, dstPath, cred, overwrite, srcDirectory);
    }

    /*

    metadata path
     */
	
    /**
     * @param path directory or file path
     * @param versionId file version Id
     * @param isDirectory indicates if the object is a directory
     */
    public Map<String, UserMetadataRecord> getUserMetadata(KeypoolData kpData,
                                                           String path,
                                                           String versionId,
                                                           Credential cred, Set<String> metaKeys, Boolean isDirectory) throws ObjectAccessException {
	// Path-addressed lookup. Null fills the parentOid, parentOwnerZone and fileName slots between
	// path and versionId. metaKeys selects which user metadata entries the helper returns.
	return _fileSystemAccessHelper.getUserMetadata(kpData, path, null, null, null, versionId, cred, metaKeys, isDirectory);
    }
	
    public Map<String, UserMetadataRecord> getUserMetadata(KeypoolData kpData,
                                                           String parentOid,
                                                           String parentOwnerZone,
                                                           String fileName,
                                                           String versionId,
                                                           Credential cred, Set<String> metaKeys, Boolean isDirectory) throws ObjectAccessException {
	// Parent-addressed form. Null fills the path slot, and the parent id, owner zone and file name
	// are forwarded in that order.
	return _fileSystemAccessHelper.getUserMetadata(kpData, null, parentOid, parentOwnerZone, fileName, versionId, cred, metaKeys, isDirectory);
    }
	
    /**
     * Returns the helper's write response. isPrivilegedOperation is forwarded as the caller gives
     * it.
     */
    public ObjectWriteResponse setUserMetadata(KeypoolData kpData, String path, String versionId, Credential cred, Set<UserMetadataRecord> userMd, Boolean isDirectory,
                                               Boolean isPrivilegedOperation) throws ObjectAccessException {
        // Null fills the three parent-addressing slots because the target is named by path.
        return _fileSystemAccessHelper.setUserMetadata(kpData, path, null, null, null, versionId, cred, userMd, isDirectory, isPrivilegedOperation);
    }
	
    /**
     * Parent-addressed setUserMetadata. The path slot is null, and the privileged flag and
     * metadata set pass through unchanged.
     */
    public ObjectWriteResponse setUserMetadata(KeypoolData kpData, String parentOid, String parentOwnerZone, String fileName, String versionId, Credential cred, Set<UserMetadataRecord> userMd, Boolean isDirectory, Boolean isPrivilegedOperation) throws ObjectAccessException {
	return _fileSystemAccessHelper.setUserMetadata(kpData, null, parentOid, parentOwnerZone, fileName, versionId, cred, userMd, isDirectory, isPrivilegedOperation);
    }

    /**
     * Only a path-addressed form exists for this delete. It targets the head system metadata keys
     * listed in metaKeys.
     */
    public void deleteHeadSystemMetadata(KeypoolData kpData,
                                         String path,
                                         String versionId,
                                         Credential cred,
                                         Set<String> metaKeys,
                                         Boolean isDirectory) throws ObjectAccessException {
        // Null fills the parent-addressing slots, as in the other path-based metadata calls.
        _fileSystemAccessHelper.deleteHeadSystemMetadata(kpData, path, null, null, null, versionId, cred, metaKeys, isDirectory);
    }

    /**
     * Removes the user metadata keys in metaKeys from the object at path. Null fills the
     * parent-addressing slots.
     */
    public void deleteUserMetadata(KeypoolData kpData, String path, String versionId, Credential cred, Set<String> metaKeys, Boolean isDirectory) throws ObjectAccessException {
	_fileSystemAccessHelper.deleteUserMetadata(kpData, path, null, null, null, versionId, cred, metaKeys, isDirectory);
    }

    /**
     * Parent-addressed form of deleteUserMetadata. The path argument is null.
     */
    public void deleteUserMetadata(KeypoolData kpData, String parentOid, String parentOwnerZone, String fileName, String versionId, Credential cred, Set<String> metaKeys, Boolean isDirectory) throws ObjectAccessException {
	_fileSystemAccessHelper.deleteUserMetadata(kpData, null, parentOid, parentOwnerZone, fileName, versionId, cred, metaKeys, isDirectory);
    }

    public Map<String, UserMetadataRecord> getAllUserMetadata(KeypoolData kpData, String path, String versionId, Credential cred, Boolean isDirectory) 
	throws ObjectAccessException {
	// Same as getUserMetadata but with no key filter, so it calls the helper's getAllUserMetadata
	// instead of passing a key set.
	return _fileSystemAccessHelper.getAllUserMetadata(kpData, path, null, null, null, versionId, cred, isDirectory);
    }

    /**
     * The isDirectory param tells whether the object is a directory or a file.
     */
    public Map<String, UserMetadataRecord> getAllUserMetadata(KeypoolData kpData, String parentOid, String parentOwnerZone, String fileName, String versionId, Credential cred, Boolean isDirectory) 
	throws ObjectAccessException {
	// Parent-addressed form of getAllUserMetadata. The path slot is null.
	return _fileSystemAccessHelper.getAllUserMetadata(kpData, null, parentOid, parentOwnerZone, fileName, versionId, cred, isDirectory);
    }

    /**
     * Reads the system metadata keys in systemKeys by path.
     */
    public Map<String, String> getSystemMetadata(KeypoolData kpData, String path, String versionId, Credential cred, Set<String> systemKeys, Boolean isDirectory) throws ObjectAccessException {
        // Passes true in the flag slot after systemKeys. getHeadSystemMetadata calls the same
        // helper method with false there, and that flag is the only difference between the two.
        return _fileSystemAccessHelper.getSystemMetadata(kpData, path, null, null, null, versionId, cred, systemKeys, true, isDirectory);
    }
	
    /**
     * Parent-addressed form. It sends the same true flag as the path form above.
     */
    public Map<String, String> getSystemMetadata(KeypoolData kpData, String parentOid, String parentOwnerZone, String fileName, String versionId, Credential cred, Set<String> systemKeys, Boolean isDirectory) throws ObjectAccessException {
	return _fileSystemAccessHelper.getSystemMetadata(kpData, null, parentOid, parentOwnerZone, fileName, versionId, cred, systemKeys, true, isDirectory);
    }
	
    /**
     * Path form, with the write response returned.
     */
    public ObjectWriteResponse setSystemMetadata(KeypoolData kpData, String path, String versionId, Credential cred, Map<String, String> systemMd, Boolean isDirectory, Boolean isPrivileged) throws ObjectAccessException {
	// Passes true for the same flag used by getSystemMetadata and null for the request
	// preconditions. setHeadSystemMetadata is the form that forwards preconditions.
	return _fileSystemAccessHelper.setSystemMetadata(kpData, path, null, null, null, versionId, cred, systemMd, true, isDirectory, null, isPrivileged);
    }
	
    /**
     * Parent-addressed form. It returns nothing, so the caller gets no write response.
     */
    public void setSystemMetadata(KeypoolData kpData, String parentOid, String parentOwnerZone, String fileName, String versionId, Credential cred, Map<String, String> systemMd, Boolean isDirectory) throws ObjectAccessException {
	// Always sends false as the privileged flag and null preconditions, unlike the path form,
	// which forwards the caller's isPrivileged.
	_fileSystemAccessHelper.setSystemMetadata(kpData, null, parentOid, parentOwnerZone, fileName, versionId, cred, systemMd, true, isDirectory, null, false);
    }
	
    /**
     * Fetches every system metadata entry with no key filter, passing true in the same flag slot
     * as getSystemMetadata.
     */
    public Map<String, String> getAllSystemMetadata(KeypoolData kpData, String path, String versionId, Credential cred, Boolean isDirectory) 
	throws ObjectAccessException {
	return _fileSystemAccessHelper.getAllSystemMetadata(kpData, path, null, null, null, versionId, cred, true, isDirectory);
    }
	
    /**
     * Parent-addressed form of getAllSystemMetadata, also with the true flag.
     */
    public Map<String, String> getAllSystemMetadata(KeypoolData kpData, String parentOid, String parentOwnerZone, String fileName, String versionId, Credential cred, Boolean isDirectory) 
	throws ObjectAccessException {
	return _fileSystemAccessHelper.getAllSystemMetadata(kpData, null, parentOid, parentOwnerZone, fileName, versionId, cred, true, isDirectory);
    }

    /**
     * Parent-addressed ACL write. The path slot is null, and the Acl object goes to the helper
     * unchanged.
     */
    public void setAcl(KeypoolData kpData, String parentOid, String parentOwnerZone, String fileName, String versionId, Credential cred, Acl acl, Boolean isDirectory) throws ObjectAccessException {
	_fileSystemAccessHelper.setAcl(kpData, null, parentOid, parentOwnerZone, fileName, versionId, cred, acl, isDirectory);
    }

    /**
     * Path-addressed ACL write. Null fills the parent id, owner zone and file name slots.
     */
    public void setAcl(KeypoolData kpData, String path, String versionId, Credential cred, Acl acl, Boolean isDirectory) throws ObjectAccessException {
	_fileSystemAccessHelper.setAcl(kpData, path, null, null, null, versionId, cred, acl, isDirectory);
    }

    /**
     * Path-addressed ACL read. Its parent-addressed twin is the second getAcl overload further
     * down.
     */
    public Acl getAcl(KeypoolData kpData, String path, String versionId, Credential cred, Boolean isDirectory) throws ObjectAccessException {
	return _fileSystemAccessHelper.getAcl(kpData, path, null, null, null, versionId, cred, isDirectory);
    }

    /**
     * Only a path form exists for retention. The RetentionInfo and isDirectory are forwarded as
     * given.
     */
    public void setRetention(KeypoolData kpData,
            String path,
            String versionId,
            Credential cred,
            RetentionInfo retention,
            Boolean isDirectory) throws ObjectAccessException {
	// Null fills the three parent-addressing slots.
	_fileSystemAccessHelper.setRetention(kpData, path, null, null, null, versionId, cred, retention, isDirectory);
    }

    /**
     * Path-addressed retention read. It returns the helper's RetentionInfo.
     */
    public RetentionInfo getRetention(KeypoolData kpData, String path, String versionId, Credential cred, Boolean isDirectory) throws ObjectAccessException {
	return _fileSystemAccessHelper.getRetention(kpData, path, null, null, null, versionId, cred, isDirectory);
    }
	
    /**
     * Parent-addressed ACL read. It mirrors the path-based getAcl, with null in the path slot.
     */
    public Acl getAcl(KeypoolData kpData, String parentOid, String parentOwnerZone, String fileName, String versionId, Credential cred, Boolean isDirectory) throws ObjectAccessException {
	return _fileSystemAccessHelper.getAcl(kpData, null, parentOid, parentOwnerZone, fileName, versionId, cred, isDirectory);
    }
    /**
     * Given a directory object id, returns the helper's pair of strings for that directory's
     * parent and name.
     */
    public Pair<String, String> getDirectoryParentAndName(KeypoolData kpData, String directoryOid, Credential cred) throws ObjectAccessException {
	return _fileSystemAccessHelper.getDirectoryParentAndName(kpData, directoryOid, cred);	
    }
	
    /**
     * Forwards both the link's own Acl and an ancestorAcl. The createAncestor flag is also
     * forwarded, so the helper can use ancestorAcl when it creates missing parent directories.
     */
    public void createSymlink(KeypoolData kpData, String target, String link, Credential cred, Acl acl, Acl ancestorAcl, boolean createAncestor, Api.SymLinkType symLinkType, HeadType targetType) throws ObjectAccessException {
	// Inserts null in the helper argument between createAncestor and symLinkType. That slot has no
	// counterpart among this method's parameters.
	_fileSystemAccessHelper.createSymlink(kpData, target, link, cred, acl, ancestorAcl, createAncestor, null, symLinkType, targetType);
    }
    /**
     * Removes the symlink named by linkPath.
     */
    public void deleteSymlink(KeypoolData kpData, String linkPath, Credential cred) throws ObjectAccessException {
	_fileSystemAccessHelper.deleteSymlink(kpData, linkPath, cred);
    }
    /**
     * Reads system metadata of the link itself by linkPath, filtered by systemKeys.
     */
    public Map<String, String> getSymlinkSystemMetadata(KeypoolData kpData, String linkPath, Credential cred, Set<String> systemKeys) throws ObjectAccessException {
        return _fileSystemAccessHelper.getSymlinkSystemMetadata(kpData, linkPath, cred, systemKeys);
    }
	
    /**
     * Uses the same FileCreateRequest type as createFile. Unlike the other methods, it takes an
     * ApiUserContext instead of a Credential.
     */
    public String initiateMultiPartUpload(ApiUserContext userContext, KeypoolData kpData, FileCreateRequest req) throws ObjectAccessException {
	return _fileSystemAccessHelper.initiateMultiPartUpload(userContext, kpData, req);
    }
  
    /**
     * Source and destination may be in different keypools, given by sourceKpData and destKpData.
     * The metadata directive, explicit sysMd and userMdList, and both ACLs are forwarded for the
     * helper to apply.
     */
    public ObjectCopyResponse copyObject(String srcPath,
                                         String destPath,
                                         ObjectInfo dstObjectInfo,
                                         String sourceObjectVersionString,
                                         KeypoolData destKpData,
                                         KeypoolData sourceKpData,
                                         Credential cred,
                                         Acl acl,
                                         MetadataDirective directive,
                                         PreconditionRecord.RequestPreconditions requestPreconditions,
                                         Map<String, String> sysMd,
                                         Set<UserMetadataRecord> userMdList,
                                         Acl ancestorAcl) throws ObjectAccessException {
                                         
        // Passes all thirteen arguments in the same order they were received.
        return _fileSystemAccessHelper.copyObject(srcPath, destPath, dstObjectInfo, sourceObjectVersionString, destKpData, sourceKpData, cred, acl, directive, requestPreconditions, sysMd, userMdList, ancestorAcl);
    }

    /**
     * Same lookup as getSystemMetadata, but it sends false in the flag slot after systemKeys.
     */
    public Map<String, String> getHeadSystemMetadata(KeypoolData kpData, String path, String versionId, Credential cred, Set<String> systemKeys, Boolean isDirectory) throws ObjectAccessException {
        return _fileSystemAccessHelper.getSystemMetadata(kpData, path, null, null, null, versionId, cred, systemKeys, false, isDirectory);
    }
    
    /**
     * Parent-addressed head-system-metadata read. It also passes false.
     */
    public Map<String, String> getHeadSystemMetadata(KeypoolData kpData, String parentOid, String parentOwnerZone, String fileName, String versionId, Credential cred, Set<String> systemKeys, Boolean isDirectory) throws ObjectAccessException {
        return _fileSystemAccessHelper.getSystemMetadata(kpData, null, parentOid, parentOwnerZone, fileName, versionId, cred, systemKeys, false, isDirectory);
    }  
    
    /**
     * Unlike setSystemMetadata, this forwards requestPreconditions and sends false in the flag
     * slot after systemMd.
     */
    public ObjectWriteResponse setHeadSystemMetadata(KeypoolData kpData, String path, String versionId, Credential cred, Map<String, String> systemMd, Boolean isDirectory, PreconditionRecord.RequestPreconditions requestPreconditions, boolean isPrivilegedOperation) throws ObjectAccessException {
        return _fileSystemAccessHelper.setSystemMetadata(kpData, path, null, null, null, versionId, cred, systemMd, false, isDirectory, requestPreconditions, isPrivilegedOperation);
    }
        
    /**
     * Parent-addressed form. It has no privileged parameter.
     */
    public ObjectWriteResponse setHeadSystemMetadata(KeypoolData kpData, String parentOid, String parentOwnerZone, String fileName, String versionId, Credential cred, Map<String, String> systemMd, Boolean isDirectory, PreconditionRecord.RequestPreconditions requestPreconditions) throws ObjectAccessException {
        // Passes false for the privileged flag and forwards requestPreconditions, with null in the
        // path slot.
        return _fileSystemAccessHelper.setSystemMetadata(kpData, null, parentOid, parentOwnerZone, fileName, versionId, cred, systemMd, false, isDirectory, requestPreconditions, false);
    }
        
    /**
     * Unfiltered read of system metadata with the flag set to false, the head-metadata counterpart
     * of getAllSystemMetadata.
     */
    public Map<String, String> getAllHeadSystemMetadata(KeypoolData kpData, String path, String versionId, Credential cred, Boolean isDirectory) 
        throws ObjectAccessException {
        return _fileSystemAccessHelper.getAllSystemMetadata(kpData, path, null, null, null, versionId, cred, false, isDirectory);
    }
        
    /**
     * Parent-addressed form of getAllHeadSystemMetadata, also with false.
     */
    public Map<String, String> getAllHeadSystemMetadata(KeypoolData kpData, String parentOid, String parentOwnerZone, String fileName, String versionId, Credential cred, Boolean isDirectory) 
        throws ObjectAccessException {
        return _fileSystemAccessHelper.getAllSystemMetadata(kpData, null, parentOid, parentOwnerZone, fileName, versionId, cred, false, isDirectory);
    }

    /**
     * Sends one part of a multipart upload, keyed by filePath, uploadId and partNumber. The
     * stream, its length and the expected ObjectMD5 are forwarded.
     */
    public void uploadPart(KeypoolData kpData, Credential cred, String filePath, String uploadId, int partNumber, InputStream inputStream, long contentLength, ObjectMD5 eTag) throws ObjectAccessException {
	_fileSystemAccessHelper.uploadPart(kpData, cred, filePath, uploadId, partNumber, inputStream, contentLength, eTag);
    }
	
    /**
     * Pages through the recorded parts of an upload. maxParts and partNumberMarker go to the
     * helper unchanged. Like initiateMultiPartUpload, it takes an ApiUserContext.
     */
    public MultipartUploadParams.ListPartsResult listParts(KeypoolData kpData, ApiUserContext userContext, String filePath, String uploadId, int maxParts, int partNumberMarker) throws ObjectAccessException {
	return _fileSystemAccessHelper.listParts(kpData, userContext, filePath, uploadId, maxParts, partNumberMarker);
    }

    /**
     * Finishes the upload named by filePath and uploadId using the part list in completeParts. It
     * returns the helper's write response.
     */
    public ObjectWriteResponse completeMultiPartUpload(KeypoolData kpData, Credential cred, String filePath, String uploadId, MultipartUploadParams.CompleteMultipartUpload completeParts) throws ObjectAccessException {
	return _fileSystemAccessHelper.completeMultiPartUpload(kpData, cred, filePath, uploadId, completeParts);
    }
	
    /**
     * Abandons the upload named by filePath and uploadId.
     */
    public void abortMultiPartUpload(KeypoolData kpData, Credential cred, String filePath, String uploadId) throws ObjectAccessException {
	_fileSystemAccessHelper.abortMultiPartUpload(kpData, cred, filePath, uploadId);
    }
    
    /**
     * The only method here that checks an argument before delegating.
     */
    public Pair<String, String> getBlobHandleAndOwnerZone(KeypoolData kpData, String namespace, String bucket, Credential cred, String fileName) throws ObjectAccessException { 
    	// Guava's checkArgument throws IllegalArgumentException with the message "filepath not
    	// set." when fileName is null. In that case the helper is never called.
    	Preconditions.checkArgument(null != fileName, "filepath not set.");
    	// Delegates to getOIDAndOwnerZone with kpData, fileName and cred. It returns the helper's
    	// pair of object id and owner zone.
    	return _fileSystemAccessHelper.getOIDAndOwnerZone(kpData, fileName, cred);
    }
    
    /**
     * Create or update a lock on a file.
     */
    public ObjectWriteResponse updateFileLock(KeypoolData kpData,
            String pathname,
            String objectId,
            Credential cred,
            LockTypes.LockOperationInfo lockRequestInfo) throws ObjectAccessException {
        // The helper's createFileLock handles both creating and updating a lock. The lock is
        // described by lockRequestInfo and identified by pathname and objectId.
        ObjectWriteResponse response = _fileSystemAccessHelper.createFileLock(kpData, pathname, objectId, cred, lockRequestInfo);
        return response;
    }
    
    /**
     * List all file locks matching criteria.
     */
    public LockListResponse listFileLocks(KeypoolData kpData,
            String pathname,
            String objectId,
            Credential cred,
            String lockOwner) throws ObjectAccessException {
        // Passes lockOwner through as the filter, alongside pathname and objectId, and returns the
        // helper's LockListResponse.
        LockListResponse response = _fileSystemAccessHelper.listFileLocks(kpData, pathname, objectId, cred, lockOwner);
        return response;
    }
    
    /**
     * Lookup a file path based on its blob handle.
     * @return the path of the file identified by the given blobhandle
     */
    public String getPathByHandle(KeypoolData kpData, String blobHandle, Credential credential) throws ObjectAccessException {
        // Maps the blob handle to a path through the helper's lookupPathByOID, passing the handle
        // as the object id.
        return _fileSystemAccessHelper.lookupPathByOID(kpData, blobHandle, credential);
    }

}
