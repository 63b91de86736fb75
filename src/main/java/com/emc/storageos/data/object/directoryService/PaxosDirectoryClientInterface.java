/*
 * Declares one call that carries a single paxos step for a schema key. The call takes the command
 * type, the key, its class of service and level, the serialized step payload, a target and a
 * request id, and returns a DirectoryPaxosResponse or throws ObjectControllerException.
 */
package com.emc.storageos.data.object.directoryService;

import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryPaxosResponse;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.google.protobuf.ByteString;

import java.net.URI;

/**
 * Sends a paxos step for a key to the owner of its directory table.
 */
public interface PaxosDirectoryClientInterface {

    DirectoryPaxosResponse paxosRequest(CommandType commandType, SchemaKey key, URI cos, int level, ByteString reqPayload,
            String target, String requestId) throws ObjectControllerException;
}
