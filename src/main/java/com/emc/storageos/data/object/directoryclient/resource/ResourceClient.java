/*
 * Gives access to the resource directory table that lives on the system virtual array, always at
 * level DT_LEVEL. Plain key/value work (put, get, remove, batch) goes through DirectoryClientBase.
 * Reconfiguration and bootstrap-completeness messages go point-to-point to the directory owner,
 * whose address is read from the ownership record cache. sendCommand routes a payload by
 * DirectoryKey with retry and turns failure replies into exceptions. Nearly every path calls
 * getSysVirtualArray first, so without a system virtual array every operation fails before any
 * request is sent.
 */
package com.emc.storageos.data.object.directoryclient.resource;

import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryBatchExecKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryInsertKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperation;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperationStatus;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryRemoveKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ResourceTableBootstrapCompletenessRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ResourceTableBootstrapCompletenessResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryclient.DirectoryClientBase;
import com.emc.storageos.data.object.directoryclient.DirectoryOperationTask;
import com.emc.storageos.data.object.directoryclient.RoutingClientBase;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecord;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.types.SchemaKeyBase;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.exception.ExceptionRecordsHandler;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg.ReconfigStatus;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg.ReplicationGroupReconfigRequest;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg.ReplicationGroupReconfigResponse;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter.StartTime;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.util.List;

public class ResourceClient {
    private static final ViprLogger log = ViprLoggerFactory.getLogger(ResourceClient.class);
    /**
     * Every directory call and payload header built here passes level 0.
     */
    protected static final int DT_LEVEL = 0;

    protected final DirectoryClientBase dtClient;
    protected final SystemVirtualArrayModule sysVAModule;
    protected final RoutingClientBase routingClient;

    /**
     * Used only by the two owner-addressed messages to look up an owner's IP and port.
     */
    private DirectoryOwnershipRecordMap dtCache;

    public ResourceClient(RoutingClientBase routingClient,
                          SystemVirtualArrayModule sysVAModule,
                          DirectoryOwnershipRecordMap dtCache) {
        // The DirectoryClientBase is built over the same routingClient, so key/value calls and
        // direct sends share one routing layer.
        this(new DirectoryClientBase(routingClient), sysVAModule, routingClient, dtCache);
    }

    /**
     * Lets subclasses inject their own DirectoryClientBase.
     */
    protected ResourceClient(DirectoryClientBase dtClient,
                             SystemVirtualArrayModule sysVAModule,
                             RoutingClientBase routingClient,
                             DirectoryOwnershipRecordMap dtCache) {
        this.dtClient = dtClient;
        this.sysVAModule = sysVAModule;
        this.routingClient = routingClient;
        this.dtCache = dtCache;
    }

    protected DirectoryKeyHandler getDirectoryKeyHandler() {
        // Read on each call rather than cached here, because the handler may still be null until
        // routing finishes initializing; buildDirectoryKey checks for that.
        return this.routingClient.directoryKeyHandler;
    }

    public void put(SchemaKey schemaKey, byte[] value, boolean replaceIfExists) throws ObjectControllerException {
        // replaceIfExists is carried inside the request, so a duplicate key either overwrites or
        // is rejected by the directory service.
        DirectoryInsertKVRequest request = DirectoryRecordsHandler.constructInsertKVRequest(schemaKey, value, replaceIfExists);
        dtClient.insertKV(request, getSysVirtualArray(),
                true, DT_LEVEL, null);
    }

    public void batchExec(List<DirectoryOperation> dirOperations, SchemaKey routingKey, SchemaKey lockKey)
            throws ObjectControllerException {
        // routingKey chooses where the batch is executed and lockKey is carried as the batch's
        // lock key, both separate from the keys of the individual operations.
        DirectoryBatchExecKVRequest request = DirectoryRecordsHandler.constructBatchExecKVRequest(dirOperations, routingKey, lockKey);
        dtClient.batchExecKV(request, getSysVirtualArray(), DT_LEVEL);
    }

    public ByteString get(SchemaKeyBase key) throws ObjectControllerException {
        DirectoryGetKVRequest request = DirectoryRecordsHandler.constructGetKVRequest(key.getSchemaKey());
        DirectoryGetKVResponse response = dtClient.getKV(
                request, getSysVirtualArray(), true, DT_LEVEL, null);
        // TODO : deal with no such key
        return response.getEntry().getValue();
    }


