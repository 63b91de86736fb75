/*
 * Routes object, metadata, directory, version, copy and lock requests to an injected
 * FileOperationsHelper and turns its IOException and ObjectControllerException failures into
 * ObjectAccessException. Most methods first check arguments with ArgValidator, then make one
 * helper call, usually passing kpData.CoS as the first argument along with the full KeypoolData.
 * On failure, each catch hands the exception and a message naming the method and object to
 * ObjectControllerExceptionHelper. If that helper returns, the code after the catches either
 * throws an ERROR_INTERNAL ObjectAccessException or returns null, depending on the method. The
 * class keeps no state besides the helper and the logger, so call order is left entirely to
 * callers.
 */
package com.emc.storageos.data.object.RESTAccess;

import com.emc.storageos.api.service.impl.resource.ArgValidator;
import com.emc.storageos.data.object.common.SegmentLocationRecord;
import com.emc.storageos.data.object.dataAccess.DeletionResult;
import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.enums.MetadataDirective;
import com.emc.storageos.data.object.enums.MetadataType;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerExceptionHelper;
import com.emc.storageos.data.object.impl.ObjectInfo;
import com.emc.storageos.data.object.impl.ObjectRecords;
import com.emc.storageos.data.object.impl.UserMetadataRecord;
import com.emc.storageos.data.object.impl.file.FileOperationsHelper;
import com.emc.storageos.data.object.impl.file.ObjectDetails;
import com.emc.storageos.data.object.request.KeyPoolListVersionsEntry;
import com.emc.storageos.data.object.request.ObjectCopyResponse;
import com.emc.storageos.data.object.request.ObjectReadRequest;
import com.emc.storageos.data.object.request.ObjectReadResponse;
import com.emc.storageos.data.object.request.ObjectWriteResponse;
import com.emc.storageos.data.object.request.lock.LockTypes;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.ObjectMD5;
import com.emc.storageos.data.object.utils.PreconditionRecord;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.HeadType;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;
import com.google.common.base.Optional;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.perf4j.aop.Profiled;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stateless wrapper: every operation is a single delegated call, so concurrent callers share
 * nothing here beyond the injected helper.
 */
public class ObjectOperations {
	/**
	 * Used only by copyObject, which logs namespace, keypool and object identifiers at debug level
	 * before delegating.
	 */
	private static final ViprLogger _log = ViprLoggerFactory.getLogger(ObjectOperations.class);	
	
	/**
	 * Spring injects this field. An instance built with new outside the container leaves it null,
	 * and every method below would then fail with NullPointerException on its first delegated
	 * call.
	 */
	@Autowired 
	protected FileOperationsHelper _fileOperations;
	
