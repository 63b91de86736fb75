package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads;
import com.emc.storageos.data.object.directoryclient.resource.ResourceClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.namespace.Namespace;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecord;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.types.NamespaceIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyBase;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.types.TypeCoder;
import com.emc.storageos.data.object.utils.Cred;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ParamValidationUtils;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.resource.NamespaceMessages;
import com.emc.storageos.data.protocol.resource.NamespaceMessagesHandler;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class for handling namespace requests
 */
public class NamespaceClient extends ResourceClient {
    /**
     * Shared by every instance; the class keeps no per-request logging state.
     */
    private static final ViprLogger logger = ViprLoggerFactory.getLogger(NamespaceClient.class);
    /**
     * Upper bound on namespace name length, enforced by validateNamespace before any routing
     * happens.
     */
    private static final int MAX_NAMESPACE_NAME_LENGTH = 128;
    /**
     * Page size sent to each partition, not to the whole list. With 4 resource partitions, one
     * listNamespaces call can return up to 400 entries.
     */
    private static final int LIST_MAX_ENTRIES = 100;

    public NamespaceClient(RoutingClientBase routingClient,
            SystemVirtualArrayModule sysVAModule,
            DirectoryOwnershipRecordMap dtCache) {
        super(routingClient, sysVAModule, dtCache);
    }

