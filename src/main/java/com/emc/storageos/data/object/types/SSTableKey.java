/*
 * Builds and parses the keys of storage-server table records. Each factory writes the kind byte
 * and its fields through an OrderedKeyCodec writer for the SchemaKey bytes. The same factory also
 * fills the matching SSTable*EntryKey message that getSSTableRecordKey returns, plus a text used
 * by toString. createSSTableKey reads the kind byte and the fields back and rebuilds the key
 * through the same factories, so the bytes, the message and the text are made by one code path.
 * Listing-prefix factories stop after the leading fields and leave the rest of the message unset.
 */
package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableBlockBinEntryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableBusyBlockEntryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableDeviceEntryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableFreeBlockEntryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTablePartitionEntryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableRecordKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Keys of the storage-server tables: devices, their partitions, block bins, free blocks and busy
 * blocks. Each kind sorts by its fields in this order:
 * - device: device id;
 * - partition: device, partition;
 * - block bin: device, partition, block bin;
 * - free block: device, partition, freed time (blocks without one first), block bin, offset, so
 *   the free blocks of a partition list by the time they were freed;
 * - busy block: device, partition, block bin, offset.
 * A listing prefix holds the leading fields. The device id routes every key.
 */
public class SSTableKey extends SchemaKeyBase {
    private final SSTableRecordKey recordKey;
    private final String deviceId;
    private final String description;

    /**
     * The ordered bytes in encoded, the message in subKey and the text in description are passed
     * separately, so each factory must put the same fields into each for the forms to agree.
     */
    private SSTableKey(SSTableRecordKey.Type type, OrderedKeyCodec.Writer encoded, com.google.protobuf.MessageLite subKey,
            String deviceId, String description) {
        super(SchemaKeyType.SSTABLE_KEY, encoded.toByteString());
        this.recordKey = SSTableRecordKey.newBuilder().setType(type).setSubKey(subKey.toByteString()).build();
        // A null device id, as from the device listing prefix, routes with the empty string.
        this.deviceId = deviceId == null ? "" : deviceId;
        this.description = "SSTableKey schemaKey: type: " + type + description;
    }

    /**
     * The kind number comes first in every key, so each kind lists as one range of the table.
     */
    private static OrderedKeyCodec.Writer writer(SSTableRecordKey.Type type) {
        return OrderedKeyCodec.writer().writeByte(type.getNumber());
    }

    public static SSTableKey createDeviceEntryKey(String ss) {
        return new SSTableKey(SSTableRecordKey.Type.DEVICE, writer(SSTableRecordKey.Type.DEVICE).writeString(ss),
                SSTableDeviceEntryKey.newBuilder().setDeviceId(ss).build(), ss, " device_id: " + ss);
    }

    /**
     * Just the kind byte, a byte prefix of every device key.
     */
    public static SSTableKey createDeviceEntryListingPrefixKey() {
        return new SSTableKey(SSTableRecordKey.Type.DEVICE, writer(SSTableRecordKey.Type.DEVICE),
                SSTableDeviceEntryKey.getDefaultInstance(), null, "");
    }

    public static SSTableKey createPartitionEntryKey(String ss, String pd) {
        return new SSTableKey(SSTableRecordKey.Type.PARTITION, writer(SSTableRecordKey.Type.PARTITION).writeString(ss).writeString(pd),
                SSTablePartitionEntryKey.newBuilder().setDeviceId(ss).setPartitionId(pd).build(), ss,
                " device_id: " + ss + " partition_id: " + pd);
    }

    /**
     * The device id is terminated, so this matches the partitions of this device only, not those
     * of a device whose id extends it.
     */
    public static SSTableKey createPartitionEntryListingKey(String ss) {
        return new SSTableKey(SSTableRecordKey.Type.PARTITION, writer(SSTableRecordKey.Type.PARTITION).writeString(ss),
                SSTablePartitionEntryKey.newBuilder().setDeviceId(ss).build(), ss, " device_id: " + ss);
    }

