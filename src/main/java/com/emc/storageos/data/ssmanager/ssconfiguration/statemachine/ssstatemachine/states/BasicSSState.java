/*
 * Abstract base for the SS states that keeps the shared state context and gives empty defaults for
 * the event handlers, enterState and interrupt, so each concrete state overrides only the events
 * it reacts to. exitState is not defined here, and each state shown defines its own.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.states;

import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.SSState;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.SSStateContext;

import java.util.Map;

/**
 * Basic state.
 */
public abstract class BasicSSState implements SSState {

    /**
     * The context.
     */
    protected final SSStateContext _context;

    /**
     * Constructor.
     * @param context the context.
     */
    protected BasicSSState(final SSStateContext context) {
        _context = context;
    }

    @Override
    public void handleSSUp(final long sequenceNumber, final Map<String, PartitionInfo> partitions) throws StateException {
    }

    @Override
    public void handleSSDown(final long sequenceNumber) throws StateException {
    }

    @Override
    public void enterState() throws StateException {
    }

    @Override
    public boolean runState() throws StateException {
        // By default a run step always reports success and does nothing else.
        return true;
    }

    @Override
    public void interrupt(final String reason) {
    }

}
