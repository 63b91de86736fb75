/*
 * Gives the SS state objects one place to read and change the SS record context, drive change
 * notifications, raise alerts and start or stop the pinger. It does this by delegating to the
 * state machine, the record holder, the notifier threads holder and the alerts handler. State
 * changes never write the context directly: they copy the record holder's current SSContext, edit
 * the copy and hand it to the state machine as a pending update. Notification progress runs the
 * other way: the notifier thread's last position is saved into the record holder, then read back
 * so the thread resumes from it.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine;

import com.emc.storageos.data.object.alerts.ObjectAlertTypes;
import com.emc.storageos.data.object.directoryclient.AlertsHandler;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.ssmanager.ssconfiguration.GlobalContext;
import com.emc.storageos.data.ssmanager.ssconfiguration.cmconnection.NotifierThread;
import com.emc.storageos.data.ssmanager.ssconfiguration.cmconnection.NotifierThreadsHolder;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.LogFormatter;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;

import java.net.URI;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * Context for a state machine that monitors state of a {@link com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord}
 */
public class SSStateContext {
    private final SSStateMachine _stateMachine;
    private final SSRecordHolder _recordHolder;
    private final NotifierThreadsHolder _notifierThreadsHolder;
    private final AlertsHandler _alertsHandler;

    public SSStateContext(SSStateMachine ssStateMachine, SSRecordHolder ssRecordHolder, NotifierThreadsHolder notifierThreadsHolder, AlertsHandler alertsHandler) {
        _stateMachine = ssStateMachine;
        _recordHolder = ssRecordHolder;
        _notifierThreadsHolder = notifierThreadsHolder;
        _alertsHandler = alertsHandler;
    }

    public SSRecordHolder getSSRecordHolder() {
        return _recordHolder;
    }

    /**
     * The notifier thread is looked up by the record holder's SS id; getSsId below reads the id
     * from the state machine instead.
     */
    public NotifierThread getNotifiedThread() {
        return _notifierThreadsHolder.getSSNotifierThread(_recordHolder.getSSId());
    }

    public void removeNotifier() {
        _notifierThreadsHolder.removeNotifier(_recordHolder.getSSId());

    }

    public GlobalContext getGlobalContext() {
        return _stateMachine.getGlobalContext();
    }

    public String getSsId() {
        return _stateMachine.getSSId();
    }

    public void updateContext(SSContext context) throws StateException {
        _recordHolder.updateContext(context);
    }

    /**
     * Only the state changes here; the sequence number, notification flags, timestamps and time in
     * state are carried over from the current context, and the log message shows the existing
     * sequence number.
     */
    public void changeStateInitial(SSTableRecord.SsState newState) throws StateException {
        SSContext newContext = new SSContext(_recordHolder.getSSContext());
        newContext._state = newState;

        _stateMachine.updateContextPending(newContext,
                "%s, #%d", newState.name(), newContext._currentSequenceNum);
    }

    /**
     * Works on a copy, so the record holder's context stays unchanged until the state machine
     * applies the pending update. The new state starts with the given sequence number, no last
     * notified token, a fresh update time and zero time in state.
     */
    private void changeState(SSTableRecord.SsState newState, long sequenceNum, boolean notifications) throws StateException {
        SSContext newContext = new SSContext(_recordHolder.getSSContext());
        newContext._state = newState;
        newContext._currentSequenceNum = sequenceNum;
        newContext._lastNotifiedToken = null;
        newContext._notificationsRequested = notifications;
        newContext._lastUpdated = System.currentTimeMillis();
        newContext._timeInState = 0;

        _stateMachine.updateContextPending(newContext,
                "%s, #%d", newState.name(), newContext._currentSequenceNum);
    }

    public void changeStateNoNotifications(SSTableRecord.SsState newState, long sequenceNum) throws StateException {
        changeState(newState, sequenceNum, false);
    }

