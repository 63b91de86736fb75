/*
 * Builds and decodes the directory table keys of block tasks of three kinds: allocation,
 * relinquish and receive. A full key encodes the kind byte, then device, partition, block bin and
 * offset, and it keeps the same values in a task record so they can be read back. Prefix keys
 * encode only the kind, or the kind, device and partition, so each is a byte prefix of the full
 * keys it matches and lists them together. decode reverses the full encoding through create, and
 * the device id routes each key.
 */
package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableBlockLevelTaskKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableTaskRecordKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;

/**
 * Keys of the tasks of a storage-server table on one block: allocation, relinquish (the block
 * goes to another level) and receive. Each kind sorts by device, partition, block bin, offset; a
 * prefix holds the kind and the leading fields. The device id routes the key.
 */
public class SSTableTaskKey extends SchemaKeyBase {
    /**
     * The kind, kept beside the encoded bytes for toString.
     */
    private final SSTableTaskRecordKey.Type type;
    /**
     * Decoded fields of the key; prefix keys hold only the fields they encode.
     */
    private final SSTableBlockLevelTaskKey blockLevelTaskKey;

    /**
     * Takes the record and the encoding separately, so each factory must fill both from the same
     * values or routing and toString will disagree with the stored bytes.
     */
    private SSTableTaskKey(SSTableTaskRecordKey.Type type, SSTableBlockLevelTaskKey blockLevelTaskKey, OrderedKeyCodec.Writer encoded) {
        super(SchemaKeyType.SSTABLE_TASK_KEY, encoded.toByteString());
        this.type = type;
        this.blockLevelTaskKey = blockLevelTaskKey;
    }

    /**
     * Writes the fields in the order the keys sort by: kind byte first, then device, partition,
     * block bin and offset.
     */
    private static SSTableTaskKey create(SSTableTaskRecordKey.Type type, String ss, String pd, String bb, long offset) {
        return new SSTableTaskKey(type,
                SSTableBlockLevelTaskKey.newBuilder().setDeviceId(ss).setPartitionId(pd).setBlockBinId(bb).setOffset(offset).build(),
                OrderedKeyCodec.writer().writeByte(type.getNumber()).writeString(ss).writeString(pd).writeString(bb).writeLong(offset));
    }

    public static SSTableTaskKey createBlockAllocationTaskKey(String ss, String pd, String bb, long offset) {
        return create(SSTableTaskRecordKey.Type.BLOCK_ALLOCATION, ss, pd, bb, offset);
    }

    public static SSTableTaskKey createBlockAllocationTaskPrefixKey() {
        return new SSTableTaskKey(SSTableTaskRecordKey.Type.BLOCK_ALLOCATION, SSTableBlockLevelTaskKey.getDefaultInstance(),
                OrderedKeyCodec.writer().writeByte(SSTableTaskRecordKey.Type.BLOCK_ALLOCATION.getNumber()));
    }

    public static SSTableTaskKey createRelinquishBlockTaskKey(String ss, String pd, String bb, long offset) {
        return create(SSTableTaskRecordKey.Type.RELINQUISH_BLOCK, ss, pd, bb, offset);
    }

    public static SSTableTaskKey createRelinquishBlockTaskPrefixKey() {
        return new SSTableTaskKey(SSTableTaskRecordKey.Type.RELINQUISH_BLOCK, SSTableBlockLevelTaskKey.getDefaultInstance(),
                OrderedKeyCodec.writer().writeByte(SSTableTaskRecordKey.Type.RELINQUISH_BLOCK.getNumber()));
    }

    /**
     * For example, device d1 and partition p1 encode the kind byte, d1 and p1, which lead every
     * relinquish key of that partition whatever its block bin and offset.
     */
    public static SSTableTaskKey createRelinquishBlockTaskPrefixKey(String ss, String pd) {
        return new SSTableTaskKey(SSTableTaskRecordKey.Type.RELINQUISH_BLOCK,
                SSTableBlockLevelTaskKey.newBuilder().setDeviceId(ss).setPartitionId(pd).build(),
                OrderedKeyCodec.writer().writeByte(SSTableTaskRecordKey.Type.RELINQUISH_BLOCK.getNumber()).writeString(ss).writeString(pd));
    }

    public static SSTableTaskKey createReceiveBlockTaskKey(String ss, String pd, String bb, long offset) {
        return create(SSTableTaskRecordKey.Type.RECEIVE_BLOCK, ss, pd, bb, offset);
    }

    /**
     * Reads the fields in the order create writes them, then rebuilds the key through create.
     */
    static SSTableTaskKey decode(SchemaKey key) {
        OrderedKeyCodec.Reader reader = OrderedKeyCodec.reader(key.getKey());
        SSTableTaskRecordKey.Type type = SSTableTaskRecordKey.Type.forNumber(reader.readByte());
        // forNumber gives null for a byte that names no kind.
        if (type == null) {
            throw new IllegalArgumentException("unknown storage-server task key kind");
        }
        return create(type, reader.readString(), reader.readString(), reader.readString(), reader.readLong());
    }

    public SSTableBlockLevelTaskKey getSSTableBlockLevelTaskKey() {
        return blockLevelTaskKey;
    }

    @Override
    public String getKVRoutingKey() {
        // All tasks of one device route to the same table; the kind-only prefix keys carry a
        // default record with no device id set.
        return blockLevelTaskKey.getDeviceId();
    }

    @Override
    public String toString() {
        return "SSTableTaskKey " + type + " device_id: " + blockLevelTaskKey.getDeviceId() + " partition_id: "
                + blockLevelTaskKey.getPartitionId() + " block_bin_id: " + blockLevelTaskKey.getBlockBinId() + " offset: "
                + blockLevelTaskKey.getOffset();
    }
}
