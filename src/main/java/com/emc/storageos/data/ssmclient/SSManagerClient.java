/*
 * Sends storage-server manager requests over the routing client and turns the replies into
 * booleans or device lists. Per-device requests (creates of the three device kinds and
 * creation-completion notices) go through sendToOwner, whose key comes from varray, device id and
 * level, so each reaches the manager owning that device's table at that level. Listing instead
 * walks SS directory tables 0 to the configured count at the entry level. All requests pass
 * through send, which wraps the body in a file-operations payload, waits with retry and throws on
 * a failure reply; unparsable bodies are logged and thrown through invalidReply.
 */
package com.emc.storageos.data.ssmclient;

import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryclient.RoutingClientBase;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.hostingdevice.HostingDevice.HostingDeviceInfo;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipConfigHelper;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreateCommodityDeviceRequest;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.Status;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Client of the storage-server managers: sends device requests to the manager that owns the
 * device's SS directory table of a level (the table of the device id's key), through the
 * routing client.
 */
public class SSManagerClient {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(SSManagerClient.class);

    /**
     * The entry level of the SS directory tables; new devices are created there first.
     */
    private static final int HIGHEST_LEVEL = 2;

    /**
     * Supplies the key handler, request ids, this node's listen port and the send-with-retry call
     * that send relies on.
     */
    @Autowired
    private RoutingClientBase _routingClient;

    /**
     * Gives the number of SS directory tables of a varray, which bounds the listing loop.
     */
    @Autowired
    private DirectoryOwnershipConfigHelper _directoryOwnershipConfigHelper;

    /**
     * Creates each device of the request at the entry level; returns the ids of those created.
     * A device that fails is logged and left out.
     */
    public List<String> createCommodityDevicesThroughOwners(CreateCommodityDeviceRequest request) {
        // Ids are collected in request order and only for devices whose owner answered SUCCESS.
        // Example: entries A, B and C where B's owner replies FAILURE give [A, C].
        List<String> created = new ArrayList<>();
        for (SsmMiscMessages.CommodityDeviceEntry entry : request.getCommodityDeviceEntryList()) {
            try {
                // Every device goes to HIGHEST_LEVEL with the varray shared by the whole request;
                // id, name, description and creation time come from the entry.
                if (createCommodityDeviceThroughOwner(entry.getDeviceId(), entry.getName(), entry.getDescription(),
                        request.getVArray(), HIGHEST_LEVEL, entry.getCreationTime())) {
                    created.add(entry.getDeviceId());
                } else {
                    // A non-SUCCESS status is logged and the device left out, and the loop goes on
                    // with the next entry.
                    _log.error("Owner did not create commodity device {} in varray {}", entry.getDeviceId(), request.getVArray());
                }
            } catch (ObjectControllerException e) {
                // Routing, failure-reply and parse errors are caught per device, so one failing
                // device does not stop the rest; the caller sees it only as an id missing from the
                // result.
                _log.error("Create commodity device {} in varray {} failed", entry.getDeviceId(), request.getVArray(), e);
            }
        }
        return created;
    }

    public boolean createCommodityDeviceThroughOwner(String deviceId, String name, String description, String vArray,
            int level, long creationTime) throws ObjectControllerException {
        SsmMiscMessages.CreateCommodityDeviceRequestToOwner request = SsmMiscMessages.CreateCommodityDeviceRequestToOwner
                .newBuilder()
                .setDeviceId(deviceId)
                .setVArray(vArray)
                .setName(name)
                .setDescription(description)
                .setCreationTime(creationTime)
                .build();
        // Routed by the device id's SS table key at the given level; send throws on a failure
        // reply before the body is parsed here.
        FileOperationsPayload reply = sendToOwner(vArray, deviceId, level,
                CommandType.REQUEST_CREATE_COMMODITY_DEVICE_TO_OWNER, request.toByteString());
        try {
            // Only status SUCCESS counts as created; any other status returns false rather than
            // throwing.
            return SsmMiscMessages.CreateCommodityDeviceResponseFromOwner.parseFrom(reply.getPayload())
                    .getStatus() == Status.SUCCESS;
        } catch (InvalidProtocolBufferException e) {
            // An unparsable body is logged with the reply's command type and request id and thrown
            // as ERROR_DIRECTORYTABLE_INTERNAL; the other parse sites below do the same.
            throw invalidReply(reply, e);
        }
    }

