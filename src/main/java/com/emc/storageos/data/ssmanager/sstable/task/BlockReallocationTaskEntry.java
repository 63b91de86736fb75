/*
 * Decodes one stored block-reallocation task into public fields. Device, partition, bin and offset
 * come from the task key; timestamp, free time, target level, size and request id come from the
 * value, parsed as a SendBlockTaskInfoValue. A missing key or value marks the entry not
 * executable, and a decoding failure marks it invalid. BlockReallocationTaskScanner reads these
 * flags and fields to decide whether to delete, skip or confirm the task.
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

public class BlockReallocationTaskEntry implements TaskEntryInterface {

    private static final ViprLogger _log = ViprLoggerFactory.getLogger(BlockReallocationTaskEntry.class);
    
    private IndexKey _taskEntryKey;
    private IndexValue _taskEntryValue;
    /**
     * False only when the key or value was null; such an entry keeps default field values and is
     * never marked invalid.
     */
    private boolean _isExecutable = true;
    public String ssId;
    public String partitionId;
    public String blockBinId;
    public long offset;
    public int toLevel;
    public long size;
    public String reallocRequestId;
    public long timestamp;
    public long freeTime;
    /**
     * Set when decoding throws; fields decoded before the failure keep their values.
     */
    public boolean invalid = false;
    
    public BlockReallocationTaskEntry(IndexKey taskEntryKey, IndexValue taskEntryValue) {
        this._taskEntryKey = taskEntryKey;
        this._taskEntryValue = taskEntryValue;
        if (taskEntryKey != null && taskEntryValue != null) {
            try {
                // The cast throws for a key of any other type, which lands in the catch and marks
                // the entry invalid.
                SSTableTaskKey ssTableTaskKey = (SSTableTaskKey) taskEntryKey;
                SchemaKeyRecords.SSTableBlockLevelTaskKey blockLevelTaskKey = ssTableTaskKey.getSSTableBlockLevelTaskKey();
                ssId = blockLevelTaskKey.getDeviceId();
                partitionId = blockLevelTaskKey.getPartitionId();
                blockBinId = blockLevelTaskKey.getBlockBinId();
                offset = blockLevelTaskKey.getOffset();
                // The value is serialized back to bytes and reparsed as the record type; a parse
                // error is caught below like any other failure.
                SSTableRecord.SendBlockTaskInfoValue taskInfoValue = SSTableRecord.SendBlockTaskInfoValue.parseFrom(_taskEntryValue.serializeToByteString());
                timestamp = taskInfoValue.getTimestamp();
                freeTime = taskInfoValue.getFreeTime();
                toLevel = taskInfoValue.getLevel();
                size = taskInfoValue.getSize();
                reallocRequestId = taskInfoValue.getReallocRequestId();
            } catch (Exception e) {
                _log.error("Invalid confirm allocation task error", e);
                invalid = true;
            }
            
        } else {
            _log.info("Either taskEntryKey or taskEntryValue is null");
            _isExecutable = false;
        }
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

    public boolean isExecutable() {
        return _isExecutable;
    }
}
