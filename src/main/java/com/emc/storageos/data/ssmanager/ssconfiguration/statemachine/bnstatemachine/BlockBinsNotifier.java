package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.bnstatemachine;

import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.ChunksListingNotifier;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;

/**
 * Notifier for a list of block bins state changes
 */
public class BlockBinsNotifier extends ChunksListingNotifier implements ChunksListingNotifier.ChunksLister {
    private final BlockBinsContext _context;
    private final SSTableRecord.BlockBinState _state;

    /**
     * These are volatile because interruptBlockBin reads _currentBnId without the monitor, and the
     * lister callbacks read all three.
     */
    private volatile String _currentBnId;
    private volatile IndexKey _lastNotified;
    private volatile long _currentSequenceNumber;

    /**
     * Create instance of blockBins notifier
     * 
     * @param notifier
     *            object notifications sender
     * @param context
     *            handler context
     * @param state
     *            state recorded for the block bins while notifications are in progress
     *            (i.e. BLOCKBIN_ONLINE_PENDING, etc.)
     */
    public BlockBinsNotifier(ChunksListingNotifier.ChunksNotificationsSender notifier,
            BlockBinsContext context,
            SSTableRecord.BlockBinState state) {
        super(notifier, context.getLogger(), context.getLogFormatter());
        this._context = context;
        this._state = state;
    }

    @Override
    public SSTable.GetChunksResult getChunks() throws StateException {
        return _context.getChunks(_currentBnId, _lastNotified);
    }

    @Override
    public void saveToken(IndexKey lastNotified) throws StateException {
        // The in-memory token is advanced before the write. If the write throws, memory is ahead
        // of the stored record.
        _lastNotified = lastNotified;
        // The record stays in the pending state with the token, which lets processPending resume
        // from it after a stop.
        _context.updateRecord(_currentBnId, _state, _currentSequenceNumber, lastNotified);
    }

    @Override
    public void clearToken() throws StateException {
        _lastNotified = null;
        _context.updateRecord(_currentBnId, _state, _currentSequenceNumber, null);
    }

    /**
     * Perform notifications on the object with given ID and partition's sequence number
     * resuming the listing from last notified index key
     * 
     * @param logFormat
     *            the name for this notification (used for informational logging)
     * @param bnId
     *            block bin id on which notifications need to be performed
     * @param sequenceNumber
     *            sequence number of the partition
     * @param lastNotified
     *            index key to resume the listings from
     * @return true if completed successfully, false otherwise
     * @throws StateException
     */
    public boolean performNotifications(String logFormat, String bnId, long sequenceNumber, IndexKey lastNotified) throws StateException {
        String currentLogName;
        // All three fields are set under this monitor, so the re-check in interruptBlockBin sees a
        // consistent block bin.
        synchronized (this) {
            _currentBnId = bnId;
            _lastNotified = lastNotified;
            _currentSequenceNumber = sequenceNumber;
            currentLogName = logFormat;
        }
        // Notifications run outside the monitor, so interruptBlockBin can take it while they are
        // in progress.
        return performNotifications(this, currentLogName, sequenceNumber);
    }

    /**
     * Interrupt notifications for a block bin if it is currently processed
     * 
     * @param bnId
     *            block bin id
     */
    public void interruptBlockBin(String bnId) {
        // quick check first
        if (bnId.equals(_currentBnId)) {
            // The unlocked check skips the monitor for bins that are not current. The check is
            // repeated under the monitor because _currentBnId may change in between. bnId must not
            // be null.
            synchronized (this) {
                // check again
                if (bnId.equals(_currentBnId)) {
                    interrupt("current block bin state changed");
                }
            }
        }
    }
}
