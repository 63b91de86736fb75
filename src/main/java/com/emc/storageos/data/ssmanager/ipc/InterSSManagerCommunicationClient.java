/*
 * Asks the storage managers at other levels to hand blocks over to the calling level, and confirms
 * those handovers, by wrapping protobuf messages in FileOperationsPayloads routed by DirectoryKey.
 * Both public reallocateBlocks overloads go through a private loop over levels 1 and 2. That loop
 * calls a per-level sender that builds an SSTABLE_KEY from the vArray, ssId and target level,
 * waits for the reply and parses a BlockReallocationResponse. The confirmation methods instead
 * look up the directory's ownership record in the shared cache and build an SS_DIRECTORY key from
 * its remainder. All traffic, request ids and the local listen port come from the one
 * routingClientBase, which must be set by @Autowired injection or setRoutingClient before any
 * call.
 */
package com.emc.storageos.data.ssmanager.ipc;

import static com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType.BLOCK_REALLOCATION_CONFIRMATION;
import static com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType.REQUEST_BLOCK_REALLOCATION;
import static com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType.REQUEST_BLOCK_REALLOCATION_CONFIRMATION;
import static com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType.REQUEST_CONFIRM_BLOCK_RANGE;
import static com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType.RESPONSE_FAILURE;
import static com.emc.storageos.data.object.exception.ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL;
import static com.emc.storageos.data.object.exception.ObjectControllerException.Error.ERROR_INTERNAL;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryclient.RoutingClientBase;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecord;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.ownership.impl.OwnershipUtil;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessageHandler;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockConfirmRangeRequest;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockConfirmRangeResponse;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockInfo;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockReallocationConfirmationResponse.Status;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockReallocationRequest;
import com.emc.storageos.data.ssmanager.protoc.BlockReallocationMessages.BlockReallocationResponse;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Client class for Inter SSManager Communication over iSDTM
 * 
 * 
 */
public class InterSSManagerCommunicationClient {

	private static final ViprLogger _log = ViprLoggerFactory
			.getLogger(InterSSManagerCommunicationClient.class);
	
	/**
	 * Builds every DirectoryKey, resolves owner addresses, sends payloads both blocking and
	 * one-way, and supplies request ids and the listen port written into each payload.
	 */
	@Autowired
	private RoutingClientBase routingClientBase;
	
	// Cache for dt information
	@Autowired
	private DirectoryOwnershipRecordMap dtOwnershipCache;

	/**
	 * Replaces the ownership cache that every confirmation method reads to find a directory's
	 * remainder; the reallocation path does not use it.
	 */
	public void setDtOwnershipCache(
			DirectoryOwnershipRecordMap directoryOwnershipRecordMap) {
		this.dtOwnershipCache = directoryOwnershipRecordMap;
	}

	/**
	 * Set the file iSDTM Routing Client Base implementation.
	 * 
	 * @param routingClient
	 *            file iSDTM Routing Client Base implementation
	 */
	public void setRoutingClient(RoutingClientBase routingClient) {
		this.routingClientBase = routingClient;
	}

	/**
	 * Constructs the required messages and passes it to the underlying
	 * iSDTM implementation for transmission.
	 *
	 * @param dt directory table of the SSManager sending the request
	 * @return List<BlockInfo> of blocks from the other SSManager levels (subject to availability)
	 * @throws ObjectControllerException
	 */

	public List<BlockInfo> reallocateBlocks(DirectoryTableInterface dt, long requiredSpaceInBytes , String ssId) throws ObjectControllerException {
		// Critical mode with zero space-to-critical: the search stops only when a single returned
		// block is at least requiredSpaceInBytes, not when smaller blocks add up to it.
		return reallocateBlocks(dt.getLevel(), requiredSpaceInBytes, ssId, true , 0 , dt.getCos());
	}
	
	/*
	 * Sends request for reallocation of blocks to both level B and C managers
	 * Stops sending the requests once enough blocks are received 
	 */

