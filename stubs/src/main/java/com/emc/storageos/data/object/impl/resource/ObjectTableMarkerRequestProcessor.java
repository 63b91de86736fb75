// Stand-in for two queries the blob service answers about the object tables it owns (DirectoryClientBase's
// REQUEST_GET_OB_CC_MARKER and REQUEST_GET_REFERENCED_REPO_FROM_BTREE): the consistency checker's marker of an
// object table and the repository files its B-tree refers to. On this node no consistency checker walks the
// object tables and the object-table stand-in keeps no repository references, so a table this node serves
// answers with no marker and no repositories; a table it does not serve is refused as the engine refuses it.
package com.emc.storageos.data.object.impl.resource;

import com.emc.storageos.data.object.communicator.AbstractRequestProcessor;
import com.emc.storageos.data.object.communicator.impl.RemoteDataNodeCommunicator;
import com.emc.storageos.data.object.communicator.impl.Response;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperationStatus;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.GetObTableCCMarkerRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.GetObTableCCMarkerResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.GetReferencedRepoFromBTreeRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.GetReferencedRepoFromBTreeResponse;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

public class ObjectTableMarkerRequestProcessor extends AbstractRequestProcessor {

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
                case REQUEST_GET_OB_CC_MARKER:
                    GetObTableCCMarkerRequest.parseFrom(operation.getPayload());
                    checkServed(operation);
                    reply = GetObTableCCMarkerResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS).build();
                    break;
                case REQUEST_GET_REFERENCED_REPO_FROM_BTREE:
                    GetReferencedRepoFromBTreeRequest.parseFrom(operation.getPayload());
                    checkServed(operation);
                    reply = GetReferencedRepoFromBTreeResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS).build();
                    break;
                default:
                    return null;
            }
        } catch (InvalidProtocolBufferException e) {
            throw new ObjectControllerException(Error.ERROR_INVALID_ARGUMENT, e, "invalid %s request %s",
                    operation.getCommandType(), operation.getRequestId());
        }
        return replyTo(operation, reply);
    }

    private void checkServed(FileOperationsPayload operation) throws ObjectControllerException {
        URI directoryId = directoryOwnershipRecordMap.getDirectoryId(directoryKeyHandler.buildDirectoryKey(operation.getCos(),
                operation.getType(), operation.getKeyHash(), operation.getLevel()));
        if (directoryId == null || !directoryOwnershipRecordMap.isEffectiveOwnerForDirectory(directoryId)) {
            throw new ObjectControllerException(Error.ERROR_DIRECTORYTABLE_NOT_SERVED, "this node does not serve %s", directoryId);
        }
    }
}
