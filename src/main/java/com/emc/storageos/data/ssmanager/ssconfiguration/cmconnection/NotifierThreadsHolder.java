/*
 * Lazily creates and caches one NotifierThread per key, where a key is built either from an ssId
 * alone or from an ssId and pdId pair. Each new thread gets its own ChunksNotificationsSenderImpl,
 * built from the shared CmClient, state checker, the directory table's cos and level, and the
 * retry settings. It also gets a Lister that pages chunks out of the SSTable in LIST_CHUNK_SIZE
 * batches after the last notified key. All threads share one cached pool, one events handler and
 * one ObjectLockUtil. Removal interrupts the thread and drops it from the map. The holder does no
 * locking of its own around the map.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.cmconnection;

import com.emc.storageos.data.object.directoryclient.CmClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.utils.NamedThreadFactory;
import com.emc.storageos.data.object.utils.ObjectLockUtil;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.StateMachineProperties;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateChecker;
import com.emc.storageos.data.ssmanager.sstable.SSTable;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NotifierThreadsHolder {

    private static final ViprLogger _log = ViprLoggerFactory.getLogger(NotifierThreadsHolder.class);

    private final ExecutorService _pool;
    /**
     * Keyed by the strings from createKey; the TreeMap keeps them in string order.
     */
    private final Map<String, NotifierThread> _notifierThreads;
    private final SSTable _ssTable;
    private final CmClient _cmClient;
    private final NotifierThread.EventsHandler _handler;
    private final StateChecker _stateChecker;
    private StateMachineProperties _stateMachineProperties;
    /**
     * A single instance handed to every sender this holder creates, so all of them share it.
     */
    private ObjectLockUtil _objectLockUtil = new ObjectLockUtil("NotifierThreadsHolder");

    private final int LIST_CHUNK_SIZE;
    private final int RETRY_COUNT;
    private final long RETRY_TIMEOUT;

    public NotifierThreadsHolder(StateChecker stateChecker, NotifierThread.EventsHandler handler,
            SSTable ssTable, CmClient cmClient, int listChunksSize,
            int retryCount, long retryTimeout, StateMachineProperties stateMachineProperties) {
        // The cached pool starts threads on demand and reuses idle ones; every NotifierThread
        // built here runs on it.
        _pool = Executors.newCachedThreadPool(NamedThreadFactory.create(getClass()));
        _notifierThreads = new TreeMap<>();
        _ssTable = ssTable;
        _cmClient = cmClient;
        _handler = handler;
        _stateChecker = stateChecker;
        _stateMachineProperties = stateMachineProperties;

        LIST_CHUNK_SIZE = listChunksSize;
        RETRY_COUNT = retryCount;
        RETRY_TIMEOUT = retryTimeout;
    }

    public NotifierThread getSSNotifierThread(String ssId) {
        final String key = createKey(ssId);
        // Check-then-put: a repeat call returns the cached instance, so getSSNotifierThread("1")
        // twice yields the same "SS: 1" thread.
        if (!_notifierThreads.containsKey(key)) {
            // Create sender and lister
            final ChunksNotificationsSenderImpl sender =
                    new ChunksNotificationsSenderImpl(_cmClient, _stateChecker,
                            _ssTable.getDirectoryTable().getCos(), _ssTable.getDirectoryTable().getLevel(), RETRY_COUNT,
                            RETRY_TIMEOUT, _stateMachineProperties, _objectLockUtil);
            // The lister captures ssId and asks the SSTable for up to LIST_CHUNK_SIZE chunks
            // following lastNotified on each call.
            final NotifierThread.Lister lister = new NotifierThread.Lister() {
                @Override
                public SSTable.GetChunksResult getChunks(IndexKey lastNotified)
                        throws IOException, ObjectControllerException {
                    return _ssTable.getChunks(ssId, lastNotified,
                            LIST_CHUNK_SIZE);
                }
            };

            // Add notifier
            NotifierThread newNotifierThread = new NotifierThread(key, _pool, sender, lister, _handler, _stateMachineProperties.getAllocatingRetryPeriodInMillis());
            _notifierThreads.put(key, newNotifierThread);
            return newNotifierThread;
        } else {
            return _notifierThreads.get(key);
        }
    }

    public NotifierThread getPDNotifierThread(String ssId, String pdId) {
        // The pair key "SS: 1, PD: 2" never equals the ssId-only key "SS: 1", so the two kinds of
        // notifier live side by side in one map.
        final String key = createKey(ssId, pdId);
        if (!_notifierThreads.containsKey(key)) {
            // Create sender and lister
            final ChunksNotificationsSenderImpl sender =
                    new ChunksNotificationsSenderImpl(_cmClient, _stateChecker,
                            _ssTable.getDirectoryTable().getCos(), _ssTable.getDirectoryTable().getLevel(), RETRY_COUNT,
                            RETRY_TIMEOUT, _stateMachineProperties, _objectLockUtil);

            final NotifierThread.Lister lister = new NotifierThread.Lister() {
                @Override
                public SSTable.GetChunksResult getChunks(IndexKey lastNotified)
                        throws IOException, ObjectControllerException {
                    // Same paging as the ssId-only lister, but narrowed to the given pdId as well.
                    return _ssTable.getChunks(ssId, pdId, lastNotified,
                            LIST_CHUNK_SIZE);
                }
            };

            // Add notifier
            NotifierThread newNotifierThread = new NotifierThread(key, _pool, sender, lister, _handler, _stateMachineProperties.getAllocatingRetryPeriodInMillis());
            _notifierThreads.put(key, newNotifierThread);
            return newNotifierThread;
        } else {
            return _notifierThreads.get(key);
        }
    }

    public void removeNotifier(String ssId) {
        // Removes only the ssId-only entry; notifiers keyed by this ssId together with a pdId stay
        // in the map.
        removeNotifierByKey(createKey(ssId));
    }

    public void removeNotifier(String ssId, String pdId) {
        removeNotifierByKey(createKey(ssId, pdId));
    }

    private void removeNotifierByKey(String key) {
        if (_notifierThreads.containsKey(key)) {
            NotifierThread nt = _notifierThreads.get(key);
            // The thread is interrupted before its entry is dropped; a key that is not present is
            // a no-op.
            nt.interrupt();
            _notifierThreads.remove(key);
            _log.info("NotifierThread [{}] removed", key);
        }
    }

    private String createKey(String ssId) {
        // Key for an ssId alone, for example "SS: 1".
        return "SS: " + ssId;
    }

    private String createKey(String ssId, String pdId) {
        // Key for a pair, for example "SS: 1, PD: 2".
        return "SS: " + ssId + ", PD: " + pdId;
    }
}