    /**
     * Create a namespace
     * 
     * @param namespaceInfo
     * @param cred
     * @return the namespace info with etag and creation time set
     * @throws ObjectAccessException
     * @throws ObjectControllerException
     */
    public Namespace.NamespaceInfo createNamespace(
            Namespace.NamespaceInfo namespaceInfo, Cred.Credential cred)
            throws ObjectAccessException, ObjectControllerException {

        // Validation runs before the directory key is built, so a null, empty or over-long name
        // never reaches a node. Its ObjectAccessException propagates unchanged from this method.
        validateNamespace(namespaceInfo.getName());
        logger.info("createNamespace: " + namespaceInfo.getName());
        try {
            // Lookup the entry in the directory table.
            DirectoryKey dtKey = buildDirectoryKey(namespaceInfo.getName());

            // Construct the namespace create request.
            NamespaceMessages.CreateRequest createNamespaceRequest = NamespaceMessagesHandler
                    .constructCreateRequest(namespaceInfo, cred);

            // Send namespace create command to the node that has the namespace.
            FileOperationsPayloads.FileOperationsPayload response = sendCommand(dtKey, this.generateRequestId(),
                    FileOperationsPayloads.CommandType.REQUEST_NAMESPACE_CREATE,
                    createNamespaceRequest.toByteArray());
            // A malformed payload throws InvalidProtocolBufferException, an IOException, and is
            // reported by the catch below as ERROR_INTERNAL.
            NamespaceMessages.CreateResponse createResponse = NamespaceMessages.CreateResponse.parseFrom(response.getPayload());

            // build the NamespaceInfo to return
            return namespaceInfo.toBuilder()
                    .setEtag(createResponse.getEtag())
                    .setCreationTime(createResponse.getCtime())
                    .build();
        } catch (IOException ioException) {
            // This handler covers any IOException in the try, including response parse failures,
            // not only request conversion.
            logger.error("could not convert namespace {} to UMD due exception ", namespaceInfo.getName(), ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while converting namespace %s to UMD", namespaceInfo.getName());
        }
    }

    /**
     * Get the meta data for a namespace
     * 
     * @param namespaceId
     * @return the namespace info, or null if the namespace is not found
     * @throws ObjectControllerException
     */

    public Namespace.NamespaceInfo getNamespace(String namespaceId)
            throws ObjectControllerException {

        // The outer try maps ERROR_NAMESPACE_NOT_FOUND to a null return. An ERROR_INTERNAL thrown
        // by the IOException handler is not caught by the sibling catch, so parse failures still
        // propagate.
        try {
            // Validation failure is rewrapped as ERROR_INTERNAL, so the outer catch rethrows it
            // rather than returning null.
            try {
                validateNamespace(namespaceId);
            } catch (ObjectAccessException e) {
                // TODO: we should throw a new exception indicating basic test failure
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e);
            }
            // Lookup the entry in the directory table.
            DirectoryKey dtKey = buildDirectoryKey(namespaceId);

            // Construct the namespace request to see if the namespace exists.
            NamespaceMessages.GetRequest getRequest = NamespaceMessagesHandler.constructGetRequest(namespaceId);

            // Send namespace get command to the node that has the namespace.
            FileOperationsPayloads.FileOperationsPayload response = sendCommand(dtKey, this.generateRequestId(),
                    FileOperationsPayloads.CommandType.REQUEST_NAMESPACE_GET,
                    getRequest.toByteArray());
            NamespaceMessages.GetResponse getResponse = NamespaceMessages.GetResponse.parseFrom(response.getPayload());
            return getResponse.getNamespaceInfo();

        } catch (IOException ioException) {
            logger.error("could not convert get namespace response due to", ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while converting get namespace response");
        } catch (ObjectControllerException e) {
            // Only not-found becomes null; callers must null-check the result, and every other
            // error propagates.
            if (ObjectControllerException.Error.ERROR_NAMESPACE_NOT_FOUND != e.getError()) {
                throw e;
            }
            return null;
        }
    }

    /**
     * Static, so timings from all instances accumulate in one counter.
     */
    private static final PerformanceCounter getUserNamespaceCounter = new PerformanceCounter("NamespaceClient.getUserNamespace");

    /**
     * get list of namespaces for users.
     * 
     * @param username
     * @param groups
     * @param attributes
     * @param namespaceInfo
     * @return the namespaces and whether the user is admin, or null if the namespace is not found
     * @throws ObjectControllerException
     */
    public Pair<List<String>, Boolean> getUserNamespace(String username, List<String> groups,
            List<Namespace.UserMappingAttributes>  attributes, Namespace.NamespaceInfo namespaceInfo)
            throws ObjectControllerException {

        // Taken before the fan-out, so the recorded time covers scheduling, all partition
        // round-trips and merging.
        PerformanceCounter.StartTime start = new PerformanceCounter.StartTime();
        try {
            // prepare namespace request.
            NamespaceMessages.UserNamespaceRequest getRequest = NamespaceMessagesHandler
                    .constructGetUserNamespaceRequest(username, groups, attributes,
                            namespaceInfo);
            
            // get all the partitions to send the request the user namespace request.
            // TODO: add appropriate filters.
            Map<URI, DirectoryOwnershipRecord> resourceDirectories = this.routingClient
                    .directoryOwnershipRecordMap
                    .getAllDirectoriesOfTypeByCos(getSysVirtualArray(), DirectoryKey.DirectoryType.RESOURCE_DIRECTORY);

            // issue tasks for each partition.
            List<DirectoryOperationTask<NamespaceMessages.UserNamespaceResponse>> listOfTasks = new ArrayList<DirectoryOperationTask<NamespaceMessages.UserNamespaceResponse>>(
                    resourceDirectories.size());

            for (Map.Entry<URI, DirectoryOwnershipRecord> directoryTable : resourceDirectories.entrySet()) {

                DirectoryOwnershipRecord ownershipRecord = directoryTable.getValue();

                // The key is rebuilt from the ownership record's fields, so each task is routed to
                // that partition rather than by namespace name.
                DirectoryKey directoryKey = this.routingClient.directoryKeyHandler.buildDirectoryKey(
                        ownershipRecord.getCoS(),
                        ownershipRecord.getType(),
                        ownershipRecord.getRemainder(),
                        ownershipRecord.getLevel());
                // The anonymous task captures directoryKey and getRequest, so they must stay
                // effectively final. All tasks share the same request message.
                DirectoryOperationTask<NamespaceMessages.UserNamespaceResponse> getUserNamespace = new DirectoryOperationTask<NamespaceMessages.UserNamespaceResponse>() {

                    // Send data request to the node that has the namespace.
                    @Override
                    public NamespaceMessages.UserNamespaceResponse sendRequest() throws ObjectControllerException {
                        return sendUserNamespaceRequest(directoryKey,
                                getRequest);
                    }

                    // Left empty so that no partition response is rejected on status; every
                    // response goes straight to the result handler.
                    @Override
                    public void checkStatus(NamespaceMessages.UserNamespaceResponse response)
                            throws ObjectControllerException {
                    }
                };
                listOfTasks.add(getUserNamespace);
                // Each task is scheduled as soon as it is built, so partitions are queried
                // concurrently while the loop continues.
                getUserNamespace.schedule(this.routingClient.getTaskScheduler());
            }
            GetUserNamespaceTaskResultHandler resultHandler = new GetUserNamespaceTaskResultHandler();
            // Returns only after the tasks have been waited on. Each response goes through
            // handleResult, which merges namespaces and the admin flag.
            waitAndHandleTask(listOfTasks, resultHandler);
            // Only reached on success; a thrown exception leaves the counter untouched.
            getUserNamespaceCounter.count(start);
            return resultHandler.getResult();

        } catch (ObjectControllerException e) {
            // TODO: handle exceptions and their mapping against s3 errors.
            if (ObjectControllerException.Error.ERROR_NAMESPACE_NOT_FOUND != e.getError()) {
                throw e;
            }
            return null;
        }
    }

    /**
     * Send a request delete a namespace
     * 
     * @param namespaceId
     * @param gencount
     * @param cred
     * @throws ObjectControllerException
     */
    public void deleteNamespace(
            String namespaceId, String gencount, Cred.Credential cred)
            throws ObjectControllerException {

        // Unlike create and get, no name validation is done here before routing.
        try {
            // Lookup the entry in the directory table.
            DirectoryKey dtKey = buildDirectoryKey(namespaceId);

            // Construct the namespace delete request.
            NamespaceMessages.DeleteRequest deleteRequest = NamespaceMessagesHandler
                    .constructDeleteRequest(namespaceId, gencount, cred);

            // Send namespace delete command to the node that has the namespace.
            FileOperationsPayloads.FileOperationsPayload response = sendCommand(dtKey, this.generateRequestId(),
                    FileOperationsPayloads.CommandType.REQUEST_NAMESPACE_DELETE,
                    deleteRequest.toByteArray());
            // Parsed only to confirm the reply is a well-formed DeleteResponse; the content is
            // discarded.
            NamespaceMessages.DeleteResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException ioException) {
            logger.error("could not convert delete namespace response due to", ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while converting delete namespace response");
        }
    }

    /**
     * Update a namespace cos and/or quotas
     * 
     * @param namespaceInfo
     * @param cred
     * @return the namespace info with the new etag set
     * @throws ObjectControllerException
     */
    public Namespace.NamespaceInfo updateNamespace(Namespace.NamespaceInfo namespaceInfo, Cred.Credential cred)
            throws ObjectControllerException {
        try {
            // Lookup the entry in the directory table.
            DirectoryKey dirKey = buildDirectoryKey(namespaceInfo.getName());

            // Construct the namespace request.
            NamespaceMessages.UpdateRequest updateNamespaceRequest = NamespaceMessagesHandler
                    .constructUpdateRequest(namespaceInfo, cred);

            // Send name space update to the node that has the namespace.
            FileOperationsPayloads.FileOperationsPayload response = sendCommand(dirKey, this.generateRequestId(),
                    FileOperationsPayloads.CommandType.REQUEST_NAMESPACE_UPDATE,
                    updateNamespaceRequest.toByteArray());
            // Only the etag is replaced; creation time and all other fields are returned as the
            // caller passed them.
            NamespaceMessages.UpdateResponse updateResponse = NamespaceMessages.UpdateResponse
                    .parseFrom(response.getPayload());

            // build the NamespaceInfo to return
            return namespaceInfo.toBuilder()
                    .setEtag(updateResponse.getEtag())
                    .build();
        } catch (IOException ioException) {
            logger.error("could not convert namespace {} to UMD due exception ", namespaceInfo.getName(), ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while converting namespace %s to UMD", namespaceInfo.getName());
        }
    }

    /**
     * interface for framework to issue list namespace request.
     * 
     * @param schemaToken
     * @return the smallest next token and the collected namespaces before it
     */
    public Pair<SchemaKeyRecords.SchemaKey, List<Namespace.NamespaceInfo>> listNamespaces(SchemaKeyRecords.SchemaKey schemaToken)
            throws ObjectControllerException {
        // Build the list request.
        NamespaceMessages.ListRequest listRequest = NamespaceMessagesHandler.constructListRequest(
                null, schemaToken, LIST_MAX_ENTRIES);

        // get all the partitions to send the request the global namespace request.
        // TODO: add appropriate filters.
        Map<URI, DirectoryOwnershipRecord> resourceDirectories = this.routingClient
                .directoryOwnershipRecordMap
                .getAllDirectoriesOfTypeByCos(getSysVirtualArray(), DirectoryKey.DirectoryType.RESOURCE_DIRECTORY);

        // issue tasks for each partition.
        List<DirectoryOperationTask<NamespaceMessages.ListResponse>> listOfTasks = new ArrayList<DirectoryOperationTask<NamespaceMessages.ListResponse>>(
                resourceDirectories.size());

        // The same listRequest, carrying the same schemaToken, is sent to every partition.
        for (Map.Entry<URI, DirectoryOwnershipRecord> directoryTable : resourceDirectories.entrySet()) {

            DirectoryOwnershipRecord ownershipRecord = directoryTable.getValue();

            DirectoryKey directoryKey = this.routingClient.directoryKeyHandler.buildDirectoryKey(
                    ownershipRecord.getCoS(),
                    ownershipRecord.getType(),
                    ownershipRecord.getRemainder(),
                    ownershipRecord.getLevel());
            DirectoryOperationTask<NamespaceMessages.ListResponse> listTask = new DirectoryOperationTask<NamespaceMessages.ListResponse>() {

                // Send list request to the node that has the namespace.
                @Override
                public NamespaceMessages.ListResponse sendRequest() throws ObjectControllerException {
                    return sendListRequest(directoryKey, listRequest);
                }

                @Override
                public void checkStatus(NamespaceMessages.ListResponse response) throws ObjectControllerException {
                }
            };
            listOfTasks.add(listTask);
            listTask.schedule(this.routingClient.getTaskScheduler());
        }

        // The returned token is the smallest one reported. Example: partitions stop at tokens "b"
        // and "f", so "b" is returned with the namespaces before "b" only, and the next call
        // resends "b" to both, including the partition that had reached "f". A null token means no
        // partition reported one.
        ListNamespaceTaskResultHandler resultHandler = new ListNamespaceTaskResultHandler();
        waitAndHandleTask(listOfTasks, resultHandler);
        return resultHandler.getResult();
    }

    /**
     * task collator for get user namespace requests.
     *
     */
    private static class GetUserNamespaceTaskResultHandler implements
            ResourceClient.TaskResultHandler<NamespaceMessages.UserNamespaceResponse> {

        /**
         * A set, so a namespace returned by several partitions appears once. The list built from
         * it has no defined order.
         */
        final Set<String> namespaces;
        /**
         * OR of all partition responses: one partition reporting admin makes the result true.
         */
        Boolean admin;

        public GetUserNamespaceTaskResultHandler() {
            this.namespaces = new HashSet<String>();
            this.admin = Boolean.FALSE;
        }

        @Override
        public void handleResult(NamespaceMessages.UserNamespaceResponse result) throws ObjectControllerException {
            // add all namespaces and store the high admin privilege seen else false.
            this.namespaces.addAll(result.getNamespacesList());
            if (result.getAdmin()) {
                admin = Boolean.TRUE;
            }
        }

        public Pair<List<String>, Boolean> getResult() {
            return new Pair<List<String>, Boolean>(new ArrayList<String>(namespaces), admin);
        }
    }

    /**
     * task collator for global namespace lists
     * 
     *
     */
    private static class ListNamespaceTaskResultHandler implements
            ResourceClient.TaskResultHandler<NamespaceMessages.ListResponse> {

        /**
         * Stays null until some partition response carries a schema token.
         */
        SchemaKeyRecords.SchemaKey nextToken;
        final List<Namespace.NamespaceInfo> listOfNamespaces;

        public ListNamespaceTaskResultHandler() {
            this.listOfNamespaces = new ArrayList<Namespace.NamespaceInfo>();
        }

        @Override
        public void handleResult(NamespaceMessages.ListResponse result) throws ObjectControllerException {
            // get smallest of the next token.
            if (result.hasSchemaToken()) {
                // Tokens are compared as index keys built by TypeCoder, not as raw SchemaKey
                // messages.
                if (this.nextToken == null
                        || TypeCoder.createIndexKey(result.getSchemaToken()).compareTo(
                                TypeCoder.createIndexKey(this.nextToken)) < 0) {
                    this.nextToken = result.getSchemaToken();
                }
            }
            // add the namespace list
            this.listOfNamespaces.addAll(result.getNamespaceInfoList());

        }

        public Pair<SchemaKeyRecords.SchemaKey, List<Namespace.NamespaceInfo>> getResult() {
            // namespaces at or after the smallest token come again on the call that starts there
            if (this.nextToken != null) {
                SchemaKeyBase nextKey = TypeCoder.createIndexKey(this.nextToken);
                this.listOfNamespaces.removeIf(namespace -> NamespaceIndexKey.createIndexKey(namespace.getName())
                        .compareTo(nextKey) >= 0);
            }
            return new Pair<SchemaKeyRecords.SchemaKey, List<Namespace.NamespaceInfo>>(this.nextToken, this.listOfNamespaces);
        }
    }

    /**
     * Build a directory key for a namespace
     * 
     * @param namespaceId
     * @return the directory key
     */
    public DirectoryKey buildDirectoryKey(String namespaceId) throws ObjectControllerException {
        // The name is first turned into a NamespaceIndexKey, so a given name always maps to the
        // same directory key.
        return this.buildDirectoryKey(NamespaceIndexKey.createIndexKey(namespaceId));
    }

    /**
     * namespace field validation utility.
     * 
     * @param namespace
     * @throws ObjectAccessException
     */
    private void validateNamespace(String namespace) throws ObjectAccessException {
        // Throw exception if the name space name is null
        ParamValidationUtils.notEmpty(namespace,
                "namespace name cannot be null", "namespace");
        // Throw exception if name space name contains more than
        // MAX_NAMESPACE_NAME_LENGTH characters.
        ParamValidationUtils.withinMaxLength(namespace, MAX_NAMESPACE_NAME_LENGTH,
                "namespace name cannot be longer than " + MAX_NAMESPACE_NAME_LENGTH + "characters",
                "namespace");
    }

    /**
     * Do list request to the node
     * 
     * @param dirKey
     * @param listRequest
     * @return ListResponse
     * @throws ObjectControllerException
     */
    private NamespaceMessages.ListResponse sendListRequest(DirectoryKey dirKey, NamespaceMessages.ListRequest listRequest)
            throws ObjectControllerException {

        // Each partition request gets its own request id. Errors from sendCommand propagate
        // unwrapped; only parse failures become ERROR_INTERNAL.
        FileOperationsPayloads.FileOperationsPayload response = sendCommand(dirKey, this.generateRequestId(),
                FileOperationsPayloads.CommandType.REQUEST_NAMESPACE_LIST, listRequest.toByteArray());

        try {
            return NamespaceMessages.ListResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException invalidProtoBufException) {
            logger.error("failed to parse namespace list response ", invalidProtoBufException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "could not parse namespace list response");
        }
    }

    /**
     * Do user namespace request to the node
     * 
     * @param dirKey
     * @param listRequest
     * @return UserNamespaceResponse
     * @throws ObjectControllerException
     */
    private NamespaceMessages.UserNamespaceResponse sendUserNamespaceRequest(DirectoryKey dirKey,
            NamespaceMessages.UserNamespaceRequest listRequest)
            throws ObjectControllerException {

        // The parameter holds a UserNamespaceRequest despite its name. It is serialized afresh for
        // each partition call.
        FileOperationsPayloads.FileOperationsPayload response = sendCommand(dirKey, this.generateRequestId(),
                FileOperationsPayloads.CommandType.REQUEST_NAMESPACE_FOR_USER,
                listRequest.toByteArray());

        try {
            return NamespaceMessages.UserNamespaceResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException invalidProtoBufException) {
            logger.error("failed to parse user namespace list response ", invalidProtoBufException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "could not parse user namespace list response");
        }
    }
}
