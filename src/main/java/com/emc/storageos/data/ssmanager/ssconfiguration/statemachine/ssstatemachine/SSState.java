/*
 * Interface for SS-level states, adding up and down events for the whole SS to the generic State
 * contract.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine;

import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.State;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;

import java.util.Map;

public interface SSState extends State {
    /**
     * The up event also carries partition info keyed by string.
     */
    public void handleSSUp(long sequenceNum, Map<String, PartitionInfo> pdSet) throws StateException;

    public void handleSSDown(long sequenceNum) throws StateException;
}
