// Stand-in for the directory-table service of a node: answers the generic key/value commands
// (insert, get, floor, remove, list, batch) sent through the transport, on the in-memory
// tables this node owns.
// It also answers the steps of a paxos round on this zone's copy of a key (PaxosClient's
// local handlers): the key and value travel in the key/value requests (get for read, query and
// elect, insert for accept and commit, remove for delete and purge, list for list and bulk query),
// and the answer is a DirectoryPaxosResponse. A lone zone holds nothing between the steps of a round:
// it accepts what it is offered, keeps it on commit, and has nothing to abort.
package com.emc.storageos.data.object.impl.file.directoryTable;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.communicator.AbstractRequestProcessor;
import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.communicator.impl.RemoteDataNodeCommunicator;
import com.emc.storageos.data.object.communicator.impl.Response;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryService.DirectoryActionsInterface;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryBatchExecKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryBatchExecKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetFloorKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetFloorKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryInsertKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryInsertKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryKVEntry;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperation;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperationStatus;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryPaxosResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryRemoveKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryRemoveKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.utils.Pair;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class InMemoryDirectoryTableRequestProcessor extends AbstractRequestProcessor {

    @Autowired
    private DirectoryOwnershipRecordMap directoryOwnershipRecordMap;

    @Autowired
    private DirectoryKeyHandler directoryKeyHandler;

    @Override
    public Response handleRequest(RemoteDataNodeCommunicator communicator, FileOperationsPayload operation, boolean isLocal)
            throws ObjectControllerException {
        MessageLite reply;
        try {
            switch (operation.getCommandType()) {
                case REQUEST_INSERT_ENTRY:
                    reply = insert(table(operation), DirectoryInsertKVRequest.parseFrom(operation.getPayload()));
                    break;
                case REQUEST_GET_ENTRY:
                    reply = get(table(operation), DirectoryGetKVRequest.parseFrom(operation.getPayload()));
                    break;
                case REQUEST_GET_FLOOR_ENTRY:
                    reply = getFloor(table(operation), DirectoryGetFloorKVRequest.parseFrom(operation.getPayload()));
                    break;
                case REQUEST_REMOVE_ENTRY:
                    reply = remove(table(operation), DirectoryRemoveKVRequest.parseFrom(operation.getPayload()));
                    break;
                case REQUEST_LIST_ENTRY:
                    reply = list(table(operation), DirectoryListKVRequest.parseFrom(operation.getPayload()));
                    break;
                case REQUEST_BATCH_EXEC_ENTRY:
                    reply = batch(table(operation), DirectoryBatchExecKVRequest.parseFrom(operation.getPayload()));
                    break;
                case REQUEST_PAXOS_READ:
                case REQUEST_PAXOS_QUERY:
                case REQUEST_PAXOS_ELECT: {
                    DirectoryGetKVResponse got = get(table(operation), DirectoryGetKVRequest.parseFrom(operation.getPayload()));
                    DirectoryPaxosResponse.Builder paxos = DirectoryPaxosResponse.newBuilder().setStatus(got.getStatus());
                    if (got.getStatus() == DirectoryOperationStatus.SUCCESS) {
                        paxos.setPayload(got.getEntry().getValue());
                    } else if (operation.getCommandType() == CommandType.REQUEST_PAXOS_ELECT) {
                        paxos.setStatus(DirectoryOperationStatus.SUCCESS);
                    }
                    reply = paxos.build();
                    break;
                }
                case REQUEST_PAXOS_ACCEPT:
                    DirectoryInsertKVRequest.parseFrom(operation.getPayload());
                    table(operation);
                    reply = DirectoryPaxosResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS).build();
                    break;
                case REQUEST_PAXOS_COMMIT:
                    reply = DirectoryPaxosResponse.newBuilder().setStatus(
                            insert(table(operation), DirectoryInsertKVRequest.parseFrom(operation.getPayload())).getStatus()).build();
                    break;
                case REQUEST_PAXOS_DELETE:
                    reply = DirectoryPaxosResponse.newBuilder().setStatus(
                            remove(table(operation), DirectoryRemoveKVRequest.parseFrom(operation.getPayload())).getStatus()).build();
                    break;
                case REQUEST_PAXOS_LIST:
                case REQUEST_PAXOS_BULK_QUERY: {
                    DirectoryListKVResponse listed = list(table(operation), DirectoryListKVRequest.parseFrom(operation.getPayload()));
                    reply = DirectoryPaxosResponse.newBuilder().setStatus(listed.getStatus()).setPayload(listed.toByteString()).build();
                    break;
                }
                case REQUEST_PAXOS_ABORT:
                case REQUEST_PAXOS_INITIATE_ABORT:
                case REQUEST_PAXOS_DELETE_COMPLETE:
                    table(operation);
                    reply = DirectoryPaxosResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS).build();
                    break;
                default:
                    return null;
            }
        } catch (InvalidProtocolBufferException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_ARGUMENT, e,
                    "invalid %s request %s", operation.getCommandType(), operation.getRequestId());
        }
        FileOperationsPayload payload = FileOperationsPayloadsHandler.constructFileOperationsPayload(operation.getCommandType(),
                operation.getRequestId(), operation.getCos(), operation.getType(), operation.getKeyHash(), operation.getLevel(),
                reply.toByteString());
        return new Response(payload, operation.getResponsePort());
    }

    /**
     * The in-memory table the request is for, when this node owns it.
     */
    private InMemoryDirectoryTable table(FileOperationsPayload operation) throws ObjectControllerException {
        DirectoryKey key = directoryKeyHandler.buildDirectoryKey(operation.getCos(), operation.getType(), operation.getKeyHash(),
                operation.getLevel());
        DirectoryActionsInterface actions = directoryOwnershipRecordMap.getDirectoryTableForKey(key);
        DirectoryTableInterface table = actions == null ? null : actions.getDirectoryTable();
        if (!(table instanceof InMemoryDirectoryTable)) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_NOT_SERVED,
                    "this node does not serve %s", key);
        }
        return (InMemoryDirectoryTable) table;
    }

    private DirectoryInsertKVResponse insert(InMemoryDirectoryTable table, DirectoryInsertKVRequest request) {
        SchemaKey key = request.getEntry().getSchemaKey();
        InMemoryDirectoryTable.Entry entry = new InMemoryDirectoryTable.Entry(null, request.getEntry().getValue(), table.newTag());
        DirectoryOperationStatus status;
        if (!request.getReplaceIfExists()) {
            status = table.insertNew(key, entry) ? DirectoryOperationStatus.SUCCESS : DirectoryOperationStatus.ERROR_KEY_EXISTS;
        } else {
            List<InMemoryDirectoryTable.Write> writes = new ArrayList<>();
            writes.add(new InMemoryDirectoryTable.Write(key, entry, false, request.hasTag() ? request.getTag() : null));
            status = table.apply(writes) ? DirectoryOperationStatus.SUCCESS : DirectoryOperationStatus.ERROR_PRECONDITION_FAILED;
        }
        return DirectoryInsertKVResponse.newBuilder().setStatus(status).build();
    }

    private DirectoryGetKVResponse get(InMemoryDirectoryTable table, DirectoryGetKVRequest request) {
        InMemoryDirectoryTable.Entry entry = table.getEntry(request.getSchemaKey());
        if (entry == null) {
            return DirectoryGetKVResponse.newBuilder().setStatus(DirectoryOperationStatus.ERROR_KEY_NOT_FOUND).build();
        }
        return DirectoryGetKVResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS)
                .setEntry(DirectoryRecordsHandler.constructKVEntry(request.getSchemaKey(), entry.value)).setTag(entry.tag).build();
    }

    private DirectoryGetFloorKVResponse getFloor(InMemoryDirectoryTable table, DirectoryGetFloorKVRequest request) {
        Map.Entry<SchemaKey, InMemoryDirectoryTable.Entry> floor = table.floorEntry(request.getKey());
        if (floor == null) {
            return DirectoryGetFloorKVResponse.newBuilder().setStatus(DirectoryOperationStatus.ERROR_KEY_NOT_FOUND).build();
        }
        return DirectoryGetFloorKVResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS)
                .setEntry(DirectoryRecordsHandler.constructKVEntry(floor.getKey(), floor.getValue().value)).build();
    }

    private DirectoryRemoveKVResponse remove(InMemoryDirectoryTable table, DirectoryRemoveKVRequest request) {
        SchemaKey key = request.getSchemaKey();
        InMemoryDirectoryTable.Entry current = table.getEntry(key);
        DirectoryOperationStatus status;
        if (current == null) {
            status = DirectoryOperationStatus.ERROR_KEY_NOT_FOUND;
        } else if (request.hasExpectedValue() && !request.getExpectedValue().equals(current.value)) {
            status = DirectoryOperationStatus.ERROR_PRECONDITION_FAILED;
        } else {
            List<InMemoryDirectoryTable.Write> writes = new ArrayList<>();
            writes.add(new InMemoryDirectoryTable.Write(key, null, true, request.hasTag() ? request.getTag() : current.tag));
            status = table.apply(writes) ? DirectoryOperationStatus.SUCCESS : DirectoryOperationStatus.ERROR_PRECONDITION_FAILED;
        }
        return DirectoryRemoveKVResponse.newBuilder().setStatus(status).build();
    }

    private DirectoryListKVResponse list(InMemoryDirectoryTable table, DirectoryListKVRequest request) {
        Pair<List<Map.Entry<SchemaKey, InMemoryDirectoryTable.Entry>>, SchemaKey> page = table.scan(
                request.hasSchemaListPrefix() ? request.getSchemaListPrefix() : null,
                request.hasSchemaToken() ? request.getSchemaToken() : null, request.getMaxKeys());
        DirectoryListKVResponse.Builder response = DirectoryListKVResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS);
        for (Map.Entry<SchemaKey, InMemoryDirectoryTable.Entry> entry : page.getLeft()) {
            response.addEntries(DirectoryRecordsHandler.constructKVEntry(entry.getKey(), entry.getValue().value));
        }
        if (page.getRight() != null) {
            response.setSchemaToken(page.getRight());
        }
        return response.build();
    }

    private DirectoryBatchExecKVResponse batch(InMemoryDirectoryTable table, DirectoryBatchExecKVRequest request) {
        List<InMemoryDirectoryTable.Write> writes = new ArrayList<>();
        for (DirectoryOperation operation : request.getDirOperationList()) {
            DirectoryKVEntry kv = operation.getEntry();
            boolean remove = operation.getType() == DirectoryOperation.OperationType.REMOVE;
            ByteString value = kv.getValue();
            writes.add(new InMemoryDirectoryTable.Write(kv.getSchemaKey(),
                    remove ? null : new InMemoryDirectoryTable.Entry(null, value, table.newTag()), remove, null));
        }
        DirectoryOperationStatus status = table.apply(writes) ? DirectoryOperationStatus.SUCCESS
                : DirectoryOperationStatus.ERROR_INTERNAL;
        return DirectoryBatchExecKVResponse.newBuilder().setStatus(status).build();
    }
}
