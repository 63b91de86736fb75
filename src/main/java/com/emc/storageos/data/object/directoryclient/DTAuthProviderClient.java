/*
 * Stores and reads auth provider records through the directory service. Each of create, get,
 * update, remove and list builds an AuthProviderMessages protobuf request, routes it by a
 * DirectoryKey made from a provider id through the inherited sendCommand, and parses the matching
 * response from the returned payload. Every operation gets its routing key from
 * buildDirectoryKey(String), which wraps the id in an AuthProviderIndexKey first. Protobuf parse
 * failures are logged and rethrown as ERROR_INTERNAL ObjectControllerExceptions. get alone turns a
 * not-found error into a null result.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.auth.AuthProvider.AuthProviderInfo;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads;
import com.emc.storageos.data.object.directoryclient.resource.ResourceClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ipc.auth.client.AuthProviderClient;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.types.AuthProviderIndexKey;
import com.emc.storageos.data.object.utils.Cred.Credential;
import com.emc.storageos.data.protocol.resource.AuthProviderMessages;
import com.emc.storageos.data.protocol.resource.AuthProviderMessagesHandler;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements AuthProviderClient on top of ResourceClient's routing; apart from the static logger
 * and limit, this class adds no fields of its own.
 */
public class DTAuthProviderClient extends ResourceClient implements AuthProviderClient {
    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Limit sent with each list request; list sends one request with this limit and does not page
     * further.
     */
    private static final int LIST_MAX_ENTRIES = 100;
    
    public DTAuthProviderClient(RoutingClientBase routingClient, SystemVirtualArrayModule sysVAModule) {
        // Hands the routing client's directoryOwnershipRecordMap to the superclass as its
        // ownership record map.
        super(routingClient, sysVAModule, routingClient.directoryOwnershipRecordMap);
    }

