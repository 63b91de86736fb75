package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.bnstatemachine;

import com.emc.storageos.data.object.directoryclient.CmClient;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.sscontrolclient.BlockBinInfo;
import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.StateMachineProperties;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.LogFormatter;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;

import java.util.HashSet;
import java.util.Set;

/**
 * Handler for managing block bins in a PartitionDirectory
 */
public class BlockBinsHandler {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(BlockBinsHandler.class);

    /**
     * This is the lock object passed in by the factory, so every handler made by one factory
     * instance shares the same lock.
     */
    private final Object _lock;
    private final LogFormatter _logFormatter;
    private final BlockBinsProcessor _onlineBBProcessor;
    private final BlockBinsProcessor _offlineBBProcessor;

    /**
     * Factory for block bins handler
     */
    public static class PDBlockBinsHandlerFactoryImpl implements PDBlockBinsHandlerFactory {
        private final Object _lock;
        private final SSTable _ssTable;
        private final StateMachineProperties _stateMachineProperties;

        /**
         * Create instance of the factory
         * 
         * @param lock
         *            lock object
         * @param ssTable
         *            ss table base
         * @param stateMachineProperties
         *            application properties
         */
        public PDBlockBinsHandlerFactoryImpl(Object lock, SSTable ssTable,
                StateMachineProperties stateMachineProperties) {
            this._lock = lock;
            this._ssTable = ssTable;
            this._stateMachineProperties = stateMachineProperties;
        }

        @Override
        public BlockBinsHandler create(String ssId, String pdId) {
            return new BlockBinsHandler(_lock, ssId, pdId, _ssTable, _stateMachineProperties);
        }
    }

    /**
     * Interface for creating block bins handlers
     */
    public interface PDBlockBinsHandlerFactory {
        /**
         * Create instance for handler of block bins
         * 
         * @param ssId
         *            state serving id
         * @param pdId
         *            local partition directory id
         * @return the handler
         */
        BlockBinsHandler create(String ssId, String pdId);
    }

    // state
    private final Set<String> _managedBlockBins = new HashSet<>();
    /**
     * These hold only managed bins from the latest handlePartition call and are emptied by
     * handleIncoming.
     */
    private final Set<String> _incomingOnlineBb = new HashSet<>();
    private final Set<String> _incomingOfflineBb = new HashSet<>();
    private volatile long _incomingSequenceNumber;

    /**
     * Create block bins handler
     * 
     * @param lock
     *            lock object
     * @param ssId
     *            state serving id
     * @param pdId
     *            local partition directory id
     * @param ssTable
     *            base ss table
     * @param stateMachineProperties
     *            application properties
     */
    private BlockBinsHandler(Object lock,
            String ssId, String pdId,
            SSTable ssTable,
            StateMachineProperties stateMachineProperties) {
        CmClient cmClient = null;
        // The level is used only in the log prefix.
        int level = ssTable.getDirectoryTable().getLevel();

        _lock = lock;
        _logFormatter = new LogFormatter(
                String.format("BlockBinsHandler[%s-%d-%s]", ssId, level, pdId));

        BlockBinsContext context = new BlockBinsContext(ssTable, ssId, pdId, stateMachineProperties,
                _log, _logFormatter);

        // Each processor gets its own notifier, and it records that processor's pending state
        // while notifications run. Both share one context.
        BlockBinsNotifier _onlineNotifier = new BlockBinsNotifier(null,
                context, SSTableRecord.BlockBinState.BLOCKBIN_ONLINE_PENDING);
        _onlineBBProcessor = new BlockBinsProcessor(context, _onlineNotifier,
                SSTableRecord.BlockBinState.BLOCKBIN_ONLINE, SSTableRecord.BlockBinState.BLOCKBIN_ONLINE_PENDING);

        BlockBinsNotifier _offlineNotifier = new BlockBinsNotifier(null,
                context, SSTableRecord.BlockBinState.BLOCKBIN_OFFLINE_PENDING);
        _offlineBBProcessor = new BlockBinsProcessor(context, _offlineNotifier,
                SSTableRecord.BlockBinState.BLOCKBIN_OFFLINE, SSTableRecord.BlockBinState.BLOCKBIN_OFFLINE_PENDING);
    }

    /**
     * Interrupt the handler for block bins with given reason
     * 
     * @param reason
     *            interrupt reason
     */
    public void interrupt(String reason) {
        // This does not take _lock, so it can stop a processPending run that is in progress.
        _onlineBBProcessor.interrupt(reason);
        _offlineBBProcessor.interrupt(reason);
    }

