/*
 * Polls one storage server for its partition configuration each time it is run and reports the
 * result through an EventsHandler. Each run advances a sequence number, sends it with the request,
 * and accepts only a reply that echoes it. Usable partitions from an accepted reply go, keyed by
 * UUID, to handleConfiguration, and any thrown failure goes to serverOffline. Partition counts
 * kept between runs limit configuration logging to changes, or to once per ten minutes.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration;

import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.sscontrolclient.Configuration;
import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.sscontrolclient.StorageServerControlClient;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.statistics.SSStatistics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SSPinger implements Runnable {

    private static final ViprLogger _log = ViprLoggerFactory
            .getLogger(SSPinger.class);
    private final StorageServerControlClient _ssClient;
    private final String _ssId;
    private final SSConfigurationTracker.EventsHandler _eventsHandler;
    private SSTable _ssTable;
    /**
     * Raised by one at the start of every run, so the first ping uses the constructor value plus
     * one, and a number is not reused even after a failed run.
     */
    private long _sequenceNumber;
    private long _size = 0;
    /**
     * Starts at zero, so the first unchanged configuration is logged at once.
     */
    private long lastLogTimestamp;
    /**
     * Counts from the previous parse, which logIfNeeded compares against the new ones.
     */
    private int _uselessPartitions = 0;
    private int _usefulPartitions = 0;
    private final static long LOG_PERIOD = 10 * 60 * 1000; // ten minutes
    private SSStatistics _ssStatistics;

    public SSPinger(StorageServerControlClient ssClient, SSTable ssTable,
            String ssId, SSConfigurationTracker.EventsHandler ssEventsHandler,
            SSStatistics ssStatistics, long sequenceNumber) {
        this._ssClient = ssClient;
        this._ssId = ssId;
        this._eventsHandler = ssEventsHandler;
        this._sequenceNumber = sequenceNumber;
        this._ssTable = ssTable;
        this._ssStatistics = ssStatistics;
    }

    @Override
    public void run() {
        try {
            /** Start timer for pinger duration */
            _ssStatistics.pingerDuration.start();

            ++_sequenceNumber;

            _log.info("Staring PING request to SS {} with seq {}", _ssId,
                    _sequenceNumber);

            /**
             * Request the current configuration from SS
             */
            Configuration configuration = _ssClient.getConfiguration(_ssId, _sequenceNumber);

            // A mismatched reply is dropped without calling either handler method; the finally
            // block still stops the timer, but the return skips the completion log.
            if (configuration.SEQUENCE_NUMBER != _sequenceNumber) {
                _log.warn(
                        "Invalid sequence number received from SS {}, request: {}, response: {}",
                        _ssId, _sequenceNumber, configuration.SEQUENCE_NUMBER);
                return;
            }

            Map<String, PartitionInfo> newPartitionsMap = parsePartitionsMap(configuration);

            _eventsHandler.handleConfiguration(_sequenceNumber, newPartitionsMap);

        } catch (Throwable ex) {
            // Catching Throwable means any failure, errors included, is reported as offline,
            // wrapped in a new Exception and tagged with the number of the attempt that failed.
            _log.error(
                    String.format("Unexpected failure while pinging SS server [%s]",
                            _ssId), ex);
            _eventsHandler.serverOffline(_sequenceNumber, new Exception(ex));
        } finally {
            /** End timer whether we succeed or fail pinging */
            _ssStatistics.pingerDuration.stop();
        }

        _log.info("Completed PING request to SS {} with seq {}", _ssId,
                _sequenceNumber);
    }

    private Map<String, PartitionInfo> parsePartitionsMap(Configuration configuration) {
        List<PartitionInfo> partitionsList = configuration.PARTITIONS;

        int uselessPartitions = 0;
        int usefulPartitions = 0;

        Map<String, PartitionInfo> partitionsMap = new HashMap<String, PartitionInfo>();

        if (partitionsList != null && !partitionsList.isEmpty()) {
            for (PartitionInfo partition : partitionsList) {
                if (partition.STATE == PartitionInfo.State.UNKNOWN) {
                    _log.warn("Partition:{} state:{}, skipping. SS {}, seq {}",
                            partition.UUID, partition.STATE, _ssId,
                            _sequenceNumber);
                    ++uselessPartitions;
                    continue;
                }

                // Only UP or SUSPECT partitions need block bins; a partition in any other state
                // except UNKNOWN is kept even with none.
                if ((partition.STATE == PartitionInfo.State.UP ||
                        partition.STATE == PartitionInfo.State.SUSPECT) &&
                        (partition.BLOCK_BIN_INFOS == null ||
                        partition.BLOCK_BIN_INFOS.size() <= 0)) {
                    _log.warn(
                            "Partition:{} with state:{} has no block bins, skipping. SS {}, seq {}",
                            partition.UUID, partition.STATE,
                            _ssId, _sequenceNumber);
                    ++uselessPartitions;
                    continue;
                }
                // A repeated UUID replaces the earlier map entry but is counted again. Example:
                // one UNKNOWN partition, one UP without bins and one UP with bins give a one-entry
                // map, one useful and two useless.
                partitionsMap.put(partition.UUID, partition);
                ++usefulPartitions;
            }
        }

        // Must run before the fields below are overwritten, since it compares against the previous
        // run's counts.
        logIfNeeded(usefulPartitions, uselessPartitions, configuration);

        _usefulPartitions = usefulPartitions;
        _uselessPartitions = uselessPartitions;

        return partitionsMap;
    }

    private void logIfNeeded(int usefulPartitions, int uselessPartitions,
            Configuration configuration) {
        long currentTimestamp = System.currentTimeMillis();
        if (usefulPartitions == _usefulPartitions &&
                uselessPartitions == _uselessPartitions) {
            // nothing has changed, log only once in LOG_PERIOD.
            if (currentTimestamp - lastLogTimestamp > LOG_PERIOD) {
                lastLogTimestamp = currentTimestamp;
                _log.info("Current configuration is: {}", configuration);
            }
        } else {
            // something has changed.
            if (usefulPartitions > _usefulPartitions &&
                    uselessPartitions == _uselessPartitions) {
                _log.info("Configuration changed, valid partitions {} (was {}), "
                        + "empty partitions {} (was {}).\nCurrent configuration is: {}",
                        usefulPartitions, _usefulPartitions,
                        uselessPartitions, _uselessPartitions,
                        configuration);
            } else {
                _log.warn("Configuration changed, valid partitions {} (was {}), "
                        + "empty partitions {} (was {}).\nCurrent configuration is: {}",
                        usefulPartitions, _usefulPartitions,
                        uselessPartitions, _uselessPartitions,
                        configuration);
            }
            // A change restarts the period, so an unchanged configuration is next logged only
            // after ten more minutes.
            lastLogTimestamp = currentTimestamp;
        }
    }

}