    public boolean createFileSystemDeviceThroughOwner(String deviceId, String vArray, String name, String description,
            String fileVirtualPool, long size, String fileShareId, String exportPoint, String exportUserMapping,
            String storageDeviceType, String hostName, int level, boolean readOnly, long creationTime)
            throws ObjectControllerException {
        SsmMiscMessages.CreateFileSystemDeviceRequestToOwner request = SsmMiscMessages.CreateFileSystemDeviceRequestToOwner
                .newBuilder()
                .setDeviceId(deviceId)
                .setVArray(vArray)
                .setName(name)
                .setDescription(description)
                .setFileVirtualPool(fileVirtualPool)
                .setSize(size)
                .setFileShareId(fileShareId)
                .setExportPoint(exportPoint)
                .setExportUserMapping(exportUserMapping)
                .setStorageDeviceType(storageDeviceType)
                .setHostName(hostName)
                .setReadOnly(readOnly)
                .setCreationTime(creationTime)
                .build();
        // Same flow as the commodity create: every field goes to the owner of the device's table
        // at the given level, and only a SUCCESS status returns true.
        FileOperationsPayload reply = sendToOwner(vArray, deviceId, level,
                CommandType.REQUEST_CREATE_FS_DEVICE_TO_OWNER, request.toByteString());
        try {
            return SsmMiscMessages.CreateFileSystemDeviceResponseFromOwner.parseFrom(reply.getPayload())
                    .getStatus() == Status.SUCCESS;
        } catch (InvalidProtocolBufferException e) {
            throw invalidReply(reply, e);
        }
    }

    public boolean createNFSDeviceThroughOwner(String deviceId, String vArray, String name, String description,
            String exportPoint, int level, long creationTime, boolean readOnly) throws ObjectControllerException {
        SsmMiscMessages.CreateNFSExportDeviceRequestToOwner request = SsmMiscMessages.CreateNFSExportDeviceRequestToOwner
                .newBuilder()
                .setDeviceId(deviceId)
                .setVArray(vArray)
                .setName(name)
                .setDescription(description)
                .setExportPoint(exportPoint)
                .setReadOnly(readOnly)
                .setCreationTime(creationTime)
                .build();
        // Routed the same way; read-only and creation time travel in the request body.
        FileOperationsPayload reply = sendToOwner(vArray, deviceId, level,
                CommandType.REQUEST_CREATE_NFS_EXPORT_DEVICE_TO_OWNER, request.toByteString());
        try {
            return SsmMiscMessages.CreateNFSExportDeviceResponseFromOwner.parseFrom(reply.getPayload())
                    .getStatus() == Status.SUCCESS;
        } catch (InvalidProtocolBufferException e) {
            throw invalidReply(reply, e);
        }
    }

    /**
     * Tells the manager of toLevel that the device is set up at fromLevel; true once it
     * acknowledged.
     */
    public boolean sendCreateCompletionMessage(String deviceId, int fromLevel, int toLevel, String vArray)
            throws ObjectControllerException {
        // The body names fromLevel while routing uses toLevel, so the notice reaches the manager
        // of the toLevel table for the same device id.
        SsmMiscMessages.CreationCompletionMessage message = SsmMiscMessages.CreationCompletionMessage.newBuilder()
                .setDeviceId(deviceId)
                .setLevel(fromLevel)
                .build();
        FileOperationsPayload reply = sendToOwner(vArray, deviceId, toLevel,
                CommandType.REQUEST_DEVICE_CREATE_COMPLETE, message.toByteString());
        try {
            // Positive only when the ack echoes this device id; an ack naming another id returns
            // false.
            return deviceId.equals(SsmMiscMessages.CreationCompletionMessageAck.parseFrom(reply.getPayload()).getDeviceId());
        } catch (InvalidProtocolBufferException e) {
            throw invalidReply(reply, e);
        }
    }

