/*
 * Runs replication group (virtual pool) and replication group update-record operations against the
 * directory service. Each single-record call builds a DirectoryKey from the record id, serializes
 * an RGMessages protobuf request, sends it with a fresh request id through sendCommand and parses
 * the response payload. Parse failures become ObjectControllerException with ERROR_INTERNAL, while
 * errors from sendCommand pass through, except where a not-found error is turned into a null or a
 * silent return. Listing works two ways. listRG and listUpdateRecords send one first-page request
 * per resource directory as scheduled tasks and merge the answers, while the iterators walk every
 * directory page by page through SynchronousIterator using continuation tokens. createRG relies on
 * that iterator to reject duplicate names before anything is sent.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryclient.resource.ResourceClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerExceptionHelper;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecord;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupInfo;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupUpdate;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ZoneCosInfo;
import com.emc.storageos.data.object.repgroup.ReplicationGroup.ZoneMappingPair;
import com.emc.storageos.data.object.repgroup.ReplicationGroupHandler;
import com.emc.storageos.data.object.types.RGIndexKey;
import com.emc.storageos.data.object.types.RGUpdateIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.TypeCoder;
import com.emc.storageos.data.object.utils.Cred;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ParamValidationUtils;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.object.zone.Zone.ZoneInfo;
import com.emc.storageos.data.protocol.resource.RGMessages;
import com.emc.storageos.data.protocol.resource.RGMessagesHandler;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

/**
 * Inherits sendCommand, generateRequestId, the key building by index key, dtClient,
 * getSysVirtualArray, checkTableReady and waitAndHandleTask from ResourceClient. It uses
 * routingClient for its directory key handler and task scheduler.
 */
public class RepGroupClient extends ResourceClient {
    private static final ViprLogger logger =
            ViprLoggerFactory.getLogger(RepGroupClient.class);
    /**
     * Upper bound applied to both the virtual pool name and the description. For example, a
     * 129-character description fails validation in createRG before any request is built.
     */
    private static final int MAX_ALLOWED_LENGTH = 128;
    /**
     * Page size placed in every list request, for both the parallel first-page listing and each
     * page fetched by the iterators.
     */
    private static final int LIST_MAX_ENTRIES = 100;

    public RepGroupClient(
            RoutingClientBase routingClient, SystemVirtualArrayModule  sysVAModule) {
        // The routing client's ownership record map is handed to the superclass, so this client
        // shares that map with the routing client rather than keeping its own.
        super(routingClient, sysVAModule, routingClient.directoryOwnershipRecordMap);
    }

    /**
     * Validation runs first and throws ObjectAccessException before any id is made or any request
     * is sent. The name is checked, then the description length, then the mappings. The result is
     * the locally built rgInfo with the server's etag and creation time added, not a copy read
     * back from the server.
     */
    public com.emc.storageos.data.object.repgroup.ReplicationGroup.ReplicationGroupInfo createRG(
            String vPoolId,
            String vPoolName,
            String vPoolDescription,
            List<ZoneCosInfo> rgMappings,
            boolean allowAllNamespaces,
            Cred.Credential cred) throws
            ObjectAccessException,
            ObjectControllerException {

        // Besides the empty and length checks, this walks every replication group to check the
        // name is unique, so its cost grows with the number of groups.
        validateVPoolName(vPoolName);
        ParamValidationUtils.withinMaxLength(
                vPoolDescription,
                MAX_ALLOWED_LENGTH,
                String.format("virtual pool description cannot be longer than %d characters",
                                     MAX_ALLOWED_LENGTH),
                "vpool description");
        // A null mapping list is not guarded here because validateMappings calls isEmpty on it
        // directly.
        validateMappings(rgMappings);

        // A caller-supplied id is kept only when it is non-null and non-empty. For example, a null
        // or "" vPoolId gets a random UUID string instead. The chosen value is turned into the
        // group's URI id by RepGroupHelper.
        URI rgIdUrl = RepGroupHelper.createRGId(
                vPoolId != null && !"".equals(vPoolId)
                        ? vPoolId
                        : UUID.randomUUID().toString());
        logger.debug("create rg id {}, name {} with mappings {}",
                new Object [] {vPoolId != null ? vPoolId : "null",
                                      vPoolName,
                                      rgMappings != null ? rgMappings.size() : 0});
        ReplicationGroupInfo rgInfo =
                ReplicationGroupHandler.toGPBVPoolInfo(
                        rgIdUrl.toString(),
                        vPoolName,
                        vPoolDescription,
                        0L,
                        rgMappings,
                        null,
                        allowAllNamespaces);
        try {
            // The key comes from rgInfo.getId(), the full URI string. Later get, update and delete
            // calls must pass that same string to reach the same directory.
            DirectoryKey directoryKey = buildDirectoryKey(rgInfo.getId());
            RGMessages.CreateRequest createRGRequest =
                    RGMessagesHandler.constructCreateRequest(rgInfo, cred);
            // Errors reported by sendCommand, such as a failed create on the server, propagate
            // unchanged as ObjectControllerException.
            FileOperationsPayload response =
                    sendCommand(
                            directoryKey,
                            generateRequestId(),
                            CommandType.REQUEST_RG_CREATE,
                            createRGRequest.toByteArray());
            RGMessages.CreateResponse createResponse =
                    RGMessages.CreateResponse.parseFrom(response.getPayload());
            // Only the etag and creation time are taken from the response. The other fields stay
            // as built locally above.
            return rgInfo.toBuilder()
                           .setEtag(createResponse.getEtag())
                           .setCreationTime(createResponse.getCtime())
                           .build();
        } catch (IOException ioException) {
            logger.error("could not convert replication group {} ", rgInfo.getId(),
                    ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while converting replication group %s",
                    rgInfo.getId());
        }
    }