    public void changeStateWithNotifications(SSTableRecord.SsState newState, long sequenceNum) throws StateException {
        changeState(newState, sequenceNum, true);
    }

    public boolean areNotificationsRequested() {
        return _recordHolder.getSSContext()._notificationsRequested;
    }

    private SSTableKey getLastNotifiedKey() {
        return _recordHolder.getSSContext()._lastNotifiedKey;
    }

    @SuppressWarnings("OverlyLongMethod")
    public boolean sendNotifications(NotifierThread notifierThread, boolean saveToCM) throws StateException {
        try {
            // A busy thread is left alone, and the saved position is not touched until it goes
            // idle.
            if ( ! notifierThread.isIdle() ) {
                _stateMachine.getLogger().info(_stateMachine.getLogFormatter().fmt("Notifications are running"));
                return true;
            }
        } catch (NotifierThread.NotifierException e) {
            throw new StateException("Could not send notifications", e);
        }
        // If any token was processed, save the last notified position
        IndexKey lastNotifiedToken = notifierThread.getLastNotifiedToken();
        SSTableKey lastNotifiedKey = notifierThread.getLastNotifiedKey();
        // Saves only a non-null token that differs from the stored one, so an idle thread that
        // made no progress causes no write.
        if ( lastNotifiedToken != null && ! lastNotifiedToken.equals(_recordHolder.getSSContext()._lastNotifiedToken) ) {
            _stateMachine.getLogger().info(
                    _stateMachine.getLogFormatter().fmt("Saving new last notified: %s", lastNotifiedToken));
            _recordHolder.saveTokenAndLastKey(lastNotifiedToken, lastNotifiedKey);
        }
        // The token is read back from the record holder's context after the save above, so the
        // thread resumes from the position recorded there.
        if ( notifierThread.sendNotifications(
                _recordHolder.getSSContext()._lastNotifiedToken, getLastNotifiedKey(), saveToCM, _recordHolder.getSequenceNum()) ) {
            // Notifications will be complete in future calls
            return true;
        } else {
            // No further notifications will be sent
            _recordHolder.completeNotifications(saveToCM);
            _stateMachine.getLogger().info(_stateMachine.getLogFormatter().fmt("Notifications complete"));
            return false;
        }
    }

    /**
     * Any exception from building or raising the alert is logged and not rethrown, so a failed
     * alert does not fail the calling state.
     */
    public void raiseAlert(String state, ObjectAlertTypes alertType) throws StateException
    {
        try {
            // The alert ID is "urn:" followed by the SS id, so SS id "ss1" gives "urn:ss1".
            URI alertID = URI.create(String.format("urn:%1$s", _stateMachine.getSSId()));
            _stateMachine.getLogger().info(_stateMachine.getLogFormatter().
                    fmt("Raising an alert for SS %s going into %s state with ID %s", _stateMachine.getSSId(), state, alertID.toString()));
            Date now = new Date();
            _alertsHandler.raiseAlert(AlertsHandler.SYR_HIGH_PRIORITY, now, now, ".*",
                    String.format("Storage Server %s is in %s", _stateMachine.getSSId(), state), alertID.toString(), alertType);
        } catch (Exception ex) {
            _stateMachine.getLogger().error(_stateMachine.getLogFormatter().
                    fmt("Exception while trying to raise alert for SS for %s for state %s", _stateMachine.getSSId(), state), ex);
        }
    }

    public void startPinger(String msg) throws StateException {
        try {
            // The pinger is registered with the current context's sequence number.
            _stateMachine.startPinger(msg, _recordHolder.getSSContext()._currentSequenceNum);
        } catch (UnknownHostException e) {
            throw new StateException("Could not start pinger", e);
        }
    }

    public void stopPinger(String msg) {
        _stateMachine.stopPinger(msg);
    }

    public ViprLogger getLogger() {
        return _stateMachine.getLogger();
    }

    public LogFormatter getLogFormatter() {
        return _stateMachine.getLogFormatter();
    }
}
