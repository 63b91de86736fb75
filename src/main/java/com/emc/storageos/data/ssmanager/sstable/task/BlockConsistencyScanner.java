/*
 * Periodically fans out block consistency checks. Each scan lists the devices the checker reports
 * for this SSTable, then each device's partitions, and submits one ProcessPartitionCallable per
 * partition to the checker's thread pool. The very first scan call does nothing. The idle time
 * starts at the checker's initial interval when that is positive, and the first real scan replaces
 * it with the regular interval. Submitted futures are kept in a list, and a scan does no work
 * while any of them is still running. The SSTable is read lazily from a shared atomic reference,
 * waiting until another component sets it.
 */
package com.emc.storageos.data.ssmanager.sstable.task;

import com.emc.storageos.data.object.Scanner;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.stats.BlockConsistencyChecker;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This scanner will scan through its owned block partitions on a scheduled time interval
 * and submit a block consistency check job for each partition.
 */
public class BlockConsistencyScanner extends Scanner {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(BlockConsistencyScanner.class);
    
    /**
     * Shared holder from which the SSTable is read; it may still be empty when the scanner is
     * built, so only getSSTable reads it.
     */
    AtomicReference<SSTable> ssTableAtomicReference;
    /**
     * Cached SSTable, filled by the first getSSTable call that finds the reference set and reused
     * after that.
     */
    SSTable _ssTable;
    protected BlockConsistencyChecker _blockConsistencyChecker; 
    /**
     * True until the first scan call, which only clears it and returns, so no checks run on that
     * first call.
     */
    protected boolean _checkStartDelay = true;
    /**
     * Records whether intervalMinutes already holds the regular interval; false only while the
     * checker's initial interval is in use.
     */
    protected boolean regularScheduleSet = false;

    /**
     * a list of outstanding process jobs that were queued up by the scan. This list will be examined at the beginning of
     * each scan interval to look to make sure all previous scan jobs have completed, before kicking off the next round.
     */
    protected List<Future<Void>> _futures = new ArrayList<>();

    /**
     * Static, so it is shared by every instance of this scanner; each constructor call replaces it
     * with its checker's pool, and scan refuses to run while it is null.
     */
    protected static ExecutorService _threadPool;
    
    /**
     * Idle time between scans in minutes; starts at the initial interval when that is positive,
     * otherwise at the regular one.
     */
    private long intervalMinutes;
    
    public BlockConsistencyScanner(BlockConsistencyChecker blockConsistencyChecker, AtomicReference<SSTable> ssTableAtomicReference) {
        _blockConsistencyChecker = blockConsistencyChecker;
        this.ssTableAtomicReference = ssTableAtomicReference;
        // A positive initial interval is used for one round only; zero or negative means the
        // regular interval applies from the start and no switch is needed later.
        long initialIntervalMinutes = _blockConsistencyChecker.getScheduleInitialIntervalMinutes();
        if (initialIntervalMinutes > 0) {
            intervalMinutes = initialIntervalMinutes;
            _log.info("Setting BlockConsistencyScanner initial interval schedule for {} minutes", initialIntervalMinutes);
        } else {
            intervalMinutes = _blockConsistencyChecker.getScheduleIntervalMinutes();
            _log.info("Setting BlockConsistencyScanner interval scheduled for {} minutes", intervalMinutes);
            regularScheduleSet = true;            
        }
        _threadPool = blockConsistencyChecker.getThreadPool();

    }