    /**
     * Register block bins to the managed list
     * 
     * @param blockBinId
     *            block bin ID
     */
    public void addBlockBinsToManagedList(String blockBinId) {
        // Bins never registered here are skipped by handlePartition.
        synchronized (_lock) {
            _managedBlockBins.add(blockBinId);
        }
    }

    /**
     * Continue processing partition information
     * 
     * @param sequenceNumber
     *            sequence number of the change
     * @param partitionInfo
     *            partition information changes
     */
    public void handlePartition(long sequenceNumber,
            PartitionInfo partitionInfo) {

        synchronized (_lock) {
            // Each call replaces the previous snapshot. A partition not yet consumed by
            // handleIncoming is discarded, and only the latest sequence number is kept.
            _incomingSequenceNumber = sequenceNumber;

            _incomingOnlineBb.clear();
            _incomingOfflineBb.clear();

            for (BlockBinInfo bbInfo : partitionInfo.BLOCK_BIN_INFOS) {
                if (!_managedBlockBins.contains(bbInfo.ID)) {
                    continue;
                }
                // A managed bin in any other state goes into neither set. handleIncoming then
                // treats it as missing and moves it offline.
                switch (bbInfo.STATE) {
                    case ONLINE:
                        _incomingOnlineBb.add(bbInfo.ID);
                        // A bin that is online again must not finish an offline notification that
                        // is already running for it.
                        _offlineBBProcessor.checkRemove(bbInfo.ID);
                        break;
                    case ERROR:
                        _incomingOfflineBb.add(bbInfo.ID);
                        _onlineBBProcessor.checkRemove(bbInfo.ID);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handle changes to partitions
     * 
     * @throws StateException
     */
    public void handleIncoming() throws StateException {
        Set<String> missingBlockBins = new HashSet<>();

        synchronized (_lock) {
            _log.info(_logFormatter.fmt("Handling incoming block bins"));

            // Missing bins are reconciled only when at least one managed bin arrived as ONLINE or
            // ERROR.
            if (_incomingOnlineBb.isEmpty()
                    && _incomingOfflineBb.isEmpty()) {
                return;
            }

            // Example: the processors hold {A,B,C}, incoming online is {A} and incoming offline is
            // {B}. Then missing is {C}, offline gets {B,C} and online gets {A}.
            _onlineBBProcessor.getAllBlockBins(missingBlockBins);
            _offlineBBProcessor.getAllBlockBins(missingBlockBins);

            missingBlockBins.removeAll(_incomingOnlineBb);
            missingBlockBins.removeAll(_incomingOfflineBb);

            _incomingOfflineBb.addAll(missingBlockBins);
            _incomingOnlineBb.removeAll(missingBlockBins);

            // Each processor adds its own set and removes the other's, so a bin ends up in at most
            // one processor.
            _onlineBBProcessor.handleIncoming(_incomingOnlineBb, _incomingOfflineBb,
                    _incomingSequenceNumber);
            _offlineBBProcessor.handleIncoming(_incomingOfflineBb, _incomingOnlineBb,
                    _incomingSequenceNumber);

            // Clearing the sets makes checkPending return false until the next handlePartition.
            _incomingOnlineBb.clear();
            _incomingOfflineBb.clear();
        }
    }

    /**
     * Process pending block bins
     * 
     * @throws StateException
     */
    public void processBlockBins() throws StateException {
        // This runs without _lock. Each processor loops until its pending set is empty or it is
        // interrupted, and offline bins are handled before online ones.
        _log.info(_logFormatter.fmt("Processing pending block bins"));

        _offlineBBProcessor.processPending(_incomingSequenceNumber);
        _onlineBBProcessor.processPending(_incomingSequenceNumber);

        _log.info(_logFormatter.fmt("Processing complete"));
    }

    /**
     * Check for pending block bins
     * 
     * @return true if some block bins are still pending, false otherwise
     */
    public boolean checkPending() {
        synchronized (_lock) {
            // This is true between a handlePartition that found managed ONLINE or ERROR bins and
            // the next handleIncoming.
            return !_incomingOnlineBb.isEmpty() || !_incomingOfflineBb.isEmpty();
        }
    }

    /**
     * Check if block bin is online in the handler
     * 
     * @param blockBinId
     *            block bin id to check
     * @return true if block bin is online, false otherwise
     */
    public boolean isBlockBinUp(String blockBinId) {
        // Bins still pending online notification also count as up.
        return _onlineBBProcessor.contains(blockBinId);
    }
}