    /**
     * The devices of the varray, from every SS directory table of the entry level.
     *
     * @param onlyReadyToUse only the devices that are up
     * @param failOnIncompleteListing throw when a table cannot be listed, rather than leave its
     *            devices out
     */
    public List<HostingDeviceInfo> listStorageDevicesWithoutConvertingGPBMessage(URI vArray, boolean onlyReadyToUse,
            boolean failOnIncompleteListing) throws ObjectControllerException {
        // Built once and reused for every table; onlyReadyToUse is passed on as the
        // include-only-ready-to-use flag.
        SsmMiscMessages.HostingDevicesListRequest request = SsmMiscMessages.HostingDevicesListRequest.newBuilder()
                .setVArray(vArray.toString())
                .setIncludeOnlyReadyToUseDevices(onlyReadyToUse)
                .build();
        List<HostingDeviceInfo> devices = new ArrayList<>();
        // With zero tables the loop is skipped and an empty list is returned.
        int numTables = _directoryOwnershipConfigHelper.getNumDirectoriesPerCoS(vArray, DirectoryKey.DirectoryType.SS_DIRECTORY);
        for (int number = 0; number < numTables; number++) {
            // Table keys use the table number rather than a device id, all at HIGHEST_LEVEL, so
            // the owner of each table is asked in turn.
            DirectoryKey directoryKey = _routingClient.directoryKeyHandler.buildDirectoryKey(vArray,
                    DirectoryKey.DirectoryType.SS_DIRECTORY, number, HIGHEST_LEVEL);
            try {
                FileOperationsPayload reply = send(directoryKey, CommandType.REQUEST_LIST_HOSTING_DEVICES,
                        request.toByteString());
                // Devices are appended table by table in table-number order.
                devices.addAll(SsmMiscMessages.HostingDevicesListResponse.parseFrom(reply.getPayload()).getDeviceInfoList());
            } catch (ObjectControllerException | InvalidProtocolBufferException e) {
                // With failOnIncompleteListing the first failing table aborts the listing and the
                // devices already gathered are dropped; otherwise the failure is logged and the
                // loop moves on. Example: with three tables where table 1 fails, the result holds
                // the devices of tables 0 and 2, or ERROR_INTERNAL is thrown.
                if (failOnIncompleteListing) {
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e);
                }
                _log.error("Could not list the devices of SS table {} of varray {}", number, vArray, e);
            }
        }
        return devices;
    }

    private FileOperationsPayload sendToOwner(String vArray, String deviceId, int level, CommandType command,
            ByteString message) throws ObjectControllerException {
        // URI.create throws IllegalArgumentException on a malformed varray string; the SSTABLE_KEY
        // built from the device id picks the table, and so the owner, at that level.
        DirectoryKey directoryKey = _routingClient.directoryKeyHandler.buildDirectoryKey(URI.create(vArray),
                SchemaKeyRecords.SchemaKeyType.SSTABLE_KEY, deviceId, level);
        return send(directoryKey, command, message);
    }

    /**
     * The owner's reply; a failure reply is thrown.
     */
    private FileOperationsPayload send(DirectoryKey directoryKey, CommandType command, ByteString message)
            throws ObjectControllerException {
        // Copies the key's CoS, type, hash and level into the payload, adds a new request id from
        // the routing client and this node's listen port, and wraps the protobuf body.
        FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(command,
                _routingClient.generateRequestId(), directoryKey.getCoS().toString(), directoryKey.getType().toString(),
                directoryKey.getKeyHash(), directoryKey.getLevel(), message, _routingClient.getListenPort());
        // Blocks until a reply arrives; retries and routing updates are handled inside the routing
        // client.
        FileOperationsPayload reply = _routingClient.sendAndWaitForResponseWithRetryAndUpdate(
                directoryKey, request);
        // A RESPONSE_FAILURE reply becomes ERROR_INTERNAL naming the command, CoS, level and
        // failure text, so callers parse only replies that are not failures.
        if (reply.getCommandType() == CommandType.RESPONSE_FAILURE) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "%s for %s level %d failed: %s", command, directoryKey.getCoS(), directoryKey.getLevel(),
                    reply.getFailure());
        }
        return reply;
    }

    /**
     * Returns the exception instead of throwing it, so each caller writes throw invalidReply(...)
     * and the compiler sees that its catch block never falls through.
     */
    private static ObjectControllerException invalidReply(FileOperationsPayload reply, Exception e) {
        _log.error("invalid reply {} to request {}", reply.getCommandType(), reply.getRequestId(), e);
        return new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                "invalid response format");
    }
}
