/*
 * Last partition state, which waits for recovery before deleting the partition's records. While
 * notifications are requested, each run only sends them and checks the sequence number. Otherwise
 * it polls isRecoveryComplete at most once per recovery check period. Once recovery is done it
 * removes the records and returns false from runState; every other path returns true.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.states;

import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.PDStateContext;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.PartitionState;
import com.emc.storageos.data.ssmanager.statistics.PDStateStatistics;

public class PDStateRemoved extends BasicPDState {

    private final PDStateStatistics _pdStateStatistics;
    private final long _recoveryCheckPeriod;
    /**
     * Starting at Long.MIN_VALUE makes the first comparison pass at once, since MIN_VALUE plus a
     * positive period stays far below any current time.
     */
    private long _lastRecoveryCheckTimestamp = Long.MIN_VALUE;

    /**
     * Constructor
     * 
     * @param context partition state machine context
     * @param pdStateStatistics partition state machine statistics
     * @param recoveryCheckPeriod time in ms between checks whether recovery is complete
     */
    public PDStateRemoved( PDStateContext context, PDStateStatistics pdStateStatistics, long recoveryCheckPeriod) {
        super( context, PartitionState.PARTITION_REMOVED);
        _pdStateStatistics = pdStateStatistics;
        _recoveryCheckPeriod = recoveryCheckPeriod;
    }

    @Override
    public void enterState() throws StateException {
        _pdStateStatistics.changeState( PartitionState.PARTITION_REMOVED);
        _pdStateStatistics.timeInState.start();
    }

    @Override
    public boolean exitState() throws StateException {
        _pdStateStatistics.timeInState.stop();
        return true;
    }

    @Override
    public boolean runState() throws StateException {
        // This is not a transient state, once notification are done, return
        if ( _context.areNotificationsRequested()) {
            if ( !_context.sendNotifications( _context.getNotifiedThread(), false)) {
                _context.removeNotifier();
            }
            _context.getPDRecordHolder().checkSequenceNumber();
            return true;
        }
        long ts = System.currentTimeMillis();
        // Example: last check at 10000 ms and period 5000 ms; at 12000 ms, 15000 > 12000 so the
        // check is skipped, and at 15000 ms it runs.
        if ( _lastRecoveryCheckTimestamp + _recoveryCheckPeriod > ts) {
            // Not time to check, stay in removed state
            return true;
        }
        // The timestamp is updated before recovery is checked, so after a failed check the next
        // one waits a full period.
        _lastRecoveryCheckTimestamp = ts;
        if ( !_context.getPDRecordHolder().isRecoveryComplete()) {
            _context.getLogger().info( _context.getLogFormatter().fmt( "Partition still has not recovered busy blocks, will retry after %s ms",
                                                                      _recoveryCheckPeriod));
            return true;
        }
        _context.getLogger().info( _context.getLogFormatter().fmt( "Recovery complete, deleting all partition records"));
        _context.getPDRecordHolder().removeRecords();
        _context.getLogger().info( _context.getLogFormatter().fmt( "Partition records deleted"));
        return false;
    }
}
