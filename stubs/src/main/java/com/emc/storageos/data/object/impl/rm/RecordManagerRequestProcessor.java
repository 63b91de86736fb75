// Stand-in for the record manager of this node: answers the commands of RmClient. The ownership
// information of directory tables is kept in the directory table that owns its key (the table-engine
// stand-in); the regions, parser markers, index format versions and recovery points a directory was sent
// are kept in memory (lost on restart), so that a read answers whether they were written. The B+trees,
// progress, sync and bootstrap queries only need the directory to be served here.
package com.emc.storageos.data.object.impl.rm;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.communicator.AbstractRequestProcessor;
import com.emc.storageos.data.object.communicator.impl.RemoteDataNodeCommunicator;
import com.emc.storageos.data.object.communicator.impl.Response;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryService.DirectoryActionsInterface;
import com.emc.storageos.data.object.directoryclient.OwnershipClientHelper;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecord;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.ownership.impl.OwnershipInfoRecords.OwnershipInfoRecord;
import com.emc.storageos.data.object.ownership.impl.OwnershipInfoRecordsHandler;
import com.emc.storageos.data.object.ownership.impl.OwnershipUtil;
import com.emc.storageos.data.object.types.ByteIndexValue;
import com.emc.storageos.data.object.types.DTOwnerIndexKey;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetOwnershipInfoForTypesRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetOwnershipInfoForTypesResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetOwnershipInfoRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.GetOwnershipInfoResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.InsertOwnershipInfoRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.InsertOwnershipInfoResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.RemoveOwnershipInfoRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.RemoveOwnershipInfoResponse;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.RmOperationStatus;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.UpdateOwnershipInfoRequest;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.UpdateOwnershipInfoResponse;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg.ReconfigStatus;
import com.emc.storageos.data.protocol.geo.ReconfigurationMsg.ReplicationGroupReconfigResponse;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;

public class RecordManagerRequestProcessor extends AbstractRequestProcessor {

    @Autowired
    private DirectoryOwnershipRecordMap directoryOwnershipRecordMap;

    @Autowired
    private DirectoryKeyHandler directoryKeyHandler;

    /**
     * What the directories were sent, one entry per record: kind, directory id, and zone or marker key
     * where the request names one.
     */
    private final Set<String> written = ConcurrentHashMap.newKeySet();

    private static String record(String kind, String directoryId, String part) {
        return kind + "/" + directoryId + "/" + part;
    }

    /**
     * Keeps the record; SUCCESS.
     */
    private RmOperationStatus write(FileOperationsPayload operation, String kind, String directoryId, String part)
            throws ObjectControllerException {
        table(operation);
        written.add(record(kind, directoryId, part));
        return RmOperationStatus.SUCCESS;
    }

    /**
     * SUCCESS when the record was written, else ERROR_NOT_FOUND.
     */
    private RmOperationStatus read(FileOperationsPayload operation, String kind, String directoryId, String part)
            throws ObjectControllerException {
        table(operation);
        return written.contains(record(kind, directoryId, part)) ? RmOperationStatus.SUCCESS : RmOperationStatus.ERROR_NOT_FOUND;
    }

