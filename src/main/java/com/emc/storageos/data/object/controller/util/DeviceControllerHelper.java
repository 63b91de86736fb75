/*
 * Keeps one NfsExportDeviceController per device id and makes a missing one from the device's
 * hosting record. To get the record, it builds a directory key for the device in the varray, wraps
 * a HostingDeviceInfoRequest in a REQUEST_HOSTING_DEVICE_INFO envelope addressed to that key's
 * table, and sends it through the injected routing client with retry. The record's export point is
 * then mounted under MOUNT_BASE. Callers see the FileSystemDeviceController type, but every
 * controller made here is an NfsExportDeviceController.
 */
package com.emc.storageos.data.object.controller.util;

import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.controller.impl.FileSystemDeviceController;
import com.emc.storageos.data.object.controller.impl.NfsExportDeviceController;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryclient.RoutingClientBase;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.hostingdevice.HostingDevice.HostingDeviceInfo;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The controllers of the file-system and NFS-export devices, one per device, made on first use
 * from the device's record, which the storage-server manager of the entry level gives.
 */
public class DeviceControllerHelper {
    /**
     * The mount base given to every controller this helper makes.
     */
    private static final String MOUNT_BASE = "/object/rmt";
    /**
     * The directory level of the table that holds device records; it goes into the key and from
     * there into the envelope.
     */
    private static final int DEVICE_RECORD_LEVEL = 2;

    /**
     * Set by Spring field injection, so lookups work only on an instance Spring has wired.
     */
    @Autowired
    private RoutingClientBase _routingClient;

    /**
     * Keyed by device id alone, so a cached controller is returned whatever vArray a later call
     * passes.
     */
    private final ConcurrentMap<URI, NfsExportDeviceController> _controllers = new ConcurrentHashMap<>();

    public FileSystemDeviceController findControllerForHostingDevice(URI deviceId, URI vArray)
            throws ObjectControllerException, IOException {
        // Uses the cached controller when there is one.
        return findControllerForHostingDevice(deviceId, vArray, false);
    }

    /**
     * @param reload make the controller again from the device's current record
     */
    public FileSystemDeviceController findControllerForHostingDevice(URI deviceId, URI vArray, boolean reload)
            throws ObjectControllerException, IOException {
        // With reload the cache is skipped and the new controller replaces the entry; without
        // reload a hit returns with no remote call.
        NfsExportDeviceController controller = reload ? null : _controllers.get(deviceId);
        if (controller == null) {
            HostingDeviceInfo device = getDeviceInfo(deviceId, vArray);
            // The constructor mounts the export, so a mount IOException propagates and the map
            // stays as it was.
            controller = new NfsExportDeviceController(deviceId, device.getExportPoint(), MOUNT_BASE);
            _controllers.put(deviceId, controller);
        }
        return controller;
    }

    private HostingDeviceInfo getDeviceInfo(URI deviceId, URI vArray) throws ObjectControllerException {
        // The device id's string is the key name of an SSTABLE_KEY at the device-record level of
        // the varray.
        DirectoryKey directoryKey = _routingClient.directoryKeyHandler.buildDirectoryKey(vArray,
                SchemaKeyRecords.SchemaKeyType.SSTABLE_KEY, deviceId.toString(), DEVICE_RECORD_LEVEL);
        SsmMiscMessages.HostingDeviceInfoRequest request = SsmMiscMessages.HostingDeviceInfoRequest.newBuilder()
                .setDeviceId(deviceId.toString())
                .build();
        // Type, key hash and level come from the directory key, so the envelope reaches the table
        // that holds the record; the listen port lets the reply come back here.
        FileOperationsPayload reply = _routingClient.sendAndWaitForResponseWithRetryAndUpdate(
                directoryKey,
                FileOperationsPayloadsHandler.constructFileOperationsPayload(CommandType.REQUEST_HOSTING_DEVICE_INFO,
                        _routingClient.generateRequestId(), vArray.toString(), directoryKey.getType().toString(),
                        directoryKey.getKeyHash(), directoryKey.getLevel(), request.toByteString(),
                        _routingClient.getListenPort()));
        // Any reply command other than RESPONSE_HOSTING_DEVICE_INFO becomes ERROR_INTERNAL, with
        // the reply's command and failure text in the message.
        if (reply.getCommandType() != CommandType.RESPONSE_HOSTING_DEVICE_INFO) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "no record of device %s in varray %s: %s %s", deviceId, vArray, reply.getCommandType(),
                    reply.getFailure());
        }
        try {
            // The payload of a matching reply is parsed as HostingDeviceInfoResponse; bytes that
            // do not parse become ERROR_DIRECTORYTABLE_INTERNAL.
            return SsmMiscMessages.HostingDeviceInfoResponse.parseFrom(reply.getPayload()).getDeviceInfo();
        } catch (InvalidProtocolBufferException e) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL, e,
                    "invalid response format");
        }
    }
}
