/*
 * Sends chunk-manager job requests for a chunk and checks their replies. Both calls build a chunk
 * directory key from the virtual pool, chunk id and level, wrap the protobuf request in a
 * FileOperationsPayload, and wait for the reply. Any status other than SUCCESS becomes an
 * ObjectControllerException. A submit goes to an explicit server address, while a done request is
 * routed by the directory key with retry. Spring injects the routing client, and it must be set
 * before either call.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.cm_cm.CmCmMessages;
import com.emc.storageos.data.protocol.cm_cm.CmCmMessages.CmJobDoneResponse;
import com.emc.storageos.data.protocol.cm_cm.CmCmMessages.CmJobSubmitResponse;
import com.emc.storageos.data.protocol.cm_cm.CmCmMessagesHandler;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

public class CdomClient {

	private static final ViprLogger log = ViprLoggerFactory.getLogger(CdomClient.class); 
	@Autowired
	private RoutingClientBase routingClientBase;
	/**
	 * Shared registry, filled once in the static block with every CmCmMessages extension, so
	 * extension fields in submit replies are parsed instead of being left unrecognized.
	 */
	private static ExtensionRegistry jobRegistry = ExtensionRegistry
			.newInstance();
	static {
		CmCmMessages.registerAllExtensions(jobRegistry);
	}

	/**
	 * Sends the job straight to serverIp instead of resolving the owner from the directory key.
	 * The key supplies only the CoS, type and level fields of the payload, and the hash field is
	 * sent as 0. The reply is returned only when its status is SUCCESS.
	 */
	public CmCmMessages.CmJobSubmitResponse submitJob(
			CmCmMessages.CmJobSubmitRequest req, URI vPool,
			int level,String serverIp,long timeoutMills) throws ObjectControllerException {
		String requestId = routingClientBase.generateRequestId();
		DirectoryKey directoryKey = routingClientBase.directoryKeyHandler
				.buildDirectoryKey(vPool, SchemaKeyType.CHUNK,
						req.getChunkId(), level);
		FileOperationsPayload request = FileOperationsPayloadsHandler
				.constructFileOperationsPayload(
						CommandType.REQUEST_JOB_SUBMIT, requestId,
						directoryKey.getCoS().toString(), directoryKey
								.getType().toString(), 0,
						directoryKey.getLevel(), req.toByteArray(),
						routingClientBase.getListenPort());
		log.debug("submit job request {}",request);
		FileOperationsPayload response;
		// A positive timeoutMills bounds the wait; zero or a negative value uses the routing
		// client's call without an explicit timeout.
		if(timeoutMills > 0) {
			response = routingClientBase
				.sendAndWaitForResponse(serverIp,
						DirectoryKey.DirectoryType.CT_DIRECTORY, request, timeoutMills);
		} else {
			response = routingClientBase
					.sendAndWaitForResponse(serverIp,
							DirectoryKey.DirectoryType.CT_DIRECTORY, request);
		}
		CmJobSubmitResponse resp;
		try {
			resp = CmCmMessages.CmJobSubmitResponse.parseFrom(
					response.getPayload(), jobRegistry);
		} catch (InvalidProtocolBufferException pbe) {
			// A malformed reply is logged with its chunk id and becomes
			// ERROR_DIRECTORYTABLE_INTERNAL.
			log.error("invalid response format, chunkId {}",req.getChunkId());
			throw new ObjectControllerException(
					ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
					pbe, "invalid response format");
		}
		// Maps the chunk manager's status to the matching controller error, so callers handle a
		// single exception type.
		if (resp.getStatus() != CmCmMessages.CmJobOperationStatus.SUCCESS) {
			throw new ObjectControllerException(
					CmCmMessagesHandler.convertToControllerError(resp.getStatus()),
					"chunk manager returns error");
		}

		return resp;
	}

	/**
	 * Unlike submitJob, the target is found from the directory key, including its hash, and the
	 * send may retry and refresh routing. The reply is parsed without the extension registry. A
	 * non-SUCCESS status is mapped to a controller error the same way.
	 */
	public CmCmMessages.CmJobDoneResponse doneJob(
			CmCmMessages.CmJobDoneRequest req, URI vPool,
			int level) throws ObjectControllerException {
		String requestId = routingClientBase.generateRequestId();
		DirectoryKey directoryKey = routingClientBase.directoryKeyHandler
				.buildDirectoryKey(vPool, SchemaKeyType.CHUNK,
						req.getChunkId(), level);
		FileOperationsPayload request = FileOperationsPayloadsHandler
				.constructFileOperationsPayload(
						CommandType.REQUEST_JOB_DONE, requestId,
						directoryKey.getCoS().toString(), directoryKey
								.getType().toString(),
						directoryKey.getKeyHash(), directoryKey.getLevel(),
						req.toByteArray(), routingClientBase.getListenPort());
		log.debug("done job request {}",request);
		FileOperationsPayload response = routingClientBase
				.sendAndWaitForResponseWithRetryAndUpdate(
						directoryKey, request);
		CmJobDoneResponse resp;
		try {
			resp = CmCmMessages.CmJobDoneResponse.parseFrom(response
					.getPayload());
		} catch (InvalidProtocolBufferException pbe) {
			log.error("invalid response format, chunkId {}",req.getChunkId());			
			throw new ObjectControllerException(
					ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
					pbe, "invalid response format");
		}
		if (resp.getStatus() != CmCmMessages.CmJobOperationStatus.SUCCESS) {
			throw new ObjectControllerException(
					CmCmMessagesHandler.convertToControllerError(resp.getStatus()),
					"chunk manager returns error");
		}

		return resp;
	}

}
