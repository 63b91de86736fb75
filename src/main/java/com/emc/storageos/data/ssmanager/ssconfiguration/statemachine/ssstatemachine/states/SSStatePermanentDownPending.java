package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.states;

import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.SSStateContext;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.ssmanager.statistics.SSStatistics;

import java.util.Map;

/**
 * Permanent down pending state.
 */
public class SSStatePermanentDownPending extends BasicSSState {

    /**
     * Maximum time SS can be in permanent down pending state.
     */
    private final long _permanentDownTimeout;

    /**
     * ss statistics
     */
    private final SSStatistics _ssStatistics;

    /**
     * Constructor.
     * @param context the context.
     * @param permanentDownTimeout maximum time SS can be in permanent down pending state.
     * @param ssStatistics statistics information about the ss
     */
    public SSStatePermanentDownPending(final SSStateContext context, final long permanentDownTimeout, final SSStatistics ssStatistics) {
        super(context);
        _permanentDownTimeout = permanentDownTimeout;
        _ssStatistics = ssStatistics;
    }

    @Override
    public void enterState() throws StateException {
        // pendingDuration is paired with the stop in exitState.
        _ssStatistics.changeState(SSTableRecord.SsState.SS_PERMANENT_DOWN_PENDING);
        _ssStatistics.timeInState.start();
        _ssStatistics.pendingDuration.start();
    }

    @Override
    public boolean runState() throws StateException {
        // Same handling as the other down states. A failed send drops the notifier.
        if (_context.areNotificationsRequested() && !_context.sendNotifications(_context.getNotifiedThread(), false)) {
            _context.removeNotifier();
        }
        _context.getSSRecordHolder().checkSequenceNumber();
        return true;
    }

    @Override
    public boolean exitState() throws StateException {
        _ssStatistics.timeInState.stop();
        _ssStatistics.pendingDuration.stop();
        return true;
    }

    @Override
    public void handleSSUp(final long sequenceNumber, final Map<String, PartitionInfo> partitions) throws StateException {
        // Change the state immediately, moving the notifications along.
        _context.changeStateWithNotifications(SSTableRecord.SsState.SS_UP, sequenceNumber);
    }

    @Override
    public void handleSSDown(final long sequenceNumber) throws StateException {
        // Check the time in state.
        final long timeInState = _context.getSSRecordHolder().getTimeInState();
        // The timeout is checked only when a down event arrives, not in runState. It is strict:
        // timeInState equal to the timeout, e.g. 600000 against 600000, stays pending; 600001
        // moves on.
        if (timeInState > _permanentDownTimeout) {
            _context.changeStateWithNotifications(SSTableRecord.SsState.SS_PERMANENT_DOWN, sequenceNumber);
        } else {
            // Below the timeout the state is kept and only the record's sequence number is
            // advanced.
            _context.getSSRecordHolder().updateSequenceNumber(sequenceNumber);
        }
    }

    @Override
    public void interrupt(final String reason) {
        // The notifications are no longer needed.
        _context.removeNotifier();
    }
}
