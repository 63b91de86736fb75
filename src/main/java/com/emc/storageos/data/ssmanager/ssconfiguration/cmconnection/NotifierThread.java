package com.emc.storageos.data.ssmanager.ssconfiguration.cmconnection;

import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.ssmanager.sstable.SSTable.GetChunksResult;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.BlockInfoValue;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.BlockState;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public  class  NotifierThread {
    private static final  ViprLogger _log = ViprLoggerFactory.getLogger( ChunksNotificationsSenderImpl .class);

    /**
     * Compared by identity below, so only this instance signals the source boundary, not any equal
     * key.
     */
    public static final  SSTableKey EMPTY_KEY = SSTableKey.createDeviceEntryKey("");

    private final long _allocatingRetryPeriodInMillis;

    // If blocks remain in allocating state for this number of attempts, we skip notification
    private static final int  MAX_ATTEMPT = 5;
    /**
     * Milliseconds to pause after an IO or controller exception before the task exits.
     */
    private static final int TRANSIENT_EXCEPTION_SLEEP = 10000;

    public static  class NotifierException  extends Exception {
        public  NotifierException(String message, Throwable cause) { super(message, cause); }
    }

    public interface Lister {
        GetChunksResult getChunks(IndexKey lastNotifiedToken) throws IOException, ObjectControllerException;
    }

    public interface Sender {
        void sendNotifications(Map<SSTableKey, IndexValue> entryList, long sequenceNum) throws IOException, ObjectControllerException, InterruptedException;
    }

    public interface EventsHandler {
        void handle();
    }

    private final String _name;
    private final ExecutorService _pool;
    private final Sender _sender;
    private final Lister _lister;
    private IndexKey _lastNotifiedToken; // Will be null in case when the full table was processed

    // May be null, in case of full notifications it will stay null until the first full round.
    private SSTableKey _lastNotifiedKey = null;

    /**
     * Written by the caller thread when a task is submitted; read by interrupt() and isIdle().
     */
    Future _currentFuture;

    private EventsHandler _handler;

    private volatile boolean _listingFinished;

    private volatile boolean _additionalLoop;

    private volatile NotifierException _exception;

    protected NotifierThread(String name, ExecutorService pool, Sender sender, Lister lister, EventsHandler handler, long allocatingRetryPeriodInMillis) {
        _name = name;
        _pool = pool;
        _sender = sender;
        _lister = lister;
        _handler = handler;
        _allocatingRetryPeriodInMillis = allocatingRetryPeriodInMillis;
    }

    /**
     * Interrupt previously issued notification, if any
     */
    public void interrupt() {
        // cancel(true) interrupts the task. A sleep or send inside it then ends with an
        // InterruptedException, which is recorded for isIdle().
        if (_currentFuture != null && !_currentFuture.isDone()) {
            _currentFuture.cancel(true);
        }
    }

    /**
     * Reports a stored failure only once, then clears it. Only failures with no cause or an
     * interrupt cause are thrown; others are logged and dropped.
     */
    public boolean isIdle() throws NotifierException {
        if (_exception != null) {
            NotifierException exception = _exception;
            _exception = null;
            if (exception.getCause() == null || exception.getCause() instanceof InterruptedException) {
                throw exception;
            } else {
                _log.warn("Ignoring the notifier thread exception for now, and re-trying the operation. Exception is {}", exception);
                // Ignore exceptions not caused by the call to interrupt() since we will be re-trying.
            }
        }
        // TODO is it needed to synchronize with the notifier thread?
        return _currentFuture == null || _currentFuture.isDone();
    }

    public IndexKey getLastNotifiedToken() {
        return _lastNotifiedToken;
    }

    public SSTableKey getLastNotifiedKey() {
        return _lastNotifiedKey;
    }

    /**
     * Once listing is finished, this always returns false without submitting, because nothing here
     * resets _listingFinished. Any previous future is overwritten without checking that it
     * finished.
     */
    public boolean sendNotifications(final IndexKey lastNotified, final SSTableKey limit, final boolean limited, final long sequenceNum) {
        if (_listingFinished) {
            return false;
        }

        _currentFuture = _pool.submit(new Runnable() {
            @Override
            public void run() {
                GetChunksResult result;
                Set<SSTableKey> allAllocatedResult = new TreeSet<>();
                int attempt = 0;
                _log.info("NotifierThread [{}] started", _name);
                try {
                    while (true) {
                        // Each attempt lists again from the same token, so the same range is read
                        // every time.
                        result = _lister.getChunks(lastNotified);
                        attempt++;
                        long timestamp = System.currentTimeMillis();
                        boolean containsAllocating = false;
                        for (Iterator<Entry<SSTableKey, IndexValue>> it = result.entryList.entrySet().iterator();
                                it.hasNext();) {
                            Entry<SSTableKey, IndexValue> entry = it.next();
                            if (allAllocatedResult.contains(entry.getKey()) == true) {
                                //will send only once if blocks not in allocating state during attempts
                                continue;
                            }
                            BlockInfoValue infoValue = BlockInfoValue.parseFrom(entry.getValue().serializeToByteString());
                            // Allocating entries are removed from this attempt's batch and looked
                            // at again on the next listing.
                            if (infoValue.getState().equals(BlockState.BLOCK_ALLOCATING) == true) {
                                it.remove();
                                // Logged once per stuck chunk, on the last attempt only.
                                if (attempt == MAX_ATTEMPT) {
                                    _log.warn("Chunk {} stuck in allocating state, skipped notification", infoValue.getChunkId());
                                }
                                containsAllocating = true;
                            }
                        }
                        // send only when has data
                        SortedMap<SSTableKey, IndexValue> notSent = new TreeMap<>(result.entryList);
                        notSent.keySet().removeAll(allAllocatedResult);
                        if (notSent.isEmpty() == false) {
                            _sender.sendNotifications(notSent, sequenceNum);
                            allAllocatedResult.addAll(notSent.keySet());
                        }

                        if (containsAllocating == false) {
                            break;
                        }

                        // After 5 listings, still-allocating blocks are never sent, and the token
                        // below still advances past them.
                        if (attempt >= MAX_ATTEMPT) {
                            _log.error("WSCritical: NotifierThread [{}]. Some blocks stuck in allocating state, notifications interrupted",
                                    _name);
                            break;
                        }
                        // Pads each attempt up to the retry period. Example: a period of 3000 ms
                        // and a send taking 1200 ms gives a sleep of 1800 ms; a send longer than
                        // the period gives no sleep.
                        long timestampAfterNotification = System.currentTimeMillis();
                        if ((timestampAfterNotification - timestamp) < _allocatingRetryPeriodInMillis) {
                            // wait for the rest of the retry period
                            _log.info("Found blocks in allocating state, wait for retry");
                            Thread.sleep(_allocatingRetryPeriodInMillis - (timestampAfterNotification - timestamp));
                        }
                    }

                    // result is always assigned, because the loop above runs at least once.
                    _lastNotifiedToken = result.token;
                    if (_lastNotifiedToken == null) {
                        _listingFinished = true;
                        _log.info("NotifierThread [{}] listing finished", _name);
                    } else if (_additionalLoop) {
                        // We have reached the end of the table and we have already ran the additional loop
                        // Consider that the listing is finished in this case as well.
                        _listingFinished = true;
                        _log.info("NotifierThread [{}] reached limit {}", _name, limit);
                    }

                    // With a limit, the last notified key is the limit itself. _additionalLoop
                    // becomes true when the limit is at or before the last listed key. The next
                    // call that ends with a non-null token then marks listing finished.
                    if (limited) {
                        _lastNotifiedKey = limit;
                        if (limit == EMPTY_KEY) {
                            // Empty key means we reached the source limit boundary.
                            // We will be starting all over again, so full listing is definitely finished at this point.
                            _listingFinished = true;
                            _log.info("NotifierThread [{}] reached empty limit", _name);
                        } else {
                            // If target limit has been reached during the last call, one additional loop is run
                            // before the listing is considered finished.
                            _additionalLoop = limit != null && !result.entryList.isEmpty() && limit.compareTo(result.entryList.lastKey()) <= 0;
                        }
                    } else if (!result.entryList.isEmpty() && (limit == null || limit.compareTo(result.entryList.lastKey()) <= 0)) {
                        _lastNotifiedKey = result.entryList.lastKey(); // This will be the max record we walked through during this run.
                    }
                } catch (IOException | ObjectControllerException e) {
                    _log.error("Caught transient exception, wait before retry", e);
                    try {
                        Thread.sleep(TRANSIENT_EXCEPTION_SLEEP);
                    } catch (InterruptedException e1) {
                        _log.warn("Waiting in notification during exception failed due to interruptedException");
                    }
                } catch (InterruptedException e) {
                    _log.error("Caught exception ", e);
                    // Stored for isIdle() to throw to the caller.
                    _exception = new NotifierException("Notifier [" + _name + "] was interrupted", e);
                } finally {
                    _log.info("NotifierThread [{}] exits", _name);
                    // Runs on every exit, whether the task succeeded, failed or was interrupted.
                    _handler.handle();
                }
            }
        });

        return true;
    }
}