	public List<BlockInfo> reallocateBlocks(DirectoryTableInterface dt, long requiredSpaceInBytes , String ssId , long criticalSpaceLimit) throws ObjectControllerException {
		// Non-critical mode: the search stops once the combined size of all returned blocks
		// reaches requiredSpaceInBytes. criticalSpaceLimit is the starting spaceToCritical value
		// sent to the first level asked.
		return reallocateBlocks(dt.getLevel(), requiredSpaceInBytes, ssId, false , criticalSpaceLimit , dt.getCos());
	}

	private List<BlockInfo> reallocateBlocks(int levelRequestingBlocks, long requiredSpaceInBytes , String ssId , boolean critical , long spaceToCritical, URI vArray) throws ObjectControllerException {
		
		// Accumulates blocks from every level that answered, including extra space beyond the
		// requirement.
		List<BlockInfo> reallocatedBlocks = new ArrayList<BlockInfo>();
		boolean empty = true;
		long acquiredBlocksSize = 0;
		boolean done = false;
		// Only levels 1 and 2 are asked, and the caller's own level is skipped. A level-1 caller
		// asks only level 2, and a caller at any other level asks level 1 first, then level 2.
		for (int toLevel = 1; toLevel <= 2; toLevel++) {
			if (toLevel != levelRequestingBlocks) {
				try {
					// The second level is asked only for what is still missing. Example: required
					// 100 and 60 already acquired gives a request for 40. In critical mode the
					// full 100 is requested again, since only a single block of that size ends
					// the search.
					long spaceToRequest = critical ? requiredSpaceInBytes : (requiredSpaceInBytes - acquiredBlocksSize);
					_log.info("Sending block reallocate request from level {} to {} for SS {} with critical flag as {}, required space {}", 
								levelRequestingBlocks, toLevel , ssId, critical , spaceToRequest);
					// spaceToCritical grows by what was already acquired. Example: a limit of 500
					// with 60 bytes gained from the first level sends 560 to the second level.
					List<BlockInfo> blocks = reallocateBlocks(levelRequestingBlocks , toLevel , 
									spaceToRequest, ssId, critical , spaceToCritical + acquiredBlocksSize , vArray);
					if (blocks != null && blocks.size() > 0) {
						empty = false;
						// Even if the response contains more space than requested, we keep the entire response. No point discarding
						reallocatedBlocks.addAll(blocks);
						// Compute total size of all pieces information in all received BlockInfo messages
						for (BlockInfo block : blocks) {
							// The sum is kept in critical mode too; there it only feeds the final
							// log message, because completion is decided per block.
							acquiredBlocksSize += block.getSize();
							// if critical flag is on, we need to check to verify one of the blocks had the requested space
							if (critical) {
								if (block.getSize() >= requiredSpaceInBytes) {
									done = true;
								}
							} 
						}
						// if critical flag is not on, it is okay, if we get any blocks (accumulated) that add up to requested space
						if (!critical){
							if (acquiredBlocksSize >= requiredSpaceInBytes) { 
								done = true;
							}
						}
					}
					// Leaving here skips the second level once the first one satisfied the
					// request.
					if (done) {
						break;
					}
										
				} catch (Exception e) {
					// Any failure of one level, including a RESPONSE_FAILURE or parse exception
					// from the per-level sender, is logged and the loop moves on. This method
					// therefore returns a possibly empty list instead of throwing.
					_log.error("reallocation exception ", e);
				}
			}
		}
		

		// empty stays true only when no level returned a non-empty block list.
		if (empty) {
			_log.info("Could not get any blocks though reallocation for SS {}", ssId);
		}
		else {
			_log.info("Acquired {} blocks with combined space of {} bytes through reallocation for SS {}", reallocatedBlocks.size() , acquiredBlocksSize , ssId);
		}
		
		// The list may fall short of the requirement or overshoot it; callers must check the block
		// sizes themselves.
		return reallocatedBlocks;
	}

