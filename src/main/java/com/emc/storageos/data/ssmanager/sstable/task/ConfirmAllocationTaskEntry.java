/*
 * Decodes one stored confirm-allocation task into public fields. Device, partition, bin and offset
 * come from the task key; timestamp, chunk id and optional opaque bytes come from the value,
 * parsed as a TaskInfoValue. A null key or value makes the entry not executable, while any
 * decoding failure marks it invalid instead. ConfirmAllocationTaskRetriever creates these entries
 * through its factory.
 */
package com.emc.storageos.data.ssmanager.sstable.task;

import com.emc.storageos.data.object.task.TaskEntryInterface;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.SSTableTaskKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.google.protobuf.ByteString;

/**
 * Stores a confirm allocation task entry.
 */
public class ConfirmAllocationTaskEntry implements TaskEntryInterface {
    
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(ConfirmAllocationTaskEntry.class);
    
    private IndexKey _taskEntryKey;
    private IndexValue _taskEntryValue;
    /**
     * False only when the key or value is null; in that case invalid stays false and the fields
     * keep their defaults.
     */
    private boolean _isExecutable = true;
    public String ssId;
    public String partitionId;
    public String blockBinId;
    public long offset;
    public String chunkId;
    /**
     * Null when the record carries no opaque field, so callers can tell an absent field from empty
     * bytes.
     */
    public ByteString opaque;
    
    public long timestamp;
    /**
     * Set when decoding throws, including when the key is not an SSTableTaskKey; fields read
     * before the failure keep their values.
     */
    public boolean invalid = false;

    public ConfirmAllocationTaskEntry(IndexKey taskEntryKey, IndexValue taskEntryValue) {
        this._taskEntryKey = taskEntryKey;
        this._taskEntryValue = taskEntryValue;

        if (taskEntryKey != null && taskEntryValue != null) {
            try {
                SSTableTaskKey ssTableTaskKey = (SSTableTaskKey) taskEntryKey;
                SchemaKeyRecords.SSTableBlockLevelTaskKey blockLevelTaskKey = ssTableTaskKey.getSSTableBlockLevelTaskKey();
                ssId = blockLevelTaskKey.getDeviceId();
                partitionId = blockLevelTaskKey.getPartitionId();
                blockBinId = blockLevelTaskKey.getBlockBinId();
                offset = blockLevelTaskKey.getOffset();
                // The stored value is serialized back to bytes and reparsed as the task record.
                SSTableRecord.TaskInfoValue taskInfoValue = SSTableRecord.TaskInfoValue.parseFrom(_taskEntryValue.serializeToByteString());
                timestamp = taskInfoValue.getTimestamp();
                chunkId = taskInfoValue.getChunkId();
                opaque = taskInfoValue.hasOpaque() ? taskInfoValue.getOpaque() : null;
            } catch (Exception e) {
                _log.error("Invalid confirm allocation task error", e);
                invalid = true;
            }
        } else {
            _log.info("Either taskEntryKey or taskEntryValue is null");
            _isExecutable = false;
        }
    }
    
    public boolean isExecutable() {
        return _isExecutable;
    }    

    @Override
    public IndexKey getIndexKey() {
        return _taskEntryKey;
    }

    public IndexValue getIndexValue() {
        return _taskEntryValue;
    }

    @Override
    public SchemaKeyRecords.SchemaKeyType getKeyType() {
        return SchemaKeyRecords.SchemaKeyType.SSTABLE_TASK_KEY;
    }
}
