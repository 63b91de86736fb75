package com.emc.storageos.data.object.directoryService;

import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryBatchExecKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryInsertKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryKVEntry;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperation;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryOperationStatus;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryRemoveKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.StartDtCreationRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.StartDtDeletionRequest;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.google.protobuf.ByteString;

import java.util.List;

/**
 * Builds the requests of the directory tables and maps their statuses to errors.
 */
public class DirectoryRecordsHandler {

    private DirectoryRecordsHandler() {
    }

    /**
     * The error of a failed directory operation.
     */
    public static ObjectControllerException.Error convertToControllerError(DirectoryOperationStatus status) {
        switch (status) {
            case ERROR_KEY_NOT_FOUND:
                return ObjectControllerException.Error.ERROR_KEY_NOT_FOUND;
            case ERROR_KEY_EXISTS:
                return ObjectControllerException.Error.ERROR_KEY_EXIST;
            case ERROR_OBJECT_NOT_FOUND:
                return ObjectControllerException.Error.ERROR_OBJECT_NOT_FOUND;
            case ERROR_OBJECT_EXPIRED:
                return ObjectControllerException.Error.ERROR_OBJECT_EXPIRED;
            default:
                return ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL;
        }
    }

    public static DirectoryKVEntry constructKVEntry(SchemaKey key, ByteString value) {
        DirectoryKVEntry.Builder entry = DirectoryKVEntry.newBuilder().setSchemaKey(key);
        if (value != null) {
            entry.setValue(value);
        }
        return entry.build();
    }

    public static DirectoryInsertKVRequest constructInsertKVRequest(SchemaKey key, byte[] value, boolean replaceIfExists) {
        return constructInsertKVRequest(key, ByteString.copyFrom(value), replaceIfExists);
    }

    public static DirectoryInsertKVRequest constructInsertKVRequest(SchemaKey key, ByteString value, boolean replaceIfExists) {
        return constructInsertKVRequest(key, value, replaceIfExists, null, null);
    }

    /**
     * @param expectedValue not used by the callers (always null)
     * @param tag the tag the entry must still have for the insert to replace it, or null
     */
    public static DirectoryInsertKVRequest constructInsertKVRequest(SchemaKey key, ByteString value, boolean replaceIfExists,
            ByteString expectedValue, String tag) {
        DirectoryInsertKVRequest.Builder request = DirectoryInsertKVRequest.newBuilder()
                .setEntry(constructKVEntry(key, value))
                .setReplaceIfExists(replaceIfExists);
        if (tag != null) {
            request.setTag(tag);
        }
        return request.build();
    }

    public static DirectoryGetKVRequest constructGetKVRequest(SchemaKey key) {
        return DirectoryGetKVRequest.newBuilder().setSchemaKey(key).build();
    }

    /**
     * A read that another zone may serve from its copy.
     */
    public static DirectoryGetKVRequest constructGetKVRequest(SchemaKey key, String zone) {
        DirectoryGetKVRequest.Builder request = DirectoryGetKVRequest.newBuilder().setSchemaKey(key);
        if (zone != null) {
            request.setZone(zone);
        }
        return request.build();
    }

    public static DirectoryRemoveKVRequest constructRemoveKVRequest(SchemaKey key) {
        return DirectoryRemoveKVRequest.newBuilder().setSchemaKey(key).build();
    }

    /**
     * @param tag the tag the entry must still have to be removed, or null
     */
    public static DirectoryRemoveKVRequest constructRemoveKVRequest(SchemaKey key, String tag) {
        DirectoryRemoveKVRequest.Builder request = DirectoryRemoveKVRequest.newBuilder().setSchemaKey(key);
        if (tag != null) {
            request.setTag(tag);
        }
        return request.build();
    }

    /**
     * @param keypoolId the keypool the entry belongs to, or null
     */
    public static DirectoryRemoveKVRequest constructRemoveKVRequest(SchemaKey key, String tag, String keypoolId) {
        DirectoryRemoveKVRequest.Builder request = constructRemoveKVRequest(key, tag).toBuilder();
        if (keypoolId != null) {
            request.setKeypoolId(keypoolId);
        }
        return request.build();
    }

    /**
     * Every entry under the prefix, in pages of the table's default size.
     */
    public static DirectoryListKVRequest constructListKVRequest(SchemaKey prefix) {
        return constructListKVRequest(prefix, null, 0, null);
    }

    /**
     * Lists the entries under prefix from token on (token included), at most maxKeys of them
     * (0: the table's default).
     */
    public static DirectoryListKVRequest constructListKVRequest(SchemaKey prefix, SchemaKey token, int maxKeys, String delimiter) {
        DirectoryListKVRequest.Builder request = DirectoryListKVRequest.newBuilder().setSchemaListPrefix(prefix).setMaxKeys(maxKeys);
        if (token != null) {
            request.setSchemaToken(token);
        }
        if (delimiter != null) {
            request.setDelimiter(delimiter);
        }
        return request.build();
    }

    /**
     * @param isStaleAllowed whether a listing may be served from a copy that is not up to date
     */
    public static DirectoryListKVRequest constructListKVRequest(SchemaKey prefix, SchemaKey token, int maxKeys, String delimiter,
            boolean isStaleAllowed) {
        return constructListKVRequest(prefix, token, maxKeys, delimiter).toBuilder().setIsStaleAllowed(isStaleAllowed).build();
    }

    public static DirectoryListKVRequest updateListKVRequestMaxKeys(DirectoryListKVRequest request, int maxKeys) {
        return request.toBuilder().setMaxKeys(maxKeys).build();
    }

    /**
     * The operations run at once on the table of the routing key.
     */
    public static DirectoryBatchExecKVRequest constructBatchExecKVRequest(List<DirectoryOperation> operations, SchemaKey routingKey,
            SchemaKey lockKey) {
        DirectoryBatchExecKVRequest.Builder request = DirectoryBatchExecKVRequest.newBuilder()
                .addAllDirOperation(operations)
                .setRoutingKey(routingKey);
        if (lockKey != null) {
            request.setLockKey(lockKey);
        }
        return request.build();
    }

    public static StartDtCreationRequest constructStartDtCreationRequest(String vArray, boolean confirmReceipt) {
        return StartDtCreationRequest.newBuilder().setVArray(vArray).setConfirmReceipt(confirmReceipt).build();
    }

    public static StartDtDeletionRequest constructStartDtDeletionRequest(String vArray, boolean confirmReceipt, int fromEpoch,
            int toEpoch) {
        return StartDtDeletionRequest.newBuilder().setVArray(vArray).setConfirmReceipt(confirmReceipt)
                .setFromEpoch(fromEpoch).setToEpoch(toEpoch).build();
    }
}
