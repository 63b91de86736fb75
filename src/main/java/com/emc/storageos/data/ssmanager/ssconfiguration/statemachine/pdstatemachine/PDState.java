package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.pdstatemachine;

import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.State;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts.StateException;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;

/**
 * This interface defines my view of a partition state within a state machine
 */
public interface PDState extends State {

    /**
     * Move to another state if needed and possible
     * @param sequenceNumber from SSTable record ID
     * @param partitionInfo actual partition data
     */
    public void handlePartition(long sequenceNumber, PartitionInfo partitionInfo) throws StateException;

    /**
     * Take a partition between states if needed and possible. Do not update sequence number.
     * @param sequenceNumber sequence number of most recent SSTable record - to be checked for update
     */
    public void handleMissing(long sequenceNumber) throws StateException;

    /**
     * @return true if is in state previously known as MISSING
     */
    public boolean isMissing();

    /**
     * The persisted partition state this state object stands for. PDStateMachine.setPartitionState
     * returns it when changeState reports no change.
     */
    public SSTableRecord.PartitionState getPartitionState();

    /**
     * Change state request from upper level
     * @param state desired state
     * @return true if partition state changes as a result of this call
     */
    public boolean changeState(SSTableRecord.PartitionState state) throws StateException;

}
