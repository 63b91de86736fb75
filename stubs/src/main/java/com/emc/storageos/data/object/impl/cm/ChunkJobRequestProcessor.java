// Stand-in for the chunk manager's jobs between chunk managers (CdomClient's REQUEST_JOB_SUBMIT and
// REQUEST_JOB_DONE): a job is submitted to the owner of its chunk's table and kept until it is reported done;
// jobs are kept in memory (lost on restart).
package com.emc.storageos.data.object.impl.cm;

import com.emc.storageos.data.object.communicator.AbstractRequestProcessor;
import com.emc.storageos.data.object.communicator.impl.RemoteDataNodeCommunicator;
import com.emc.storageos.data.object.communicator.impl.Response;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.emc.storageos.data.protocol.cm_cm.CmCmMessages.CmJobDoneRequest;
import com.emc.storageos.data.protocol.cm_cm.CmCmMessages.CmJobDoneResponse;
import com.emc.storageos.data.protocol.cm_cm.CmCmMessages.CmJobOperationStatus;
import com.emc.storageos.data.protocol.cm_cm.CmCmMessages.CmJobSubmitRequest;
import com.emc.storageos.data.protocol.cm_cm.CmCmMessages.CmJobSubmitResponse;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

public class ChunkJobRequestProcessor extends AbstractRequestProcessor {

    @Autowired
    private DirectoryOwnershipRecordMap directoryOwnershipRecordMap;

    @Autowired
    private DirectoryKeyHandler directoryKeyHandler;

    /**
     * The job submitted for each chunk that is not done yet.
     */
    private final Map<String, CmJobSubmitRequest> jobs = new ConcurrentHashMap<>();

    @Override
    public Response handleRequest(RemoteDataNodeCommunicator communicator, FileOperationsPayload operation, boolean isLocal)
            throws ObjectControllerException {
        MessageLite reply;
        try {
            switch (operation.getCommandType()) {
                case REQUEST_JOB_SUBMIT: {
                    CmJobSubmitRequest request = CmJobSubmitRequest.parseFrom(operation.getPayload());
                    CmJobOperationStatus status = CmJobOperationStatus.ERROR_NOT_OWNER;
                    if (ownsChunk(operation, request.getChunkId())) {
                        jobs.put(request.getChunkId(), request);
                        status = CmJobOperationStatus.SUCCESS;
                    }
                    reply = CmJobSubmitResponse.newBuilder().setStatus(status).build();
                    break;
                }
                case REQUEST_JOB_DONE: {
                    CmJobDoneRequest request = CmJobDoneRequest.parseFrom(operation.getPayload());
                    CmJobOperationStatus status = CmJobOperationStatus.ERROR_NOT_OWNER;
                    if (ownsChunk(operation, request.getChunkId())) {
                        status = jobs.remove(request.getChunkId()) != null ? CmJobOperationStatus.SUCCESS
                                : CmJobOperationStatus.ERROR_INTERNAL;
                    }
                    reply = CmJobDoneResponse.newBuilder().setStatus(status).build();
                    break;
                }
                default:
                    return null;
            }
        } catch (InvalidProtocolBufferException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_ARGUMENT, e,
                    "invalid %s request %s", operation.getCommandType(), operation.getRequestId());
        }
        return replyTo(operation, reply);
    }

    /**
     * Whether this node serves the chunk table that holds the chunk.
     */
    private boolean ownsChunk(FileOperationsPayload operation, String chunkId) throws ObjectControllerException {
        URI directoryId = directoryOwnershipRecordMap.getDirectoryId(directoryKeyHandler.buildDirectoryKey(
                URI.create(operation.getCos()), SchemaKeyType.CHUNK, chunkId, operation.getLevel()));
        return directoryId != null && directoryOwnershipRecordMap.isEffectiveOwnerForDirectory(directoryId);
    }
}
