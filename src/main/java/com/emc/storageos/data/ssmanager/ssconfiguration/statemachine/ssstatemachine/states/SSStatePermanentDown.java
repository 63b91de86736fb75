/*
 * Models an SS that has gone permanently down. Entering starts the time-in-state and down-duration
 * timers, which exitState stops again. Each run step forwards any requested notifications and
 * checks the record's sequence number. An up event moves straight to SS_UP and carries the
 * notifications along; further down events only advance the stored sequence number.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.states;

import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.SSStateContext;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.ssmanager.statistics.SSStatistics;

import java.util.Map;

/**
 * Permanent down state.
 */
public class SSStatePermanentDown extends BasicSSState {
    /**
     * ss statistics
     */
    private final SSStatistics _ssStatistics;

    /**
     * Constructor.
     * @param context the context.
     * @param ssStatistics statistics information about the ss
     */
    public SSStatePermanentDown(final SSStateContext context, final SSStatistics ssStatistics) {
        super(context);
        _ssStatistics = ssStatistics;
    }

    @Override
    public void enterState() throws StateException {
        _ssStatistics.changeState(SSTableRecord.SsState.SS_PERMANENT_DOWN);
        _ssStatistics.timeInState.start();
        _ssStatistics.downDuration.start();
    }

    @Override
    public boolean runState() throws StateException {
        // The second argument is false here, while the Up state passes true. When a requested send
        // fails, the notifier is removed.
        if (_context.areNotificationsRequested() && !_context.sendNotifications(_context.getNotifiedThread(), false)) {
            _context.removeNotifier();
        }
        _context.getSSRecordHolder().checkSequenceNumber();
        return true;
    }

    @Override
    public boolean exitState() throws StateException {
        _ssStatistics.timeInState.stop();
        _ssStatistics.downDuration.stop();
        return true;
    }

    @Override
    public void handleSSUp(final long sequenceNumber, final Map<String, PartitionInfo> partitions) throws StateException {
        // Change the state immediately, moving the notifications along.
        _context.changeStateWithNotifications(SSTableRecord.SsState.SS_UP, sequenceNumber);
    }

    @Override
    public void handleSSDown(final long sequenceNumber) throws StateException {
        // There is no timeout here, unlike the pending states, so a repeated down event never
        // changes the state.
        _context.getSSRecordHolder().updateSequenceNumber(sequenceNumber);
    }

    /**
     * Dropping the notifier keeps a stopped state from holding on to waiters.
     */
    @Override
    public void interrupt(final String reason) {
        // The notifications are no longer needed.
        _context.removeNotifier();
    }
}