    @Override
    public AuthProviderInfo create(String providerId, AuthProviderInfo authProviderInfo, Credential user)
            throws ObjectControllerException {
        
        // A null id or null info fails fast with NullPointerException before any request is built;
        // user is not checked here.
        Preconditions.checkNotNull(providerId, "authProviderId");
        Preconditions.checkNotNull(authProviderInfo, "authProviderInfo");
        
        AuthProviderMessages.CreateRequest createProviderRequest;
        try {
            // The provider id only selects the target directory; the request body itself is built
            // from authProviderInfo and user.
            DirectoryKey directoryKey = buildDirectoryKey(providerId);
            createProviderRequest = AuthProviderMessagesHandler.constructCreateRequest(authProviderInfo, user);
            FileOperationsPayloads.FileOperationsPayload payload = sendCommand(directoryKey, generateRequestId(),
                    FileOperationsPayloads.CommandType.REQUEST_AUTHPROVIDER_CREATE, createProviderRequest.toByteArray());
            AuthProviderMessages.CreateResponse createResponse = AuthProviderMessages.CreateResponse.parseFrom(payload.getPayload());
            // Returns the info carried in the response, not the argument that was passed in.
            return createResponse.getProviderInfo();
        } catch(IOException ioe) {
            log.error("could not store auth provider {} due exception ", authProviderInfo.getLabel(), ioe);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, 
                    "exception while storing auth provider %s", authProviderInfo.getLabel());
        } 
    }

    @Override
    public AuthProviderInfo get(String providerId) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(providerId);
            AuthProviderMessages.GetRequest getRequest = AuthProviderMessagesHandler.constructGetRequest(providerId);
            FileOperationsPayloads.FileOperationsPayload payload = sendCommand(directoryKey, generateRequestId(),
                    FileOperationsPayloads.CommandType.REQUEST_AUTHPROVIDER_GET, getRequest.toByteArray());
            AuthProviderMessages.GetResponse getResponse = AuthProviderMessages.GetResponse.parseFrom(payload.getPayload());
            return getResponse.getProviderInfo();
        } catch(IOException ioe) {
            log.error("could not get auth provider {} due to ", providerId, ioe);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "exception while getting auth provider %s" ,providerId );
        } catch (ObjectControllerException e) {
            if (ObjectControllerException.Error.ERROR_AUTHPROVIDER_NOT_FOUND != e.getError()) {
                throw e;
            }
            // A missing provider is reported as null rather than as an exception, so callers must
            // check for null.
            return null;
        }
    }

    @Override
    public void remove(String providerId, Credential user) throws ObjectControllerException {
        try {
            AuthProviderMessages.DeleteRequest deleteRequest;
            DirectoryKey directoryKey = buildDirectoryKey(providerId);
            deleteRequest = AuthProviderMessagesHandler.constructDeleteRequest(providerId, null, user);
            FileOperationsPayloads.FileOperationsPayload payload = sendCommand(directoryKey, generateRequestId(),
                    FileOperationsPayloads.CommandType.REQUEST_AUTHPROVIDER_DELETE, deleteRequest.toByteArray());
            // The response is parsed only to confirm that the payload is a valid DeleteResponse;
            // its content is discarded.
            AuthProviderMessages.DeleteResponse.parseFrom(payload.getPayload());
        } catch(InvalidProtocolBufferException ioe) {
            log.error("could not delete auth provider {} ", providerId, ioe);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "exception while deleting auth provider %s" ,providerId);
        } 
    }

    @Override
    public AuthProviderInfo update(AuthProviderInfo authProviderInfo, Credential user) throws ObjectControllerException {
        
        try {
            // Routing uses the id inside authProviderInfo, so a null authProviderInfo fails here
            // with NullPointerException before any request is sent.
            DirectoryKey directoryKey = buildDirectoryKey(authProviderInfo.getId());
            AuthProviderMessages.UpdateRequest updateRequest = AuthProviderMessagesHandler.constructUpdateRequest(authProviderInfo, user);
            FileOperationsPayloads.FileOperationsPayload payload = sendCommand(directoryKey, generateRequestId(),
                    FileOperationsPayloads.CommandType.REQUEST_AUTHPROVIDER_UPDATE, updateRequest.toByteArray());
            AuthProviderMessages.UpdateResponse updateResponse = AuthProviderMessages.UpdateResponse.parseFrom(payload.getPayload());
            return updateResponse.getProviderInfo();
        } catch(IOException ioe) {
            log.error("could not update auth provider {} ", authProviderInfo.getId(), ioe);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "exception while updating auth provider %s" , authProviderInfo.getId());
        }
    }

    @Override
    public List<AuthProviderInfo> list() throws ObjectControllerException {
        try {
            // Listing has no provider id, so the key is built from an empty id, and every list
            // call is routed by that same key.
            DirectoryKey directoryKey = buildDirectoryKey("");
            AuthProviderMessages.ListRequest updateRequest = AuthProviderMessagesHandler.constructListRequest(null, null, LIST_MAX_ENTRIES);
            FileOperationsPayloads.FileOperationsPayload payload = sendCommand(directoryKey, generateRequestId(),
                    FileOperationsPayloads.CommandType.REQUEST_AUTHPROVIDER_LIST, updateRequest.toByteArray());
            AuthProviderMessages.ListResponse listResponse = AuthProviderMessages.ListResponse.parseFrom(payload.getPayload());
            // Returns only the entries of this single response; no continuation request is made.
            return listResponse.getProviderInfoList();
        } catch (IOException e) {
            log.error("could not list auth providers ", e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "exception while listing auth providers" );
        }
    }

    @Override
    public DirectoryKey buildDirectoryKey(String providerId) throws ObjectControllerException {
        // Wraps the id in an AuthProviderIndexKey and delegates to the inherited overload that
        // turns an index key into a DirectoryKey.
        return buildDirectoryKey(AuthProviderIndexKey.createIndexKey(providerId));
    }

}
