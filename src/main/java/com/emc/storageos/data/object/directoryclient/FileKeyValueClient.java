/*
 * Creates, reads, updates, deletes and lists file key-value records kept in resource directories.
 * Single-key operations turn the key id into a FileKeyValIndexKey and route it to its owning
 * directory through buildDirectoryKey. Each one then sends an encoded protobuf command and parses
 * the reply payload. list instead sends one ListRequest to every resource directory of the system
 * virtual array as parallel DirectoryOperationTasks. It merges the replies in
 * ListFileKeyValueTaskResultHandler, sorts them by index key and cuts one page plus a continuation
 * marker.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryclient.resource.ResourceClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.emc.storageos.data.object.filesvc.FileSvc.FileKeyValInfo;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecord;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.types.FileKeyValIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ParamValidationUtils;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.resource.FileSvcMessages.CreateRequest;
import com.emc.storageos.data.protocol.resource.FileSvcMessages.CreateResponse;
import com.emc.storageos.data.protocol.resource.FileSvcMessages.DeleteRequest;
import com.emc.storageos.data.protocol.resource.FileSvcMessages.DeleteResponse;
import com.emc.storageos.data.protocol.resource.FileSvcMessages.GetRequest;
import com.emc.storageos.data.protocol.resource.FileSvcMessages.GetResponse;
import com.emc.storageos.data.protocol.resource.FileSvcMessages.ListRequest;
import com.emc.storageos.data.protocol.resource.FileSvcMessages.ListResponse;
import com.emc.storageos.data.protocol.resource.FileSvcMessages.UpdateRequest;
import com.emc.storageos.data.protocol.resource.FileSvcMessages.UpdateResponse;
import com.emc.storageos.data.protocol.resource.FileSvcMessagesHandler;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class FileKeyValueClient extends ResourceClient {
    private static final ViprLogger logger = ViprLoggerFactory.getLogger(FileKeyValueClient.class);
    /**
     * Largest page list returns; also the page size used when the caller passes a limit of zero or
     * less.
     */
    private static final int LIST_MAX_ENTRIES = 1000;

    public FileKeyValueClient(RoutingClientBase routingClient, SystemVirtualArrayModule sysVAModule, DirectoryOwnershipRecordMap dtCache) {
        super(routingClient, sysVAModule, dtCache);
    }

    /**
     * An empty key id is rejected with ObjectAccessException before anything is sent. Returns true
     * whenever the reply payload parses.
     */
    public boolean createFileKey(FileKeyValInfo keyValInfo) throws ObjectAccessException, ObjectControllerException {
        validateName(keyValInfo.getKeyId());

        try {
            DirectoryKey directoryKey = buildDirectoryKey(keyValInfo.getKeyId());
            CreateRequest createKeyValInfo = FileSvcMessagesHandler.constructCreateRequest(keyValInfo);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    CommandType.REQUEST_FILEKEYVAL_CREATE, createKeyValInfo.toByteArray());
            // Decoded only to check that the payload is well formed; its contents are discarded.
            CreateResponse.parseFrom(response.getPayload());
            return true;

        } catch (IOException ioException) {
            logger.error("could not convert Key {} to UMD due exception ", keyValInfo.getKeyId(), ioException);
            throw new ObjectControllerException(Error.ERROR_INTERNAL,
                    "Hit an exception while converting key %s to UMD", keyValInfo.getKeyId());
        }
    }

    public FileKeyValInfo getFileKey(String keyId) throws ObjectControllerException {
        try {
            // Validation failures are turned into ERROR_INTERNAL here, so the not-found check
            // below rethrows them rather than returning null.
            try {
                validateName(keyId);
            } catch (ObjectAccessException e) {
                throw new ObjectControllerException(Error.ERROR_INTERNAL, e);
            }
            DirectoryKey directoryKey = buildDirectoryKey(keyId);
            GetRequest getRequest = FileSvcMessagesHandler.constructGetRequest(keyId);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    CommandType.REQUEST_FILEKEYVAL_GET, getRequest.toByteArray());
            GetResponse getResponse = GetResponse.parseFrom(response.getPayload());
            return getResponse.getKeyValInfo();
        } catch (IOException ioException) {
            logger.error("could not convert get key response due to", ioException);
            throw new ObjectControllerException(Error.ERROR_INTERNAL,
                    "Hit an exception while converting get key response");
        } catch (ObjectControllerException objectControllerException) {
            // Only a missing key maps to a null result; every other controller error reaches the
            // caller.
            if (Error.ERROR_FILEKEY_NOT_FOUND != objectControllerException.getError()) {
                throw objectControllerException;
            }
            return null;
        }
    }

    /**
     * 
     * @param token: marker or max key
     * @param prefix
     * @param limit
     * @return nextMarker, listOfKeys
     * @throws ObjectControllerException
     */
    public Pair<String, List<FileKeyValInfo>> list(String token, String prefix, int limit)
            throws ObjectControllerException {

        SchemaKey schemaToken = null;
        // A null or empty token starts the listing without a schema-key position; otherwise the
        // token is read as a key id.
        if (token != null && !token.isEmpty()) {
            schemaToken = FileKeyValIndexKey.createIndexKey(token).getSchemaKey();
        }
        // it modifies limits
        if (limit <= 0) {
            limit = LIST_MAX_ENTRIES;
        }
        // Examples: limit 0 gives 1000, limit 5000 gives 1000, limit 20 stays 20.
        int max_limit = limit > LIST_MAX_ENTRIES ? LIST_MAX_ENTRIES : limit;
        // request to fetch one more element to construct returning schemakey next
        final ListRequest listRequest = FileSvcMessagesHandler.constructListRequest(schemaToken, prefix, max_limit + 1);
        // Now send the request to all resource directories
        Map<URI, DirectoryOwnershipRecord> resourceDirectories
                = routingClient.directoryOwnershipRecordMap.getAllDirectoriesOfTypeByCos(getSysVirtualArray(),
                        DirectoryType.RESOURCE_DIRECTORY);

        List<DirectoryOperationTask<ListResponse>> listOfTasks = new ArrayList<>(resourceDirectories.size());
        // Each task is scheduled as soon as it is built, so all directory requests run in parallel
        // while the loop continues.
        for (Map.Entry<URI, DirectoryOwnershipRecord> directoryTable : resourceDirectories.entrySet()) {
            final DirectoryOwnershipRecord ownershipRecord = directoryTable.getValue();
            final DirectoryKey directoryKey = routingClient.directoryKeyHandler.buildDirectoryKey(
                    ownershipRecord.getCoS(),
                    ownershipRecord.getType(),
                    ownershipRecord.getRemainder(),
                    ownershipRecord.getLevel()
                    );
            DirectoryOperationTask<ListResponse> listTask = new DirectoryOperationTask<ListResponse>() {
                @Override
                public ListResponse sendRequest() throws ObjectControllerException {
                    return sendListRequest(directoryKey, listRequest);
                }

                @Override
                public void checkStatus(ListResponse response) throws ObjectControllerException {
                }
            };
            listOfTasks.add(listTask);
            listTask.schedule(routingClient.getTaskScheduler());
        }

        ListFileKeyValueTaskResultHandler resultHandler = new ListFileKeyValueTaskResultHandler(max_limit);
        // The inherited waitAndHandleTask receives every scheduled task together with the handler
        // that holds the merged entries.
        waitAndHandleTask(listOfTasks, resultHandler);

        Pair<SchemaKey, List<FileKeyValInfo>> resultPair = resultHandler.getResult();

        // Turns the next schema key back into a plain key id for the caller; null means there are
        // no further pages.
        String nextMarker = resultPair.getLeft() == null ? null :
            FileKeyValIndexKey.createIndexKey(resultPair.getLeft()).getKey().getKeyId();

        if (logger.isDebugEnabled()) {
            // nextToken is set inside getResult, so this log must come after that call.
            logger.debug("NFSTRACE token:{} nextMarker:{} size:{}", resultHandler.nextToken, nextMarker,
                    resultHandler.listOfFileKeyVals.size());
        }
        return new Pair<String, List<FileKeyValInfo>>(nextMarker, resultPair.getRight());
    }

    public boolean deleteFileKey(String keyId)
            throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(keyId);
            DeleteRequest deleteRequest = FileSvcMessagesHandler.constructDeleteRequest(keyId);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    CommandType.REQUEST_FILEKEYVAL_DELETE, deleteRequest.toByteArray());
            // Decoded only to check the reply; only a protobuf parse failure is caught and becomes
            // an internal error.
            DeleteResponse.parseFrom(response.getPayload());
            return true;
        } catch (InvalidProtocolBufferException invalidProtocolBufferException) {
            logger.error("could not convert delete key response due to", invalidProtocolBufferException);
            throw new ObjectControllerException(Error.ERROR_INTERNAL,
                    "Hit an exception while converting delete key response");
        }
    }

    public FileKeyValInfo updateFileKey(FileKeyValInfo keyValInfo) throws ObjectControllerException {
        try {
            DirectoryKey directoryKey = buildDirectoryKey(keyValInfo.getKeyId());
            UpdateRequest updateRequest = FileSvcMessagesHandler.constructUpdateRequest(keyValInfo);
            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    CommandType.REQUEST_FILEKEYVAL_UPDATE, updateRequest.toByteArray());
            UpdateResponse updateResponse = UpdateResponse.parseFrom(response.getPayload());
            // Returns the record as the directory reports it after the update, not the record that
            // was passed in.
            return updateResponse.getKeyValInfo();
        } catch (IOException ioException) {
            logger.error("could not convert key {} to UMD due exception ", keyValInfo.getKeyId(), ioException);
            throw new ObjectControllerException(Error.ERROR_INTERNAL,
                    "Hit an exception while converting key %s to UMD", keyValInfo.getKeyId());
        }
    }

    /**
     * Maps a key id to the directory that owns it by way of the inherited index-key overload.
     */
    public DirectoryKey buildDirectoryKey(String keyId)
            throws ObjectControllerException {
        return buildDirectoryKey(FileKeyValIndexKey.createIndexKey(keyId));
    }

    private void validateName(String key) throws ObjectAccessException {
        ParamValidationUtils.notEmpty(key, "keyname cannot be null", "file key");
    }

    /**
     * Runs on a scheduler thread inside a list task; a parse failure thrown here reaches list's
     * caller through waitFinish's unwrapping.
     */
    private ListResponse sendListRequest(DirectoryKey directoryKey, ListRequest listRequest) throws ObjectControllerException {
        FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                CommandType.REQUEST_FILEKEYVAL_LIST, listRequest.toByteArray());
        try {
            return ListResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException invalidProtoBufException) {
            logger.error("failed to parse filekeyval list response ", invalidProtoBufException);
            throw new ObjectControllerException(Error.ERROR_INTERNAL, "could not parse filekeyval list response");
        }
    }

    /**
     * Collects the entries from every directory, then sorts the merged list and cuts one page with
     * its continuation token.
     */
    private static class ListFileKeyValueTaskResultHandler implements TaskResultHandler<ListResponse> {
        /**
         * Page size, that is list's max_limit.
         */
        int size;
        /**
         * Set by getResult; null when the merged results fit in one page.
         */
        SchemaKey nextToken;
        final List<FileKeyValInfo> listOfFileKeyVals = new ArrayList<>();

        public ListFileKeyValueTaskResultHandler(int size) {
            this.size = size;
        }

        @Override
        public void handleResult(ListResponse result) throws ObjectControllerException {
            listOfFileKeyVals.addAll(result.getKeyValInfoList());
        }

        public Pair<SchemaKey, List<FileKeyValInfo>> getResult() {
            // Each directory returns only its own keys, so the merged list is put back into
            // index-key order before paging; the comparator builds two index keys on each
            // comparison.
            Collections.sort(listOfFileKeyVals, new Comparator<FileKeyValInfo>() {
                @Override
                public int compare(FileKeyValInfo f1, FileKeyValInfo f2) {
                    return FileKeyValIndexKey.createIndexKey(f1.getKeyId()).compareTo(FileKeyValIndexKey.createIndexKey(f2.getKeyId()));
                }
            }
                    );

            int totalSize = size;
            // Example with size 2: merged [a, b, c] gives nextToken from c and page [a, b]; merged
            // [a, b] gives nextToken null and both entries.
            if (listOfFileKeyVals.size() <= size) {
                nextToken = null;
                totalSize = listOfFileKeyVals.size();
            } else {
                nextToken = FileKeyValIndexKey.createIndexKey(listOfFileKeyVals.get(size).getKeyId()).getSchemaKey();
            }

            // subList is a view backed by listOfFileKeyVals, so the returned page shares that
            // list's storage.
            return new Pair<SchemaKey, List<FileKeyValInfo>>(nextToken, listOfFileKeyVals.subList(0, totalSize));
        }
    }
}
