package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts;

import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;

/**
 * Abstract state machine with steps-based internal state
 * After state change from external thread (e.g. user request) internal state is changed to the new internal state
 * 
 * Internal state events can be handled with steps basis
 * 
 */
public abstract class AbstractStepStateMachine<CONTEXT, STATE extends State> {

    /**
     * Logger
     */
    private ViprLogger _log;

    /**
     * Logger formatter
     */
    private final LogFormatter _formatter;

    /**
     * Lock object used for synchronization
     */
    private final Object _lock;

    /**
     * Context to be used for state transitions
     */
    private CONTEXT _pendingContext;

    /**
     * Current internal state
     */
    private STATE _currentState;

    /**
     * Flag indicating the state machine was interrupted from external thread
     */
    private boolean _interrupted;

    /**
     * Initializes the state machine with lock object and logger formatter
     * 
     * @param lock Object used as a monitor in wait-notify synchronization with external threads
     * @param formatter Logger formatter
     */
    public AbstractStepStateMachine(final Object lock, final LogFormatter formatter) {
        // The lock is shared with external threads, and the logger is named after the runtime
        // subclass.
        _lock = lock;
        _formatter = formatter;
        _log = ViprLoggerFactory.getLogger(this.getClass());
        _log.info(_formatter.fmt("State machine created"));
    }

    /**
     * Obtains state for the specified context
     * 
     * @param context Context to use for the state
     * @return State for the specified context or null if there is no such state
     * @throws StateException if context is not valid
     */
    protected abstract STATE getState(CONTEXT context) throws StateException;

    /**
     * Initializes the state machine with initial context
     * 
     * @param initialContext Initial context for the state machine
     */
    public void init(final CONTEXT initialContext) {
        // Not synchronized, and it drops any current state without calling exitState. Call it
        // before the machine thread starts. The next handlePendingContext then logs a start.
        _log.info(_formatter.fmt("State machine initialized"));
        this._pendingContext = initialContext;
        this._currentState = null;
    }

    /**
     * Handles pending context and performs the necessary transition
     * 
     * @throws StateException if error occurred
     */
    public void handlePendingContext() throws StateException {
        // The order is to exit the old state, resolve the new one, clear pending, then enter. If
        // exitState returns false (a forced exit), enterState of the new state is skipped. If
        // getState throws, the pending context stays set and the already exited state remains
        // current.
        synchronized (_lock) {
            // Handle pending context
            if (this._pendingContext != null) {
                // Exit current state
                boolean stateChanged = true;
                if (this._currentState != null) {
                    stateChanged = this._currentState.exitState();
                }

                final STATE prevState = this._currentState;
                this._currentState = getState(this._pendingContext);
                this._pendingContext = null;
                if (this._currentState == null) {
                    _log.info(_formatter.fmt("finished"));
                } else if (prevState == null) {
                    _log.info(_formatter.fmt("started, state %s", this._currentState.getClass().getSimpleName()));
                } else {
                    _log.info(_formatter.fmt("state changed from %s to %s",
                            prevState.getClass().getSimpleName(),
                            this._currentState.getClass().getSimpleName()));
                }
                // Check whether state was really changed
                if (stateChanged && this._currentState != null) {
                    this._currentState.enterState();
                }
            }

            // Clearing the flag and notifying releases threads blocked in waitForPending, even
            // when nothing was pending.
            this._interrupted = false;
            this._lock.notifyAll();
        }
    }

    /**
     * Runs the step in current state's logic
     * 
     * @return true if the state machine worked, false if state machine exited
     * @throws StateException if error occurred
     */
    public boolean doStep() throws StateException {
        // Not synchronized. With no current state (before the first handlePendingContext, or after
        // getState returned null) it reports true, so the caller keeps looping.
        if (this._currentState == null) {
            return true;
        }
        
        // Run state
        _log.debug(_formatter.fmt("Calling runState for %s", this._currentState.getClass().getSimpleName()));
        final boolean result = this._currentState.runState();
        
        if (result) {
            _log.debug(_formatter.fmt("runState complete for state %s", this._currentState.getClass().getSimpleName()));
        } else {
            _log.info(_formatter.fmt("runState complete for state %s, state machine exits",
                    this._currentState.getClass().getSimpleName()));
        }
        
        return result;
    }