	/**
	 * Sends one reallocation request to a single level and returns its block list, or throws on a
	 * failure reply or an unparsable payload.
	 */
	private List<BlockInfo> reallocateBlocks(int fromLevel , int toLevel,
													long requiredSpaceInBytes , String ssId , boolean critical , long spaceToCritical, URI vArray) throws ObjectControllerException {
		
		
		
		// Construct the directorykey for the given vArray, SS and target level
		DirectoryKey directoryKey = routingClientBase.directoryKeyHandler.buildDirectoryKey(vArray,
				SchemaKeyRecords.SchemaKeyType.SSTABLE_KEY, ssId, toLevel);
		// The protobuf request carries both levels, the ssId, the space to request, the critical
		// flag and spaceToCritical; the payload framing is added in communicate.
		BlockReallocationRequest reallocRequest = 
				BlockReallocationMessageHandler.constructBlockReallocationRequest(fromLevel, toLevel, ssId, requiredSpaceInBytes, critical, spaceToCritical);
		
		final FileOperationsPayload fileOperationsPayloadResponse = communicate(
				directoryKey, reallocRequest.toByteString(),
				REQUEST_BLOCK_REALLOCATION);
		// A RESPONSE_FAILURE command type marks a failed reply, and its failure text is copied
		// into the exception.
		if (fileOperationsPayloadResponse.getCommandType() == RESPONSE_FAILURE) {
			throw new ObjectControllerException(ERROR_INTERNAL, "Block reallocation request to level %d from level %d failed for vArray %s with error message : %s",
					toLevel, fromLevel, vArray , fileOperationsPayloadResponse.getFailure());
		} else {
			try {
				BlockReallocationResponse resp = 
						BlockReallocationResponse.parseFrom(fileOperationsPayloadResponse.getPayload());
				// The block list can be empty; the caller treats an empty or null list as "nothing
				// acquired".
				return resp.getBlockInfoList();
			} catch (InvalidProtocolBufferException pbe) {
				_log.error("invalid response format", pbe);
				throw new ObjectControllerException(ERROR_DIRECTORYTABLE_INTERNAL,
						"invalid response format");
			}
		}
	}
	
	// Send the critical block confirmation message
	public BlockConfirmRangeResponse sendBlockConfirmRangeRequest(DirectoryTableInterface dt, int toLevel, BlockConfirmRangeRequest request )
			throws ObjectControllerException {

		// The directory's ownership record supplies the remainder used as the key component.
		// Without it no SS_DIRECTORY key can be formed, so the else branch throws.
		DirectoryOwnershipRecord dtOwnershipRecord = dtOwnershipCache
		.getDirectoryOwnershipRecord(dt.getDirectoryId());
		
		if (dtOwnershipRecord != null) {
			// Unlike reallocation, which keys by ssId, the confirmation messages are routed by
			// class of service, SS_DIRECTORY type, the owner's remainder and the target level.
			DirectoryKey directoryKey = routingClientBase.directoryKeyHandler
					.buildDirectoryKey(dt.getCos(),
							DirectoryKey.DirectoryType.SS_DIRECTORY.toString(),
							dtOwnershipRecord.getRemainder(), toLevel);

			_log.info("Sending request for confirmation of ranges message from level {} to {} for (SS {} , partition {} , request ID {} )", 
					   dt.getLevel(), toLevel , request.getSsId() , request.getPartitionId() , request.getRequestId());
			// Blocks until the target level answers. The request object is sent as built by the
			// caller, who owns its ssId, partition and request id.
			final FileOperationsPayload fileOperationsPayloadResponse = communicate(
					directoryKey, request.toByteString(),
					REQUEST_CONFIRM_BLOCK_RANGE);			

			if (fileOperationsPayloadResponse.getCommandType() == RESPONSE_FAILURE) {
				throw new ObjectControllerException(
						ERROR_INTERNAL,
						"Block confirm range request %s to level %d from level %d failed for vArray %s partition %s , with message : %s",
						request.getRequestId() , toLevel, dt.getLevel() , dt.getCos() , request.getPartitionId() ,
						fileOperationsPayloadResponse.getFailure());
			} else {
				try {
					// The parsed response is returned as is; interpreting its contents is left to
					// the caller.
					BlockConfirmRangeResponse response = BlockConfirmRangeResponse.parseFrom(fileOperationsPayloadResponse.getPayload());
					return response;
				} catch (InvalidProtocolBufferException pbe) {
					_log.error("invalid response format", pbe);
					throw new ObjectControllerException(
							ERROR_DIRECTORYTABLE_INTERNAL,
							"invalid response format for BlockConfirmRangeResponse");
				}
			}
		} else {
			// A missing ownership record is an error here, whereas sendOneWayConfirmationMessage
			// skips such a group without raising anything.
			throw new ObjectControllerException(ERROR_INTERNAL,
					"Ownership record does not exist for DT %s",
					dt.getDirectoryId());
		}
	}

