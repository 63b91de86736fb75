package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine;

import com.emc.storageos.data.object.alerts.ObjectAlertTypes;
import com.emc.storageos.data.object.directoryclient.AlertsHandler;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.ssmanager.ssconfiguration.cmconnection.NotifierThread;
import com.emc.storageos.data.ssmanager.ssconfiguration.cmconnection.NotifierThreadsHolder;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.LogFormatter;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;

import java.net.URI;
import java.util.Date;

import org.slf4j.Logger;

/**
 * This class points to certain objects my state plays with.
 * There are no state-specific methods here.
 */
public class PDStateContext {

    private final PDStateMachine _stateMachine;
    private final PDRecordHolder _recordHolder;
    private final NotifierThreadsHolder _notifierThreadsHolder;
    private final AlertsHandler _alertsHandler;

    public PDStateContext(PDStateMachine stateMachine,
                          PDRecordHolder recordHolder,
                          NotifierThreadsHolder notifierThreadsHolder,
                          AlertsHandler alertsHandler) {
        _stateMachine = stateMachine;
        _recordHolder = recordHolder;
        _notifierThreadsHolder = notifierThreadsHolder;
        _alertsHandler = alertsHandler;
    }

    public PDRecordHolder getPDRecordHolder() {
        return _recordHolder;
    }

    /**
     * @return the notifier thread for this partition, looked up on each call
     */
    public NotifierThread getNotifiedThread() {
        return _notifierThreadsHolder.getPDNotifierThread(_recordHolder.getSSId(), _recordHolder.getPDId());
    }

    /**
     * Tell the notifier that we are decomissioning the partition.
     */
    public void removeNotifier() {
        _notifierThreadsHolder.removeNotifier(_recordHolder.getSSId(), _recordHolder.getPDId());
    }

    /**
     * A pass-through call
     */
    public void updateContext(PDContext pdContext) throws StateException {
        _recordHolder.updateContext(pdContext);
    }

    /**
     * All we do is update the state.  The rest is kept.
     * @throws StateException
     */
    public void changeStateInitial(SSTableRecord.PartitionState newState) throws StateException {
        // Work on a copy so the held context is untouched until the pending context is handled.
        // The change is persisted later, when PDStateMachine.getState maps the context to its
        // state.
        PDContext newContext = new PDContext(_recordHolder.getPDContext());
        newContext._state = newState;
        _stateMachine.updateContextPending(newContext, "%s, #%d", newState.name(), newContext._currentSequenceNum);
    }

    /**
     * Will save what we are given but we do not turn on notifications.
     * @throws StateException
     */
    public void changeStateNoNotifications(SSTableRecord.PartitionState newState, long seqNum) throws StateException {
        PDContext newContext = new PDContext(_recordHolder.getPDContext());
        newContext._state = newState;
        // On write, PDRecordHolder.updateRecord replaces this with its own live sequence number.
        newContext._currentSequenceNum = seqNum;
        // No token means the next notifier run has no saved position to resume from.
        newContext._lastNotifiedToken = null;
        newContext._notificationsRequested = false;
        newContext._lastUpdated = System.currentTimeMillis();
        _stateMachine.updateContextPending(newContext, "%s, #%d", newState.name(), newContext._currentSequenceNum);
    }

    /**
     * Will save what we are given but we will also remember that we have a notifier run request
     * @throws StateException
     */
    public void changeStateWithNotifications(SSTableRecord.PartitionState newState, long seqNum) throws StateException {
        PDContext newContext = new PDContext(_recordHolder.getPDContext());
        newContext._state = newState;
        newContext._currentSequenceNum = seqNum;
        newContext._lastNotifiedToken = null;
        // Persisted with the state, so the request survives a restart. It is cleared only by
        // PDRecordHolder.completeNotifications.
        newContext._notificationsRequested = true;
        newContext._lastUpdated = System.currentTimeMillis();
        _stateMachine.updateContextPending(newContext, "%s, #%d", newState.name(), newContext._currentSequenceNum);
    }