    /**
     * Sleeps 1 ms at a time until the shared reference is set, then caches the table. If the
     * thread is interrupted it restores the interrupt flag, stops waiting and returns whatever the
     * reference holds, which may be null; a null leaves the cache unset, so a later call waits
     * again.
     */
    SSTable getSSTable() {
        if (_ssTable == null) {
            while (ssTableAtomicReference.get() == null) {
                try {
                    Thread.sleep(1);
                } catch ( InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            _ssTable = ssTableAtomicReference.get();            
        }
        return _ssTable;
    }
    
    /**
     * isDone is true for completed, failed and cancelled jobs alike, so all three are dropped and
     * only running jobs remain. They are collected first and removed afterwards because removing
     * while iterating _futures would throw ConcurrentModificationException.
     */
    protected void processFutures() {
        final List<Future<Void>> finished = new ArrayList<>();
        for (final Future<Void> future : _futures) {
            if (future.isDone()) {
                finished.add(future);
                continue;
            }
        }
        _futures.removeAll(finished);
    }
    
    @Override
    protected long idleMillis() {
    	// Intervals under one minute, including zero or a negative setting, map to a 5-second
    	// poll; for example 30 minutes gives 1,800,000 ms.
    	if (intervalMinutes < 1) {
    		// effectively every 5 seconds
    		return 5000;
    	}
    	
        return TimeUnit.MINUTES.toMillis(intervalMinutes);
    }

    @Override
    protected String scannerId() {
        // The id carries the SSTable's directory id, so this call blocks in getSSTable until the
        // table is set.
        return "BLOCK_CONSISTENCY_SCANNER-" + getSSTable().getDirectoryTable().getDirectoryId();
    }

    @Override
    protected void scan() throws ObjectControllerException, IOException, URISyntaxException {
        Preconditions.checkArgument(_threadPool != null, "threadPool is null");
        if (_checkStartDelay) {
            // skip the first scan so that the initial interval passes before any check
            _checkStartDelay = false;
            _log.info("BlockConsistencyScanner starting initial delay interval");
            return;
        }
        // On the first real scan after the initial delay, swap in the regular interval; idleMillis
        // reads the new value from then on.
        if (!regularScheduleSet) {
            intervalMinutes = _blockConsistencyChecker.getScheduleIntervalMinutes();
            _log.info("Setting BlockConsistencyScanner interval scheduled for {} minutes", intervalMinutes);
            regularScheduleSet = true;
        }
        
        // make sure no other jobs are in progress
        processFutures();
        // A round starts only after every job of the previous round has finished, so two rounds
        // never check partitions at the same time.
        if (_futures.size() > 0) {
            _log.info("scan: {} jobs still running from last scan, skipping this iteration", _futures.size());
            return;
        }
        
        // Declared outside the try so the error log can name the directory; it stays null if
        // fetching it fails.
        URI directoryId = null;
        try {
            directoryId = getSSTable().getDirectoryTable().getDirectoryId();
            List<SchemaKeyRecords.SSTableDeviceEntryKey> deviceList = _blockConsistencyChecker.getDevices(getSSTable());
            if (deviceList.size() > 0) {
            	_log.info("scan: started for sstable:{} level:{} owned devices:{} ", 
                		new Object[] { directoryId, getSSTable().getDirectoryTable().getLevel(), deviceList.size(), });
                for (SchemaKeyRecords.SSTableDeviceEntryKey device : deviceList) {
                    final String deviceId = device.getDeviceId();
                    List<SchemaKeyRecords.SSTablePartitionEntryKey> partitions = _blockConsistencyChecker.getPartitions(getSSTable(), deviceId);
                    if (partitions.size() > 0) {
                    	_log.info("scan: found {} partitions for device:{} owned by sstable:{}" , 
                    			new Object[] { partitions.size(), deviceId, directoryId });
	                    for (SchemaKeyRecords.SSTablePartitionEntryKey partition : partitions) {
	                        // One job per partition, capturing the table and ids now; the future
	                        // is tracked so the next scan can wait for it.
	                        final ProcessPartitionCallable callable = new ProcessPartitionCallable(_blockConsistencyChecker, getSSTable(), deviceId, partition.getPartitionId());
	                        _futures.add(_threadPool.submit(callable));
	                        _log.debug("scan: submitting processPartition job for {}", callable);
	                    }
                    }
                }
            } else {
                _log.debug("scan: no matching devices found for sstable:{} level:{}  ", 
                		directoryId, getSSTable().getDirectoryTable().getLevel());
            }
        } catch (IOException | ObjectControllerException ex) {
            // Errors from listing devices or partitions are logged and not rethrown; jobs already
            // submitted stay in _futures, so the next scan still waits for them.
            _log.error("scan: caught exception scanning sstable:" + directoryId, ex);
        }
    }
    
    /**
     * runs a single block partition block consistency checker
     */
    public static class ProcessPartitionCallable implements Callable<Void> {
        BlockConsistencyChecker blockConsistencyChecker;
        SSTable ssTable;
        String deviceId;
        String partitionId;
        
        public ProcessPartitionCallable(
                BlockConsistencyChecker blockConsistencyChecker,
                SSTable ssTable, 
                String deviceId, 
                String partitionId) {
            this.blockConsistencyChecker = blockConsistencyChecker;
            this.ssTable = ssTable;
            this.deviceId = deviceId;
            this.partitionId = partitionId;
        }

        @Override
        public Void call() throws Exception {
            // An exception from processPartition is kept in the future. processFutures still
            // counts that job as done and removes it, and nothing here logs it.
            blockConsistencyChecker.processPartition(ssTable, deviceId, partitionId);
            return null;
        }

        @Override
        public String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("device:{}").append(deviceId).append(" partition:").append(partitionId);
            return builder.toString();
        }
    }

}