	// Send the request for confirmation of a Block Re-allocation event
	public Status isBlockReallocated(DirectoryTableInterface dt, int toLevel,
			String ssId, String partitionId, String blockBinId, long offset,
			long size, long freeTime, String reallocRequestId)
			throws ObjectControllerException {

		// Same ownership lookup and key construction as sendBlockConfirmRangeRequest, here
		// targeting the level that is asked to confirm the reallocation.
		DirectoryOwnershipRecord dtOwnershipRecord = dtOwnershipCache
				.getDirectoryOwnershipRecord(dt.getDirectoryId());
		if (dtOwnershipRecord != null) {
			DirectoryKey directoryKey = routingClientBase.directoryKeyHandler
					.buildDirectoryKey(dt.getCos(),
							DirectoryKey.DirectoryType.SS_DIRECTORY.toString(),
							dtOwnershipRecord.getRemainder(), toLevel);

			_log.info("Sending request for confirmation message from level {} to {} for block (SS {} , partition {} , block bin {} , offset {}, size {}, realloc request ID {} )", 
					   dt.getLevel(), toLevel , ssId , partitionId , blockBinId , offset , size , reallocRequestId);
			// The BlockInfo is rebuilt from the separate arguments, with the caller's own level
			// set as its level field alongside the reallocation request id.
			BlockReallocationMessages.BlockReallocationConfirmationRequest confirmRequest = 
					BlockReallocationMessageHandler.constructBlockReallocationConfirmationRequest(
							dt.getLevel(),
							BlockReallocationMessageHandler.constructBlockInfo(ssId, partitionId, blockBinId, offset, size, freeTime, reallocRequestId , dt.getLevel()));
			final FileOperationsPayload fileOperationsPayloadResponse = communicate(
					directoryKey, confirmRequest.toByteString(),
					REQUEST_BLOCK_REALLOCATION_CONFIRMATION);

			if (fileOperationsPayloadResponse.getCommandType() == RESPONSE_FAILURE) {
				throw new ObjectControllerException(
						ERROR_INTERNAL,
						"Block reallocation request to level %d from level %d failed for vArray %s , remainder %d with message : %s",
						toLevel, dt.getLevel() , dt.getCos() , dtOwnershipRecord.getRemainder(),
						fileOperationsPayloadResponse.getFailure());
			} else {
				try {
					BlockReallocationMessages.BlockReallocationConfirmationResponse resp = 
							BlockReallocationMessages.BlockReallocationConfirmationResponse.parseFrom(fileOperationsPayloadResponse.getPayload());
					// Both branches return the parsed status and differ only in their debug
					// message, so callers must compare the result with SUCCESS themselves.
					if (resp.getStatus() == BlockReallocationMessages.BlockReallocationConfirmationResponse.Status.SUCCESS) {
						_log.debug("Yes, the block (SS {} , partition {} , block bin {} , offset {}, size {}, realloc request ID {} ) was successfully reallocated", 
								    ssId , partitionId , blockBinId , offset , size , reallocRequestId);
						return resp.getStatus();
					} else {
						_log.debug("No, the block (SS {} , partition {} , block bin {} , offset {}, size {}, realloc request ID {} ) returned failure response, block not reallocated ", 
							    ssId , partitionId , blockBinId , offset , size , reallocRequestId);
						return resp.getStatus();
					}
				} catch (InvalidProtocolBufferException pbe) {
					// A payload that is not a valid BlockReallocationConfirmationResponse becomes
					// ERROR_DIRECTORYTABLE_INTERNAL, distinct from the ERROR_INTERNAL used for
					// failure replies.
					_log.error("invalid response format", pbe);
					throw new ObjectControllerException(
							ERROR_DIRECTORYTABLE_INTERNAL,
							"invalid response format");
				}
			}
		} else {
			throw new ObjectControllerException(ERROR_INTERNAL,
					"Ownership record does not exist for DT %s",
					dt.getDirectoryId());
		}
	}
	
