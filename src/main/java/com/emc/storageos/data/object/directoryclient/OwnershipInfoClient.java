/*
 * Stores and reads directory ownership records through one of three backends picked by a constant
 * storage mode: requests built by ClientRmMessagesHandler and sent through rmClient, the
 * ownershipZkClient, or OwnershipInfo objects in DbClient. Each public method switches on that
 * mode and converts between OwnershipInfoRecordEx and the backend's record type. A mode a method
 * does not handle ends in an ObjectControllerException. Requests sent through rmClient address the
 * level one above the caller's level. In ZK mode, insert also sends its request through rmClient
 * before writing to the ZK client, while the other ZK paths use only the ZK client. A separate
 * refresh call goes straight to one node through routingClientBase.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.OwnershipInfoClientInterface;
import com.emc.storageos.data.object.ownership.impl.OwnershipInfoRecordEx;
import com.emc.storageos.data.object.ownership.impl.OwnershipInfoRecords.OwnershipInfoRecord;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessagesHandler;
import com.emc.storageos.data.protocol.ownership.OwnershipMessage.OwnershipInfoRefreshResponse;
import com.emc.storageos.data.protocol.ownership.OwnershipMessage.OwnershipOperationStatus;
import com.emc.storageos.db.client.DbClient;
import com.emc.storageos.db.client.model.OwnershipInfo;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The four collaborators below are filled in by Spring field injection, so an instance made with
 * new outside the container has them all null and every backend call fails.
 */
public class OwnershipInfoClient implements OwnershipInfoClientInterface {
    private static final ViprLogger log = ViprLoggerFactory.getLogger(OwnershipInfoClient.class);
    @Autowired
    private RmClient rmClient;

    @Autowired
    private DbClient dbClient;

    @Autowired
    private RoutingClientBase routingClientBase;

    @Autowired
    private OwnershipZkClient ownershipZkClient;

    /**
     * Backends a method can dispatch to; not every method handles all three, and unhandled ones
     * reach that method's default branch.
     */
    public enum StorageMode {
        DB,
        DT,
        ZK;
    }

    /**
     * Being static final, this fixes the backend for the whole process, so each switch below
     * always takes its ZK case.
     */
    private static final StorageMode storageMode = StorageMode.ZK;

    /**
     * Maps the caller's level to the level sent with rmClient requests; for example level 2 is
     * sent as level 3.
     */
    private int getOwnershipStoreLevel (int level) {
        // ownership records are kept one level above the given level
        return (level+1);
    }