    /**
     * Removal is idempotent: removing a key that does not exist completes normally. Only
     * ERROR_KEY_NOT_FOUND is swallowed; every other error, including a missing system virtual
     * array, is rethrown.
     */
    public void remove(SchemaKey key) throws ObjectControllerException {
        try {
            DirectoryRemoveKVRequest request = DirectoryRecordsHandler.constructRemoveKVRequest(key);
            dtClient.removeKV(request, getSysVirtualArray(), true, DT_LEVEL, null);

        } catch (ObjectControllerException objectControllerException){
            if (objectControllerException.getError() != ObjectControllerException.Error.ERROR_KEY_NOT_FOUND){
                throw objectControllerException;
            }
        }
    }

    /**
     * Asks the directory owner whether the resource table at level 0 is ready. Errors are never
     * thrown; they are reported as false.
     */
    public boolean checkTableReady() {
        try {
            return routingClient.getDirectoryOwner().checkReady(
                                    DirectoryKey.DirectoryType.RESOURCE_DIRECTORY,
                                    getSysVirtualArray(), DT_LEVEL, 1, false);

        } catch (InterruptedException e) {
            // treated as not ready
            Thread.currentThread().interrupt();
        } catch (ObjectControllerException objectControllerException) {
            // log it so we can see what's happening.  don't return the error as the caller doesn't need it.
            log.warn("check ready status of {} table failed with {} ({}). Consider its status is not ready",
                    DirectoryKey.DirectoryType.RESOURCE_DIRECTORY, objectControllerException.getError(), objectControllerException.getMessage());
        }

        // Reached after an interrupt, which is re-flagged on the thread, or after a logged
        // ObjectControllerException.
        return false;
    }

    protected String generateRequestId() {
        return routingClient.generateRequestId();
    }

