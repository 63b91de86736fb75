package com.emc.storageos.data.object.utils;

import com.emc.storageos.data.object.exception.ObjectControllerException;

import java.io.IOException;

/**
 * AsyncOperationResult is used to store a pointer or exception value for
 * an asynchronous operation so that the result can be accessed after the
 * operation is completed.
 * <p>
 * <br/>
 * It also provides support for latching, to see whether an operation has completed.
 *
 * @param <ResultType>
 */
public class AsyncOperationResult<ResultType> {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(AsyncOperationResult.class);
    private ResultType _result = null;
    private Exception _ex = null;
    private boolean _resultAvailable = false;
    private boolean _signalled = false;


    /**
     * Get the result of the asynchronous operation, waiting if necessary for the operation to
     * complete - specifying a timeoutms which is the maximum allowable time to wait for the
     * result
     * <br/>
     * This routine throws one of two exceptions (IOException and ObjectControllerException)
     *
     * @param timeoutms
     * @return
     * @throws IOException
     * @throws ObjectControllerException
     */
    public synchronized ResultType get(long timeoutms) throws IOException, ObjectControllerException {
        // Returns as soon as signal() has run, even if nothing was put, in which case null is
        // returned.
        waitToGet(timeoutms);
        if (_resultAvailable) {
            // An exception slot takes precedence over a stored result when both were put.
            if (_ex != null) {
                if (_ex instanceof IOException) {
                    throw (IOException)_ex;
                } else if (_ex instanceof ObjectControllerException) {
                    throw (ObjectControllerException)_ex;
                }
            }
            return _result;
        }
        // Reached only when the deadline passed before signal(). Results put without a signal are
        // never returned.
        _log.error("Wait for async operation completion timed out");
        throw new ObjectControllerException(ObjectControllerException.Error.ERROR_TIMEOUT,
                "wait for async operation completion timed out", new String[0]);
    }


    /**
     * Put a pointer value as the result of an operation.
     *
     * @param result result pointer to put (saved)
     */
    public synchronized void put(ResultType result) {
        // The first non-null value wins and writes after signal() are dropped. Putting null leaves
        // the slot open for a later put.
        if (!_signalled) {
            if (null == this._result) {
                this._result = result;
            }
        }
    }


    /**
     * Put an IOException as the result, to be thrown when get() is called.
     *
     * @param ex
     */
    public synchronized void put(IOException ex) {
        // Shares one slot with the ObjectControllerException overload, so the first exception of
        // either type is kept.
        if (!_signalled) {
            if (null == this._ex) {
                this._ex = ex;
            }
        }
    }

    /**
     * Put an Exception as the result, to be thrown when get() is called.
     *
     * @param ex
     */
    public synchronized void put(ObjectControllerException ex) {
        if (!_signalled) {
            if (null == this._ex) {
                this._ex = ex;
            }
        }
    }


    /**
     * Caller must hold this object's monitor, which the synchronized get does. Otherwise wait()
     * throws IllegalMonitorStateException.
     */
    private void waitToGet(long timeoutms) {
        long st = System.currentTimeMillis();
        long et = st + timeoutms;
        // With a timeout of zero or less the loop never waits, and an unsignalled result times out
        // at once.
        long waitTime = timeoutms; // allow for spurious wakeups
        _log.debug("Waiting for {} ms for async operation completion", waitTime);
        while (!_resultAvailable && waitTime > 0) {
            try {
                wait(waitTime);
            } catch (InterruptedException e) {
                // An interrupt only logs, and waiting resumes for the time still left.
                _log.debug("Wait interrupted in get");
            }
            // Recomputed from the fixed deadline so early wakeups do not extend the wait. For
            // example, 500 ms with a wakeup at 200 waits 300 more.
            waitTime = et - System.currentTimeMillis();
        }
    }

    /**
     * signal that the asynchronous operation has completed
     * once all the threads waiting to read the result have been
     * signalled, it returns true,
     * <br/>
     * if it has already been signalled, returns false
     *
     * @return
     */
    public synchronized boolean signal() {
        // Flag and notify happen under the same lock as waitToGet's check, so no waiter can miss
        // the wakeup.
        if (!_signalled) {
            _resultAvailable = true;
            notifyAll();
            _signalled = true;
            return true;
        } else {
            return false;
        }
    }


    public synchronized boolean isResultAvailable() {
        return _resultAvailable;
    }
}
