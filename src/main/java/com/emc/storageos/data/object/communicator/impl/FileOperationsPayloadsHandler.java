/*
 * Assembles the envelopes that carry a command and its serialized message between nodes. One
 * private builder fills the fields every envelope has, and the public overloads add what their
 * case needs: a response port for a request that waits for a reply, the no-retry flag as well, or
 * nothing for a reply. setCallerId takes an envelope that is already built and returns a copy with
 * the caller id added.
 */
package com.emc.storageos.data.object.communicator.impl;

import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.google.protobuf.ByteString;

/**
 * Builds the envelopes of the transport: the command, the request id, the directory table that
 * serves it (cos, type, key hash, level), the command's message and the port the sender listens
 * on for the reply.
 */
public class FileOperationsPayloadsHandler {

    /**
     * Private, so the class is reached only through its static methods.
     */
    private FileOperationsPayloadsHandler() {
    }

    /**
     * The ByteString form; responsePort is set on top of the shared fields so the receiver knows
     * where to send its reply.
     */
    public static FileOperationsPayload constructFileOperationsPayload(CommandType commandType, String requestId, String cos,
            String type, long keyHash, int level, ByteString payload, int responsePort) {
        return builder(commandType, requestId, cos, type, keyHash, level, payload).setResponsePort(responsePort).build();
    }

    public static FileOperationsPayload constructFileOperationsPayload(CommandType commandType, String requestId, String cos,
            String type, long keyHash, int level, byte[] payload, int responsePort) {
        // ByteString.copyFrom copies the array, so changing the array after this call does not
        // change the envelope; a null array fails here rather than becoming an empty payload.
        return constructFileOperationsPayload(commandType, requestId, cos, type, keyHash, level, ByteString.copyFrom(payload),
                responsePort);
    }

    /**
     * Same as the byte[] request form plus the no-retry flag, which only this overload sets; the
     * other overloads leave it unset.
     */
    public static FileOperationsPayload constructFileOperationsPayload(CommandType commandType, String requestId, String cos,
            String type, long keyHash, int level, byte[] payload, int responsePort, boolean noRetryOnFailure) {
        return builder(commandType, requestId, cos, type, keyHash, level, ByteString.copyFrom(payload))
                .setResponsePort(responsePort).setNoRetryOnFailure(noRetryOnFailure).build();
    }

    /**
     * A reply, which goes back on the way its request came.
     */
    public static FileOperationsPayload constructFileOperationsPayload(CommandType commandType, String requestId, String cos,
            String type, long keyHash, int level, ByteString payload) {
        // No response port is set on a reply.
        return builder(commandType, requestId, cos, type, keyHash, level, payload).build();
    }

    public static FileOperationsPayload setCallerId(FileOperationsPayload payload, String callerId) {
        // Protobuf messages are immutable, so the id goes on a copy made through toBuilder; the
        // passed envelope is unchanged and the caller must use the one returned.
        return payload.toBuilder().setCallerId(callerId).build();
    }

    private static FileOperationsPayload.Builder builder(CommandType commandType, String requestId, String cos, String type,
            long keyHash, int level, ByteString payload) {
        // Null cos, type and payload become "" and ByteString.EMPTY because protobuf setters throw
        // on null; requestId has no such guard. The long keyHash is narrowed to its low 32 bits,
        // e.g. 0x100000005L goes out as 5.
        return FileOperationsPayload.newBuilder()
                .setCommandType(commandType)
                .setRequestId(requestId)
                .setCos(cos == null ? "" : cos)
                .setType(type == null ? "" : type)
                .setKeyHash((int) keyHash)
                .setLevel(level)
                .setPayload(payload == null ? ByteString.EMPTY : payload);
    }
}
