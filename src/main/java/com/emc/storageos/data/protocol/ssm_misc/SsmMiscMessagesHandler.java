/*
 * Turns the outcome of each storage-server manager device operation into its protobuf reply
 * message. A boolean outcome maps to SUCCESS or FAILURE through one shared helper. Every method is
 * static and stateless and builds one message, so callers may use them in any order. Capacity and
 * hosting-device replies are always marked SUCCESS. The only null-guarded inputs are the device id
 * list of a commodity-create reply and the text of a partition-removal reply; a null for either
 * leaves that field out.
 */
package com.emc.storageos.data.protocol.ssm_misc;

import com.emc.storageos.data.object.hostingdevice.HostingDevice.HostingDeviceInfo;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreateCommodityDeviceResponse;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreateCommodityDeviceResponseFromOwner;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreateFileSystemDeviceResponse;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreateFileSystemDeviceResponseFromOwner;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreateNFSExportDeviceResponse;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreateNFSExportDeviceResponseFromOwner;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreationCompletionMessageAck;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.GetCapacityDetailsResponse;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.HostingDeviceInfoResponse;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.RemovePartitionResponse;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.Status;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.UpdateDeviceInfoResponse;

import java.util.List;

/**
 * Builds the replies of the storage-server manager's device requests.
 */
public final class SsmMiscMessagesHandler {

    /**
     * Private because the class holds only static builders and is never instantiated.
     */
    private SsmMiscMessagesHandler() {
    }

    /**
     * deviceIds: the devices created (null: none).
     */
    public static CreateCommodityDeviceResponse constructCreateCommodityDeviceResponse(boolean success,
            List<String> deviceIds) {
        CreateCommodityDeviceResponse.Builder builder = CreateCommodityDeviceResponse.newBuilder()
                .setStatus(toStatus(success));
        // A null list is skipped rather than passed to addAll, so null and an empty list both
        // produce a reply with no device ids.
        if (deviceIds != null) {
            builder.addAllDeviceIds(deviceIds);
        }
        return builder.build();
    }

    /**
     * The file-system, NFS-export and owner-side create replies below differ only in message type:
     * each carries just the status from toStatus and no other field.
     */
    public static CreateFileSystemDeviceResponse constructCreateFileSystemDeviceResponse(boolean success) {
        return CreateFileSystemDeviceResponse.newBuilder().setStatus(toStatus(success)).build();
    }

    public static CreateNFSExportDeviceResponse constructCreateNFSDeviceResponse(boolean success) {
        return CreateNFSExportDeviceResponse.newBuilder().setStatus(toStatus(success)).build();
    }

    /**
     * The FromOwner variants are the replies SSManagerClient parses after routing a create to a
     * table owner; it returns true only when the parsed status equals SUCCESS.
     */
    public static CreateCommodityDeviceResponseFromOwner constructCreateCommodityDeviceResponseFromOwner(boolean success) {
        return CreateCommodityDeviceResponseFromOwner.newBuilder().setStatus(toStatus(success)).build();
    }

    public static CreateFileSystemDeviceResponseFromOwner constructFileSystemDeviceResponseFromOwner(boolean success) {
        return CreateFileSystemDeviceResponseFromOwner.newBuilder().setStatus(toStatus(success)).build();
    }

    public static CreateNFSExportDeviceResponseFromOwner constructCreateNFSDeviceResponseFromOwner(boolean success) {
        return CreateNFSExportDeviceResponseFromOwner.newBuilder().setStatus(toStatus(success)).build();
    }

    /**
     * Echoes the device id of a creation-completion message;
     * SSManagerClient.sendCreateCompletionMessage counts the ack as positive only when this id
     * equals the one it sent.
     */
    public static CreationCompletionMessageAck constructCreationCompletionMessageAck(String deviceId) {
        return CreationCompletionMessageAck.newBuilder().setDeviceId(deviceId).build();
    }

    /**
     * totalCapacity is free plus used space.
     */
    public static GetCapacityDetailsResponse constructCapacityDetailsResponse(long totalCapacity, long freeCapacity) {
        // Status is fixed to SUCCESS and both numbers pass through unchanged. Example: 100 used
        // and 400 free give totalCapacity 500 and freeCapacity 400.
        return GetCapacityDetailsResponse.newBuilder()
                .setStatus(Status.SUCCESS)
                .setTotalCapacity(totalCapacity)
                .setFreeCapacity(freeCapacity)
                .build();
    }

    public static HostingDeviceInfoResponse constructHostingDeviceInfoResponse(HostingDeviceInfo deviceInfo) {
        // Like the capacity reply, this one cannot carry FAILURE; the device info is attached as
        // given.
        return HostingDeviceInfoResponse.newBuilder().setStatus(Status.SUCCESS).setDeviceInfo(deviceInfo).build();
    }

    public static UpdateDeviceInfoResponse constructUpdateDeviceInfoResponse(boolean success) {
        return UpdateDeviceInfoResponse.newBuilder().setStatus(toStatus(success)).build();
    }

    /**
     * message: why (null: nothing to tell).
     */
    public static RemovePartitionResponse constructRemovePartitionResponse(boolean success, String message) {
        RemovePartitionResponse.Builder builder = RemovePartitionResponse.newBuilder().setStatus(toStatus(success));
        // The message field is set only for non-null text, so a reply built with null has that
        // field unset.
        if (message != null) {
            builder.setMessage(message);
        }
        return builder.build();
    }

    private static Status toStatus(boolean success) {
        // The one mapping from the boolean outcome to the two status values, shared by every reply
        // builder that takes a success flag.
        return success ? Status.SUCCESS : Status.FAILURE;
    }
}
