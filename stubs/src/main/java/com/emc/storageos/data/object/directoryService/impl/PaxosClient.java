// Stand-in for the geo (multi-zone) paxos engine: only the members its subclass PaxosClientImpl uses.
// The rounds across zones are not rebuilt; the local handlers carry each step to this zone's copy of
// the key through the directory client (PaxosDirectoryClientInterface.paxosRequest), so a round on one
// zone is that zone's own answer.
package com.emc.storageos.data.object.directoryService.impl;

import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryPaxosResponse;
import com.emc.storageos.data.object.directoryService.PaxosClientProperties;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.types.SchemaKeyBase;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.utils.ObjectLockUtil.ObjectLock;
import com.emc.storageos.data.object.utils.ZoneScannerInterface;
import com.google.protobuf.ByteString;

import java.net.URI;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class PaxosClient {

    /**
     * Runs the steps of a round; its threads are daemons, started when a step is first submitted.
     */
    protected final ExecutorService executor;

    protected final ZoneScannerInterface zoneScanner;

    private final PaxosClientProperties properties;

    public PaxosClient(PaxosClientProperties properties) {
        this.properties = properties;
        this.zoneScanner = properties.getZoneScanner();
        this.executor = Executors.newFixedThreadPool(properties.getThreads(), r -> {
            Thread thread = new Thread(r, "paxos-client");
            thread.setDaemon(true);
            return thread;
        });
    }

    protected abstract URI getLocalTarget();

    public abstract ObjectLock lock(SchemaKeyBase key) throws ObjectControllerException;

    public abstract void unlock(ObjectLock lock, SchemaKeyBase key);

    @SuppressWarnings("rawtypes")
    protected abstract CompletionService newCompletionService();

    protected abstract DirectoryPaxosResponse sendPaxosRequest(String target, ByteString messagePayload, URI rgId, URI cos,
            int level, SchemaKey schemaKey, String requestType, boolean encrypt, String requestId) throws ObjectControllerException;

    private DirectoryPaxosResponse local(CommandType commandType, SchemaKey schemaKey, ByteString messagePayload, URI cos,
            int level, String target, String requestId) throws ObjectControllerException {
        return properties.getPaxosDirectoryClient().paxosRequest(commandType, schemaKey, cos, level, messagePayload, target,
                requestId);
    }

    protected DirectoryPaxosResponse localRead(SchemaKey schemaKey, ByteString messagePayload, URI cos, int level, String target,
            String requestId) throws ObjectControllerException {
        return local(CommandType.REQUEST_PAXOS_READ, schemaKey, messagePayload, cos, level, target, requestId);
    }

    protected DirectoryPaxosResponse localQuery(SchemaKey schemaKey, ByteString messagePayload, URI cos, int level, String target,
            String requestId) throws ObjectControllerException {
        return local(CommandType.REQUEST_PAXOS_QUERY, schemaKey, messagePayload, cos, level, target, requestId);
    }

    protected DirectoryPaxosResponse localList(SchemaKey schemaKey, ByteString messagePayload, URI cos, int level, String target,
            String requestId) throws ObjectControllerException {
        return local(CommandType.REQUEST_PAXOS_LIST, schemaKey, messagePayload, cos, level, target, requestId);
    }

    protected DirectoryPaxosResponse localAbort(SchemaKey schemaKey, ByteString messagePayload, URI cos, int level, String target,
            String requestId) throws ObjectControllerException {
        return local(CommandType.REQUEST_PAXOS_ABORT, schemaKey, messagePayload, cos, level, target, requestId);
    }

    protected DirectoryPaxosResponse localInitiateAbort(SchemaKey schemaKey, ByteString messagePayload, URI cos, int level,
            String target, String requestId) throws ObjectControllerException {
        return local(CommandType.REQUEST_PAXOS_INITIATE_ABORT, schemaKey, messagePayload, cos, level, target, requestId);
    }

    protected DirectoryPaxosResponse localDeleteComplete(SchemaKey schemaKey, ByteString messagePayload, URI cos, int level,
            String target, String requestId) throws ObjectControllerException {
        return local(CommandType.REQUEST_PAXOS_DELETE_COMPLETE, schemaKey, messagePayload, cos, level, target, requestId);
    }

    protected DirectoryPaxosResponse localDelete(SchemaKey schemaKey, ByteString messagePayload, URI cos, int level, String target,
            String requestId) throws ObjectControllerException {
        return local(CommandType.REQUEST_PAXOS_DELETE, schemaKey, messagePayload, cos, level, target, requestId);
    }

    protected DirectoryPaxosResponse localElect(SchemaKey schemaKey, ByteString messagePayload, URI cos, int level, String target,
            String requestId) throws ObjectControllerException {
        return local(CommandType.REQUEST_PAXOS_ELECT, schemaKey, messagePayload, cos, level, target, requestId);
    }

    protected DirectoryPaxosResponse localCommit(SchemaKey schemaKey, ByteString messagePayload, URI cos, int level, String target,
            String requestId) throws ObjectControllerException {
        return local(CommandType.REQUEST_PAXOS_COMMIT, schemaKey, messagePayload, cos, level, target, requestId);
    }

    protected DirectoryPaxosResponse localAccept(SchemaKey schemaKey, ByteString messagePayload, URI cos, int level, String target,
            String requestId) throws ObjectControllerException {
        return local(CommandType.REQUEST_PAXOS_ACCEPT, schemaKey, messagePayload, cos, level, target, requestId);
    }

    protected DirectoryPaxosResponse localQueryBulk(SchemaKey schemaKey, ByteString messagePayload, URI cos, int level,
            String target, String requestId) throws ObjectControllerException {
        return local(CommandType.REQUEST_PAXOS_BULK_QUERY, schemaKey, messagePayload, cos, level, target, requestId);
    }
}