    public static SSTableKey createBlockBinEntryKey(String ss, String pd, String bb) {
        return new SSTableKey(SSTableRecordKey.Type.BLOCK_BIN,
                writer(SSTableRecordKey.Type.BLOCK_BIN).writeString(ss).writeString(pd).writeString(bb),
                SSTableBlockBinEntryKey.newBuilder().setDeviceId(ss).setPartitionId(pd).setBlockBinId(bb).build(), ss,
                " device_id: " + ss + " partition_id: " + pd + " block_bin_id: " + bb);
    }

    public static SSTableKey createBlockBinEntryListingPrefixKey(String ss, String pd) {
        return new SSTableKey(SSTableRecordKey.Type.BLOCK_BIN, writer(SSTableRecordKey.Type.BLOCK_BIN).writeString(ss).writeString(pd),
                SSTableBlockBinEntryKey.newBuilder().setDeviceId(ss).setPartitionId(pd).build(), ss,
                " device_id: " + ss + " partition_id: " + pd);
    }

    /**
     * A free block without a freed time.
     */
    public static SSTableKey createFreeBlockEntryKey(String ss, String pd, String bb, long offset) {
        // The 0 byte before the block bin marks a block without freed time. Timed blocks carry 1,
        // so in a partition listing every untimed free block comes before every timed one.
        return new SSTableKey(SSTableRecordKey.Type.FREE_BLOCK,
                writer(SSTableRecordKey.Type.FREE_BLOCK).writeString(ss).writeString(pd).writeByte(0).writeString(bb).writeLong(offset),
                SSTableFreeBlockEntryKey.newBuilder().setDeviceId(ss).setPartitionId(pd).setBlockBinId(bb).setOffset(offset).build(),
                ss, " device_id: " + ss + " partition_id: " + pd + " block_bin_id: " + bb + " offset: " + offset);
    }

    public static SSTableKey createFreeBlockEntryKey(String ss, String pd, String bb, long offset, long freedTime) {
        // A free time of -1 is a block that has none: the same key as the form without one.
        if (freedTime == -1) {
            return createFreeBlockEntryKey(ss, pd, bb, offset);
        }
        // The freed time follows the 1 flag as an ordered long, so within a partition a block
        // freed at 100 sorts before one freed at 200, whatever their bins or offsets.
        return new SSTableKey(SSTableRecordKey.Type.FREE_BLOCK,
                writer(SSTableRecordKey.Type.FREE_BLOCK).writeString(ss).writeString(pd).writeByte(1).writeLong(freedTime)
                        .writeString(bb).writeLong(offset),
                SSTableFreeBlockEntryKey.newBuilder().setDeviceId(ss).setPartitionId(pd).setFreedTime(freedTime)
                        .setBlockBinId(bb).setOffset(offset).build(),
                ss, " device_id: " + ss + " partition_id: " + pd + " freed_time: " + freedTime + " block_bin_id: " + bb
                        + " offset: " + offset);
    }

    /**
     * Stops after the partition, before the flag byte, so it covers both the untimed and the timed
     * free blocks of the partition.
     */
    public static SSTableKey createFreeBlockEntryListingPrefixKey(String ss, String pd) {
        return new SSTableKey(SSTableRecordKey.Type.FREE_BLOCK, writer(SSTableRecordKey.Type.FREE_BLOCK).writeString(ss).writeString(pd),
                SSTableFreeBlockEntryKey.newBuilder().setDeviceId(ss).setPartitionId(pd).build(), ss,
                " device_id: " + ss + " partition_id: " + pd);
    }

    /**
     * Busy blocks carry no flag or time, so within a partition they list by block bin, then
     * offset.
     */
    public static SSTableKey createBusyBlockEntryKey(String ss, String pd, String bb, long offset) {
        return new SSTableKey(SSTableRecordKey.Type.BUSY_BLOCK,
                writer(SSTableRecordKey.Type.BUSY_BLOCK).writeString(ss).writeString(pd).writeString(bb).writeLong(offset),
                SSTableBusyBlockEntryKey.newBuilder().setDeviceId(ss).setPartitionId(pd).setBlockBinId(bb).setOffset(offset).build(),
                ss, " device_id: " + ss + " partition_id: " + pd + " block_bin_id: " + bb + " offset: " + offset);
    }

