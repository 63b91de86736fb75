/*
 * Runs an SS that is up. Entering marks the directory owner ready for this table's level and
 * starts the up timers. Each run step forwards requested notifications, then does the
 * device-creation messaging between levels. Levels above 1 tell the lower level once. Levels 0 and
 * 1 tell the higher levels once. The step then checks the sequence number and steps the PD
 * machines. Up events store the total partition size and pass the configuration on. A down event
 * moves to transient-down-pending without notifications.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.states;

import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine.PDStateMachinesHolder;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.SSStateContext;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.ssmanager.statistics.SSStatistics;

import java.net.URI;
import java.util.Map;

/**
 * Up state.
 */
public class SSStateUp extends BasicSSState {

    /**
     * LOGGER
     */
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(SSStateUp.class);

    /**
     * The PD state machines holder.
     */
    private final PDStateMachinesHolder _pdStateMachinesHolder;

    /**
     * ss statistics
     */
    private final SSStatistics _ssStatistics;

    /**
     * Constructor.
     * @param context the context.
     * @param pdStateMachinesHolder the pdStateMachinesHolder.
     * @param ssStatistics statistics information about the ss
     */
    public SSStateUp(final SSStateContext context, final PDStateMachinesHolder pdStateMachinesHolder, final SSStatistics ssStatistics) {
        super(context);
        _pdStateMachinesHolder = pdStateMachinesHolder;
        _ssStatistics = ssStatistics;
    }

    @Override
    public void enterState() throws StateException {
        final SSTable ssTable = _context.getSSRecordHolder().getSsTable();
        final int level = ssTable.getDirectoryTable().getLevel();

        _log.info("Entered UP state for SS {} , level {}, DT {}", _context.getSsId(), level, ssTable.getDirectoryTable().getDirectoryId());

        final String vArray = ssTable.getDirectoryTable().getCos().toString();
        // The directory table's cos text must parse as a URI, or URI.create throws
        // IllegalArgumentException before the timers below start.
        _context.getGlobalContext().getDirectoryOwner().setSSMReadyForLevel(URI.create(vArray), level, 1, true);
        _ssStatistics.changeState(SSTableRecord.SsState.SS_UP);
        _ssStatistics.timeInState.start();
        _ssStatistics.upDuration.start();
    }

    @Override
    public boolean runState() throws StateException {
        // A failed send removes the notifier rather than keeping it for later steps.
        if (_context.areNotificationsRequested() && !_context.sendNotifications(_context.getNotifiedThread(), true)) {
            _context.removeNotifier();
        }

        // Device creation messaging between levels
        if (isCreateNotificationSender()) {
            // The lower-level flag is set only when the send reports success. Otherwise it stays
            // unset, so isCreateNotificationSender chooses this branch again on a later run step.
            if (_context.getGlobalContext().getDeviceCreationHelper()
                    .sendDeviceCreationMessageToLowerLevel(_context.getSsId(), _context.getSSRecordHolder().readRecord(),
                            _context.getSSRecordHolder().getSsTable())) {
                _context.getSSRecordHolder().setLowerLevelNotified(true);
            } else {
                _log.warn("Creation message sent to lower level from level {} did not succeed for SS {}",
                        _context.getSSRecordHolder().getSsTable().getDirectoryTable().getLevel(), _context.getSsId());
            }
        }

        if (isCreateCompletionNotificationSender()) {
            // This call returns no result, so higher levels are marked notified right after it,
            // whatever happened.
            _context.getGlobalContext().getDeviceCreationHelper().sendDeviceCreateCompletionToHigherLevels(_context.getSsId(),
                    _context.getSSRecordHolder().getSsTable());
            _context.getSSRecordHolder().setAreHigherLevelsNotified(true);
        }

        // Messaging runs before the sequence check and the PD step in every run.
        _context.getSSRecordHolder().checkSequenceNumber();
        _pdStateMachinesHolder.doStep();
        return true;
    }

    @Override
    public boolean exitState() throws StateException {
        _ssStatistics.timeInState.stop();
        _ssStatistics.upDuration.stop();
        return true;
    }

    private boolean isCreateNotificationSender() {
        final SSTable ssTable = _context.getSSRecordHolder().getSsTable();
        final int level = ssTable.getDirectoryTable().getLevel();

        // Level 2 with the flag unset gives true. Levels 0 and 1 never send downward.
        if (level > 1 && !_context.getSSRecordHolder().getIsLowerLevelNotified()) {
            // If we haven't notified yet proceed with notification, otherwise leave it.
            return true;
        }

        return false;
    }

    private boolean isCreateCompletionNotificationSender() {
        final SSTable ssTable = _context.getSSRecordHolder().getSsTable();
        final int level = ssTable.getDirectoryTable().getLevel();

        // This test is level < 2 and the lower-level test is level > 1, so any level takes at most
        // one of the two messaging roles.
        if (level < 2 && !_context.getSSRecordHolder().getAreHigherLevelsNotified()) {
            // If higher levels haven't been notified yet, send the completion to them.
            return true;
        }

        return false;
    }

    @Override
    public void handleSSUp(final long sequenceNumber, final Map<String, PartitionInfo> partitions) throws StateException {
        // The sum uses long, so large partitions add up without int overflow. For example,
        // partitions of 100 and 250 bytes store 350, and an empty map stores 0.
        long size = 0L;
        for (final PartitionInfo partition : partitions.values()) {
            size += partition.SIZE_BYTES;
        }
        _context.getSSRecordHolder().setSize(size);
        // The size and sequence number are recorded before the PD machines see the configuration.
        _context.getSSRecordHolder().updateSequenceNumber(sequenceNumber);
        _pdStateMachinesHolder.handleConfiguration(sequenceNumber, partitions);

    }

    @Override
    public void handleSSDown(final long sequenceNumber) throws StateException {
        // Any down event leaves Up at once. The pending state's timeout decides what happens next.
        _context.changeStateNoNotifications(SSTableRecord.SsState.SS_TRANSIENT_DOWN_PENDING, sequenceNumber);
    }

    @Override
    public void interrupt(final String reason) {
        // The interrupt reason is forwarded to the PD machines after the notifier is dropped.
        _context.removeNotifier();
        _pdStateMachinesHolder.interrupt(reason);
    }
}