    /**
     * Changes only the name, description and namespace flag. The update counter and mappings are
     * sent as null.
     */
    public ReplicationGroupInfo updateRG(
            String vPoolId,
            String vPoolName,
            String vPoolDescription,
            Boolean allowAllNamespaces,
            Cred.Credential cred) throws ObjectControllerException {
        return updateRG(vPoolId, vPoolName, vPoolDescription,
                null,
                null,
                allowAllNamespaces, cred);
    }

    /**
     * Changes only the update counter. Every other field is passed as null to the full overload.
     */
    public ReplicationGroupInfo updateRG(
            String vPoolId,
            Long newUpdateCounter,
            Cred.Credential cred) throws ObjectControllerException {
        return updateRG(vPoolId, null, null, newUpdateCounter,
                null,
                null, cred);
    }

    /**
     * Changes the mappings and the namespace flag. The primitive flag is boxed, so it is never
     * null on this path.
     */
    public ReplicationGroupInfo updateRG(
            String vPoolId,
            List<ZoneCosInfo> mapping,
            boolean allowAllNamespaces,
            Cred.Credential cred) throws ObjectControllerException {

        return updateRG(vPoolId, null, null, null, mapping, allowAllNamespaces, cred);
    }

    /**
     * Every optional argument is passed through as given, including nulls, to
     * RGMessagesHandler.constructUpdateRequest, and the overloads above depend on that. Unlike
     * createRG, the result is the group info carried in the server's response.
     */
    public ReplicationGroupInfo updateRG(
            String vPoolId,
            String vPoolName,
            String vPoolDescription,
            Long updateCounter,
            List<ZoneCosInfo> mappings,
            Boolean allowAllNamespaces,
            Cred.Credential cred) throws ObjectControllerException {
        logger.debug("update rg id {}, name {} allowAllNamespaces with mappings {}",
                new Object [] {vPoolId,
                                      vPoolName,
                                      allowAllNamespaces,
                                      mappings != null ? mappings.size() : "null"});
        try {
            // Routing uses vPoolId directly, so it must be the same id string that createRG
            // produced.
            DirectoryKey directoryKey = buildDirectoryKey(vPoolId);
            RGMessages.UpdateRequest updateRequest =
                    RGMessagesHandler.constructUpdateRequest(
                            vPoolId, vPoolName, vPoolDescription,
                            updateCounter,
                            mappings,
                            allowAllNamespaces, cred);
            FileOperationsPayload response =
                    sendCommand(directoryKey, generateRequestId(),
                            CommandType.REQUEST_RG_UPDATE,
                            updateRequest.toByteArray());
            RGMessages.UpdateResponse updateResponse =
                    RGMessages.UpdateResponse.parseFrom(response.getPayload());
            return updateResponse.getRgInfo();
        } catch (IOException ioException) {
            logger.error("could not convert replication group {} ", vPoolId,
                    ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while converting replication group %s", vPoolId);
        }
    }

    /**
     * The etag goes into the request with the id. The response is decoded only to confirm it
     * parses and is then dropped. A not-found error from sendCommand propagates, unlike
     * deleteUpdateRG, which ignores it.
     */
    public void deleteRG(
            String rgId,
            String etag) throws ObjectControllerException {
        logger.debug("delete rg id {}, etag {}", rgId, etag);
        try {
            DirectoryKey directoryKey = buildDirectoryKey(rgId);
            RGMessages.DeleteRequest deleteRequest =
                    RGMessagesHandler.constructDeleteRequest(rgId, etag);
            FileOperationsPayload response =
                    sendCommand(
                            directoryKey,
                            generateRequestId(),
                            CommandType.REQUEST_RG_DELETE,
                            deleteRequest.toByteArray());
            RGMessages.DeleteResponse.parseFrom(
                    response.getPayload());
        } catch (InvalidProtocolBufferException invalidProtocolBufferException) {
            logger.error("could not convert delete RG response due to",
                    invalidProtocolBufferException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while converting delete RG response");
        }

    }

    /**
     * Defaults to a cached read by passing nonCachedGet as false.
     */
    public ReplicationGroupInfo getRG(String rgId) throws ObjectControllerException {
        return getRG(rgId, false);
    }

    /**
     * Returns null when the server reports ERROR_RG_NOT_FOUND, so callers must handle a null
     * result. Every other ObjectControllerException is rethrown. ERROR_NO_SYSTEM_VARRAY is
     * rethrown without the error log written for the remaining cases.
     */
    public ReplicationGroupInfo getRG(String rgId,
            boolean nonCachedGet) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(rgId);
            RGMessages.GetRequest getRequest =
                    RGMessagesHandler.constructGetRequest(rgId, nonCachedGet);
            // The request id is kept in a local so the debug log and the sent command carry the
            // same value.
            String requestId = generateRequestId();
            logger.debug("rgId {} requestId {}", rgId, requestId);
            FileOperationsPayload response =
                    sendCommand(
                            directoryKey,
                            requestId,
                            CommandType.REQUEST_RG_GET,
                            getRequest.toByteArray());
            RGMessages.GetResponse getResponse =
                    RGMessages.GetResponse.parseFrom(
                            response.getPayload());
            return getResponse.getRgInfo();
        } catch (IOException ioException) {
            logger.error("could not convert get RG response due to",
                    ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while converting get FRG response");
        } catch (ObjectControllerException ex) {
            if (ObjectControllerException.Error.ERROR_RG_NOT_FOUND == ex.getError()) {
                logger.info("RG not found {}", rgId);
                return null;
            } else if (ObjectControllerException.Error.ERROR_NO_SYSTEM_VARRAY == ex.getError()) {
                throw ex;
            } else {
                logger.error("getRG failed {}", rgId, ex);
                throw ex;
            }
        }
    }

    /**
     * The directory map is read once, when the iterator is created. Entries are then fetched
     * lazily, one page per request, as the caller advances.
     */
    public Iterator<ReplicationGroupInfo> getRGIterator()
            throws ObjectControllerException {
        Map<URI, DirectoryOwnershipRecord> resourceDirs =
                dtClient.getAllDirectoriesOfTypeByCos(
                        getSysVirtualArray(),
                        DirectoryKey.DirectoryType.RESOURCE_DIRECTORY);
        Iterator<ReplicationGroupInfo> rgIterator = new SynchronousIterator<ReplicationGroupInfo>(resourceDirs) {
            @Override
            protected Pair<SchemaKey, List<ReplicationGroupInfo>> fetchNext(SchemaKey token,
                    DirectoryOwnershipRecord directoryOwnershipRecord)
                    throws ObjectControllerException {
                // The key is rebuilt from the ownership record's CoS, type, remainder and level,
                // so each page request goes to the directory that record describes.
                DirectoryKey directoryKey = routingClient.directoryKeyHandler.buildDirectoryKey(
                        directoryOwnershipRecord.getCoS(),
                        directoryOwnershipRecord.getType(),
                        directoryOwnershipRecord.getRemainder(),
                        directoryOwnershipRecord.getLevel());
                RGMessages.ListResponse result =
                        sendListRequest(directoryKey,
                                RGMessagesHandler.constructListRequest(token, LIST_MAX_ENTRIES));
                // A missing token becomes null, which tells SynchronousIterator that this
                // directory is finished and it should move to the next one.
                SchemaKey newToken = result.hasSchemaToken() ? result.getSchemaToken() :
                                             null;
                logger.debug("fetched another portion of rg entries from {}, got {}, token {}",
                        directoryOwnershipRecord.getId(), result.getRgInfoList().size(),
                        newToken);
                return new Pair<>(newToken, result.getRgInfoList());
            }
        };
        return rgIterator;
    }

    /**
     * Same paging scheme as getRGIterator, but it lists update records with the update-record list
     * request and its response type.
     */
    public Iterator<ReplicationGroupUpdate> getRGUpdateIterator()
            throws ObjectControllerException {
        Map<URI, DirectoryOwnershipRecord> resourceDirs =
                dtClient.getAllDirectoriesOfTypeByCos(
                        getSysVirtualArray(),
                        DirectoryKey.DirectoryType.RESOURCE_DIRECTORY);
        Iterator<ReplicationGroupUpdate> rgIterator = new SynchronousIterator<ReplicationGroupUpdate>(resourceDirs) {
            @Override
            protected Pair<SchemaKey, List<ReplicationGroupUpdate>> fetchNext(SchemaKey token,
                    DirectoryOwnershipRecord directoryOwnershipRecord)
                    throws ObjectControllerException {
                DirectoryKey directoryKey = routingClient.directoryKeyHandler.buildDirectoryKey(
                        directoryOwnershipRecord.getCoS(),
                        directoryOwnershipRecord.getType(),
                        directoryOwnershipRecord.getRemainder(),
                        directoryOwnershipRecord.getLevel());
                RGMessages.ListUpdateRecordResponse result =
                        sendListRequest(directoryKey,
                                RGMessagesHandler.constructUpdateRecordListRequest(token, LIST_MAX_ENTRIES));
                // As in the group iterator, a response without a token ends paging for this
                // directory.
                SchemaKey newToken = result.hasSchemaToken() ? result.getSchemaToken() :
                                             null;
                logger.debug("fetched another portion of rg entries from {}, got {}, token {}",
                        directoryOwnershipRecord.getId(), result.getUpdateInfoList().size(),
                        newToken);
                return new Pair<>(newToken, result.getUpdateInfoList());
            }
        };
        return rgIterator;
    }


    /**
     * Sends one first-page request of at most LIST_MAX_ENTRIES entries to each resource directory
     * and merges all returned entries. The smallest continuation token the handler keeps is not
     * used here, so later pages are not fetched.
     */
    public List<ReplicationGroupInfo> listRG() throws ObjectControllerException {
        // One request with a null token is built and shared by all tasks. Protobuf messages are
        // immutable, so sharing it is fine, and it is final so the anonymous tasks can capture it.
        final RGMessages.ListRequest listRequest =
                RGMessagesHandler.constructListRequest(null, LIST_MAX_ENTRIES);
        Map<URI, DirectoryOwnershipRecord> resourceDirectories =
                dtClient.getAllDirectoriesOfTypeByCos(
                        getSysVirtualArray(),
                        DirectoryKey.DirectoryType.RESOURCE_DIRECTORY);
        List<DirectoryOperationTask<RGMessages.ListResponse>> listOfTasks =
                new ArrayList<>(resourceDirectories.size());
        for (Map.Entry<URI, DirectoryOwnershipRecord> directoryTable :
                resourceDirectories.entrySet()) {
            DirectoryOwnershipRecord ownershipRecord = directoryTable.getValue();
            // Final so the anonymous task below can capture this directory's key.
            final DirectoryKey directoryKey =
                    routingClient.directoryKeyHandler.buildDirectoryKey(
                            ownershipRecord.getCoS(),
                            ownershipRecord.getType(),
                            ownershipRecord.getRemainder(),
                            ownershipRecord.getLevel());
            DirectoryOperationTask<RGMessages.ListResponse> listTask =
                    new DirectoryOperationTask<RGMessages.ListResponse>() {
                        @Override
                        public RGMessages.ListResponse sendRequest()
                                throws ObjectControllerException {
                            return sendListRequest(directoryKey, listRequest);
                        }

                        // Left empty, so every response is accepted as it arrives and passed on to
                        // the result handler.
                        @Override
                        public void checkStatus(RGMessages.ListResponse result)
                                throws ObjectControllerException {

                        }
                    };
            listOfTasks.add(listTask);
            // Each task is scheduled as soon as it is built, so directories are queried while the
            // loop is still creating tasks for the rest.
            listTask.schedule(routingClient.getTaskScheduler());
        }
        ListRGTaskResultHandler resultHandler = new ListRGTaskResultHandler();
        // Results are read from the handler only after waitAndHandleTask returns.
        waitAndHandleTask(listOfTasks, resultHandler);
        // Keeps only the merged list. The token on the left of the pair is dropped.
        return resultHandler.getResult().getRight();
    }

    /**
     * Same fan-out as listRG, but over update records. It also returns only the first page from
     * each directory.
     */
    public List<ReplicationGroupUpdate> listUpdateRecords()
            throws ObjectControllerException {
        final RGMessages.ListUpdateRecordRequest listRequest =
                RGMessagesHandler.constructUpdateRecordListRequest(null, LIST_MAX_ENTRIES);
        Map<URI, DirectoryOwnershipRecord> resourceDirectories =
                dtClient.getAllDirectoriesOfTypeByCos(
                        getSysVirtualArray(),
                        DirectoryKey.DirectoryType.RESOURCE_DIRECTORY);
        List<DirectoryOperationTask<RGMessages.ListUpdateRecordResponse>> listOfTasks =
                new ArrayList<>(resourceDirectories.size());
        for (Map.Entry<URI, DirectoryOwnershipRecord> directoryTable :
                resourceDirectories.entrySet()) {
            DirectoryOwnershipRecord ownershipRecord = directoryTable.getValue();
            final DirectoryKey directoryKey =
                    routingClient.directoryKeyHandler.buildDirectoryKey(
                            ownershipRecord.getCoS(),
                            ownershipRecord.getType(),
                            ownershipRecord.getRemainder(),
                            ownershipRecord.getLevel());
            DirectoryOperationTask<RGMessages.ListUpdateRecordResponse> listTask =
                    new DirectoryOperationTask<RGMessages.ListUpdateRecordResponse>() {
                        @Override
                        public RGMessages.ListUpdateRecordResponse sendRequest()
                                throws ObjectControllerException {
                            return sendListRequest(directoryKey, listRequest);
                        }

                        @Override
                        public void checkStatus(RGMessages.ListUpdateRecordResponse result)
                                throws ObjectControllerException {

                        }
                    };
            listOfTasks.add(listTask);
            listTask.schedule(routingClient.getTaskScheduler());
        }
        ListUpdateRGTaskResultHandler resultHandler = new ListUpdateRGTaskResultHandler();
        waitAndHandleTask(listOfTasks, resultHandler);
        return resultHandler.getResult().getRight();
    }

    /**
     * Update records are routed by an RGUpdateIndexKey, not an RGIndexKey, so an update id and a
     * group id with the same text go to different keys. The plain GetRequest type is reused with a
     * cached read, and the command type selects the update record. Returns null on
     * ERROR_RG_NOT_FOUND.
     */
    public ReplicationGroupUpdate getUpdateRG(String rgUpdateId)
            throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKeyForUpdate(rgUpdateId);
            RGMessages.GetRequest getRequest =
                    RGMessagesHandler.constructGetRequest(rgUpdateId, false);
            FileOperationsPayload response =
                    sendCommand(
                            directoryKey,
                            generateRequestId(),
                            CommandType.REQUEST_RG_GET_UPDATE,
                            getRequest.toByteArray());
            RGMessages.GetUpdateRecordResponse getResponse =
                    RGMessages.GetUpdateRecordResponse.parseFrom(
                            response.getPayload());
            return getResponse.getUpdateInfo();
        } catch (IOException ioException) {
            logger.error("could not convert get RG response due to",
                    ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while converting get FRG response");
        } catch (ObjectControllerException ex) {
            if (ObjectControllerException.Error.ERROR_RG_NOT_FOUND == ex.getError()) {
                return null;
            }
            throw ex;
        }
    }

