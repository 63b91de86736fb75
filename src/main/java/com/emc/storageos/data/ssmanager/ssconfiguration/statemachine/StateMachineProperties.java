/*
 * Holds tuning values for the state machine and its notifiers, each injected by Spring @Value from
 * the ssmProperties map. The field initializers give the values used when the object is built
 * without injection. Only the four expressions using the ?: operator carry a fallback inside the
 * expression itself. Getters for values kept in seconds convert them to milliseconds through
 * TimeUnit. The other getters return the stored value as is.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;

public class StateMachineProperties {
    @Value("#{ssmProperties['object.ssTransientDownTimeoutInSecs']}")
    private int _transientDownTimeoutInSecs = 15 * 60;

    @Value("#{ssmProperties['object.ssPermanentDownTimeoutInSecs']}")
    private int _permanentDownTimeoutInSecs = 30 * 60;

    @Value("#{ssmProperties['object.pdMissingTimeoutInSecs']}")
    private int _pdMissingTimeoutInSecs = 15 * 60;

    @Value("#{ssmProperties['object.ssStateMachineRetryTimeoutInSecs']}")
    private long _ssStateMachineRetryTimeoutInSecs = 1;

    @Value("#{ssmProperties['object.listChunksSize']}")
    private int _listChunksSize = 1000;

    @Value("#{ssmProperties['object.sequenceNumberThreshold']}")
    private int _sequenceNumberThreshold = 1000;

    @Value("#{ssmProperties['object.ssRecordUpdatePeriodInSecs']}")
    private long _ssRecordUpdatePeriodInSecs = 60;

    @Value("#{ssmProperties['object.CmClientRetryCount']}")
    private int _cmClientRetryCount = 10;

    @Value("#{ssmProperties['object.CmClientRetryTimeoutInSecs']}")
    private long _cmClientRetryTimeoutInSecs = 5;

    /**
     * The ?: operator substitutes 20 when the property is absent or null.
     */
    @Value("#{ssmProperties['object.MaxNotificationsPerRequest'] ?: 20 }")
    private long _maxNotificationsPerRequest = 20;

    @Value("#{ssmProperties['object.NotificationDelayIntervalInMillis'] ?: 500}")
    private long _notificationDelayInMillis = 500;

    /**
     * Already in milliseconds, so its getter does no conversion; NotifierThreadsHolder passes it
     * to every NotifierThread it creates.
     */
    @Value("#{ssmProperties['object.AllocatingRetryPeriodInMillis'] ?: 5000}")
    private long _allocatingRetryPeriodInMillis = 5000;

    @Value("#{ssmProperties['object.DTRecordsCheckPeriodInMillis'] ?: 60000}")
    private long _dtRecordsCheckPeriodInMillis = 60 * 1000;

    public long getNotificationDelayIntervalInMillis() {
        return _notificationDelayInMillis;
    }

    public long getMaxNotificationsPerRequest() {
        return _maxNotificationsPerRequest;
    }

    public long getTransientDownTimeoutInMillis() {
        return TimeUnit.SECONDS.toMillis(_transientDownTimeoutInSecs);
    }

    public long getAllocatingRetryPeriodInMillis() {
        return _allocatingRetryPeriodInMillis;
    }

    public long getPermanentDownTimeoutInMillis() {
        return TimeUnit.SECONDS.toMillis(_permanentDownTimeoutInSecs);
    }

    public long getPDMissingTimeoutInMillis() {
        return TimeUnit.SECONDS.toMillis(_pdMissingTimeoutInSecs);
    }

    public long getSSStateMachineRetryTimeout() {
        // The default of 1 second comes back as 1000 milliseconds.
        return TimeUnit.SECONDS.toMillis(_ssStateMachineRetryTimeoutInSecs);
    }

    public int getListChunksSize() {
        return _listChunksSize;
    }

    public int getSequenceNumberThreshold() {
        return _sequenceNumberThreshold;
    }

    /**
     * The default of 60 seconds comes back as 60000 milliseconds.
     */
    public long getGetSSRecordUpdatePeriodInMillis() {
        return TimeUnit.SECONDS.toMillis(_ssRecordUpdatePeriodInSecs);
    }

    public int getCmClientRetryCount() {
        return _cmClientRetryCount;
    }

    public long getCmClientRetryTimeout() {
        // The default of 5 seconds comes back as 5000 milliseconds.
        return TimeUnit.SECONDS.toMillis(_cmClientRetryTimeoutInSecs);
    }

    public long getDTRecordsCheckPeriodInMillis() {
        return _dtRecordsCheckPeriodInMillis;
    }
}
