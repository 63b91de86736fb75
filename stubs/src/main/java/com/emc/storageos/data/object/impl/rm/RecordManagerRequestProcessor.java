// Stand-in for the record manager of this node, for the ownership information of directory tables:
// each record kept in the directory table that owns its key (the table-engine stand-in).
package com.emc.storageos.data.object.impl.rm;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.communicator.AbstractRequestProcessor;
import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.communicator.impl.RemoteDataNodeCommunicator;
import com.emc.storageos.data.object.communicator.impl.Response;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryService.DirectoryActionsInterface;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.ownership.impl.OwnershipInfoRecords.OwnershipInfoRecord;
import com.emc.storageos.data.object.types.ByteIndexValue;
import com.emc.storageos.data.object.types.DTOwnerIndexKey;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetOwnershipInfoRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetOwnershipInfoResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.InsertOwnershipInfoRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.InsertOwnershipInfoResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.RemoveOwnershipInfoRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.RemoveOwnershipInfoResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.RmOperationStatus;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class RecordManagerRequestProcessor extends AbstractRequestProcessor {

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
                case REQUEST_INSERT_OWNERSHIP_INFO: {
                    InsertOwnershipInfoRequest request = InsertOwnershipInfoRequest.parseFrom(operation.getPayload());
                    DirectoryTableInterface table = table(operation);
                    IndexKey key = DTOwnerIndexKey.createDTOwnerKey(request.getDirectoryType(), request.getDirectoryId());
                    // the first record of a table stays; a later insert gets it back
                    synchronized (this) {
                        IndexValue stored = table.get(key);
                        if (stored == null) {
                            table.put(key, new ByteIndexValue(request.getOwnershipInfo().toByteString()), null);
                        }
                        reply = InsertOwnershipInfoResponse.newBuilder().setStatus(RmOperationStatus.SUCCESS)
                                .setOwnershipInfo(stored == null ? request.getOwnershipInfo()
                                        : OwnershipInfoRecord.parseFrom(stored.serializeToByteString()))
                                .build();
                    }
                    break;
                }
                case REQUEST_REMOVE_OWNERSHIP_INFO: {
                    RemoveOwnershipInfoRequest request = RemoveOwnershipInfoRequest.parseFrom(operation.getPayload());
                    DirectoryTableInterface table = table(operation);
                    IndexKey key = DTOwnerIndexKey.createDTOwnerKey(request.getDirectoryType(), request.getDirectoryId());
                    RmOperationStatus status = RmOperationStatus.ERROR_NOT_FOUND;
                    if (table.get(key) != null) {
                        table.remove(key);
                        status = RmOperationStatus.SUCCESS;
                    }
                    reply = RemoveOwnershipInfoResponse.newBuilder().setStatus(status).build();
                    break;
                }
                case REQUEST_GET_OWNERSHIP_INFO: {
                    GetOwnershipInfoRequest request = GetOwnershipInfoRequest.parseFrom(operation.getPayload());
                    IndexValue stored = table(operation).get(
                            DTOwnerIndexKey.createDTOwnerKey(request.getDirectoryType(), request.getDirectoryId()));
                    GetOwnershipInfoResponse.Builder response = GetOwnershipInfoResponse.newBuilder();
                    if (stored == null) {
                        response.setStatus(RmOperationStatus.ERROR_NOT_FOUND);
                    } else {
                        response.setStatus(RmOperationStatus.SUCCESS)
                                .setOwnershipInfo(OwnershipInfoRecord.parseFrom(stored.serializeToByteString()));
                    }
                    reply = response.build();
                    break;
                }
                default:
                    return null;
            }
        } catch (InvalidProtocolBufferException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_ARGUMENT, e,
                    "invalid %s request %s", operation.getCommandType(), operation.getRequestId());
        } catch (IOException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e,
                    "ownership table failure for request %s", operation.getRequestId());
        }
        return new Response(FileOperationsPayloadsHandler.constructFileOperationsPayload(operation.getCommandType(),
                operation.getRequestId(), operation.getCos(), operation.getType(), operation.getKeyHash(),
                operation.getLevel(), reply.toByteString()), operation.getResponsePort());
    }

    private DirectoryTableInterface table(FileOperationsPayload operation) throws ObjectControllerException {
        DirectoryKey key = directoryKeyHandler.buildDirectoryKey(operation.getCos(), operation.getType(), operation.getKeyHash(),
                operation.getLevel());
        DirectoryActionsInterface actions = directoryOwnershipRecordMap.getDirectoryTableForKey(key);
        DirectoryTableInterface table = actions == null ? null : actions.getDirectoryTable();
        if (table == null) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_NOT_SERVED,
                    "this node does not serve %s", key);
        }
        return table;
    }
}
