package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.bnstatemachine;

import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Processor for a set of block bins with a common state
 */
public class BlockBinsProcessor {
    private final BlockBinsContext _context;
    private final BlockBinsNotifier _notifier;
    private final SSTableRecord.BlockBinState _state;
    private final SSTableRecord.BlockBinState _statePending;

    /**
     * A bin is in at most one of these two sets. Bins move from pending to _bins only in
     * processPending.
     */
    private final Set<String> _bins = new HashSet<>();
    private final Set<String> _binsPending = new HashSet<>();

    /**
     * The flag is set by interrupt and cleared by handleIncoming. processPending checks it before
     * each bin.
     */
    private volatile boolean _interrupted;

    /**
     * Create a set of block bins with given common state
     * 
     * @param context
     *            block bins context
     * @param notifier
     *            block bins notifier
     * @param state
     *            end state of block bins in this processor (ex: BLOCKBIN_ONLINE, etc)
     * @param statePending
     *            pending state in this processor (notifications in progress state;
     *            ex: BLOCKBIN_ONLINE_PENDING, etc)
     */
    protected BlockBinsProcessor(BlockBinsContext context,
            BlockBinsNotifier notifier,
            SSTableRecord.BlockBinState state, SSTableRecord.BlockBinState statePending) {
        _context = context;
        _state = state;
        _statePending = statePending;
        _notifier = notifier;
    }

    /**
     * Interrupt notifications for a block bin if the notifier is currently processing it
     * 
     * @param bnId
     *            block bin id
     */
    public void checkRemove(String bnId) {
        _notifier.interruptBlockBin(bnId);
    }

    /**
     * Get all block bins managed by the processor
     * 
     * @param blockBins
     *            the accumulator for the block bins
     */
    public void getAllBlockBins(Set<String> blockBins) {
        blockBins.addAll(_bins);
        blockBins.addAll(_binsPending);
    }

    /**
     * Handle incoming changes to the processed block bins set
     * 
     * @param add
     *            a set of added block bins
     * @param remove
     *            a set of removed block bins
     * @param sequenceNumber
     *            expected sequence number
     * @throws StateException
     */
    public void handleIncoming(Set<String> add,
            Set<String> remove,
            long sequenceNumber) throws StateException {
        // add all new entries to pending
        for (String bin : add) {
            // Bins that are already tracked are not queued again, so their end or pending state is
            // kept.
            if (!_bins.contains(bin)
                    && !_binsPending.contains(bin)) {
                _binsPending.add(bin);
            }
        }

        // remove all items
        for (String bin : remove) {
            // Removal runs after the adds, so a bin found in both arguments ends up not tracked.
            _bins.remove(bin);
            _binsPending.remove(bin);
        }
        // An interrupt raised before this point is dropped, and the next processPending starts
        // running again.
        this._interrupted = false;
    }

    /**
     * Process pending block bin changes
     * 
     * @param sequenceNumber
     *            sequence number of the change
     * @throws StateException
     */
    public void processPending(long sequenceNumber) throws StateException {
        while (!_interrupted && !_binsPending.isEmpty()) {
            // The bin is picked in HashSet iteration order, not in insertion order.
            String currentBin = _binsPending.iterator().next();

            SSTableRecord.BlockBinInfoValue value = _context.getRecord(currentBin);
            if (value == null) {
                // A bin with no stored record goes straight to the end state without
                // notifications.
                _context.updateRecord(currentBin, _state, sequenceNumber);
                _binsPending.remove(currentBin);
                _bins.add(currentBin);
                continue;
            }

            if (_state.equals(value.getState())) {
                _binsPending.remove(currentBin);
                _bins.add(currentBin);
                continue;
            }

            IndexKey lastNotified = null;
            // A record already in this processor's pending state means an earlier run stopped
            // mid-notification, so listing resumes from the stored token. Any other state starts
            // with a null token.
            if (_statePending.equals(value.getState())) {
                try {
                    lastNotified = SSTableKey.createSSTableKey(SchemaKeyRecords.SchemaKey.parseFrom(value.getLastNotifiedEntry()));
                } catch (IOException e) {
                    throw new StateException("Could not parse the LastNotifiedEntry field", e);
                }
            }

            // The pending state is persisted before notifying, so a failure during notifications
            // leaves the record pending for the next pass.
            _context.updateRecord(currentBin, _statePending, sequenceNumber);
            if (_notifier.performNotifications(String.format("%s(%s)", _state.name(), currentBin),
                    currentBin, sequenceNumber, lastNotified)) {
                // If notifications return false, the bin stays pending. The loop ends only when
                // _interrupted is set or the pending set is empty.
                _context.updateRecord(currentBin, _state, sequenceNumber);
                _bins.add(currentBin);
                _binsPending.remove(currentBin);
            }
        }
    }

    /**
     * Interrupt notification of block bins in this processor
     * 
     * @param reason
     *            interrupt reason
     */
    public void interrupt(String reason) {
        // The flag is set first so that the loop stops after the current bin, once the notifier
        // interrupt ends it.
        this._interrupted = true;
        _notifier.interrupt(reason);
    }

    /**
     * Check if block bin is managed by this processor
     * 
     * @param blockBinId
     *            the block bin id to check
     * @return true if the processor manages the bin id, false otherwise
     */
    public boolean contains(String blockBinId) {
        return _bins.contains(blockBinId)
                || _binsPending.contains(blockBinId);
    }
}