	// Send the one way confirmation message
	public boolean sendOneWayConfirmationMessage(DirectoryTableInterface dt, List<BlockInfo> blockInfos)
			throws ObjectControllerException {
		try {
			// Groups blocks by the level that gave them up, since each group's confirmation goes
			// back to that level. Example: blocks from levels 1, 2 and 1 produce two messages, one
			// with two blocks to level 1 and one with a single block to level 2.
			Map<Integer, List<BlockInfo>> blocksGroupedByLevel = new HashMap<Integer, List<BlockInfo>>();
			for (BlockInfo blockInfo : blockInfos) {
				if (blocksGroupedByLevel.get(blockInfo.getFromLevel()) == null) {
					blocksGroupedByLevel.put(blockInfo.getFromLevel(), new ArrayList<BlockInfo>());
				}
				blocksGroupedByLevel.get(blockInfo.getFromLevel()).add(blockInfo);
			}
			
			for (Entry<Integer, List<BlockInfo>> entry : blocksGroupedByLevel.entrySet()) {
				int toLevel = entry.getKey();
				List<BlockInfo> blocksInLevel = entry.getValue();
				_log.info("Sending one way confirmation message from level {} to {}", dt.getLevel(), toLevel);
				// The record is looked up again for every group. When it is absent, that group is
				// skipped without a log entry.
				DirectoryOwnershipRecord dtOwnershipRecord = dtOwnershipCache
						.getDirectoryOwnershipRecord(dt.getDirectoryId());
				if (dtOwnershipRecord != null) {
					DirectoryKey directoryKey = routingClientBase.directoryKeyHandler
							.buildDirectoryKey(dt.getCos(), DirectoryKey.DirectoryType.SS_DIRECTORY.toString(),
									dtOwnershipRecord.getRemainder(), toLevel);

					BlockReallocationMessages.ConfirmBlockReallocation confirmationMsg = 
							BlockReallocationMessageHandler.constructOneWayConfirmationMessage(dt.getLevel(), blocksInLevel);

					// Send the request without waiting for response
					String serverIp = null;
					int remotePort = -1;
					try {
						// The owner address is resolved once and split into IP and port because
						// the one-way send takes them separately instead of a DirectoryKey.
						String serverAddress = routingClientBase.obtainDirectoryOwnerAddress(directoryKey);
						serverIp = OwnershipUtil.getOwnerIp(serverAddress);
						remotePort = OwnershipUtil.getOwnerPort(serverAddress);
						routingClientBase.sendWithoutWaitingForResponse(serverIp,
								constructFileOperationsPayload(directoryKey, confirmationMsg.toByteString(), BLOCK_REALLOCATION_CONFIRMATION), remotePort);
					} catch (Exception e) {
						_log.error("sendWithoutWaitingForResponse to server : {} port : {} failed with error {}, ",
								serverIp, remotePort, e);
					}
				}
			}
		} catch (Exception e) {
			// Catches anything thrown while grouping or looping, such as a null list, so the
			// declared exception is never raised from here.
			_log.error("sendOneWayConfirmationMessage() failed ",e);
		}
		// The result is true whatever happened above, so callers cannot tell from it whether any
		// message went out.
		return true;
	}
	
	private FileOperationsPayload communicate(DirectoryKey directoryKey,
			ByteString req, CommandType commandType)
			throws ObjectControllerException {
		
		// Every blocking request goes through this routing call, which takes the target
		// DirectoryKey directly; a failure comes back as a RESPONSE_FAILURE command type.
		return routingClientBase.sendAndWaitForResponseWithRetryAndUpdate(
				directoryKey, constructFileOperationsPayload(directoryKey, req, commandType));
	}
	
	private FileOperationsPayload constructFileOperationsPayload(DirectoryKey directoryKey,
			ByteString req, CommandType commandType) {
		// A fresh request id is generated for each payload, so two sends of the same message carry
		// different ids.
		String requestId = routingClientBase.generateRequestId();
		// Header fields are copied from the DirectoryKey, and the local listen port is included
		// with the raw protobuf bytes.
		FileOperationsPayload request = FileOperationsPayloadsHandler
				.constructFileOperationsPayload(commandType,
						requestId, directoryKey.getCoS().toString(),
						directoryKey.getType().toString(),
						directoryKey.getKeyHash(), directoryKey.getLevel(), req ,
						routingClientBase.getListenPort());
		return request;
	}
	
}
