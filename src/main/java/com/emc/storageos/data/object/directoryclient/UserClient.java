/*
 * Sends user-management requests (create, get, delete, set and delete password, get and set
 * metadata, set lock, list) to the directory that owns the user, each as a serialized protobuf
 * request passed to sendCommand, then parses the reply payload. A single-user call is routed by a
 * directory key derived from the user name and namespace. Listing instead sends the same request
 * to every resource directory of the system virtual array as scheduled tasks, and a result handler
 * merges the replies. Reply parse failures become ObjectControllerException with ERROR_INTERNAL.
 * Calls that change a user return the new etag, which the UserInfo-based overloads write back into
 * the local record through UserGPBHandler.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads;
import com.emc.storageos.data.object.directoryclient.resource.ResourceClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecord;
import com.emc.storageos.data.object.password.Password;
import com.emc.storageos.data.object.password.PasswordException;
import com.emc.storageos.data.object.password.PasswordHelper;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.types.TypeCoder;
import com.emc.storageos.data.object.types.UserIndexKey;
import com.emc.storageos.data.object.user.User;
import com.emc.storageos.data.object.user.UserGPBHandler;
import com.emc.storageos.data.object.utils.Cred;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ParamValidationUtils;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.resource.UserMessages;
import com.emc.storageos.data.protocol.resource.UserMessagesHandler;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserClient extends ResourceClient {

    private static final ViprLogger logger = ViprLoggerFactory.getLogger(UserClient.class);

    /**
     * The routing client's directory ownership map is handed to the superclass; getUsers reads the
     * same map straight from routingClient to find every resource directory.
     */
    public UserClient(RoutingClientBase routingClient, SystemVirtualArrayModule sysVAModule) {
        super(routingClient, sysVAModule, routingClient.directoryOwnershipRecordMap);
    }

    /**
     * Returns the UserInfo decoded from the server's create reply, not one built from the
     * arguments, so any server-assigned fields such as the etag come from the reply.
     */
    public User.UserInfo createUser(String userName, String namespace, List<User.Metadata> metadata,
            List<User.Password> passwords, Cred.Credential cred)
            throws
            ObjectControllerException, ObjectAccessException {
        // Validation runs before the try block, so an empty or anonymous name fails with
        // ObjectAccessException before any directory key is built or request is sent.
        validateUsername(userName);
        try {
            DirectoryKey directoryKey = buildDirectoryKey(userName, namespace);
            UserMessages.CreateRequest createUserRequest = UserMessagesHandler
                    .constructCreateRequest(userName, namespace, metadata, passwords, cred);
            FileOperationsPayloads.FileOperationsPayload response = sendCommand(directoryKey,
                    generateRequestId(), FileOperationsPayloads.CommandType.REQUEST_USER_CREATE, createUserRequest.toByteArray());
            UserMessages.CreateResponse createResponse = UserMessages.CreateResponse.parseFrom(response.getPayload());
            return createResponse.getUserInfo();
        } catch (IOException ioException) {
            // Reached when parseFrom throws InvalidProtocolBufferException, an IOException,
            // because the reply payload is not a valid CreateResponse; errors from sendCommand
            // itself pass through unchanged.
            logger.error("could not parse the create user {} response, failed with exception ", userName, ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while converting parsing the create user %s reply ", userName);
        }
    }

    /**
     * Returns null instead of throwing when the server reports ERROR_USER_NOT_FOUND, so callers
     * such as getPassword must test for null.
     */
    public User.UserInfo getUserInfo(String userName, String namespace) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(userName, namespace);
            UserMessages.GetRequest getRequest =
                    UserMessagesHandler.constructGetRequest(userName, namespace, null);
            FileOperationsPayloads.FileOperationsPayload response = sendCommand(directoryKey,
                    generateRequestId(), FileOperationsPayloads.CommandType.REQUEST_USER_GET, getRequest.toByteArray());
            UserMessages.GetResponse getResponse = UserMessages.GetResponse.parseFrom(response.getPayload());
            return getResponse.getUserInfo();

        } catch (IOException ioException) {
            logger.error("could not parse get user {} response due to ", userName, ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while parsing response of get user %s request", userName);
        } catch (ObjectControllerException objectControllerException) {
            // Only the not-found error is turned into a null result; every other error is
            // rethrown. The ERROR_INTERNAL thrown by the IOException branch is not caught here,
            // because a sibling catch clause in Java never sees an exception thrown from another
            // catch.
            if (ObjectControllerException.Error.ERROR_USER_NOT_FOUND != objectControllerException.getError()) {
                throw objectControllerException;
            }
            return null;
        }
    }

    /**
     * The etag goes into the delete request, so the server can match the delete against the user
     * state the caller last read; nothing is returned on success.
     */
    public void deleteUser(String userName, String etag, String namespace, Cred.Credential cred) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(userName, namespace);
            UserMessages.DeleteRequest deleteRequest =
                    UserMessagesHandler.constructDeleteRequest(userName, namespace, etag, cred);
            FileOperationsPayloads.FileOperationsPayload response = sendCommand(directoryKey,
                    generateRequestId(), FileOperationsPayloads.CommandType.REQUEST_USER_DELETE, deleteRequest.toByteArray());
            // The parsed reply is discarded, but parsing still makes a malformed reply surface as
            // ERROR_INTERNAL rather than pass silently.
            UserMessages.DeleteResponse.parseFrom(response.getPayload());

        } catch (IOException ioException) {
            logger.error("could not parse delete user {} response due to ", userName, ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while parsing response of delete user %s request", userName);
        }
    }

    /**
     * Returns null both when the user does not exist and when the user has no password of the
     * requested type, so the two cases look the same to the caller.
     */
    public <P extends Password> P getPassword(String userName, String namespace, Class<P> type)
            throws ObjectControllerException, PasswordException {
        User.UserInfo userInfo = getUserInfo(userName, namespace);
        if (userInfo != null) {
            return getPassword(userInfo, type);
        }
        return null;
    }

    /**
     * Compares each stored password's type string with the simple class name of type, ignoring
     * case, and decodes the first match with PasswordHelper. A null type returns null, and
     * userInfo must not be null because its password list is read directly.
     */
    public <P extends Password> P getPassword(User.UserInfo userInfo, Class<P> type) throws PasswordException {
        if (type != null) {
            for (User.Password password : userInfo.getPasswordsList()) {
                if (password.getType().equalsIgnoreCase(type.getSimpleName())) {
                    return PasswordHelper.fromBytes(type, password.getPasswd().toByteArray());
                }
            }
        }
        return null;
    }

    public <P extends Password> User.UserInfo setPassword(User.UserInfo userInfo, P password, Cred.Credential cred) throws ObjectControllerException {
        // The typed password is converted to its protobuf form first, so both setPassword
        // overloads end in the same request path.
        return setPassword(userInfo, UserGPBHandler.constructPassword(password), cred);
    }

    /**
     * Unset namespace and etag fields are sent as null rather than as the protobuf defaults. The
     * returned UserInfo is a local copy with the password applied and the etag replaced by the one
     * from the server reply.
     */
    public User.UserInfo setPassword(User.UserInfo userInfo, User.Password password, Cred.Credential cred) throws ObjectControllerException {
        String newETag = setPassword(userInfo.getName(), userInfo.hasNamespace() ? userInfo.getNamespace() : null,
                userInfo.hasEtag() ? userInfo.getEtag() : null, password, cred);
        return UserGPBHandler.setPasswordTo(userInfo, password, newETag);
    }

    /**
     * Sends the set-password request and returns only the new etag; updating any cached UserInfo
     * is left to the caller, as the overload above does.
     */
    public String setPassword(String name, String namesapce, String etag, User.Password password, Cred.Credential cred)
            throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(name, namesapce);
            UserMessages.SetPasswordRequest setPasswordRequest =
                    UserMessagesHandler.constructSetPasswordRequest(name, namesapce, etag, password, cred);
            FileOperationsPayloads.FileOperationsPayload response = sendCommand(directoryKey,
                    generateRequestId(), FileOperationsPayloads.CommandType.REQUEST_USER_PASSWD_SET,
                    setPasswordRequest.toByteArray());
            UserMessages.SetPasswordResponse setPasswordResponse = UserMessages.SetPasswordResponse.parseFrom(response.getPayload());
            return setPasswordResponse.getEtag();

        } catch (IOException ioException) {
            logger.error("could not parse set user {} password response due to ", name, ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while parsing response of set user %s password request", name);
        }
    }

    /**
     * Same pattern as setPassword: unset fields go as null, and the password of the given type is
     * removed locally together with the server's new etag.
     */
    public User.UserInfo deletePassword(User.UserInfo userInfo, String type, Cred.Credential cred) throws ObjectControllerException {
        String newETag = deletePassword(userInfo.getName(), userInfo.hasNamespace() ? userInfo.getNamespace() : null,
                userInfo.hasEtag() ? userInfo.getEtag() : null, type, cred);
        return UserGPBHandler.deletePasswordFrom(userInfo, type, newETag);
    }

    /**
     * The type string is passed to the request as given and returns the etag from the
     * delete-password reply.
     */
    public String deletePassword(String name, String namespace, String etag, String type, Cred.Credential cred)
            throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(name, namespace);
            UserMessages.DeletePasswordRequest deletePasswordRequest = UserMessagesHandler.constructDeletePasswordRequest(name, namespace,
                    etag, type, cred);
            FileOperationsPayloads.FileOperationsPayload response = sendCommand(directoryKey,
                    generateRequestId(), FileOperationsPayloads.CommandType.REQUEST_USER_PASSWD_DELETE,
                    deletePasswordRequest.toByteArray());
            UserMessages.DeletePasswordResponse deletePasswordResponse = UserMessages.DeletePasswordResponse.parseFrom(response.getPayload());
            return deletePasswordResponse.getEtag();

        } catch (IOException ioException) {
            logger.error("could not parse delete user {} password response due to ", name, ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while parsing response of delete user %s password request", name);
        }
    }


    public Pair<SchemaKeyRecords.SchemaKey, List<User.BlobUserGPB>> getUsers() throws ObjectControllerException {
        // Delegates with both namespace and continuation token set to null.
        return getUsers(null, null);
    }

    public Pair<SchemaKeyRecords.SchemaKey, List<User.BlobUserGPB>> getUsers(String namespace) throws ObjectControllerException {
        // Delegates with a null continuation token.
        return getUsers(namespace, null);
    }

    /**
     * Builds one list request shared by all tasks, creates one task per resource directory of the
     * system virtual array, and waits for them all. The result pairs the smallest continuation
     * token seen with the users from every reply. With no resource directories, no task is created
     * and the result holds a null token and an empty list.
     */
    public Pair<SchemaKeyRecords.SchemaKey, List<User.BlobUserGPB>> getUsers(String namespace, SchemaKeyRecords.SchemaKey token) throws ObjectControllerException {
        final UserMessages.ListRequest listRequest = UserMessagesHandler.constructListRequest(namespace, token);
        Map<URI, DirectoryOwnershipRecord> resourceDirectories =
                routingClient.directoryOwnershipRecordMap.getAllDirectoriesOfTypeByCos(getSysVirtualArray(),
                        DirectoryKey.DirectoryType.RESOURCE_DIRECTORY);
        List<DirectoryOperationTask<UserMessages.ListResponse>> listOfTasks = new ArrayList<DirectoryOperationTask<UserMessages.ListResponse>>(
                resourceDirectories.size());

        // The directory key is rebuilt from the ownership record's CoS, type, remainder and level
        // instead of from the map key.
        for (Map.Entry<URI, DirectoryOwnershipRecord> directoryTable : resourceDirectories.entrySet()) {
            final DirectoryOwnershipRecord ownershipRecord = directoryTable.getValue();
            final DirectoryKey directoryKey = routingClient.directoryKeyHandler.buildDirectoryKey(
                    ownershipRecord.getCoS(), ownershipRecord.getType(),
                    ownershipRecord.getRemainder(), ownershipRecord.getLevel());
            // The anonymous task only forwards to sendListRequest. Because checkStatus does
            // nothing, a directory's failure shows up only as an exception thrown from
            // sendRequest.
            DirectoryOperationTask<UserMessages.ListResponse> listTask = new DirectoryOperationTask<UserMessages.ListResponse>() {
                @Override
                public UserMessages.ListResponse sendRequest() throws ObjectControllerException {
                    return sendListRequest(directoryKey, listRequest);
                }

                @Override
                public void checkStatus(UserMessages.ListResponse arg) throws ObjectControllerException {
                }
            };
            listOfTasks.add(listTask);
            // Each task is handed to the routing client's scheduler as soon as it is built, before
            // the next directory's task is created.
            listTask.schedule(routingClient.getTaskScheduler());
        }

        ListUsersTaskResultHandler resultHandler = new ListUsersTaskResultHandler();
        // The handler folds every response it is given into one token and one user list; getResult
        // is read only after this wait returns.
        waitAndHandleTask(listOfTasks, resultHandler);

        return resultHandler.getResult();
    }

    /**
     * Returns the metadata together with the etag from the same reply, so a caller can pass that
     * etag back to setMetadata.
     */
    public Pair<String, List<User.Metadata>> getMetadata(String name, String namespace) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(name, namespace);
            UserMessages.GetMetadataRequest getMetadataRequest = UserMessagesHandler.constructGetMetadataRequest(name, namespace);
            FileOperationsPayloads.FileOperationsPayload response = sendCommand(directoryKey,
                    generateRequestId(), FileOperationsPayloads.CommandType.REQUEST_USER_METADATA_GET,
                    getMetadataRequest.toByteArray());
            UserMessages.GetMetadataResponse getMetadataResponse = UserMessages.GetMetadataResponse.parseFrom(response.getPayload());
            return new Pair<String, List<User.Metadata>>(getMetadataResponse.getEtag(), getMetadataResponse.getMetadataList());

        } catch (IOException ioException) {
            logger.error("could not parse get user {} metadata response due to ", name, ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while parsing response of get user %s metadata request", name);
        }
    }

    /**
     * The etag and credential travel in the request, and the returned value is the etag after the
     * update.
     */
    public String setMetadata(String name, String namespace, String etag, List<User.Metadata> metadatas, Cred.Credential cred)
            throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(name, namespace);
            UserMessages.SetMetadataRequest setMetadataRequest = UserMessagesHandler.constructSetMetadataRequest(name, namespace, etag,
                    metadatas, cred);
            FileOperationsPayloads.FileOperationsPayload response = sendCommand(directoryKey,
                    generateRequestId(), FileOperationsPayloads.CommandType.REQUEST_USER_METADATA_SET,
                    setMetadataRequest.toByteArray());
            UserMessages.SetMetadataResponse setMetadataResponse = UserMessages.SetMetadataResponse.parseFrom(response.getPayload());
            return setMetadataResponse.getEtag();

        } catch (IOException ioException) {
            logger.error("could not parse get user {} metadata response due to ", name, ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while parsing response of get user %s metadata request", name);
        }
    }

    /**
     * sendCommand runs outside the try, so its ObjectControllerException propagates unchanged;
     * only a payload that fails to parse becomes ERROR_INTERNAL here.
     */
    private UserMessages.ListResponse sendListRequest(DirectoryKey directoryKey, UserMessages.ListRequest listRequest) throws ObjectControllerException {

        FileOperationsPayloads.FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                FileOperationsPayloads.CommandType.REQUEST_USER_LIST, listRequest.toByteArray());

        try {
            return UserMessages.ListResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException invalidProtoBufException) {
            logger.error("failed to parse user list response ", invalidProtoBufException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "could not parse user list response");
        }
    }

    /**
     * All single-user calls route through this key, built from the user index key of name and
     * namespace, so the same name and namespace always resolve the same way.
     */
    private DirectoryKey buildDirectoryKey(String user, String namespace) throws ObjectControllerException {
        return buildDirectoryKey(UserIndexKey.createIndexKey(user, namespace));
    }

    /**
     * notEmpty must reject a null or empty name before this point, because the next step calls
     * toUpperCase on it.
     */
    private void validateUsername(String username) throws ObjectAccessException {
        ParamValidationUtils.notEmpty(username, "user name cannot be null", "username");
        // The name is upper-cased before the anonymous check, so mixed-case spellings are tested
        // in one form.
        if (Acl.isAnonymous(username.toUpperCase())) {
            throw ObjectAccessException.createExceptionForAPI(ObjectAccessException.Error.ERROR_API_BAD_PARAMETER,
                    "username cannot be anonymous", "username");
        }
    }

    /**
     * Collects list replies from many directories. It keeps the lowest continuation token by
     * index-key order, so the next page resumes from the earliest point at which any directory
     * stopped.
     */
    private static class ListUsersTaskResultHandler implements TaskResultHandler<UserMessages.ListResponse> {
        /**
         * Stays null when no reply carried a schema token.
         */
        SchemaKeyRecords.SchemaKey nextToken;
        /**
         * Holds the users from every handled reply, appended in the order the replies reach
         * handleResult.
         */
        final List<User.BlobUserGPB> listOfNamespaces = new ArrayList<User.BlobUserGPB>();

        @Override
        public void handleResult(UserMessages.ListResponse result) throws ObjectControllerException {
            // The token is replaced only when the new one is smaller under TypeCoder's index-key
            // comparison. For example, if replies carry tokens at keys k5 and k3 and a third
            // carries none, nextToken ends as the k3 token whatever the arrival order.
            if (result.hasSchemaToken() &&
                    (nextToken == null ||
                            TypeCoder.createIndexKey(result.getSchemaToken()).compareTo(TypeCoder.createIndexKey(nextToken)) < 0)) {
                nextToken = result.getSchemaToken();
            }
            listOfNamespaces.addAll(result.getUsersList());
        }

        public Pair<SchemaKeyRecords.SchemaKey, List<User.BlobUserGPB>> getResult() {
            return new Pair<SchemaKeyRecords.SchemaKey, List<User.BlobUserGPB>>(nextToken, listOfNamespaces);
        }

    }

    /**
     * Set user lock
     * @throws ObjectControllerException
     */
    public String setUserLock(String name, String namespace, Boolean isLocked, Cred.Credential cred) throws ObjectControllerException {
        // The lock flag is passed to the request as a Boolean object together with the credential,
        // and the method returns the etag from the lock reply.
        try {
            DirectoryKey directoryKey = buildDirectoryKey(name, namespace);
            UserMessages.SetUserLockRequest setUserLockRequest = UserMessagesHandler.constructSetUserLockRequest(name, namespace, isLocked, cred);
            FileOperationsPayloads.FileOperationsPayload response = sendCommand(directoryKey,
                    generateRequestId(), FileOperationsPayloads.CommandType.REQUEST_SET_USER_LOCK,
                    setUserLockRequest.toByteArray());
            UserMessages.SetUserLockResponse setUserLockResponse = UserMessages.SetUserLockResponse.parseFrom(response.getPayload());
            return setUserLockResponse.getEtag();
        } catch (IOException ioException) {
            logger.error("could not parse set user {} password response due to ", name, ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while parsing response of set user %s password request", name);
        }
    }

}