    /**
     * The request is built only from updInfo, while rgUpdateId is used only to pick the directory,
     * so callers should pass matching values. The response is only logged.
     */
    public void updateUpdateRG(
            String rgUpdateId,
            ReplicationGroupUpdate updInfo) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKeyForUpdate(rgUpdateId);
            final RGMessages.UpdateRecordUpdateRequest updateRequest =
                    RGMessagesHandler.constructUpdateRecordUpdateRequest(updInfo);
            FileOperationsPayload response =
                    sendCommand(
                            directoryKey,
                            generateRequestId(),
                            CommandType.REQUEST_RG_UPD_UPDATE,
                            updateRequest.toByteArray());
            RGMessages.UpdateRecordUpdateResponse updateResponse =
                    RGMessages.UpdateRecordUpdateResponse.parseFrom(
                            response.getPayload());
            logger.debug("successfully updated {}, response {}", rgUpdateId, updateResponse);
        } catch (IOException ioException) {
            // The error message and log use updInfo.getId(), not rgUpdateId.
            logger.error("could not parse update rg {} response ",
                    updInfo.getId(), ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "failed to parse response of update rg " + updInfo.getId());
        }
    }

    /**
     * A not-found error is ignored, so deleting an update record that is already gone returns
     * normally. Parse failures still throw ERROR_INTERNAL.
     */
    public void deleteUpdateRG(
            String rgUpdateId,
            String etag) throws ObjectControllerException {
        logger.debug("delete update rg {}, etag {}", rgUpdateId, etag);
        try {
            DirectoryKey directoryKey = buildDirectoryKeyForUpdate(rgUpdateId);
            RGMessages.DeleteUpdateRecordRequest deleteRequest =
                    RGMessagesHandler.constructDeleteRecordDeleteRequest(rgUpdateId, etag);
            FileOperationsPayload response =
                    sendCommand(
                            directoryKey,
                            generateRequestId(),
                            CommandType.REQUEST_RG_DEL_UPDATE,
                            deleteRequest.toByteArray());
            RGMessages.DeleteUpdateRecordResponse.parseFrom(
                    response.getPayload());
        } catch (InvalidProtocolBufferException invalidProtocolBufferException) {
            logger.error("could not convert delete RG response due to",
                    invalidProtocolBufferException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while converting delete RG response");

        } catch (ObjectControllerException ex) {
            if (ObjectControllerException.Error.ERROR_RG_NOT_FOUND == ex.getError()) {
                return;
            }
            throw ex;
        }

    }

    /**
     * Shared by addToVPool, which passes no zone info, and addZoneToSystemRg, which targets the
     * system group with no credential. rgMappings must be non-null because the debug log reads its
     * size. Returns the update record from the response.
     */
    private ReplicationGroupUpdate internalAddToVPool(String rgId,
            List<ZoneCosInfo> rgMappings, List<ZoneInfo> zoneInfoList,
            Cred.Credential cred) throws ObjectControllerException {
        logger.debug("add to vpool {} called, zones to add {}",
                rgId, rgMappings.size());
        try {
            final DirectoryKey directoryKey = buildDirectoryKey(rgId);
            RGMessages.ZoneUpdateRequest addZoneRequest =
                    RGMessagesHandler.constructZoneAddRequest(rgId, rgMappings,
                            zoneInfoList, cred);
            FileOperationsPayload response =
                    sendCommand(
                            directoryKey,
                            generateRequestId(),
                            CommandType.REQUEST_RG_ZONE_ADD,
                            addZoneRequest.toByteArray());
            RGMessages.ZoneUpdateResponse zoneUpdateResponse =
                    RGMessages.ZoneUpdateResponse.parseFrom(
                            response.getPayload());
            return zoneUpdateResponse.getUpdateInfo();
        } catch (IOException ioException) {
            logger.error("could not convert RG {} to UMD due exception ",
                    rgId, ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while converting RG %s to UMD", rgId);
        }
    }

    public ReplicationGroupUpdate addToVPool(String rgId,
            List<ZoneCosInfo> rgMappings, Cred.Credential cred)
            throws ObjectControllerException {
        return internalAddToVPool(rgId, rgMappings, null, cred);
    }

    /**
     * Adds zones to the system replication group. It supplies zone details and no credential, and
     * the call is routed by the fixed system group id.
     */
    public ReplicationGroupUpdate addZoneToSystemRg(
            List<ZoneCosInfo> rgMappings, List<ZoneInfo> zoneInfoList)
            throws ObjectControllerException {
        return internalAddToVPool(RepGroupHelper.SYSTEM_RG_ID_STR,
                rgMappings, zoneInfoList, null);
    }

    /**
     * Removes the zone with this vdcId from the system group. It sends one mapping with an empty
     * second value and asks for unreferenced zones to be removed. The returned update record is
     * dropped.
     */
    public void removeZoneFromSystemRg(String vdcId)
            throws ObjectControllerException {
        final List<ZoneCosInfo> rgMappings = new ArrayList<>();
        rgMappings.add(ReplicationGroupHandler.constructZoneCosInfo(vdcId, ""));
        internalRemoveFromVPool(RepGroupHelper.SYSTEM_RG_ID_STR, rgMappings,
                true, null);
    }

    /**
     * Removes mappings from a user virtual pool while leaving unreferenced zones in place, because
     * the flag is false.
     */
    public ReplicationGroupUpdate removeFromVPool(String vPoolId,
            List<ZoneCosInfo> recToRemove, Cred.Credential cred)
            throws ObjectControllerException {
        return internalRemoveFromVPool(vPoolId, recToRemove, false, cred);
    }

    /**
     * The zone info list is always null for removal. The removeUnreferencedZone flag is the only
     * thing that differs between the system-group and virtual-pool callers.
     */
    private ReplicationGroupUpdate internalRemoveFromVPool(String vPoolId,
            List<ZoneCosInfo> recToRemove, boolean removeUnreferencedZone,
            Cred.Credential cred) throws ObjectControllerException {
        logger.debug("remove from vpool called {}, zones to remove {}",
                vPoolId, recToRemove.size());
        try {
            final DirectoryKey directoryKey = buildDirectoryKey(vPoolId);
            RGMessages.ZoneUpdateRequest removeZoneRequest =
                    RGMessagesHandler.constructZoneRemoveRequest(vPoolId, recToRemove,
                            null, removeUnreferencedZone, cred);
            FileOperationsPayload response =
                    sendCommand(
                            directoryKey,
                            generateRequestId(),
                            CommandType.REQUEST_RG_ZONE_DEL,
                            removeZoneRequest.toByteArray());
            RGMessages.ZoneUpdateResponse zoneUpdateResponse =
                    RGMessages.ZoneUpdateResponse.parseFrom(
                            response.getPayload());
            return zoneUpdateResponse.getUpdateInfo();
        } catch (IOException ioException) {
            logger.error("could not convert RG {} to UMD due exception ",
                    vPoolId, ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while converting RG %s to UMD", vPoolId);

        }
    }

    /**
     * Reports whether the backing table is ready. The answer comes from the inherited check and no
     * request is sent.
     */
    public boolean checkReady() {
        return checkTableReady();
    }

    /**
     * Translates a zone id through the system group's zone mapping. The first pair whose source
     * equals the zone wins, and an unmatched or unmapped zone comes back unchanged. For example,
     * with pairs A to B and B to C, zone A maps to B, not C, and zone D stays D. It uses a cached
     * read of the system group.
     */
    public String zoneMapTo(String zone) throws ObjectControllerException {

        final ReplicationGroupInfo sysRgInfo =
                getRG(RepGroupHelper.SYSTEM_RG_ID_STR);
        if (!sysRgInfo.hasZoneMapping()) {
            // do not map anything
            logger.info("system rg has not zone mapping");
            return zone;
        }
        logger.info("system rg has zone mapping {}", sysRgInfo.getZoneMapping());
        for (ZoneMappingPair zoneMappingPair :
                sysRgInfo.getZoneMapping().getZoneMappingList()) {
            if (zoneMappingPair.getZoneIdFrom().equals(zone)) {
                return zoneMappingPair.getZoneIdTo();
            }
        }
        return zone;
    }

    /**
     * The overload is chosen by request type. This one sends REQUEST_RG_LIST and decodes a group
     * list page. A decode failure becomes ERROR_INTERNAL, while errors from sendCommand propagate.
     */
    private RGMessages.ListResponse sendListRequest(
            DirectoryKey directoryKey,
            RGMessages.ListRequest listRequest) throws ObjectControllerException {
        FileOperationsPayload response =
                sendCommand(
                        directoryKey,
                        generateRequestId(),
                        CommandType.REQUEST_RG_LIST,
                        listRequest.toByteArray());
        try {
            return RGMessages.ListResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException invalidProtoBufException) {
            logger.error("failed to parse namespace list response ",
                    invalidProtoBufException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "could not parse namesapce list response");
        }
    }

    /**
     * This overload sends REQUEST_RG_LIST_UPDATE for update-record pages and handles decode
     * failures the same way.
     */
    private RGMessages.ListUpdateRecordResponse sendListRequest(
            DirectoryKey directoryKey,
            RGMessages.ListUpdateRecordRequest listRequest) throws ObjectControllerException {
        FileOperationsPayload response =
                sendCommand(
                        directoryKey,
                        generateRequestId(),
                        CommandType.REQUEST_RG_LIST_UPDATE,
                        listRequest.toByteArray());
        try {
            return RGMessages.ListUpdateRecordResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException invalidProtoBufException) {
            logger.error("failed to parse namespace list response ",
                    invalidProtoBufException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "could not parse namesapce list response");
        }
    }
    /**
     * Routes by the group's index key. Every single-group call and every zone call goes through
     * here.
     */
    private DirectoryKey buildDirectoryKey(String rgId)
            throws ObjectControllerException {
        return buildDirectoryKey(RGIndexKey.createIndexKey(rgId));
    }

    /**
     * Routes by the update-record key, which keeps update records in their own key space apart
     * from group index keys.
     */
    private DirectoryKey buildDirectoryKeyForUpdate(String rgUpdateId)
            throws ObjectControllerException {
        return buildDirectoryKey(RGUpdateIndexKey.createUpdateKey(rgUpdateId));
    }

    // Collects entries from all directories and keeps the smallest continuation token.
    private static class ListRGTaskResultHandler
            implements TaskResultHandler<RGMessages.ListResponse> {
        /**
         * Null until a response carries a token. After that it holds the smallest token seen,
         * compared by TypeCoder index keys. For example, responses with tokens k5 then k2 leave
         * k2, and a later response without a token leaves it unchanged.
         */
        SchemaKeyRecords.SchemaKey nextToken;
        final List<ReplicationGroupInfo> listOfRgs =
                new ArrayList<>();
        @Override
        public void handleResult(RGMessages.ListResponse result)
                throws ObjectControllerException {
            if (result.hasSchemaToken() &&
                        (nextToken == null ||
                                 TypeCoder.createIndexKey(result.getSchemaToken())
                                         .compareTo(
                                                 TypeCoder.createIndexKey(nextToken)) < 0)) {
                nextToken = result.getSchemaToken();
            }
            // Entries are appended whether or not the response carried a token.
            listOfRgs.addAll(result.getRgInfoList());
        }

        public Pair<SchemaKeyRecords.SchemaKey, List<ReplicationGroupInfo>> getResult() {
            return new Pair<>(nextToken, listOfRgs);
        }
    }

    /**
     * Same merging as ListRGTaskResultHandler, applied to update-record responses. It keeps the
     * smallest token and appends every response's entries.
     */
    private static class ListUpdateRGTaskResultHandler
            implements TaskResultHandler<RGMessages.ListUpdateRecordResponse> {
        SchemaKeyRecords.SchemaKey nextToken;
        final List<ReplicationGroupUpdate> listOfRgs =
                new ArrayList<>();
        @Override
        public void handleResult(RGMessages.ListUpdateRecordResponse result)
                throws ObjectControllerException {
            if (result.hasSchemaToken() &&
                        (nextToken == null ||
                                 TypeCoder.createIndexKey(result.getSchemaToken())
                                         .compareTo(
                                                 TypeCoder.createIndexKey(nextToken)) < 0)) {
                nextToken = result.getSchemaToken();
            }
            listOfRgs.addAll(result.getUpdateInfoList());
        }

        public Pair<SchemaKeyRecords.SchemaKey, List<ReplicationGroupUpdate>> getResult() {
            return new Pair<>(nextToken, listOfRgs);
        }
    }

    /**
     * The cheap checks for an empty name and the 128-character limit run before the scan of every
     * existing group.
     */
    private void validateVPoolName(String vPoolName)
            throws ObjectAccessException {
        ParamValidationUtils.notEmpty(
                vPoolName,
                "virtual pool name cannot be empty",
                "vpool name");
        ParamValidationUtils.withinMaxLength(
                vPoolName,
                MAX_ALLOWED_LENGTH,
                "virtual pool name cannot be longer than 128 characters",
                "vpool name");
        checkVPoolNameUniqueness(vPoolName);
    }

    /**
     * An empty list fails with ERROR_API_EMPTY_PARAMETER. A list holding any invalid entry fails
     * with ERROR_API_BAD_PARAMETER at the first bad one.
     */
    private void validateMappings(List<ZoneCosInfo> rgMappings)
            throws ObjectAccessException {
        if (rgMappings.isEmpty()) {
            throw ObjectAccessException.createExceptionForAPI(
                    ObjectAccessException.Error.ERROR_API_EMPTY_PARAMETER,
                    "virtual pool with empty mappings cannot be created",
                    "mappings");
        }
        for (ZoneCosInfo zoneCosInfo : rgMappings)  {
            if (!isValidZoneCosInfo(zoneCosInfo)) {
                throw ObjectAccessException.createExceptionForAPI(
                        ObjectAccessException.Error.ERROR_API_BAD_PARAMETER,
                        "virtual pool with invalid mappings cannot be created",
                        "mappings");
            }
        }
    }

    /**
     * An entry is valid only if it is non-null and both its zone id and its virtual array are
     * non-empty strings.
     */
    private boolean isValidZoneCosInfo(ZoneCosInfo zoneCosInfo) {
        return zoneCosInfo != null &&
                       !zoneCosInfo.getZoneId().isEmpty() &&
                       !zoneCosInfo.getVArray().isEmpty();
    }

    /**
     * If a directory fetch fails, SynchronousIterator ends the walk by returning false rather than
     * throwing. The name is then compared only against the entries read before that point.
     */
    private void checkVPoolNameUniqueness(String vPoolName)
            throws ObjectAccessException {
        try {
            Iterator<ReplicationGroupInfo> rgIterator = getRGIterator();
            while (rgIterator.hasNext()) {
                ReplicationGroupInfo rgInfo = rgIterator.next();
                // Names compare case-insensitively, so "Pool1" clashes with an existing "pool1".
                // The check walks every page of every resource directory.
                if (rgInfo.getName().equalsIgnoreCase(vPoolName)) {
                    throw ObjectAccessException.createExceptionForAPI(
                            ObjectAccessException.Error.ERROR_API_BAD_PARAMETER,
                            String.format("virtual pool with name %s already exists",
                                    vPoolName),
                            "mappings");
                }
            }
        } catch (ObjectControllerException objectControllerException) {
            // Errors from setting up the iterator, such as reading the directory map or the system
            // virtual array, are turned into ObjectAccessException here.
            throw ObjectControllerExceptionHelper.mapException(objectControllerException);
        }
    }

    /**
     * Walks directories one after another and pages through each with continuation tokens, asking
     * fetchNext for each page. Each directory starts with a null token. A null token coming back
     * means the directory is finished. Instances are not meant for concurrent use because hasNext
     * changes the shared cursor fields.
     */
    class SynchronousIterator<Entry> implements Iterator<Entry> {
        private Iterator<DirectoryOwnershipRecord> resourceDirs;
        /**
         * The directory whose pages are being read, or null before the first fetch.
         */
        private DirectoryOwnershipRecord curDir = null;
        /**
         * The token for the next page of curDir. Null means either the first page of a new
         * directory is due or the current directory is finished.
         */
        private SchemaKey curDirToken = null;
        /**
         * Index of the next entry to hand out from curDirList.
         */
        private int curDirListIdx = 0;
        private List<Entry> curDirList;

        public SynchronousIterator(
                Map<URI, DirectoryOwnershipRecord> resourceDirectories) {
            Preconditions.checkNotNull(
                    resourceDirectories,
                    "resourceDirectories cannot be null!");
            // Directories are visited in the iteration order of the map's values.
            resourceDirs = resourceDirectories.values().iterator();
        }

        @Override
        public boolean hasNext() {
            // Loops until there is an unread entry, which also skips empty pages. For example,
            // suppose D1 returns [a, b] with t1, then [c] with no token, and D2 returns [] with no
            // token. Then a, b and c are returned, D2's empty page loops again, and with no
            // directories left hasNext returns false.
            while (curDirList == null || curDirListIdx == curDirList.size()) {
                // Only when the token is null does the walk move to the next directory. A non-null
                // token refetches from the same directory.
                if (curDirToken == null) {
                    if (curDir != null) {
                        logger.debug("current dir {} has not more entries", curDir.getId());
                    }
                    if (resourceDirs.hasNext() == false) {
                        return false;
                    }
                    curDir = resourceDirs.next();
                    curDirListIdx = 0;
                }
                try {
                    // The first call for a new directory passes a null token. After that each call
                    // passes the token from the previous page.
                    Pair<SchemaKey, List<Entry>> fetchResult = fetchNext(curDirToken, curDir);
                    curDirToken = fetchResult.getLeft();
                    curDirList = fetchResult.getRight();
                    curDirListIdx = 0;
                } catch (ObjectControllerException ex) {
                    logger.error("failed to fetch next data from {}, stop iteration", curDir.getId(), ex);
                    return false;
                }
            }
            return true;
        }

        @Override
        public Entry next() {
            // Relies on hasNext to fetch the next page lazily, so callers may call next without
            // calling hasNext first. When no entries remain, it throws NoSuchElementException.
            if (hasNext()) {
                return curDirList.get(curDirListIdx++);
            }
            throw new NoSuchElementException("no more items to iterate over");
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * The base version returns an empty page with no token, so an iterator that does not
         * override it yields nothing. The two anonymous subclasses above supply the real list
         * requests.
         */
        protected Pair<SchemaKey, List<Entry>> fetchNext(SchemaKey token,
                DirectoryOwnershipRecord directoryOwnershipRecord)
                throws ObjectControllerException {
            return new Pair<SchemaKey, List<Entry>>(null, Collections.<Entry>emptyList());
        }
    }
}
