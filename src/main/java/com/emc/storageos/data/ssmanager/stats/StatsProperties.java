package com.emc.storageos.data.ssmanager.stats;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;

/**
 *  Class accumulates Array Statistics detailed configuration properties.
 */
public class StatsProperties {

    /**
     * Spring replaces the field initializers with the injected values. The initializers only apply
     * when the class is built without injection.
     */
    @Value("#{objectProperties['object.ChunkSize']}")
    private long _largeBlockThresholdInByes = 134217600L; // ~128MB by default

    /**
     * With the ?: fallback, a missing property gives the same value as the field initializer.
     */
    @Value("#{objectProperties['object.ECChunkSize'] ?: 11183968}")
    private long _smallBlockThresholdInByes = 11183968L; // ~10.666MB by default

    /**
     * Minimum count of cached <code>SSEntryStats</code> entries
     */
    @Value("#{ssmProperties['object.ssStatsMinCachedLargeBlocksCount']}")
    private long _minCachedLargeBlocksCount = 50;

    /**
     * Desired count of cached <code>SSEntryStats</code> entries. At the beginning no more than specified number of entries can be cached
     * on <code>PartitionBlocksContainer</code>. If <code>PartitionBlocksContainer</code> has less than the desired number,
     * it starts to issue release-less assignments.
     */
    @Value("#{ssmProperties['object.ssStatsDesiredCachedLargeBlocksCount']}")
    private long _desiredCachedLargeBlocksCount = 5000;

    /**
     * Batch size used when reading directory table
     */
    @Value("#{ssmProperties['object.ssStatsDTReadBatchSize']}")
    private int _dtReadBatchSize = 1000;

    /**
     * Batch size used when reading SSEntriesStats in case of getBlock() calls and in selector verification thread.
     */
    @Value("#{ssmProperties['object.ssStatsDTRecordsCheckBatchSize'] ?: 100}")
    private int _dtRecordsCheckBatchSize = 100;

    /**
     * Timeout in seconds when waiting for the requested amound of blocks.
     */
    @Value("#{ssmProperties['object.ssStatsBlockWaitTimeoutInSecs']}")
    private int _blockWaitTimeoutInSecs = 15;

    /**
     * Watermak of free left on the partition (in mb) to trigger installation of it in _fullPartitions.
     * Partition become full cannot by used for writes but its container stays in queue for cleanup and NOT/FAILED status blocks.
     */
    @Value("#{ssmProperties['object.ssStatsSelectorFreeSpaceWatermarkInMB']}")
    private long _selectorFreeSpaceWatermarkInMB = 10L * 1024L; // 10GB by default

    /**
     * Timeout in seconds after which the space calculation thread is restarted in case of error
     */
    @Value("#{ssmProperties['object.ssStatsFreeSpaceCalcThreadRestartTimeoutInSecs']}")
    private long _freeSpaceCalcThreadRestartTimeoutInSecs = 15L; // 15 seconds by default

    /**
     * Period of time in seconds to pass between two consequent full merges (initiations).
     */
    @Value("#{ssmProperties['object.ssStatsFullMergePeriodInSecs']}")
    private long _fullMergePeriodInSecs = 10L; // Full merge should be initiated about once per 10 secs

    /**
     * Period of time (in milliseconds) passed since complete processing (and re-assignment) of all blocks in partitions container
     * before the new merge cycle can be initiated.
     */
    @Value("#{ssmProperties['object.ssStatsPeriodAfterFullCycle']}")
    private long _periodAfterFullCycle = TimeUnit.MINUTES.toMillis(1);

    /**
     * The period of time to pass before reassigning FAILED / NOT_SYNCED blocks
     */
    @Value("#{ssmProperties['object.ssStatsFailedBlocksPostponePeriodInSecs'] ?: 604800}") //1 week by default
    private long _failedBlocksPostponePeriodInSecs = 604800L; 

    /**
     * Set minimum age of free space block in seconds to allow its immediate reuse.
     */
    @Value("#{ssmProperties['object.ssStatsFreeBlocksAgeLimitInSecs'] ?: 172800}") //2 days by default
    private long _freeBlocksAgeLimitInSecs = 172800L;

    public long getLargeBlockThreshold() {
        return _largeBlockThresholdInByes;
    }

    public long getSmallBlockThreshold() {
        return _smallBlockThresholdInByes;
    }


    /**
     * @return Minimum count of cached <code>SSEntryStats</code> entries
     */
    public long getMinCachedLargeBlocksCount() {
        return _minCachedLargeBlocksCount;
    }

    /**
     * @return Desired count of cached <code>SSEntryStats</code> entries. At the beginning no more than specified number of entries can be cached
     * on <code>PartitionBlocksContainer</code>. If <code>PartitionBlocksContainer</code> has less than the desired number,
     * it starts to issue release-less assignments.
     */
    public long getDesiredCachedLargeBlocksCount() {
        return _desiredCachedLargeBlocksCount;
    }

    /**
     * @return Batch size used when reading directory table
     */
    public int getDTReadBatchSize() {
        return _dtReadBatchSize;
    }

    /** @return Batch size used when reading SSEntriesStats in case of getBlock() calls and in selector verification thread.
     */
    public int getDTRecordsCheckBatchSize() {
        return _dtRecordsCheckBatchSize;
    }

    /**
     * @return Timeout in milliseconds when waiting for the requested amound of blocks.
     */
    public long getBlockWaitTimeout() {
        // The int seconds value is widened to long. The default 15 gives 15000 ms.
        return TimeUnit.SECONDS.toMillis(_blockWaitTimeoutInSecs);
    }


    /**
     * Get watermak of free left on the partition (in mb) to trigger installation of it in _fullPartitions.
     * Partition become full cannot by used for writes but its container stays in queue for cleanup and NOT/FAILED status blocks.
     * @return watermark in bytes
     */
    public long getSelectorFreeSpaceWatermark() {
        // Long arithmetic avoids int overflow. The default 10240 MB gives 10240 * 1024 * 1024 =
        // 10737418240 bytes.
        return _selectorFreeSpaceWatermarkInMB * 1024L * 1024L ;
    }

    /**
     * @return Timeout in milliseconds after which the space calculation thread is restarted in case of error
     */
    public long getFreeSpaceCalcThreadRestartTimeout() {
        // The default 15 s gives 15000 ms.
        return TimeUnit.SECONDS.toMillis(_freeSpaceCalcThreadRestartTimeoutInSecs);
    }

    /**
     * @return Period of time to pass between two consequent full merges (initiations).
     */
    public long getFullMergePeriod() {
        // The default 10 s gives 10000 ms.
        return TimeUnit.SECONDS.toMillis(_fullMergePeriodInSecs) ;
    }

    /**
     * @return Period of time passed since complete processing (and re-assignment) of all blocks in partitions container before the
     * new merge cycle can be initiated.
     */
    public long getPeriodAfterFullCycle() {
        // This field is already in milliseconds, so it is returned unchanged. The default is 60000
        // ms.
        return _periodAfterFullCycle;
    }

    /**
     * 
     * @return The time period to pass before reassigning FAILED and NOT_SYNCED blocks.
     */
    public long getFailedBlocksPostponePeriod() {
        // The default 604800 s gives 604800000 ms.
        return TimeUnit.SECONDS.toMillis(_failedBlocksPostponePeriodInSecs);
    }

    public long getFreeBlockMinAge() {
        // The default 172800 s gives 172800000 ms.
        return TimeUnit.SECONDS.toMillis(_freeBlocksAgeLimitInSecs);
    }
}
