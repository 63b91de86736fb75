/*
 * Builds the protobuf values stored in the SS directory table: device records of three kinds,
 * partition and block-bin records, block records with their chunk history, and the task records
 * for allocating, sending and receiving blocks. Every method is static and returns a new immutable
 * message; the only shared code is setNameAndDescription, used by the three device builders. Each
 * device builder fixes the device type itself, so a caller chooses the kind by choosing the
 * method. The receive-task helpers let a caller start a value with one entry, append further
 * entries, and test whether a reallocation request already has an entry.
 */
package com.emc.storageos.data.ssmanager.sstable.records;

import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.BlockBinInfoValue;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.BlockBinState;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.BlockInfoValue;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.BlockState;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.ChunkHistoryInfo;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.DeviceType;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.PartitionInfoValue;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.PartitionState;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.ReceiveBlockTaskInfoValue;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.SSInfoValue;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.SendBlockTaskInfoValue;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.SsState;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.TaskInfoValue;
import com.google.protobuf.ByteString;

import java.util.List;

/**
 * Builds the values stored in the SS directory table. A null argument leaves its field unset
 * (a free block has no chunk id and no state, a new record no notification token).
 */
public final class SSTableRecordHandler {

    /**
     * Private because the class holds only static builders and is never instantiated.
     */
    private SSTableRecordHandler() {
    }

    /**
     * Device record of a commodity device.
     */
    public static SSInfoValue constructSSInfoValue(String name, String description, SsState state,
            long sequenceNumber, long lastUpdated, boolean notificationsRequested,
            ByteString lastNotifiedTokenEntry, ByteString lastNotifiedKeyEntry, long creationTime) {
        // The commodity record is the only device kind that stores a sequence number, the
        // notifications-requested flag and a last-notified key entry; it sets no size, export data
        // or read-only flag.
        SSInfoValue.Builder builder = SSInfoValue.newBuilder()
                .setType(DeviceType.COMMODITY)
                .setState(state)
                .setSequenceNumber(sequenceNumber)
                .setLastUpdated(lastUpdated)
                .setNotificationsRequested(notificationsRequested)
                .setCreationTime(creationTime);
        // Name and description go through the helper shared by all three device builders.
        setNameAndDescription(builder, name, description);
        // The token and key entries are checked separately, so a record can hold either one
        // without the other.
        if (lastNotifiedTokenEntry != null) {
            builder.setLastNotifiedTokenEntry(lastNotifiedTokenEntry);
        }
        if (lastNotifiedKeyEntry != null) {
            builder.setLastNotifiedKeyEntry(lastNotifiedKeyEntry);
        }
        return builder.build();
    }

    /**
     * Device record of a file-system device.
     */
    public static SSInfoValue constructSSInfoValueForFileSystemDevice(String name, String description,
            SsState state, String fileShareId, String exportPoint, String exportUserMapping, String hostName,
            String fileVirtualPool, long size, String storageDeviceType, long lastUpdated,
            ByteString lastNotifiedTokenEntry, boolean readOnly, long creationTime) {
        // File-system records store size and the read-only flag from the caller; no sequence
        // number, notifications flag or key entry is kept for this kind.
        SSInfoValue.Builder builder = SSInfoValue.newBuilder()
                .setType(DeviceType.FILE_SYSTEM)
                .setState(state)
                .setSize(size)
                .setLastUpdated(lastUpdated)
                .setReadOnly(readOnly)
                .setCreationTime(creationTime);
        setNameAndDescription(builder, name, description);
        // Each share, export, host, pool and device-type string is checked on its own, so any
        // subset of them may be present in the stored value.
        if (fileShareId != null) {
            builder.setFileShareId(fileShareId);
        }
        if (exportPoint != null) {
            builder.setExportPoint(exportPoint);
        }
        if (exportUserMapping != null) {
            builder.setExportUserMapping(exportUserMapping);
        }
        if (hostName != null) {
            builder.setHostName(hostName);
        }
        if (fileVirtualPool != null) {
            builder.setFileVirtualPool(fileVirtualPool);
        }
        if (storageDeviceType != null) {
            builder.setStorageDeviceType(storageDeviceType);
        }
        // Only the token entry is kept for this kind; there is no key-entry parameter.
        if (lastNotifiedTokenEntry != null) {
            builder.setLastNotifiedTokenEntry(lastNotifiedTokenEntry);
        }
        return builder.build();
    }

