/*
 * Records one PD's state label and time-in-state duration, and turns each state change into
 * updates of the SS partition counters and, once linked, of the PD's capacity statistics.
 * SSStatistics creates it, using the stub constructor when it is itself a stub, and links the
 * capacity object through setCapacityStatistics.
 */
package com.emc.storageos.data.ssmanager.statistics;

import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.data.stat.types.StatisticPrimitive;
import com.emc.storageos.data.stat.types.StatisticsGroup;

public class PDStateStatistics {
    public final SSStatistics ssStatistics;
    /**
     * Null until linked; while null, a state change updates the label and SS counters but does not
     * move this PD's free space into or out of SS availableFreeSpace.
     */
    private PDCapacityStatistics pdCapacityStatistics;

    private final StatisticPrimitive.StatisticString currentState;
    public final StatisticPrimitive.StatisticAdvancedDuration timeInState;

    public PDStateStatistics(StatisticClient client,
                             StatisticsGroup partitionsGroups, String pdId, SSStatistics ssStatistics) {
        this.ssStatistics = ssStatistics;
        StatisticsGroup pdGroups = client.getDynamicStatisticsGroup(partitionsGroups, "PD-", pdId);
        currentState = client.getStatisticString(pdGroups, "state");
        timeInState = client.getStatisticAdvancedDuration(pdGroups, "timeInState");
    }

    public void setCapacityStatistics(PDCapacityStatistics pdCapacityStatistics) {
        this.pdCapacityStatistics = pdCapacityStatistics;
    }

    /**
     * A null state stands for a PD with no state yet; any constant not listed throws before
     * changeState touches a counter.
     */
    private String getStateNameForStatistic(SSTableRecord.PartitionState state) {
        if (state == null) {
            return "PD Init";
        }
        switch(state) {
            case PARTITION_UP:              return "PD UP";
            case PARTITION_TRANSIENT_DOWN:  return "PD Transient Down";
            case PARTITION_PERMANENT_DOWN:  return "PD Permanent Down";
            case PARTITION_REMOVED:         return "PD Removed";
            default:
                throw new IllegalArgumentException("Wrong state for statistic " + state);
        }
    }

    public void changeState(SSTableRecord.PartitionState newState) {
        currentState.set(getStateNameForStatistic(newState));
        // A null state only sets the label.
        if (newState == null) return;
        switch(newState) {
            // Each call increments the SS counter for the new state, and nothing in these classes
            // decrements these counters; PARTITION_REMOVED increments none of them.
            case PARTITION_UP:
                ssStatistics.numberUPartition.increment();
                break;
            case PARTITION_TRANSIENT_DOWN:
                ssStatistics.numberSUSPECTPartition.increment();
                break;
            case PARTITION_PERMANENT_DOWN:
                ssStatistics.numberDOWNPartition.increment();
                break;
            default:
                break;
        }
        if (pdCapacityStatistics != null) {
            if (newState == SSTableRecord.PartitionState.PARTITION_REMOVED) {
                pdCapacityStatistics.remove();
            }
            else {
                // Both down states count as not up, so either one withdraws the PD's free space
                // from SS availableFreeSpace if it was up.
                pdCapacityStatistics.setUpState(newState == SSTableRecord.PartitionState.PARTITION_UP);
            }
        }
    }

    public PDStateStatistics(StatisticClient client, SSStatistics ssStatistics) {
        this.ssStatistics = ssStatistics;
        currentState = client.getStatisticStringStub("state");
        timeInState = client.getStatisticAdvancedDurationStub("timeInState");
    }
}