    protected DirectoryKey buildDirectoryKey(SchemaKeyBase schemaKey) throws ObjectControllerException {
        // A handler that is not yet set is reported as ERROR_TIMEOUT, not as an internal error.
        if (getDirectoryKeyHandler() == null) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_TIMEOUT,
                    "directory handler not initialized yet");
        }
        // The key combines the system virtual array, the schema key's type, its KV routing key and
        // DT_LEVEL.
        return getDirectoryKeyHandler().buildDirectoryKey(
                getSysVirtualArray(), schemaKey.getKeyType(),
                schemaKey.getKVRoutingKey(), DT_LEVEL);
    }

    public URI getSysVirtualArray() throws ObjectControllerException {
        URI sysVA = sysVAModule.getSystemVirtualPool();
        // A null result becomes ERROR_NO_SYSTEM_VARRAY, so callers never receive a null URI.
        if (sysVA == null) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_NO_SYSTEM_VARRAY,
                    "no system virtual array defined");
        }
        return sysVA;
    }

    public ReplicationGroupReconfigResponse insertReconfigTask(ReplicationGroupReconfigRequest req) throws ObjectControllerException {
        // The owner record is refreshed before it is read, so the request goes to the current
        // owner. If the record is still missing afterwards, the call fails with ERROR_INTERNAL.
        dtCache.updateOwnershipInfoForDirectory(URI.create(req.getDirectoryId()));
        DirectoryOwnershipRecord record = dtCache.getDirectoryOwnershipRecord(URI.create(req.getDirectoryId()));
        if (record == null) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "DirectoryOwnershipRecord is not in cache yet");
        }
        // Sent straight to the owner's address instead of being routed by key.
        FileOperationsPayload response = communicate(
                record.getOwnerIp(), record.getOwnerPort(),
                req.toByteArray(), CommandType.REQUEST_REPGROUP_RECONFIG);

        ReplicationGroupReconfigResponse resp;
        try {
            // A payload that cannot be parsed becomes ERROR_DIRECTORYTABLE_INTERNAL, and the
            // protobuf exception is kept as the cause.
            resp = ReplicationGroupReconfigResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    pbe, "invalid response format");
        }
        // Any status other than SUCCESS fails the call, and the error names the request id from
        // the response payload.
        if (resp.getStatus() != ReconfigStatus.SUCCESS) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "insertReconfigTask for %s failed, request id %s", req.getDirectoryId(), response.getRequestId());
        }

        return resp;
    }

    public void insertCompletenessMessage(ResourceTableBootstrapCompletenessRequest req) throws ObjectControllerException {
        // Unlike insertReconfigTask, this does not refresh ownership first, so it depends on the
        // record already being in dtCache.
        DirectoryOwnershipRecord record = dtCache.getDirectoryOwnershipRecord(URI.create(req.getDirectoryId()));
        if (record == null) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "DirectoryOwnershipRecord is not in cache yet");
        }
        FileOperationsPayload response = communicate(
                record.getOwnerIp(), record.getOwnerPort(),
                req.toByteArray(), CommandType.REQUEST_RESOURCE_TABLE_INSERT_COMPLETE);

        ResourceTableBootstrapCompletenessResponse resp;
        try {
            resp = ResourceTableBootstrapCompletenessResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException pbe) {
            log.error("invalid response format, directoryId {}", req.getDirectoryId());
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                    pbe, "invalid response format");
        }
        // Success here is judged by DirectoryOperationStatus, not ReconfigStatus.
        if (resp.getStatus() != DirectoryOperationStatus.SUCCESS) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "insertCompletenessMessage for %s failed, request id %s", req.getDirectoryId(), response.getRequestId());
        }
    }

    private FileOperationsPayload communicate(String serverIp, int serverPort,
            byte[] req, CommandType type)
                throws ObjectControllerException {
        // Each call gets a fresh request id.
        String requestId = routingClient.generateRequestId();
        // The header names the system virtual array, RESOURCE_DIRECTORY and DT_LEVEL. The crc is
        // sent as 0, and the local listen port tells the owner where to reply.
        FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(
                type,
                requestId,
                getSysVirtualArray().toString(),
                DirectoryKey.DirectoryType.RESOURCE_DIRECTORY.toString(),
                DT_LEVEL,
                0, // crc => TODO
                req,
                routingClient.getListenPort());

        // A single send and wait, without the retry-and-update path that sendCommand uses.
        return routingClient.sendAndWaitForResponse(serverIp, serverPort, request);
    }
    
    /**
     * Static, so the timings of all instances are counted together.
     */
    private static final PerformanceCounter waitAndHandleTaskCounter = new PerformanceCounter("ResourceClient.waitAndHandleTask");
    /**
     * Waits for tasks one at a time, in list order, and hands each result to resultHandler. Each
     * wait has its own 60000 ms limit, so three slow tasks can take up to three minutes in all. An
     * exception from a wait or from the handler stops the loop, and that run is then not counted.
     */
    protected <T> void waitAndHandleTask(List<DirectoryOperationTask<T>> listOfTasks,
                                         TaskResultHandler resultHandler) throws ObjectControllerException {
        StartTime startTime = new StartTime();
        long waitTaskMillis = 60 * 1000; //one minute
        for (DirectoryOperationTask<T> task : listOfTasks) {
            T response = task.waitFinish(waitTaskMillis);
            resultHandler.handleResult(response);
        }
        waitAndHandleTaskCounter.count(startTime);
    }

    /**
     * Callback that processes one task's result; it may throw to abort the remaining waits.
     */
    protected interface TaskResultHandler<T> {
        public void handleResult(T response) throws ObjectControllerException;
    }

    protected FileOperationsPayload sendCommand(DirectoryKey directoryKey, String requestId, CommandType type, byte[] requestBytes) throws ObjectControllerException {
        // The header is filled from the DirectoryKey itself (CoS, type, key hash) rather than from
        // the system virtual array, and the crc is again 0.
        FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(type,
                requestId,
                directoryKey.getCoS().toString(),
                directoryKey.getType().toString(),
                directoryKey.getKeyHash(),
                0, // crc => TODO
                requestBytes,
                routingClient.getListenPort());

        // Retries and routing updates happen inside routingClient, so a reply here is final.
        FileOperationsPayload response = routingClient.sendAndWaitForResponseWithRetryAndUpdate(directoryKey, request);
        // A RESPONSE_FAILURE payload is decoded back into an exception. An
        // ObjectControllerException is rethrown with its original error code; any other type is
        // logged and replaced by ERROR_INTERNAL.
        if (CommandType.RESPONSE_FAILURE == response.getCommandType()) {
            Exception exception = ExceptionRecordsHandler.constructException(response.getPayload());
            if (exception instanceof ObjectControllerException) {
                ObjectControllerException objectControllerException = (ObjectControllerException) exception;
                log.error("request id {}, command type {} failed with error code {} and message '{}'",
                        requestId, type.name(), objectControllerException.getError().toString(), objectControllerException.getMessage());
                throw (objectControllerException);
            } else {
                log.error("request {} failed with unknown exception ", type.name(), exception);
                throw (new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, "request failed with internal error"));
            }
        }
        return response;
    }

}