    /**
     * I am a convenience call.  Not really needed but reduces syntax clutter.
     * @return true if notifications are requested in the current context
     */
    public boolean areNotificationsRequested() {
        return _recordHolder.getPDContext()._notificationsRequested;
    }

    /**
     * I am a convenience call
     * @return the last notified key of the current context
     */
    private SSTableKey getLastNotifiedKey() {
        return _recordHolder.getPDContext()._lastNotifiedKey;
    }

    /**
     * If notifier idle - send next batch of updates.  Otherwise do nothing, notifier is still running
     * @return true if notifications are still in progress
     * @throws StateException if caught notifier exception (wrapper)
     */
    public boolean sendNotifications(NotifierThread notifierThread, boolean limited) throws StateException {
        try {
            // A busy notifier is left alone. Nothing is saved and the call reports notifications
            // still in progress.
            if (!notifierThread.isIdle()) {
                _stateMachine.getLogger().info(_stateMachine.getLogFormatter().fmt("Notifications are running"));
                return true;
            }
        } catch (NotifierThread.NotifierException ex) {
            throw new StateException("Could not send notifications", ex);
        }

        // get new values that haven't been saved yet. get most recent from notifier state
        IndexKey savedToken = notifierThread.getLastNotifiedToken();
        SSTableKey savedKey = notifierThread.getLastNotifiedKey();

        // check for notifier thread having new changes
        if (savedToken != null && !savedToken.equals(_recordHolder.getPDContext()._lastNotifiedToken)) {
            _stateMachine.getLogger().info(_stateMachine.getLogFormatter().fmt("Saving new last notified: %s", savedToken));
            // saves BOTH
            _recordHolder.saveTokenAndLastKey(savedToken, savedKey);
        }

        // now that it's saved, send the current group of notifications.  We pass in the last notified token so it can resume for us
        if (!notifierThread.sendNotifications( _recordHolder.getPDContext()._lastNotifiedToken,
                getLastNotifiedKey(), limited, _recordHolder.getSequenceNum())) {
            // no new notifications to be found
            _recordHolder.completeNotifications(limited);
            _stateMachine.getLogger().info(_stateMachine.getLogFormatter().fmt("Notifications complete"));
            return false;
        }
        return true;
    }

    /**
     * Raise an alert to inform user the state of a diskId.
     * @param newState New state to set in the alert
     * @throws StateException
     */
    public void raiseAlert(PartitionInfo.State newState, ObjectAlertTypes alertType) throws StateException {
        try {
            // E.g. ssId "ss1" and pdId "pd2" give "urn:ss1:pd2". An id that URI.create rejects
            // throws and is caught below.
            URI alertID = URI.create(String.format("urn:%1$s:%2$s", _recordHolder.getSSId(), _recordHolder.getPDId()));
            _stateMachine.getLogger().info(_stateMachine.getLogFormatter().fmt("Raising an alert for disk %s:%s going into %s state with ID %s",
                    _recordHolder.getSSId(), _recordHolder.getPDId(), newState.name(), alertID.toString()));
            Date now = new Date();
            // Any exception while raising the alert is logged and swallowed, so alerting never
            // fails the caller.
            _alertsHandler.raiseAlert(AlertsHandler.SYR_HIGH_PRIORITY,
                    now, now,
                    ".*", String.format("DiskID %s for Storage Server %s is in %s", _recordHolder.getPDId(), _recordHolder.getSSId(), newState),
                    alertID.toString(), alertType);
        } catch (Exception ex) {
            // no exception is needed outside
            _stateMachine.getLogger().error(_stateMachine.getLogFormatter().fmt("Exception while trying to raise alert for %s:%s for state %s ",
                    _recordHolder.getSSId(), _recordHolder.getPDId(), newState), ex);
        }
    }

    /**
     * Convenience call
     * @return std logger
     */
    public Logger getLogger() {
        return _stateMachine.getLogger();
    }

    /**
     * Convenience call
     * @return log formatter
     */
    public LogFormatter getLogFormatter() {
        return _stateMachine.getLogFormatter();
    }
}