    /**
     * Device record of an NFS-export device.
     */
    public static SSInfoValue constructSSInfoValueForNFSDevice(String name, String description, SsState state,
            String exportPoint, long size, String storageDeviceType, long lastUpdated,
            ByteString lastNotifiedTokenEntry, long creationTime, boolean readOnly) {
        // NFS-export records hold export point, size, device type and read-only, with no share id,
        // user mapping, host or pool. Here creationTime comes before readOnly, the reverse of the
        // file-system builder; the differing types keep a swapped call from compiling.
        SSInfoValue.Builder builder = SSInfoValue.newBuilder()
                .setType(DeviceType.NFS_EXPORT)
                .setState(state)
                .setSize(size)
                .setLastUpdated(lastUpdated)
                .setReadOnly(readOnly)
                .setCreationTime(creationTime);
        setNameAndDescription(builder, name, description);
        if (exportPoint != null) {
            builder.setExportPoint(exportPoint);
        }
        if (storageDeviceType != null) {
            builder.setStorageDeviceType(storageDeviceType);
        }
        if (lastNotifiedTokenEntry != null) {
            builder.setLastNotifiedTokenEntry(lastNotifiedTokenEntry);
        }
        return builder.build();
    }

    public static PartitionInfoValue constructPartitionInfoValue(PartitionState state, long sequenceNumber,
            long lastUpdated, ByteString lastNotifiedTokenEntry, ByteString lastNotifiedKeyEntry) {
        // Partition records keep the same sequence number and last-notified token and key
        // bookkeeping as the commodity device record, without name, type or size.
        PartitionInfoValue.Builder builder = PartitionInfoValue.newBuilder()
                .setState(state)
                .setSequenceNumber(sequenceNumber)
                .setLastUpdated(lastUpdated);
        if (lastNotifiedTokenEntry != null) {
            builder.setLastNotifiedTokenEntry(lastNotifiedTokenEntry);
        }
        if (lastNotifiedKeyEntry != null) {
            builder.setLastNotifiedKeyEntry(lastNotifiedKeyEntry);
        }
        return builder.build();
    }

    /**
     * Block-bin records hold only a state and a sequence number, both set on every call.
     */
    public static BlockBinInfoValue constructBlockBinInfoValue(BlockBinState state, long sequenceNumber) {
        return BlockBinInfoValue.newBuilder().setState(state).setSequenceNumber(sequenceNumber).build();
    }

    /**
     * Free block (chunk id and state null) or busy block.
     */
    public static BlockInfoValue constructBlockInfoValue(String chunkId, long size, BlockState state) {
        // Delegates with a null history, so the block built here never has chunk-history entries.
        return constructBlockInfoValue(chunkId, size, state, null);
    }

    public static BlockInfoValue constructBlockInfoValue(String chunkId, long size, BlockState state,
            List<ChunkHistoryInfo> chunkHistory) {
        // Size is set on every block, free or busy; chunk id, state and history are each checked
        // on their own.
        BlockInfoValue.Builder builder = BlockInfoValue.newBuilder().setSize(size);
        if (chunkId != null) {
            builder.setChunkId(chunkId);
        }
        if (state != null) {
            builder.setState(state);
        }
        if (chunkHistory != null) {
            // History entries are appended in the order of the given list, so that ordering is
            // what readers of the block see.
            builder.addAllChunkHistory(chunkHistory);
        }
        return builder.build();
    }

    public static ChunkHistoryInfo constructChunkHistoryValue(long offset, String chunkId) {
        // Each history entry pairs an offset with a chunk id; with a null id only the offset is
        // stored.
        ChunkHistoryInfo.Builder builder = ChunkHistoryInfo.newBuilder().setOffset(offset);
        if (chunkId != null) {
            builder.setChunkIdValue(chunkId);
        }
        return builder.build();
    }

