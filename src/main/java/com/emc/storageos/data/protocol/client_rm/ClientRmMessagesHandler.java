/*
 * Turns plain Java arguments into the protobuf requests and responses that carry directory
 * ownership records to and from the record manager, with one static factory per message. It also
 * maps a record manager status back to an ObjectControllerException.Error. Each factory starts a
 * builder, sets the fields its message always carries, then sets each optional field only when its
 * argument is non-null, because generated protobuf setters throw NullPointerException on null. The
 * class keeps no state and cannot be instantiated.
 */
package com.emc.storageos.data.protocol.client_rm;

import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.emc.storageos.data.object.ownership.impl.OwnershipInfoRecords.OwnershipInfoRecord;
import com.emc.storageos.data.protocol.client_rm.ClientRmMessages.RmOperationStatus;

import java.util.List;

/**
 * Builds the ownership-info requests and responses of the record manager protocol and maps its
 * statuses to controller errors. A null argument leaves its field unset.
 */
public final class ClientRmMessagesHandler {

    private ClientRmMessagesHandler() {
    }

    /**
     * A status maps to the controller error of the same name; any other failure is an internal
     * error.
     */
    public static Error convertToControllerError(RmOperationStatus status) {
        // Scans every controller error and compares names exactly, case included. A status maps
        // only when both enums spell the constant identically, so renaming either side changes the
        // result to ERROR_INTERNAL. A null status throws NullPointerException at status.name().
        for (Error error : Error.values()) {
            if (error.name().equals(status.name())) {
                return error;
            }
        }
        // Reached for any status whose name no controller error carries.
        return Error.ERROR_INTERNAL;
    }

    public static ClientRmMessages.InsertOwnershipInfoRequest constructInsertOwnershipInfoRequest(String directoryId,
            String directoryType, OwnershipInfoRecord ownershipInfo, String rgId) {
        // Directory id, type and ownership record are set unconditionally, so a null for any of
        // them throws NullPointerException from the generated builder; only the replication group
        // id is optional.
        ClientRmMessages.InsertOwnershipInfoRequest.Builder builder = ClientRmMessages.InsertOwnershipInfoRequest.newBuilder()
                .setDirectoryId(directoryId)
                .setDirectoryType(directoryType)
                .setOwnershipInfo(ownershipInfo);
        if (rgId != null) {
            builder.setRgId(rgId);
        }
        return builder.build();
    }

    public static ClientRmMessages.InsertOwnershipInfoResponse constructInsertOwnershipInfoResponse(
            OwnershipInfoRecord ownershipInfo, RmOperationStatus status) {
        // Status is always set; a failed insert can pass a null record, and the response then
        // carries the status alone.
        ClientRmMessages.InsertOwnershipInfoResponse.Builder builder = ClientRmMessages.InsertOwnershipInfoResponse.newBuilder()
                .setStatus(status);
        if (ownershipInfo != null) {
            builder.setOwnershipInfo(ownershipInfo);
        }
        return builder.build();
    }

    public static ClientRmMessages.RemoveOwnershipInfoRequest constructRemoveOwnershipInfoRequest(String directoryId,
            String directoryType) {
        // Both identifiers are required here, as in the get request below; a null for either
        // throws from the builder.
        return ClientRmMessages.RemoveOwnershipInfoRequest.newBuilder()
                .setDirectoryId(directoryId)
                .setDirectoryType(directoryType)
                .build();
    }

    public static ClientRmMessages.RemoveOwnershipInfoResponse constructRemoveOwnershipInfoResponse(RmOperationStatus status) {
        return ClientRmMessages.RemoveOwnershipInfoResponse.newBuilder().setStatus(status).build();
    }

    public static ClientRmMessages.GetOwnershipInfoRequest constructGetOwnershipInfoRequest(String directoryId,
            String directoryType) {
        return ClientRmMessages.GetOwnershipInfoRequest.newBuilder()
                .setDirectoryId(directoryId)
                .setDirectoryType(directoryType)
                .build();
    }

    /**
     * A null record (none stored) gives a response without ownership info.
     */
    public static ClientRmMessages.GetOwnershipInfoResponse constructGetOwnershipInfoResponse(
            OwnershipInfoRecord ownershipInfo, RmOperationStatus status) {
        ClientRmMessages.GetOwnershipInfoResponse.Builder builder = ClientRmMessages.GetOwnershipInfoResponse.newBuilder()
                .setStatus(status);
        if (ownershipInfo != null) {
            builder.setOwnershipInfo(ownershipInfo);
        }
        return builder.build();
    }

    /**
     * addAllType throws NullPointerException on a null list or a null element; an empty list gives
     * a request with no types.
     */
    public static ClientRmMessages.GetOwnershipInfoForTypesRequest constructGetOwnershipInfoForTypesRequest(List<String> types) {
        return ClientRmMessages.GetOwnershipInfoForTypesRequest.newBuilder().addAllType(types).build();
    }

    public static ClientRmMessages.GetOwnershipInfoForTypesResponse constructGetOwnershipInfoForTypesResponse(
            List<OwnershipInfoRecord> ownershipInfos, RmOperationStatus status) {
        // ownershipInfos must be non-null with no null elements; an empty list yields a response
        // holding only the status.
        return ClientRmMessages.GetOwnershipInfoForTypesResponse.newBuilder()
                .setStatus(status)
                .addAllOwnershipInfo(ownershipInfos)
                .build();
    }

    /**
     * Asks to change the owner of the directory only while it is still expectedOwner (and, when
     * given, expectedZkEpoch).
     */
    public static ClientRmMessages.UpdateOwnershipInfoRequest constructUpdateOwnershipInfoRequest(String directoryId,
            String directoryType, String expectedOwner, String expectedZkEpoch, String newOwner, String zkEpoch,
            Integer version, Boolean creationCompleted) {
        // Only the directory id and type are mandatory. version and creationCompleted are Integer
        // and Boolean rather than primitives so that null can leave them out, and every other
        // condition or new value is likewise written only when non-null.
        ClientRmMessages.UpdateOwnershipInfoRequest.Builder builder = ClientRmMessages.UpdateOwnershipInfoRequest.newBuilder()
                .setDirectoryId(directoryId)
                .setDirectoryType(directoryType);
        if (expectedOwner != null) {
            builder.setExpectedOwner(expectedOwner);
        }
        if (expectedZkEpoch != null) {
            builder.setExpectedZkEpoch(expectedZkEpoch);
        }
        if (newOwner != null) {
            builder.setNewOwner(newOwner);
        }
        if (zkEpoch != null) {
            builder.setZkEpoch(zkEpoch);
        }
        if (version != null) {
            builder.setVersion(version);
        }
        if (creationCompleted != null) {
            builder.setCreationCompleted(creationCompleted);
        }
        return builder.build();
    }

    public static ClientRmMessages.UpdateOwnershipInfoResponse constructUpdateOwnershipInfoResponse(
            OwnershipInfoRecord ownershipInfo, RmOperationStatus status, boolean isUpdated) {
        // isUpdated is a primitive and always written, so the response always states whether the
        // update took effect, separately from the status and the optional record.
        ClientRmMessages.UpdateOwnershipInfoResponse.Builder builder = ClientRmMessages.UpdateOwnershipInfoResponse.newBuilder()
                .setStatus(status)
                .setIsUpdated(isUpdated);
        if (ownershipInfo != null) {
            builder.setOwnershipInfo(ownershipInfo);
        }
        return builder.build();
    }
}
