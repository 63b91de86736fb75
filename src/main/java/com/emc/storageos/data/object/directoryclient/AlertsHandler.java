/*
 * Rate-limits and records alerts per alert type across processes. In-memory caches make a cheap
 * first check. A coordinator lock and a shared timestamp list stored in the coordinator then make
 * the final decision. raiseAlert is the entry point: it sends the alert through AlertClient,
 * updates the shared list and then both local caches. When the alert is suppressed after the lock,
 * it writes to the systemevents log instead. Disk and node failure or suspect types skip both
 * limits. The caches are keyed by alert type name; one holds recent ids for duplicate checks and
 * the other holds recent send times for count checks.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.coordinator.client.service.CoordinatorClient;
import com.emc.storageos.coordinator.common.impl.ConfigurationImpl;
import com.emc.storageos.data.object.alert.Alert;
import com.emc.storageos.data.object.alerts.ObjectAlertTypes;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.LockUtils;
import com.emc.storageos.services.util.AlertsLogger;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AlertsHandler {

    private static final Logger _log = LoggerFactory.getLogger(AlertsHandler.class);
    private static final AlertsLogger _alertsLog = AlertsLogger.getAlertsLogger();

    public static int SYR_HIGH_PRIORITY = 1 ;
    public static int SYR_MEDIUM_PRIORITY = 3;
    public static int SYS_LOW_PRIORITY = 7;
    public static String SOURCE = "OBJECT";
    public static final int CONTACT_COORDINATOR_MAX_ATTEMPTS = 3;
    public static final String WS_DEV_EMAIL= "dev.alerts@vendor.example";

    public enum Severity {
        FATAL,
        ERROR,
        WARN;
    }


    private int _eventId;

    private String logName;

    private AlertClient _alertClient;

    private CoordinatorClient _coordinatorClient;

    @Autowired
    LockUtils _lockUtils;

    private static String CONFIG_TYPE = "DataSvc/ConnectEmcAlerts";
    private static String CONFIG_KEY_TIMESTAMP_LIST = "TimestampList";
    private static long LOCK_TIMEOUT = 120L;
    /**
     * Eight hours: 8 * 60 * 60 * 1000 = 28,800,000 ms.
     */
    private static long WINDOW_DURATION_IN_MS = 8 * 60 * 60 * 1000L;
    /**
     * Both the local and the shared checks refuse a sixth send while five sends fall inside the
     * window. The shared list and the local time set each keep at most this many entries.
     */
    private static int MAX_EVENTS_PERMITTED_IN_WINDOW = 5;
    private static String DELIMITER = ",";

    private static int MAX_CACHE_SIZE = 500;
    // cache to check for duplicate values
    private ConcurrentHashMap<String, ArrayBlockingQueue<String>> localCacheUsedForDuplicateChecks
             = new ConcurrentHashMap<String, ArrayBlockingQueue<String>>();

    // cache to check for repeated events happening in window
    private ConcurrentHashMap<String, ConcurrentSkipListSet<Long>> localCacheUsedForCountCheck
            = new ConcurrentHashMap<String, ConcurrentSkipListSet<Long>>();


    public void setEventId(int id){
        _eventId = id;
    }

    public void setCoordinatorClient(CoordinatorClient coordinatorClient) {
        _coordinatorClient = coordinatorClient;
    }

    public void setAlertClient(AlertClient alertClient) {
        _alertClient = alertClient;
    }

    public void setLogName(String logName){
        this.logName=logName;

    }

    public void raiseAlert(int severity, Date start, Date end, String msgRegex, String userTxt, String alertId, ObjectAlertTypes alertInfo) {

        try {
            // If the cheap check rejects the alert (over the local count or an already seen id),
            // nothing is sent or logged, not even to systemevents.
            boolean raiseAlert = false;

            // Quick optimization. We need not do below distributed lock and ZK check if this type of alert needs to be logged
            // based on the in memory cache. Only those alert types for which logging happened is to be tracked.
            if (isHardwareAlertType(alertInfo) || (quickCheckIfAlertNeeded(alertInfo, alertId) && !isEventDuplicate(alertInfo, alertId)) ) {

                InterProcessLock lock = null;
                try {
                    // The lock is per alert type name, so different types never block each other.
                    // It serializes the read-modify-write of the shared timestamp list below.
                    lock = _lockUtils.tryAcquireAlertsLock(alertInfo.name(), LOCK_TIMEOUT);
                    _log.info("Acquired ZK lock for alert type {}", alertInfo);

                    ConfigurationImpl config = (ConfigurationImpl) _coordinatorClient.queryConfiguration(CONFIG_TYPE, alertInfo.name());

                    // The shared list is checked again under the lock because other processes may
                    // have sent alerts that this process's local cache never saw.
                    if (isHardwareAlertType(alertInfo) || definitiveCheckIfAlertNeeded(config)) {
                        _log.info("Sending out alert for  type {}", alertInfo);
                        // sendAlert swallows its own failures, so the timestamp is still recorded
                        // and the caches updated even if creation failed.
                        sendAlert(severity, start, end, msgRegex, userTxt, alertInfo, alertId);
                        recordAlert(alertInfo, config);
                        addToLocalCacheUsedForDuplicateCheck(alertInfo, alertId);
                        addToLocalCacheUsedForCountCheck(alertInfo);
                        raiseAlert = true;
                    }
                } finally {
                    if (lock != null) {
                        // Released in finally so that an exception from the coordinator or from
                        // recording does not leave the type locked for other processes.
                        _lockUtils.releaseLock(lock);
                        _log.info("Released ZK lock for alert type {}", alertInfo.name());
                    }
                }

                if (raiseAlert == false) {
                    _log.info("Did not raise alert, logging the event instead for entity with ID {} and type {}", alertId, alertInfo.name());
                    // Reached only when the shared limit refused the alert. logAlert still skips
                    // ids already in the duplicate cache.
                    logAlert(Severity.FATAL, userTxt, alertInfo, alertId);
                }
            }
        } catch (Exception e) {
            // Every failure, including lock or coordinator errors, is logged here and never
            // propagates to the caller.
            _log.error("Error while trying to log a ticket through syssvc",e);
        }
    }

    private boolean isHardwareAlertType(final ObjectAlertTypes alertType) {

        if (alertType != null &&
                ( alertType == ObjectAlertTypes.DISK_FAILURE || alertType == ObjectAlertTypes.DISK_SUSPECT
                  || alertType == ObjectAlertTypes.NODE_FAILURE || alertType == ObjectAlertTypes.NODE_SUSPECT ) ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts local send times in (now - 28,800,000, now]. For example, with five sends at 1, 2, 3,
     * 4 and 5 hours ago, the count is 5 and the method returns false. Once the oldest is more than
     * 8 hours old, the count drops to 4 and it returns true. A type with no history always passes.
     */
    private boolean quickCheckIfAlertNeeded(final ObjectAlertTypes alertInfo, String alertId) {

        if (localCacheUsedForCountCheck.get(alertInfo.name()) == null) {
            return true;
        }

        long curTime = System.currentTimeMillis();

        int count = 0;
        for (Long l : localCacheUsedForCountCheck.get(alertInfo.name())) {
            long timestamp = l.longValue();

            if ((timestamp <= curTime) && (timestamp > (curTime - WINDOW_DURATION_IN_MS))) {
                count++;
            }
        }

        if (count >= MAX_EVENTS_PERMITTED_IN_WINDOW) {
            //raise this flag only if there are more preceding events in the window
            return false;
        } else {
            return true;
        }

    }

    private void addToLocalCacheUsedForCountCheck(final ObjectAlertTypes alertInfo) {

        ConcurrentSkipListSet<Long> cacheSecondLevel = localCacheUsedForCountCheck.get(alertInfo.name());
        if (cacheSecondLevel == null) {
            ConcurrentSkipListSet<Long> newCacheSecondLevel = new ConcurrentSkipListSet<Long>();
            // putIfAbsent returns the set another thread may have installed first, so all threads
            // end up adding to the same set.
            cacheSecondLevel = localCacheUsedForCountCheck.putIfAbsent(alertInfo.name(), newCacheSecondLevel);
            if (cacheSecondLevel == null) {
                cacheSecondLevel = newCacheSecondLevel;
            }
        }

        synchronized (cacheSecondLevel) {
            // The set is sorted ascending, so first() is the oldest time. Keeping at most five
            // matches what the count check needs. Two sends in the same millisecond collapse into
            // one entry.
            if (cacheSecondLevel.size() >= MAX_EVENTS_PERMITTED_IN_WINDOW) {
                //Remove least event (data store will hold events in increasing order of timestamp)
                cacheSecondLevel.remove(cacheSecondLevel.first());
            }
            cacheSecondLevel.add(System.currentTimeMillis());
        }
    }

    /**
     * No shared entry yet means no sends recorded anywhere, so the alert is allowed. Otherwise the
     * stored times are counted against the same eight-hour window as the local check.
     */
    private boolean definitiveCheckIfAlertNeeded(ConfigurationImpl existingConfig) {

        if (existingConfig != null) {
            String value = existingConfig.getConfig(CONFIG_KEY_TIMESTAMP_LIST);

            String[] splitValueArr = value.split(DELIMITER, 0);

            long curTime = System.currentTimeMillis();

            int count = 0;
            for (int i = 0; i < splitValueArr.length; i++) {
                long timestamp = Long.valueOf(splitValueArr[i]);

                if ((timestamp <= curTime) && (timestamp > (curTime - WINDOW_DURATION_IN_MS))) {
                    count++;
                }
            }

            if (count >= MAX_EVENTS_PERMITTED_IN_WINDOW) {
                //Once you exceed limit, don't even raise the flag till all Events in window drop off. Once they drop off, you are
                //still limited to MAX_EVENTS_PERMITTED_IN_WINDOW during this wind0w
                return false;
            } else {
                return true;
            }

        }
        else {
            return true;
        }
    }

    private boolean isEventDuplicate(final ObjectAlertTypes alertInfo, final String alertId) {

        if (localCacheUsedForDuplicateChecks.get(alertInfo.name()) == null) {
            return false;
        }

        if (localCacheUsedForDuplicateChecks.get(alertInfo.name()).contains(alertId) ) {
            // We have already seen this alert id, log the duplicate event
            return true;
        } else {
            // New event, so publish it
            return false;
        }
    }

    /**
     * A bounded FIFO of 500 ids per type. When it is full, the oldest id is dropped, so an id seen
     * more than 500 sends ago counts as new again. Synchronizing keeps the capacity check and the
     * offer together.
     */
    private void addToLocalCacheUsedForDuplicateCheck(final ObjectAlertTypes alertType, final String alertId) {

        ArrayBlockingQueue<String> cacheSecondLevel = localCacheUsedForDuplicateChecks.get(alertType.name());
        if (cacheSecondLevel == null) {
            ArrayBlockingQueue<String> newCacheSecondLevel = new ArrayBlockingQueue<String>(MAX_CACHE_SIZE);
            cacheSecondLevel = localCacheUsedForDuplicateChecks.putIfAbsent(alertType.name(), newCacheSecondLevel);
            if (cacheSecondLevel == null) {
                cacheSecondLevel = newCacheSecondLevel;
            }
        }

        synchronized (cacheSecondLevel) {
            if (cacheSecondLevel.remainingCapacity() == 0) {
                cacheSecondLevel.poll();
            }
            cacheSecondLevel.offer(alertId);
        }
    }

    /**
     * Appends now to the stored list, then keeps the five newest. For example, "t1,t2,t3,t4,t5,"
     * splits into five values because trailing empty strings are dropped. Adding now gives six,
     * which are sorted newest first, and the oldest is dropped. With three stored values there are
     * four in total, so no sort happens and all are kept in their original order.
     */
    private void recordAlert(final ObjectAlertTypes alertInfo, final ConfigurationImpl existingConfig) {

        if (existingConfig != null && existingConfig.getConfig(CONFIG_KEY_TIMESTAMP_LIST) != null ) {
            //Update the config with existing timestamp entries and the alerted timestamp

            String value = existingConfig.getConfig(CONFIG_KEY_TIMESTAMP_LIST);

            String[] splitValueArr = value.split(DELIMITER, 0);

            Long[] timestamps = new Long[splitValueArr.length + 1];

            int i;
            for (i = 0; i < splitValueArr.length; i++) {
                try {
                    timestamps[i] = Long.valueOf(splitValueArr[i]);
                } catch (NumberFormatException e) {
                    // An unparsable entry becomes 0, which sorts last and is the first dropped
                    // once the list is over the limit.
                    timestamps[i] = 0L;
                }
            }

            timestamps[i] = System.currentTimeMillis();

            if (timestamps.length > MAX_EVENTS_PERMITTED_IN_WINDOW) {
                Arrays.sort(timestamps, Collections.<Long>reverseOrder());
            }

            StringBuffer newValueBuffer = new StringBuffer();

            for (i = 0; i < timestamps.length && i < MAX_EVENTS_PERMITTED_IN_WINDOW ; i++ ) {
                newValueBuffer.append(timestamps[i]).append(DELIMITER);
            }

            existingConfig.setConfig(CONFIG_KEY_TIMESTAMP_LIST, newValueBuffer.toString());

            _coordinatorClient.persistServiceConfiguration(existingConfig);
            _log.info("Successfully updated the Zk config entry for alert type {}", alertInfo.name());
        } else { //not available, so make a new entry

            ConfigurationImpl config = new ConfigurationImpl();
            config.setKind(CONFIG_TYPE);
            config.setId(alertInfo.name());
            config.setConfig(CONFIG_KEY_TIMESTAMP_LIST, Long.toString(System.currentTimeMillis()));
            _coordinatorClient.persistServiceConfiguration(config);
            _log.info("Successfully updated the Zk config entry for alert type {}", alertInfo);
        }
    }

   private void sendAlert(int severity, Date start, Date end, String msgRegex, String userTxt, ObjectAlertTypes alertInfo, String alertId)
           throws ObjectAccessException{
        _log.debug("attempting to raise alert");

        Alert.AlertInfo.Builder alertInfoBuilder = Alert.AlertInfo.newBuilder();

        alertInfoBuilder.setAlertType(alertInfo.name());
        alertInfoBuilder.setSymptomCode(Integer.toString(alertInfo.SymptomCode()));
        alertInfoBuilder.setAlertId(alertId);
        alertInfoBuilder.setAlertMsg(userTxt);
        alertInfoBuilder.setSeverityLevel(Alert.Severity.valueOf(severity));
        // The end date is used as the alert's creation time, which together with the id forms the
        // directory key in AlertClient.
        alertInfoBuilder.setCreationTime(end.getTime());
        try {
            _alertClient.createAlert(alertInfoBuilder.build());

        } catch (Exception ex) {
            _log.error("could not raise alert {} due exception ", alertId, ex );
        }
    }



    /**
     * Writes the message to the systemevents log at the given level. Only FATAL and ERROR are
     * mapped; every other level logs as warn. The id is added to the duplicate cache only after a
     * successful write, so a repeat of the same type and id is skipped. A null type logs nothing.
     */
    public void logAlert(Severity sev, Object toLog, ObjectAlertTypes alertInfo, String alertId) {
        try {
            if (alertInfo == null) {
                return;
            }

            if (isEventDuplicate(alertInfo, alertId)) {
                _log.debug("Duplicate internal alert, hence not logged in the systemevents log file");
                return;
            }

            switch (sev) {
                case FATAL:
                    _alertsLog.fatal(toLog);
                    break;
                case ERROR:
                    _alertsLog.error(toLog);
                    break;
                default:
                    _alertsLog.warn(toLog);
                    break;
            }
            addToLocalCacheUsedForDuplicateCheck(alertInfo, alertId);
        } catch (Exception e) {
            _log.error("Error while trying to log alert message to systemevents log file", e);
        }
    }
}
