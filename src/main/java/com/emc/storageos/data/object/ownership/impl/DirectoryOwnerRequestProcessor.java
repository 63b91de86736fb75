package com.emc.storageos.data.object.ownership.impl;

import com.emc.storageos.data.object.common.DirectoryScope;
import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.communicator.AbstractRequestProcessor;
import com.emc.storageos.data.object.communicator.impl.RemoteDataNodeCommunicator;
import com.emc.storageos.data.object.communicator.impl.Response;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperationStatus;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.StartDtCreationResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.StartDtDeletionResponse;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.ownership.OwnershipMessage.OwnershipInfoRefreshRequest;
import com.emc.storageos.data.protocol.ownership.OwnershipMessage.OwnershipInfoRefreshResponse;
import com.emc.storageos.data.protocol.ownership.OwnershipMessage.OwnershipOperationStatus;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Serves the ownership commands other nodes send to a table owner: refresh the owner of a table,
 * make the tables of a virtual array (REQUEST_START_DT_CREATION, one type of the service and cos in
 * the envelope) and delete those of a type (REQUEST_START_DT_DELETION).
 */
public class DirectoryOwnerRequestProcessor extends AbstractRequestProcessor {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(DirectoryOwnerRequestProcessor.class);

    @Autowired
    private DirectoryOwner directoryOwner;

    @Autowired
    private DirectoryOwnershipRecordMap directoryOwnershipRecordMap;

    /**
     * The replication groups of a virtual array; a node without a view of them makes no tables kept per group.
     */
    @Autowired(required = false)
    private RepGroupHelper repGroupHelper;

    @Override
    public Response handleRequest(RemoteDataNodeCommunicator communicator, FileOperationsPayload operation, boolean isLocal)
            throws ObjectControllerException {
        MessageLite reply;
        switch (operation.getCommandType()) {
            case REQUEST_REFRESH_OWNERSHIP_INFO:
                try {
                    directoryOwner.updateOwnershipInfoForDirectory(
                            URI.create(OwnershipInfoRefreshRequest.parseFrom(operation.getPayload()).getDirectoryId()));
                } catch (InvalidProtocolBufferException e) {
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_ARGUMENT, e,
                            "invalid ownership refresh request %s", operation.getRequestId());
                }
                reply = OwnershipInfoRefreshResponse.newBuilder().setStatus(OwnershipOperationStatus.SUCCESS).build();
                break;
            case REQUEST_START_DT_CREATION:
                _log.info("creating the {} tables of {}", operation.getType(), operation.getCos());
                createDirectories(URI.create(operation.getCos()), type(operation));
                // the senders send one message per service port, for every table type of the service; this
                // node serves the types it is interested in
                for (DirectoryType other : DirectoryType.values()) {
                    if (directoryOwner.isInterestedDTTypes(other)) {
                        createDirectories(URI.create(operation.getCos()), other);
                    }
                }
                reply = StartDtCreationResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS).build();
                break;
            case REQUEST_START_DT_DELETION:
                _log.info("deleting the {} tables of {}", operation.getType(), operation.getCos());
                directoryOwnershipRecordMap.deleteDirectories(URI.create(operation.getCos()), type(operation));
                reply = StartDtDeletionResponse.newBuilder().setStatus(DirectoryOperationStatus.SUCCESS).build();
                break;
            default:
                return null;
        }
        return replyTo(operation, reply);
    }

    /**
     * Makes the tables of the type of the virtual array: those kept per virtual array and replication group under
     * the virtual cos id of each of its groups, the others under its own id.
     */
    private void createDirectories(URI cos, DirectoryType type) {
        if (OwnershipUtil.getDirectoryScope(type) != DirectoryScope.COS_RG) {
            directoryOwnershipRecordMap.createDirectories(cos, type);
        } else if (repGroupHelper != null) {
            for (URI rg : repGroupHelper.getRepGroupsForCos(cos)) {
                directoryOwnershipRecordMap.createDirectories(RepGroupHelper.createVirtualCosId(cos, rg), type);
            }
        }
    }

    private static DirectoryType type(FileOperationsPayload operation) throws ObjectControllerException {
        DirectoryType type = DirectoryType.getTypeFromString(operation.getType());
        if (type == null) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_ARGUMENT,
                    "unknown directory type %s in request %s", operation.getType(), operation.getRequestId());
        }
        return type;
    }
}