    /**
     * The three busy-block prefixes reach to device, to device and partition, or down to one block
     * bin; each id is terminated, so none spills into a longer id.
     */
    public static SSTableKey createBusyBlockEntryListingPrefixKey(String ss) {
        return new SSTableKey(SSTableRecordKey.Type.BUSY_BLOCK, writer(SSTableRecordKey.Type.BUSY_BLOCK).writeString(ss),
                SSTableBusyBlockEntryKey.newBuilder().setDeviceId(ss).build(), ss, " device_id: " + ss);
    }

    public static SSTableKey createBusyBlockEntryListingPrefixKey(String ss, String pd) {
        return new SSTableKey(SSTableRecordKey.Type.BUSY_BLOCK, writer(SSTableRecordKey.Type.BUSY_BLOCK).writeString(ss).writeString(pd),
                SSTableBusyBlockEntryKey.newBuilder().setDeviceId(ss).setPartitionId(pd).build(), ss,
                " device_id: " + ss + " partition_id: " + pd);
    }

    public static SSTableKey createBusyBlockEntryListingPrefixKey(String ss, String pd, String bb) {
        return new SSTableKey(SSTableRecordKey.Type.BUSY_BLOCK,
                writer(SSTableRecordKey.Type.BUSY_BLOCK).writeString(ss).writeString(pd).writeString(bb),
                SSTableBusyBlockEntryKey.newBuilder().setDeviceId(ss).setPartitionId(pd).setBlockBinId(bb).build(), ss,
                " device_id: " + ss + " partition_id: " + pd + " block_bin_id: " + bb);
    }

    /**
     * The key a schema key holds.
     *
     * @throws InvalidProtocolBufferException when it holds no complete storage-server table key
     */
    public static SSTableKey createSSTableKey(SchemaKey key) throws InvalidProtocolBufferException {
        if (key.getType() != SchemaKeyType.SSTABLE_KEY) {
            throw new InvalidProtocolBufferException("not a storage-server table key: " + key.getType());
        }
        try {
            OrderedKeyCodec.Reader reader = OrderedKeyCodec.reader(key.getKey());
            SSTableRecordKey.Type type = SSTableRecordKey.Type.forNumber(reader.readByte());
            // forNumber gives null for a kind number the enum lacks; that case is reported here
            // instead of reaching the switch.
            if (type == null) {
                throw new InvalidProtocolBufferException("unknown storage-server table key kind");
            }
            switch (type) {
                case DEVICE:
                    return createDeviceEntryKey(reader.readString());
                case PARTITION:
                    return createPartitionEntryKey(reader.readString(), reader.readString());
                case BLOCK_BIN:
                    return createBlockBinEntryKey(reader.readString(), reader.readString(), reader.readString());
                case FREE_BLOCK: {
                    String ss = reader.readString();
                    String pd = reader.readString();
                    // The flag byte chooses the layout: 0 means bin and offset follow at once, and
                    // any other value means a freed time comes first.
                    if (reader.readByte() == 0) {
                        return createFreeBlockEntryKey(ss, pd, reader.readString(), reader.readLong());
                    }
                    long freedTime = reader.readLong();
                    String bb = reader.readString();
                    // The freed time is read into a local first because it precedes the bin in the
                    // bytes but comes last among the factory's parameters.
                    return createFreeBlockEntryKey(ss, pd, bb, reader.readLong(), freedTime);
                }
                default:
                    // BUSY_BLOCK, and any kind not named above, is read as a busy block.
                    return createBusyBlockEntryKey(reader.readString(), reader.readString(), reader.readString(), reader.readLong());
            }
        } catch (IllegalArgumentException e) {
            // The reader signals truncated bytes with IllegalArgumentException, which is rethrown
            // as the checked exception this method declares.
            throw new InvalidProtocolBufferException("incomplete storage-server table key: " + e.getMessage());
        }
    }

    /**
     * The kind of the key and its fields as a serialized SSTable*EntryKey.
     */
    public SSTableRecordKey getSSTableRecordKey() {
        return recordKey;
    }

    @Override
    public String getKVRoutingKey() {
        // Keys that carry a device id route by it, so every record of one device, across all
        // kinds, shares a routing key.
        return deviceId;
    }

    @Override
    public String toString() {
        return description;
    }
}