    /**
     * SUCCESS once this node serves the directory the request is routed to.
     */
    private RmOperationStatus served(FileOperationsPayload operation) throws ObjectControllerException {
        table(operation);
        return RmOperationStatus.SUCCESS;
    }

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
                case REQUEST_UPDATE_OWNERSHIP_INFO: {
                    UpdateOwnershipInfoRequest request = UpdateOwnershipInfoRequest.parseFrom(operation.getPayload());
                    DirectoryTableInterface table = table(operation);
                    IndexKey key = DTOwnerIndexKey.createDTOwnerKey(request.getDirectoryType(), request.getDirectoryId());
                    UpdateOwnershipInfoResponse.Builder response = UpdateOwnershipInfoResponse.newBuilder()
                            .setStatus(RmOperationStatus.SUCCESS);
                    synchronized (this) {
                        IndexValue stored = table.get(key);
                        if (stored == null) {
                            // a removed record needs no update
                            response.setIsUpdated(true);
                        } else {
                            OwnershipInfoRecord ownershipInfo = OwnershipInfoRecord.parseFrom(stored.serializeToByteString());
                            if (OwnershipClientHelper.ownershipChanged(request.getExpectedOwner(),
                                    request.hasExpectedZkEpoch() ? request.getExpectedZkEpoch() : null, ownershipInfo)) {
                                response.setIsUpdated(false);
                            } else {
                                ownershipInfo = OwnershipInfoRecordsHandler.updateOwnershipInfoRecord(ownershipInfo,
                                        request.hasNewOwner() ? request.getNewOwner() : null,
                                        request.hasZkEpoch() ? request.getZkEpoch() : null,
                                        request.hasVersion() ? request.getVersion() : null,
                                        request.hasCreationCompleted() ? request.getCreationCompleted() : null);
                                table.put(key, new ByteIndexValue(ownershipInfo.toByteString()), null);
                                response.setIsUpdated(true);
                            }
                            response.setOwnershipInfo(ownershipInfo);
                        }
                    }
                    reply = response.build();
                    break;
                }
                case REQUEST_GET_OWNERSHIP_INFO_FOR_TYPES: {
                    // sent to this node by address: the records of the types in the record tables this node serves
                    GetOwnershipInfoForTypesRequest request = GetOwnershipInfoForTypesRequest.parseFrom(operation.getPayload());
                    GetOwnershipInfoForTypesResponse.Builder response = GetOwnershipInfoForTypesResponse.newBuilder()
                            .setStatus(RmOperationStatus.SUCCESS);
                    for (URI directoryId : directoryOwnershipRecordMap.getAllDirectories()) {
                        if (OwnershipUtil.getDirectoryTypeFromDirectoryId(directoryId.toString()) != DirectoryType.PR_DIRECTORY) {
                            continue;
                        }
                        DirectoryOwnershipRecord record = directoryOwnershipRecordMap.getDirectoryOwnershipRecord(directoryId);
                        DirectoryActionsInterface actions = record == null ? null : record.getDirectoryTable();
                        if (actions == null || actions.getDirectoryTable() == null) {
                            continue;
                        }
                        for (String type : request.getTypeList()) {
                            for (IndexValue stored : actions.getDirectoryTable().list(DTOwnerIndexKey.createDTOwnerKey(type, ""), 0)
                                    .entryList.values()) {
                                response.addOwnershipInfo(OwnershipInfoRecord.parseFrom(stored.serializeToByteString()));
                            }
                        }
                    }
                    reply = response.build();
                    break;
                }
                // journal regions and B+trees
                case REQUEST_INSERT_REGION:
                    reply = ClientRmMessages.InsertRegionResponse.newBuilder().setStatus(write(operation, "region",
                            ClientRmMessages.InsertRegionRequest.parseFrom(operation.getPayload()).getDirectoryId(), "")).build();
                    break;
                case REQUEST_INSERT_REMOTE_REGION: {
                    ClientRmMessages.RegionKey region = ClientRmMessages.InsertRemoteRegionRequest.parseFrom(operation.getPayload())
                            .getRegionKey();
                    reply = ClientRmMessages.InsertRemoteRegionResponse.newBuilder().setStatus(write(operation, "region",
                            region.getDtId(), region.getZone())).build();
                    break;
                }
                case REQUEST_UPDATE_REGIONS:
                    // the regions of this zone
                    reply = ClientRmMessages.UpdateRegionsResponse.newBuilder().setStatus(write(operation, "region",
                            ClientRmMessages.UpdateRegionsRequest.parseFrom(operation.getPayload()).getDirectoryId(), "")).build();
                    break;
                case REQUEST_GET_LAST_JOURNAL_REGION: {
                    ClientRmMessages.LastRegionRequest request = ClientRmMessages.LastRegionRequest.parseFrom(operation.getPayload());
                    // a region of the zone, or one this zone inserted
                    RmOperationStatus status = read(operation, "region", request.getDirectoryId(), request.getZone());
                    if (status != RmOperationStatus.SUCCESS) {
                        status = read(operation, "region", request.getDirectoryId(), "");
                    }
                    reply = ClientRmMessages.LastRegionResponse.newBuilder().setStatus(status).build();
                    break;
                }
                case REQUEST_LIST_REGION:
                    ClientRmMessages.ListRegionsRequest.parseFrom(operation.getPayload());
                    reply = ClientRmMessages.ListRegionsResponse.newBuilder().setStatus(served(operation)).build();
                    break;
                case REQUEST_GET_BPLUSTREE:
                    ClientRmMessages.GetBPlusTreeRequest.parseFrom(operation.getPayload());
                    reply = ClientRmMessages.GetBPlusTreeResponse.newBuilder().setStatus(served(operation)).build();
                    break;
                case REQUEST_LIST_BPLUSTREE:
                    ClientRmMessages.ListBPlusTreeRequest.parseFrom(operation.getPayload());
                    reply = ClientRmMessages.ListBPlusTreeResponse.newBuilder().setStatus(served(operation)).build();
                    break;
                case REQUEST_CLEAN_UP_BPLUS_TREES:
                    ClientRmMessages.CleanUpBPlusTreesRequest.parseFrom(operation.getPayload());
                    reply = ClientRmMessages.CleanUpBPlusTreesResponse.newBuilder().setStatus(served(operation)).build();
                    break;
                case REQUEST_DT_SYNC:
                    ClientRmMessages.DTSyncRequest.parseFrom(operation.getPayload());
                    reply = ClientRmMessages.DTSyncResponse.newBuilder().setStatus(served(operation)).build();
                    break;
                case REQUEST_DT_BOOTSTRAP_QUERY:
                    ClientRmMessages.DirectoryQueryBootstrapStatusRequest.parseFrom(operation.getPayload());
                    // one zone: there is no other zone to bootstrap from
                    reply = ClientRmMessages.DirectoryQueryBootstrapStatusResponse.newBuilder().setStatus(served(operation))
                            .setCompleted(true).build();
                    break;
                // parser markers
                case REQUEST_SET_BPLUSTREE_PARSER_MARKER:
                    reply = ClientRmMessages.SetBPlusTreeParserMarkerResponse.newBuilder().setStatus(write(operation,
                            "bplustree-marker", ClientRmMessages.SetBPlusTreeParserMarkerRequest.parseFrom(operation.getPayload())
                                    .getDirectoryId(), "")).build();
                    break;
                case REQUEST_GET_BPLUSTREE_PARSER_MARKER:
                    reply = ClientRmMessages.GetBPlusTreeParserMarkerResponse.newBuilder().setStatus(read(operation,
                            "bplustree-marker", ClientRmMessages.GetBPlusTreeParserMarkerRequest.parseFrom(operation.getPayload())
                                    .getDirectoryId(), "")).build();
                    break;
                case REQUEST_SET_JOURNAL_PARSER_MARKER:
                    reply = ClientRmMessages.SetJournalParserMarkerResponse.newBuilder().setStatus(write(operation,
                            "journal-marker", ClientRmMessages.SetJournalParserMarkerRequest.parseFrom(operation.getPayload())
                                    .getDirectoryId(), "")).build();
                    break;
                case REQUEST_GET_JOURNAL_PARSER_MARKER:
                    reply = ClientRmMessages.GetJournalParserMarkerResponse.newBuilder().setStatus(read(operation,
                            "journal-marker", ClientRmMessages.GetJournalParserMarkerRequest.parseFrom(operation.getPayload())
                                    .getDirectoryId(), "")).build();
                    break;
                case REQUEST_INSERT_REMOTE_BTREE_MARKER: {
                    ClientRmMessages.RemoteBTreeMarkerKey marker = ClientRmMessages.InsertRemoteBTreeMarkerRequest
                            .parseFrom(operation.getPayload()).getKey();
                    reply = ClientRmMessages.InsertRemoteBTreeMarkerResponse.newBuilder().setStatus(write(operation,
                            "remote-btree-marker", marker.getDtId(), marker.getZone())).build();
                    break;
                }
                case REQUEST_INSERT_OBMETERCOLLECTOR_BTREE_MARKER: {
                    ClientRmMessages.OBBTreeMeteringCollectorMarkerKey marker = ClientRmMessages
                            .InsertOBBTreeMeteringCollectorMarkerRequest.parseFrom(operation.getPayload()).getKey();
                    reply = ClientRmMessages.InsertOBBTreeMeteringCollectorMarkerResponse.newBuilder().setStatus(write(operation,
                            "metering-collector-marker", marker.getDtId(), marker.getCollectorId())).build();
                    break;
                }
                case REQUEST_REMOVE_OBMETERCOLLECTOR_BTREE_MARKER: {
                    ClientRmMessages.OBBTreeMeteringCollectorMarkerKey marker = ClientRmMessages
                            .RemoveOBBTreeMeteringCollectorMarkerRequest.parseFrom(operation.getPayload()).getKey();
                    table(operation);
                    reply = ClientRmMessages.RemoveOBBTreeMeteringCollectorMarkerResponse.newBuilder().setStatus(
                            written.remove(record("metering-collector-marker", marker.getDtId(), marker.getCollectorId()))
                                    ? RmOperationStatus.SUCCESS : RmOperationStatus.ERROR_NOT_FOUND).build();
                    break;
                }
                // index format versions
                case REQUEST_SET_INDEX_FORMAT_VERSION:
                    reply = ClientRmMessages.SetIndexFormatVersionResponse.newBuilder().setStatus(write(operation,
                            "format-version", ClientRmMessages.SetIndexFormatVersionRequest.parseFrom(operation.getPayload())
                                    .getDirectoryId(), "")).build();
                    break;
                case REQUEST_GET_INDEX_FORMAT_VERSION:
                    reply = ClientRmMessages.GetIndexFormatVersionResponse.newBuilder().setStatus(read(operation,
                            "format-version", ClientRmMessages.GetIndexFormatVersionRequest.parseFrom(operation.getPayload())
                                    .getDirectoryId(), "")).build();
                    break;
                // index recovery
                case REQUEST_INSERT_RECOVERY_POINT: {
                    ClientRmMessages.InsertRecoveryPointRequest request = ClientRmMessages.InsertRecoveryPointRequest
                            .parseFrom(operation.getPayload());
                    reply = ClientRmMessages.InsertRecoveryPointResponse.newBuilder().setStatus(write(operation,
                            "recovery-point", request.getDirectoryId(), request.getZone())).build();
                    break;
                }
                case REQUEST_GET_INDEX_RECOVERY_TRACKER: {
                    ClientRmMessages.GetIndexRecoveryTrackerRequest request = ClientRmMessages.GetIndexRecoveryTrackerRequest
                            .parseFrom(operation.getPayload());
                    reply = ClientRmMessages.GetIndexRecoveryTrackerResponse.newBuilder().setStatus(read(operation,
                            "recovery-point", request.getDirectoryId(), request.getZone())).build();
                    break;
                }
                case REQUEST_INDEX_RECOVERY_STATE_TRANSITION: {
                    // the recovery of a directory and zone moves on from its recovery point
                    ClientRmMessages.IndexRecoveryStateTransitionRequest request = ClientRmMessages
                            .IndexRecoveryStateTransitionRequest.parseFrom(operation.getPayload());
                    reply = ClientRmMessages.IndexRecoveryStateTransitionResponse.newBuilder().setStatus(read(operation,
                            "recovery-point", request.getDirectoryId(), request.getZone())).build();
                    break;
                }
                case REQUEST_GET_NEXT_CHECKER_MARKER_POSITION:
                    ClientRmMessages.GetNextCheckerMarkerPositionRequest.parseFrom(operation.getPayload());
                    reply = ClientRmMessages.GetNextCheckerMarkerPositionResponse.newBuilder().setStatus(served(operation)).build();
                    break;
                // progress of the record tables, routed by the table's id
                case REQUEST_GET_REFERENCE_COLLECTION_PROGRESS:
                    ClientRmMessages.GetReferenceCollectionProgressRequest.parseFrom(operation.getPayload());
                    reply = ClientRmMessages.GetReferenceCollectionProgressResponse.newBuilder().setStatus(served(operation))
                            .build();
                    break;
                case REQUEST_GET_JOURNAL_CONSUMPTION_PROGRESS:
                    ClientRmMessages.GetJournalConsumptionProgressRequest.parseFrom(operation.getPayload());
                    reply = ClientRmMessages.GetJournalConsumptionProgressResponse.newBuilder().setStatus(served(operation))
                            .build();
                    break;
                case REQUEST_GET_BPLUSTREE_REFERENCE_COLLECTION_PROGRESS:
                    ClientRmMessages.GetBPlusTreeReferenceCollectionProgressRequest.parseFrom(operation.getPayload());
                    reply = ClientRmMessages.GetBPlusTreeReferenceCollectionProgressResponse.newBuilder()
                            .setStatus(served(operation)).build();
                    break;
                // sent to the directory's owner by address
                case REQUEST_REPGROUP_RECONFIG:
                    reply = ReplicationGroupReconfigResponse.newBuilder().setStatus(ReconfigStatus.SUCCESS).build();
                    break;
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
        return replyTo(operation, reply);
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
