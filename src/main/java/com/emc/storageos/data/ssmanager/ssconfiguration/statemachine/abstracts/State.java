package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts;

/**
 * Interface used for the state machine's internal states
 * 
 */
public interface State {

    /**
     * Executed when the state is entered
     * 
     * @throws StateException if error occurred
     */
    void enterState() throws StateException;

    /**
     * Executed repeatedly until returns false
     * 
     * @return true if the state did some work, false otherwise
     * @throws StateException if error occurred
     */
    boolean runState() throws StateException;

    /**
     * Executed when the state is exited;
     * 
     * @throws StateException if error occurred
     * @return true if normal exit is processed, false if the exit is forced
     */
    boolean exitState() throws StateException;

    /**
     * Interrupts the current state
     * 
     * @param reason Reason due to which the state was interrupted
     */
    void interrupt(String reason);
}