	@Profiled(tag="ObjectOperations.createObject", logFailuresSeparately=true)
	public ObjectDetails createObject(ObjectInfo objectInfo, String key, FileSystemParam fileSystemParam, KeypoolData kpData, 
			long contentLength, InputStream inputStream, Credential cred, Acl acl, Map<String, String> systemMd, 
			Map<String, String> headSystemMd, Set<UserMetadataRecord> userMd, ObjectMD5 etag, HeadType headType,
			Callable<Map<MetadataType,Map<String, String>>> callback, Boolean skipObjectExistsCheck, boolean checkAclForCreationOrDeletion) 
			throws ObjectAccessException {
		// The helper call needs a valid object identity, a keypool and a key. A null key is
		// accepted only when headType is CAS, for example createObject(info, null, ...,
		// HeadType.CAS, ...) passes, while the same call with any other head type fails here.
		ArgValidator.checkArgument(objectInfo != null && objectInfo.isValid(), "objectId");
		ArgValidator.checkArgument(kpData != null, "kpData");
		ArgValidator.checkArgument(key != null || (headType != null && headType.equals(HeadType.CAS)), "key");
		try{
			// The CoS is read from kpData only after the null check above. Every other argument,
			// including the callback and both ACL and existence-check flags, is passed through
			// unchanged.
			return _fileOperations.writeKey(kpData.CoS, objectInfo, key, fileSystemParam, kpData, contentLength, cred, acl, etag, inputStream, 
					systemMd, headSystemMd, userMd, headType, callback, skipObjectExistsCheck, checkAclForCreationOrDeletion);
		}
		catch(ObjectControllerException ex){
			// ObjectControllerException goes through the shared helper, unlike the IOException
			// branch below, which wraps the exception directly with ERROR_INTERNAL.
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("createObject %s hit error,", objectInfo), ex);//this never return
			// Needed to satisfy the compiler's return rule; the value matters only if the helper
			// call above returns instead of throwing.
			return null;
		}
		catch (IOException e) {
			throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, String.format("createObject %s hit error,", objectInfo), e); 
		}
	}
	
	@Profiled(tag="ObjectOperations.ingestObject", logFailuresSeparately=true)
	public ObjectDetails ingestObject(ObjectInfo objectInfo, String key, FileSystemParam fileSystemParam, 
			KeypoolData kpData, List<SegmentLocationRecord.SegmentLocation> segmentLocations, Acl acl, 
			Map<String, String> systemMd, Map<String, String> headSystemMd, 
			Set<UserMetadataRecord> userMd, ObjectMD5 etag, Boolean skipObjectExistsCheck) throws ObjectAccessException {
		// Ingest takes existing segment locations instead of a content stream. Unlike
		// createObject, the key must be non-null whatever the head type.
		ArgValidator.checkArgument(objectInfo != null && objectInfo.isValid(), "objectId");
		ArgValidator.checkArgument(kpData != null, "kpData");
		ArgValidator.checkArgument(key != null, "key");
		try{
			// The trailing arguments are fixed: false, OperationType.NEW and an absent Guava
			// Optional. Every ingest through this path is therefore recorded as a new version with
			// no optional value supplied.
			return _fileOperations.ingestKey(kpData.CoS, objectInfo, key, fileSystemParam, kpData, acl, etag, segmentLocations,
					systemMd, headSystemMd, userMd, skipObjectExistsCheck, false, ObjectRecords.VersionInfo.OperationType.NEW, Optional.absent());
		}
		catch(ObjectControllerException ex){
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("ingestObject", ex);
			return null;
		}
		catch(IOException e){
			throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, String.format("ingestObject %s hit error", objectInfo), e);
		}
	}
	
	@Profiled(tag="ObjectOperations.updateObject", logFailuresSeparately=true)
	public ObjectWriteResponse updateObject(ObjectInfo objectInfo, KeypoolData kpData, Credential cred, 
			long offset, long contentLength, InputStream inputStream, PreconditionRecord.RequestPreconditions requestPreconditions, Set<UserMetadataRecord> userMetadata) 
			throws ObjectAccessException {
		// Only objectInfo is validated, so kpData must be non-null. A null kpData raises
		// NullPointerException at kpData.CoS, and neither catch below intercepts it.
		ArgValidator.checkArgument(objectInfo != null && objectInfo.isValid(), "keyPoolId");
        try{
         	// Writes contentLength bytes from inputStream at the given offset. The request
         	// preconditions and user metadata travel with the same helper call, so they apply to
         	// this write as one operation.
         	return _fileOperations.updateKey(kpData.CoS, objectInfo, cred, offset, contentLength, inputStream, requestPreconditions, kpData, userMetadata);
        }
        catch (IOException ex) {
        	ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("updateObject", ex);
        }
        catch (ObjectControllerException ex) {
        	ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("updateObject", ex);
        }
        // Reached only if a catch's helper call returns normally; callers then receive null rather
        // than a write response.
        return null;// never reach here, as logExceptionAndThrowObjectAccessException will throw
	}
	
	@Profiled(tag="ObjectOperations.appendObject", logFailuresSeparately=true)
	public ObjectWriteResponse appendObject(ObjectInfo objectInfo, KeypoolData kpData, Credential cred, 
			long contentLength, InputStream inputStream, PreconditionRecord.RequestPreconditions requestPreconditions) throws ObjectAccessException  {
		// kpData is not checked here either and is dereferenced on the next line.
		ArgValidator.checkArgument(objectInfo != null && objectInfo.isValid(), "objectInfo");
		try{
			// There is no offset here: the helper receives only the length and the stream, plus
			// the preconditions for this append.
			return _fileOperations.appendKey(kpData.CoS, objectInfo, cred, contentLength, inputStream, requestPreconditions, kpData);
		}
		catch(IOException ioe){
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("appendObject %s hit error", objectInfo), ioe);
		}
		catch(ObjectControllerException ex){
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("appendObject %s hit error", objectInfo), ex);
		}
		// Runs only when a catch's helper call returns. It guarantees that the method never
		// returns without either a response or an exception.
		throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, "appendObject reach maximum retry number for object %s", objectInfo);
	}
	
	@Profiled(tag="ObjectOperations.readObject", logFailuresSeparately=true)
	public ObjectReadResponse readObject(ObjectInfo objectInfo, KeypoolData kpData, ObjectReadRequest readReq) throws ObjectAccessException {
		// Only the read request is validated. objectInfo and kpData are not dereferenced in this
		// method, so null values reach the helper as they are.
		ArgValidator.checkArgument(readReq != null, "readRequest");
		try {
			// readKey takes no CoS argument, unlike the write paths, and receives the objectInfo,
			// the read request and the whole KeypoolData.
			return _fileOperations.readKey(objectInfo, readReq, kpData); 
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("readObject %s hit error", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("readObject %s hit error", objectInfo), ex);
		}
		throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, "getObject: reach maximum retry number for object %s", objectInfo);
	}
	
	@Profiled(tag="ObjectOperations.truncateObject", logFailuresSeparately=true)
	public void truncateObject(ObjectInfo objectInfo, KeypoolData kpData, Credential cred, long length) throws ObjectAccessException {
		ArgValidator.checkArgument(objectInfo != null && objectInfo.isValid(), "objectInfo");
		try {
			// Sets the object to the given length. Any range check on length is left to the
			// helper, since none is done here.
			_fileOperations.truncateObject(kpData.CoS, objectInfo, cred, length, kpData);
			// The explicit return on success keeps control from falling through to the
			// ERROR_INTERNAL throw after the catches.
			return;
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("truncateObject %s hit error", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("truncateObject %s hit error", objectInfo), ex);
		}
		throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, "truncateObject reached maximum retry number for object %s", objectInfo);
	}
	
	@Profiled(tag="ObjectOperations.deleteObject", logFailuresSeparately=true)
	public DeletionResult deleteObject(ObjectInfo objectInfo, String key, Credential cred, 
			KeypoolData kpData, String versionId, boolean skipExistsCheck, boolean checkAclForCreationOrDeletion, 
			List<ObjectRecords.SystemMetadata> sysMds, List<ObjectRecords.UserMetadata> userMds) throws ObjectAccessException {
		ArgValidator.checkArgument(objectInfo != null && objectInfo.isValid(), "objectInfo");
		try {
			// removeKey takes the whole KeypoolData rather than kpData.CoS. versionId, both check
			// flags and the metadata lists are forwarded unchanged.
			return _fileOperations.removeKey(kpData, objectInfo, cred, key, versionId, skipExistsCheck, checkAclForCreationOrDeletion, sysMds, userMds);
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("deleteObject %s hit error", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("deleteObject %s hit error", objectInfo), ex);
		}
		// Reached only when a catch's helper returns; the deletion then ends in an ERROR_INTERNAL
		// exception rather than a null result.
		throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, "deleteObject reach maximum retry number for object id %s", objectInfo);
	}
	
	@Profiled(tag="ObjectOperations.getUserMetadata", logFailuresSeparately=true)
	public Map<String, UserMetadataRecord> getUserMetadataForObject(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred, Set<String> metaKeys) 
			throws ObjectAccessException {
		// No argument checks: null objectInfo or kpData go straight to the helper. metaKeys
		// selects which user metadata entries are fetched for the given version.
		try {
			return _fileOperations.getUserMetadata(objectInfo, kpData, versionId, metaKeys, cred);
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("getUserMetadataForObject %s hit error", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("getUserMetadataForObject %s hit error", objectInfo), ex);
		}
		// Unlike the setters, the read paths fall back to null when a catch's helper returns, so
		// callers should be ready for a null map.
		return null;
	}
	
	@Profiled(tag="ObjectOperations.setUserMetadata", logFailuresSeparately=true)
	public ObjectWriteResponse setUserMetadataForObject(ObjectInfo objectInfo, KeypoolData kpData,
			Credential cred, Set<UserMetadataRecord> userMd, Boolean isPrivilegedOperation) throws ObjectAccessException {
		try {
			// isPrivilegedOperation is a boxed Boolean and is forwarded without a null check.
			return _fileOperations.setUserMetadata(kpData.CoS, objectInfo, cred, userMd, kpData, isPrivilegedOperation);
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("setUserMetadataForObject %s hit error", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("setUserMetadataForObject %s hit error", objectInfo), ex);
		}
		// Makes the write path end in an exception rather than a null response whenever a catch's
		// helper returns.
		throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, "setUserMetadataForObject %s hit error", objectInfo);
	}
	
	@Profiled(tag="ObjectOperations.deleteUserMetadata", logFailuresSeparately=true)
	public void deleteUserMetadataForObject(ObjectInfo objectInfo, KeypoolData kpData, Credential cred, List<String> deleteUserMdKeys) throws ObjectAccessException {
		try {
			// kpData.CoS is read without a prior check, so a null kpData fails here with
			// NullPointerException.
			_fileOperations.deleteUserMetadata(kpData.CoS, objectInfo, cred, deleteUserMdKeys, kpData);
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("deleteUserMetadataForObject %s hit error", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			// The method is void and has no trailing throw, so if this helper call returns, the
			// deletion appears to have succeeded to the caller.
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("deleteUserMetadataForObject %s hit error", objectInfo), ex);
		}
	}
	
	@Profiled(tag="ObjectOperations.getAllUserMetadata", logFailuresSeparately=true)
	public Map<String, UserMetadataRecord> getAllUserMetadataForObject(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred) 
			throws ObjectAccessException {
		try {
			// Same path as getUserMetadataForObject, but without a key filter, so all user
			// metadata for the version is requested.
			return _fileOperations.getAllUserMetadata(objectInfo, kpData, versionId, cred);
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("getAllUserMetadataForObject %s hit error", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("getAllUserMetadataForObject %s hit error", objectInfo), ex);
		}
		return null;
	}
	
	@Profiled(tag="ObjectOperations.getSystemMetadata", logFailuresSeparately=true)
	public Map<String, String> getSystemMetadataForObject(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred, Set<String> systemKeys, boolean skipFileAccessCheck) 
			throws ObjectAccessException {
		try {
			// skipFileAccessCheck is forwarded so the helper can bypass its file access check.
			// systemKeys limits which system metadata entries are returned.
			return _fileOperations.getSystemMetadata(objectInfo, kpData, versionId, systemKeys, cred, skipFileAccessCheck);
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("getAllUserMetadataForObject %s hit error", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("getAllUserMetadataForObject %s hit error", objectInfo), ex);
		}
		return null;
	}
	
	@Profiled(tag="ObjectOperations.setSystemMetadata", logFailuresSeparately=true)
	public ObjectWriteResponse setSystemMetadataForObject(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred, 
			Map<String, String> systemMd, boolean updateMtime, boolean updateCtime, Boolean isPrivileged) throws ObjectAccessException {
		// Validation covers objectInfo only. kpData is dereferenced for its CoS on the next call.
		ArgValidator.checkArgument(objectInfo != null && objectInfo.isValid(), "objectInfo");
		try{
			// updateMtime and updateCtime let the caller choose whether this metadata write also
			// updates the object's modification and change times.
			return _fileOperations.setSystemMetadata(kpData.CoS, objectInfo, versionId, cred, systemMd, kpData, updateMtime, updateCtime, isPrivileged);
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("setSystemMetadata %s hit error", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("setSystemMetadata %s hit error", objectInfo), ex);
		}
		throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, "setSystemMetadata reach maximum retry number for object %s", objectInfo); 
	}
	
	
	@Profiled(tag="ObjectOperations.updateParentDirectory", logFailuresSeparately=true)
	public DirectoryRecords.UpdateParentDirectoryResponse updateParentDirectory(
			String childName, ObjectInfo parentObjectInfo, Map<String, String> systemMd, 
			DirectoryRecords.objType objectType, DirectoryRecords.opType op, KeypoolData kpData, 
			boolean updateMtime, boolean updateCtime) throws ObjectAccessException {
		// parentObjectInfo must be non-null and valid. Because of this check, the trailing throw
		// can safely call parentObjectInfo.getId().
		ArgValidator.checkArgument(parentObjectInfo != null && parentObjectInfo.isValid(), "parentObjectInfo");
		try {
			// childName, objectType and op describe the entry change to apply in the parent
			// directory. kpData is passed whole, not by its CoS.
			return _fileOperations.updateParentDirectory(childName, parentObjectInfo, systemMd, objectType, op, kpData, updateMtime, updateCtime);
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("updateParentDirectory", ioe);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("updateParentDirectory", ex);
		}
		// Unlike the other trailing throws, this one reports only the parent's id rather than the
		// whole ObjectInfo.
		throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, "setSystemMetadata: reach maximum retry number for object id %s", parentObjectInfo.getId());
	}
	
	
	
	@Profiled(tag="ObjectOperations.setUserAndSystemMetadataForObjectLatestVersion", logFailuresSeparately=true)
	public void setUserAndSystemMetadataForObjectLatestVersion(ObjectInfo objectInfo, KeypoolData kpData, Credential cred, Set<UserMetadataRecord> userMd, Map<String, String> systemMd) throws ObjectAccessException {
		ArgValidator.checkArgument(objectInfo != null && objectInfo.isValid(), "objectInfo");
		try {
			// User and system metadata go to the helper in one call, so both are applied to the
			// latest version in a single delegated operation.
			_fileOperations.setSystemAndUserMetadata(kpData.CoS, objectInfo, cred, userMd, systemMd, kpData);
			// Returning here on success skips the ERROR_INTERNAL throw that follows the catches.
			return;
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("setUserAndSystemMetadataForObjectLatestVersion %s hit error, ", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("setUserAndSystemMetadataForObjectLatestVersion %s hit error, ", objectInfo), ex);
		}
		throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, "setUserAndSystemMetadataForObjectLatestVersion reach maximum retry number for object %s", objectInfo); 
	}
	
	@Profiled(tag="ObjectOperations.getAllSystemMetadata", logFailuresSeparately=true)
	public Map<String, String> getAllSystemMetadataForObject(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred, boolean skipFileAccessCheck) 
			throws ObjectAccessException {
		try {
			// The annotation tag above is shared with getAllHeadSystemMetadataForObject, so
			// profiling samples for the two methods are recorded under one name.
			return _fileOperations.getAllSystemMetadata(objectInfo, kpData, versionId, cred, skipFileAccessCheck);
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("getAllSystemMetadataForObject %s hit error, ", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("getAllSystemMetadataForObject %s hit error, ", objectInfo), ex);
		}
		return null;
	}
	
	@Profiled(tag="ObjectOperations.getObjectVersions", logFailuresSeparately=true)
	public List<KeyPoolListVersionsEntry> getObjectVersions(ObjectInfo objectInfo, String key, KeypoolData kpData) throws ObjectAccessException {
		try {
			// The keypool's versioning state comes from kpData, so kpData must be non-null. The
			// key is passed after kpData, unlike in the method's own parameter order.
			return _fileOperations.listVersions(objectInfo, kpData, key, kpData.KeypoolVersioningState);
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("getObjectVersions %s hit error, ", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("getObjectVersions %s hit error, ", objectInfo), ex);
		}
		return null;
	}
	
	@Profiled(tag="ObjectOperations.copyObject", logFailuresSeparately=true)
	public ObjectCopyResponse copyObject(ObjectInfo objectInfo, 
			                             String destParentId,
			                             String destParentOwnerZone,
			                             String key,
			                             ObjectInfo sourceObjectInfo, String sourceObjectVersionString, 
			                             KeypoolData destKpData, KeypoolData sourceKpData,
			                             Credential cred, Acl acl, MetadataDirective metadataDirective, 
			                             PreconditionRecord.RequestPreconditions requestPreconditions, Map<String, String> systemMd,
			                             Set<UserMetadataRecord> userMd) throws ObjectAccessException {
	    // Runs before the try block and dereferences destKpData, sourceKpData and
	    // sourceObjectInfo. A null in any of them throws NullPointerException here, which is not
	    // converted to ObjectAccessException.
	    _log.debug("Processing copy object for namespace {} DestKP {} DestObj{} SourceKP {} Sourceobj {} SourceObjVer {}", destKpData.Namespace, destKpData.KeypoolName, key, sourceKpData.KeypoolName, sourceObjectInfo.getId(), sourceObjectVersionString);
		try {
			// The helper takes the source identity, version and keypool first, then the
			// destination ones, while this method lists the destination first. The CoS always
			// comes from the destination keypool.
			return _fileOperations.copyObject(destKpData.CoS, 
			                                  sourceObjectInfo, 
			                                  sourceObjectVersionString, 
			                                  sourceKpData, 
			                                  objectInfo, 
			                                  destKpData, 
			                                  destParentId, 
			                                  destParentOwnerZone,
			                                  key, 
			                                  cred, 
			                                  acl, 
			                                  metadataDirective, 
			                                  requestPreconditions, 
			                                  systemMd, 
			                                  userMd);
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("copyObject %s hit error, ", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("copyObject %s hit error, ", objectInfo), ex);
		}
		// Reached only if a catch's helper returns; the copy then ends in an ERROR_INTERNAL
		// exception.
		throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, "copyObject reach maximum retry number for object %s", objectInfo);
	}
	
	public List<ObjectRecords.DataIndex> getObjectDataIndices(ObjectInfo objectInfo, KeypoolData kpData, Credential cred, String versionId) 
			throws ObjectAccessException{
		try {
			// Returns the data index records for one version. cred is forwarded for the helper's
			// access checks, and nothing is validated here.
			return _fileOperations.getObjectDataIndices(objectInfo, kpData, cred, versionId);
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("getObjectDataIndices %s hit error, ", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("getObjectDataIndices %s hit error, ", objectInfo), ex);
		}
		return null;
	}
	
	
	/* Head NS Related REST APIs */	
	@Profiled(tag="ObjectOperations.getSystemMetadata", logFailuresSeparately=true)
	public Map<String, String> getHeadSystemMetadataForObject(ObjectInfo objectInfo, KeypoolData kpData, 
			String versionId, Credential cred, Set<String> systemKeys) 
			throws ObjectAccessException {
		// Reads head-namespace system metadata. The profiling tag on this method is the same as
		// getSystemMetadataForObject's, so their timings share one bucket.
		try {
			return _fileOperations.getHeadSystemMetadata(objectInfo, kpData, versionId, systemKeys, cred);
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("getHeadSystemMetadataForObject %s hit error, ", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("getHeadSystemMetadataForObject %s hit error, ", objectInfo), ex);
		}
		return null;
	}
	
	/**
	 * This tag matches setSystemMetadataForObject's, so head and regular system metadata writes
	 * are profiled together.
	 */
	@Profiled(tag="ObjectOperations.setSystemMetadata", logFailuresSeparately=true)
	public ObjectWriteResponse setHeadSystemMetadataForObject(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred, 
			Map<String, String> systemMd, PreconditionRecord.RequestPreconditions requestPreconditions, boolean isPrivilegedOperation) throws ObjectAccessException {
		ArgValidator.checkArgument(objectInfo != null && objectInfo.isValid(), "objectInfo");
		try{
			// The preconditions and privilege flag are passed so the helper can gate this head
			// metadata write.
			return _fileOperations.setHeadSystemMetadata(kpData.CoS, objectInfo, versionId, cred, systemMd, requestPreconditions, isPrivilegedOperation, kpData);
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("setHeadSystemMetadataForObject %s hit error, ", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("setHeadSystemMetadataForObject %s hit error, ", objectInfo), ex);
		}
		throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, "setHeadSystemMetadataForObject reach maximum retry number for object ", objectInfo);
	}
	
	@Profiled(tag="ObjectOperations.setMetadata", logFailuresSeparately=true)
	public ObjectWriteResponse setMetadataForObject(ObjectInfo objectInfo, KeypoolData kpData, String versionId,
			Credential cred, Map<String, String> systemMd, Map<String, String> headMd,
			List<ObjectRecords.UserMetadata> umdRecords, PreconditionRecord.RequestPreconditions requestPreconditions, boolean isPrivilegedOperation) 
			throws ObjectAccessException {
		ArgValidator.checkArgument(objectInfo != null && objectInfo.isValid(), "objectInfo");
		try{
			// Sends system, head and user metadata, together with the preconditions, in one helper
			// call, so all three are written through a single operation.
			return _fileOperations.setMetadata(kpData.CoS, objectInfo, versionId, cred, systemMd, headMd, umdRecords, requestPreconditions, isPrivilegedOperation, kpData);
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("setHeadSystemMetadataForObject %s hit error, ", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("setHeadSystemMetadataForObject %s hit error, ", objectInfo), ex);
		}
		// Reached only if a catch's helper returns; the combined write then ends in
		// ERROR_INTERNAL.
		throw new ObjectAccessException(ObjectAccessException.Error.ERROR_INTERNAL, "setHeadSystemMetadataForObject reach maximum retry number for object ", objectInfo);
	}
	
	@Profiled(tag="ObjectOperations.deleteHeadSystemMetadata", logFailuresSeparately=true)
	public void deleteHeadSystemMetadataForObject(ObjectInfo objectInfo, KeypoolData kpData, 
			Credential cred, List<String> deleteMdKeys)
			throws ObjectAccessException {
		try {
			// There are no checks here: kpData must be non-null for its CoS to be read, and
			// deleteMdKeys is forwarded unchanged.
			_fileOperations.deleteHeadSystemMetadata(kpData.CoS, objectInfo, cred, deleteMdKeys, kpData);
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("deleteHeadSystemMetadataForObject %s hit error, ", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			// Void with no trailing throw: if this helper returns, the caller sees normal
			// completion.
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("deleteHeadSystemMetadataForObject %s hit error, ", objectInfo), ex);
		}
	}
	
	
	@Profiled(tag="ObjectOperations.getAllSystemMetadata", logFailuresSeparately=true)
	public Map<String, String> getAllHeadSystemMetadataForObject(ObjectInfo objectInfo, KeypoolData kpData,
			String versionId, Credential cred) throws ObjectAccessException {
		try {
			// Like getAllSystemMetadataForObject, this method has no access-check flag to pass
			// through and returns null if a catch's helper returns.
			return _fileOperations.getAllHeadSystemMetadata(objectInfo, kpData, versionId, cred);
		}
		catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("getAllHeadSystemMetadataForObject %s hit error", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("getAllHeadSystemMetadataForObject %s hit error", objectInfo), ex);
		}
		return null;
	}
	
	@Profiled(tag="ObjectOperations.updateLockForObject", logFailuresSeparately=true)
	public ObjectWriteResponse updateLockForObject(ObjectInfo objectInfo, KeypoolData kpData, Credential cred,
			LockTypes.LockOperationInfo lockOperationInfo) 
					throws ObjectAccessException {
		// Only objectInfo is validated. lockOperationInfo, which describes the lock change, is
		// passed through unchecked.
		ArgValidator.checkArgument(objectInfo != null && objectInfo.isValid(), "objectInfo");
		try{
			return _fileOperations.updateObjectLock(kpData.CoS, objectInfo, kpData, cred, lockOperationInfo);
		}catch (IOException ioe) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("updateLockForObject %s hit error", objectInfo), ioe);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("updateLockForObject %s hit error", objectInfo), ex);
		}
		// Unlike the other write paths, this one returns null instead of throwing when a catch's
		// helper returns.
		return null;
	}
	
	/**
	 * Not profiled, and it handles only ObjectControllerException. Any other exception from the
	 * helper propagates to the caller unchanged.
	 */
	public List<ObjectRecords.LockIndex> getObjectLockIndices(ObjectInfo objectInfo, KeypoolData kpData, Credential cred, String versionId) 
			throws ObjectAccessException{
		try {
			// Returns the lock index records for one version of the object, with cred forwarded
			// for the helper's access checks.
			return _fileOperations.getObjectLockIndices(objectInfo, kpData, cred, versionId);
		}
		catch (ObjectControllerException ex) {
			ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException(String.format("getObjectDataIndices %s hit error, ", objectInfo), ex);
		}
		return null;
	}

}