    /**
     * Insert has no DB case, so in DB mode it reaches the default branch and throws.
     */
    @Override
    public OwnershipInfoRecordEx insertOwnershipInfo(String rgId, URI directoryId,
                                                     String directoryType, URI vPool, int level, OwnershipInfoRecordEx ownershipInfoEx) throws ObjectControllerException {
        log.debug("insertOwnershipInfo, rg {} dt {}", rgId, directoryId);
        switch (storageMode) {
            case DT: {
                ClientRmMessages.InsertOwnershipInfoRequest request = ClientRmMessagesHandler.constructInsertOwnershipInfoRequest(
                        directoryId.toString(), directoryType,
                        ownershipInfoEx.toOwnershipInfoRecord(),
                        rgId);
                // The returned record is whatever the response carries, or null when the response
                // has none.
                ClientRmMessages.InsertOwnershipInfoResponse response = rmClient.insertOwnershipInfo(request, vPool, getOwnershipStoreLevel(level));
                return response.hasOwnershipInfo() ? new OwnershipInfoRecordEx(response.getOwnershipInfo()) : null;
            }

            case ZK: {
                ClientRmMessages.InsertOwnershipInfoRequest request = ClientRmMessagesHandler.constructInsertOwnershipInfoRequest(
                        directoryId.toString(), directoryType,
                        ownershipInfoEx.toOwnershipInfoRecord(),
                        rgId);
                // The response to this rmClient request is dropped; the caller gets only the
                // record returned by the ZK insert, so both stores are written in this order.
                rmClient.insertOwnershipInfo(request, vPool, getOwnershipStoreLevel(level));
                // The same toOwnershipInfoRecord conversion is done a second time here for the ZK
                // write.
                OwnershipInfoRecord ownershipInfoRecord = ownershipZkClient.insertOwnershipInfo(directoryType, directoryId.toString(), ownershipInfoEx.toOwnershipInfoRecord());
                return new OwnershipInfoRecordEx(ownershipInfoRecord);
            }

            default:
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                        "invalid storage mode %s for operation", storageMode.name());
        }
    }

    /**
     * ownershipInfoEx is read only in DB mode, and vPool and level only in DT mode; the ZK path
     * needs just the type and id.
     */
    @Override
    public void removeOwnershipInfo(URI directoryId,
                                    String directoryType, URI vPool, int level, OwnershipInfoRecordEx ownershipInfoEx) throws ObjectControllerException {
        log.debug("removeOwnershipInfo, dt {}", directoryId);
        switch (storageMode) {
            case DT: {
                ClientRmMessages.RemoveOwnershipInfoRequest request = ClientRmMessagesHandler.constructRemoveOwnershipInfoRequest(
                        directoryId.toString(), directoryType);
                rmClient.removeOwnershipInfo(request, vPool, getOwnershipStoreLevel(level));
                break;
            }

            case ZK: {
                ownershipZkClient.removeOwnershipInfo(directoryType, directoryId.toString());
                break;
            }
            case DB: {
                try {
                    // DB removal works from the converted object rather than directoryId, so
                    // ownershipInfoEx must describe the stored row.
                    dbClient.removeObject(ownershipInfoEx.toOwnershipInfo());
                } catch (Exception e) {
                    // Any DbClient failure is wrapped with the directory id, so callers only have
                    // to catch ObjectControllerException.
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                            e, "removeObject error %s", directoryId.toString());
                }
                break;
            }

            default:
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                        "invalid storage mode %s for operation", storageMode.name());
        }
    }

    /**
     * Every mode returns null when no record exists, never an empty record.
     */
    @Override
    public OwnershipInfoRecordEx getOwnershipInfo(URI directoryId, String directoryType, URI vPool, int level) throws ObjectControllerException {
        log.debug("getOwnershipInfo, dt {}", directoryId);
        switch (storageMode) {
            case DT: {
                ClientRmMessages.GetOwnershipInfoRequest request = ClientRmMessagesHandler.constructGetOwnershipInfoRequest(
                        directoryId.toString(), directoryType);
                ClientRmMessages.GetOwnershipInfoResponse response = rmClient.getOwnershipInfo(request, vPool, getOwnershipStoreLevel(level));
                return response.hasOwnershipInfo() ? new OwnershipInfoRecordEx(response.getOwnershipInfo()) : null;
            }

            case ZK: {
                OwnershipInfoRecord ownershipInfoRecord = ownershipZkClient.getOwnershipInfo(directoryType, directoryId.toString());
                return ownershipInfoRecord == null ? null : new OwnershipInfoRecordEx(ownershipInfoRecord);
            }

            case DB: {
                // In DB mode the directory id is the lookup key, and directoryType, vPool and
                // level are ignored.
                OwnershipInfo ownershipInfo = dbClient.queryObject(OwnershipInfo.class, directoryId);
                return ownershipInfo == null ? null : new OwnershipInfoRecordEx(ownershipInfo);
            }

            default:
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                        "invalid storage mode %s for operation", storageMode.name());
        }
    }

    /**
     * Only DT and ZK are handled; in DB mode the default branch throws before any lookup.
     */
    @Override
    public List<OwnershipInfoRecordEx> getOwnershipInfoForTypes(List<String> types) throws ObjectControllerException {
        log.debug("getOwnershipInfoForTypes");
        List<OwnershipInfoRecord> ownershipInfoRecordList = null;
        switch (storageMode) {
            case DT: {
                ClientRmMessages.GetOwnershipInfoForTypesRequest request = ClientRmMessagesHandler.constructGetOwnershipInfoForTypesRequest(types);
                // This request carries no vPool or level, unlike the single-directory DT calls.
                ClientRmMessages.GetOwnershipInfoForTypesResponse response = rmClient.getOwnershipInfoForTypes(request);
                ownershipInfoRecordList = response.getOwnershipInfoList();
                break;
            }
            case ZK: {
                ownershipInfoRecordList = ownershipZkClient.getOwnershipInfoForTypes(types);
                break;
            }
            default:
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                        "invalid storage mode %s for operation", storageMode.name());
        }
        // Each backend record is wrapped in input order; an empty backend list gives an empty
        // result.
        List<OwnershipInfoRecordEx> ownershipInfoRecordExList = new ArrayList<>();
        for (OwnershipInfoRecord ownershipInfoRecord : ownershipInfoRecordList) {
            ownershipInfoRecordExList.add(new OwnershipInfoRecordEx(ownershipInfoRecord));
        }
        return ownershipInfoRecordExList;
    }

    /**
     * A conditional update: the expected owner and epoch are passed to the backend with the new
     * values, and whether the write happened comes back through isUpdated rather than the return
     * value.
     */
    @Override
    public OwnershipInfoRecordEx updateOwnershipInfo(URI directoryId, String directoryType, URI vPool, int level, String expectedOwner,
                                                     String expectedZkEpoch, String newOwner, String zkEpoch, Integer version,
                                                     Boolean creationCompleted, MutableBoolean isUpdated) throws ObjectControllerException {
        log.debug("updateOwnershipInfo, dt {}, expectedOwner {}, expectedZkEpoch {}, newOwner {}, zkEpoch {}, version {}, creationCompleted {}",
                directoryId, expectedOwner, expectedZkEpoch, newOwner, zkEpoch, version, creationCompleted);

        OwnershipInfoRecordEx resultOwnershipInfo = null;
        switch (storageMode) {
            case DT: {
                ClientRmMessages.UpdateOwnershipInfoRequest request = ClientRmMessagesHandler.constructUpdateOwnershipInfoRequest(
                        directoryId.toString(), directoryType, expectedOwner, expectedZkEpoch, newOwner,
                        zkEpoch, version, creationCompleted);
                ClientRmMessages.UpdateOwnershipInfoResponse response = rmClient.updateOwnershipInfo(request, vPool, getOwnershipStoreLevel(level));
                // The caller's MutableBoolean is overwritten with the backend's flag, so it must
                // not be null.
                isUpdated.setValue(response.getIsUpdated());
                // The record is returned whenever the response carries one, whether or not
                // isUpdated was set to true.
                resultOwnershipInfo = response.hasOwnershipInfo() ? new OwnershipInfoRecordEx(response.getOwnershipInfo()) : null;
                break;
            }
            case ZK: {
                // isUpdated is handed to the ZK client, which is responsible for setting it.
                OwnershipInfoRecord ownershipInfoRecord = ownershipZkClient.updateOwnershipInfo(directoryType, directoryId.toString(),
                        expectedOwner, expectedZkEpoch, newOwner, zkEpoch, version, creationCompleted, isUpdated);
                resultOwnershipInfo = ownershipInfoRecord == null ? null : new OwnershipInfoRecordEx(ownershipInfoRecord);
                break;
            }
            default:
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                        "invalid storage mode %s for operation", storageMode.name());
        }
        // Logs the outcome after either backend so both paths leave the same trace.
        log.debug("updateOwnershipInfo result: isUpdated {}, result ownership info {} ", isUpdated, resultOwnershipInfo);
        return resultOwnershipInfo;
    }

    /**
     * Writes the given record to DbClient and hands back the same object, not a re-read copy.
     */
    @Override
    public OwnershipInfoRecordEx persistOwnershipInfo(URI directoryId,
                                                      String directoryType, URI vPool, int level, OwnershipInfoRecordEx ownershipInfoEx) throws ObjectControllerException {
        // In any mode other than DB, Preconditions.checkArgument throws IllegalArgumentException
        // with this message before anything is written.
        Preconditions.checkArgument(storageMode.equals(StorageMode.DB), "persistOwnershipInfo is only supported for cassandra case");
        try {
            dbClient.persistObject(ownershipInfoEx.toOwnershipInfo());
        } catch ( Exception e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    e, "persistObject error %s", directoryId.toString());
        }
        return ownershipInfoEx;
    }

    /**
     * Same DB-only guard as persistOwnershipInfo.
     */
    @Override
    public List<URI> getDirectoryIdForTypes(List<String> types) throws ObjectControllerException {
        Preconditions.checkArgument(storageMode.equals(StorageMode.DB), "getDirectoryIdForTypes is only supported for cassandra case");
        try {
            // The query is by class, so the result is the id list DbClient returns for
            // OwnershipInfo, with no per-type filtering here.
            return dbClient.queryByType(OwnershipInfo.class);
        } catch ( Exception e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    e, "getDirectoryIdForTypes error");
        }
    }

    /**
     * send refresh ownership info request directly to target node
     * stateless RPC call, no retry
     * @param directoryId D/K/B/T Id
     * @param nodeIp ipaddr of target node
     * @param port port of target node
     * @param type D/K/B/T
     * @throws ObjectControllerException
     */
    @Override
    public void requestRefreshOwnershipInfo(URI directoryId, String nodeIp, int port, String type) throws ObjectControllerException {
        try {
            // One request to the given address, with no retry or rerouting if the node is down.
            FileOperationsPayload response = routingClientBase.sendRefreshOwnershipInfoRequest(directoryId, nodeIp, port);
            // The response payload is parsed as the OwnershipInfoRefreshResponse message.
            OwnershipInfoRefreshResponse refreshResponse = OwnershipInfoRefreshResponse.parseFrom(response.getPayload());
            OwnershipOperationStatus status = refreshResponse.getStatus();

            // Any status other than SUCCESS is turned into an exception carrying that status.
            if (status != OwnershipOperationStatus.SUCCESS) {
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                        String.format("ownership operation status %s", status.toString()));
            }

        } catch (Exception e) {
            // The status exception above is also caught here, so it is logged and rethrown wrapped
            // as the cause of a new ObjectControllerException, like transport and parse errors.
            log.error("ownership info refresh request operation hits error, ", e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e);
        }
    }
}