    /**
     * Allocation task of a block; opaque is what the chunk manager gave with the allocation.
     */
    public static TaskInfoValue constructCreateChunkTaskValue(long timestamp, String chunkId, ByteString opaque) {
        // The timestamp is always set; chunk id and the opaque bytes are each optional and
        // independent.
        TaskInfoValue.Builder builder = TaskInfoValue.newBuilder().setTimestamp(timestamp);
        if (chunkId != null) {
            builder.setChunkId(chunkId);
        }
        if (opaque != null) {
            builder.setOpaque(opaque);
        }
        return builder.build();
    }

    /**
     * Relinquish task of a block sent to another level.
     */
    public static SendBlockTaskInfoValue constructSendBlockTaskValue(long timestamp, int level, long size,
            long freeTime, String reallocRequestId) {
        // Timestamp, level, size and free time are set on every send task; only the reallocation
        // request id is optional.
        SendBlockTaskInfoValue.Builder builder = SendBlockTaskInfoValue.newBuilder()
                .setTimestamp(timestamp)
                .setLevel(level)
                .setSize(size)
                .setFreeTime(freeTime);
        if (reallocRequestId != null) {
            builder.setReallocRequestId(reallocRequestId);
        }
        return builder.build();
    }

    public static ReceiveBlockTaskInfoValue.Entry constructReceiveBlockTaskInfoValueEntry(long timestamp,
            int fromLevel, long size, String reallocRequestId) {
        // Timestamp, source level and size are always set; the request id is the field
        // isInReceiveBlockTaskInfoValue compares when looking up entries.
        ReceiveBlockTaskInfoValue.Entry.Builder builder = ReceiveBlockTaskInfoValue.Entry.newBuilder()
                .setTimestamp(timestamp)
                .setFromLevel(fromLevel)
                .setSize(size);
        if (reallocRequestId != null) {
            builder.setReallocRequestId(reallocRequestId);
        }
        return builder.build();
    }

    public static ReceiveBlockTaskInfoValue constructReceiveBlockTaskInfoValue(ReceiveBlockTaskInfoValue.Entry entry) {
        // Starts a receive-task value holding just this one entry; later entries are appended with
        // addEntryToReceiveBlockTaskInfoValue.
        return ReceiveBlockTaskInfoValue.newBuilder().addEntries(entry).build();
    }

    /**
     * The value with the entry appended after the ones it holds.
     */
    public static ReceiveBlockTaskInfoValue addEntryToReceiveBlockTaskInfoValue(ReceiveBlockTaskInfoValue value,
            ReceiveBlockTaskInfoValue.Entry entry) {
        // Protobuf messages are immutable, so the input value stays as it was and the caller must
        // store the returned copy. Entries are not checked for duplicates: appending an entry
        // whose request id is already present gives two entries, and isInReceiveBlockTaskInfoValue
        // can be asked first.
        return value.toBuilder().addEntries(entry).build();
    }

    /**
     * Whether the value (null: no receive task) holds an entry of this reallocation request.
     */
    public static boolean isInReceiveBlockTaskInfoValue(ReceiveBlockTaskInfoValue value, String reallocRequestId) {
        // A null value means no receive task exists yet, and a null id can match nothing, so
        // either answers false without scanning.
        if (value == null || reallocRequestId == null) {
            return false;
        }
        // Linear scan in entry order that stops at the first matching request id. Example: entries
        // with ids r1 and r2 answer true for r2 after two comparisons, and false for r3 after
        // checking both.
        for (ReceiveBlockTaskInfoValue.Entry entry : value.getEntriesList()) {
            if (reallocRequestId.equals(entry.getReallocRequestId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks name and description independently, so a device record may have either, both or
     * neither.
     */
    private static void setNameAndDescription(SSInfoValue.Builder builder, String name, String description) {
        if (name != null) {
            builder.setName(name);
        }
        if (description != null) {
            builder.setDescription(description);
        }
    }
}