    /**
     * Obtains current internal state
     * 
     * @return Current internal state
     * @throws StateException if error occurred
     */
    protected STATE getCurrentState() throws StateException {
        synchronized (_lock) {
            if (waitForPending()) {
                return _currentState;
            } else {
                return null;
            }
        }
    }

    /**
     * Updates pending context, sets interrupted flag and stops current state
     * 
     * @param context Context to process
     * @param reasonFmt Reason why the state machine was interrupted
     * @param args Arguments for reason format string
     * @throws StateException if error occurred
     */
    public void updateContextPending(final CONTEXT context, final String reasonFmt, final Object... args)
            throws StateException {
        // The reason is formatted outside the lock.
        final String reason = String.format(reasonFmt, args);
        synchronized (_lock) {
            // Only one pending context is held at a time, so this waits for the previous one to be
            // consumed. If the machine is interrupted first, the new context is dropped with a
            // warning.
            if (waitForPending()) {
                _log.info(_formatter.fmt("Changing state: %s", reason));
                this._pendingContext = context;
                interrupt(reason);
            } else {
                _log.warn(_formatter.fmt("Could not submit context for %s", reason));
            }
        }
    }
    
    /**
     * Interrupts the state machine and it's current state
     * 
     * @param reason Reason why the state machine was interrupted
     */
    public void interrupt(final String reason) {
        synchronized (_lock) {
            this._interrupted = true;
            if (this._currentState != null) {
                this._currentState.interrupt(reason);
            }
            _lock.notifyAll(); // just in case we are waiting for a pending event to be handled
        }
    }

    /**
     * Checks whether the state machine was interrupted or pending context set
     * 
     * @return true if the state machine was interrupted or pending context set
     */
    public boolean checkPending() {
        synchronized (_lock) {
            return this._interrupted || this._pendingContext != null;
        }
    }

    /**
     * Waits until pending context processed
     * 
     * @return true if notification was successful, false otherwise
     * @throws StateException if error occurred
     */
    private boolean waitForPending() throws StateException {
        synchronized (_lock) {
            // The condition is re-checked after every wakeup. The loop ends when pending is
            // consumed or the interrupt flag is set, and it reports true only if pending was
            // consumed.
            while (!this._interrupted && this._pendingContext != null) {
                try {
                    _lock.wait();
                } catch (final InterruptedException ex) {
                    // A thread interrupt during the wait is reported as a StateException.
                    throw new StateException("Interrupted while waiting for pending context to be processed", ex);
                }
            }

            return this._pendingContext == null;
        }
    }

    /**
     * Provides lock object to other threads
     * 
     * @return Lock object
     */
    public Object lock() {
        return _lock;
    }

    /**
     * Method to be used by all other threads to notify the lock object
     */
    public void notifyLock() {
        synchronized (_lock) {
            _lock.notifyAll();
        }
    }

    /**
     * Method to be used by all other threads to wait notification on lock object
     * 
     * @throws InterruptedException if thread was interrupted
     */
    public void waitLock() throws InterruptedException {
        synchronized (_lock) {
            // This waits for any notifyAll on the lock, with no condition of its own. Callers must
            // re-check their own condition afterwards.
            _lock.wait();
        }
    }
    
    /**
     * Provides logger for the state machine
     * @return Logger for state machine
     */
    public ViprLogger getLogger() {
        return _log;
    }
    
    /**
     * Provides logger formatter for the state machine
     * @return Logger formatter for the state machine
     */
    public LogFormatter getLogFormatter() {
        return _formatter;
    }
}
