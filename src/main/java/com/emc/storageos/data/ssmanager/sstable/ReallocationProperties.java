/*
 * Supplies free-block high and low watermarks per DT level, plus the reallocation retry timeout,
 * from ssmProperties; each watermark property is a comma-separated list that a level indexes from
 * 1, with levels past its end reusing the last entry.
 */
package com.emc.storageos.data.ssmanager.sstable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class ReallocationProperties {
    private static final Logger _log = LoggerFactory.getLogger(SSTable.class);

    @Value("#{ssmProperties['object.freeBlocksHighWatermarkLevels'].split(',')}")
    private long[] _freeBlocksHighWatermarkLevels = {200};

    @Value("#{ssmProperties['object.freeBlocksLowWatermarkLevels'].split(',')}")
    private long[] _freeBlocksLowWatermarkLevels = {100};

    @Value("#{ssmProperties['object.reallocationRetryTimeoutInSecs']}")
    private int _reallocationRetryTimeoutInSecs = 10;

    /**
     * With levels 300,200,100, level 2 takes index 1 and gives 200, while level 3 or higher gives
     * 100; with the default {200} every level gives 200.
     */
    public long getFreeBlocksHighWatermark(int dtLevel) {
        // levels beyond the configured list use the last configured value
        if (_freeBlocksHighWatermarkLevels.length <= dtLevel) {
            return _freeBlocksHighWatermarkLevels[_freeBlocksHighWatermarkLevels.length - 1];
        } else {
            return _freeBlocksHighWatermarkLevels[dtLevel-1];
        }
    }

    public long getFreeBlocksLowWatermark(int dtLevel) {
        // levels beyond the configured list use the last configured value
        if (_freeBlocksLowWatermarkLevels.length <= dtLevel) {
            return _freeBlocksLowWatermarkLevels[_freeBlocksLowWatermarkLevels.length - 1];
        } else {
            return _freeBlocksLowWatermarkLevels[dtLevel-1];
        }
    }

    public long getReallocationRetryTimeoutInSecs() {
        return _reallocationRetryTimeoutInSecs;
    }
}
