/*
 * Holds the statistics of one SS: a state label, several durations, capacity and block counters,
 * and counts of partitions by state. The three-argument constructor gets them from an SS-prefixed
 * dynamic group keyed by ssId, with the partition counters in a partitions subgroup; the
 * two-argument constructor uses stub groups and counters and sets isStub. The factory methods
 * create per-PD state and capacity statistics of the same kind and pass this object, so PD changes
 * feed its freeSpace, availableFreeSpace, allocatedSpace and partition counters. Create a PD's
 * state statistics first and pass it to createPDCapacityStatistics so that the two are linked.
 */
package com.emc.storageos.data.ssmanager.statistics;

import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.data.stat.types.StatisticPrimitive;
import com.emc.storageos.data.stat.types.StatisticsGroup;

public class SSStatistics {
    private final StatisticClient statisticClient;
    private final StatisticsGroup ssGroups;

    /**
     * Passed as the parent when per-PD groups are made, and holds the UP, SUSPECT and DOWN
     * counters.
     */
    private final StatisticsGroup partitionsGroups;

    private final StatisticPrimitive.StatisticString currentState;
    public final StatisticPrimitive.StatisticAdvancedDuration timeInState;
    public final StatisticPrimitive.StatisticAdvancedDuration upDuration;
    public final StatisticPrimitive.StatisticAdvancedDuration downDuration;
    public final StatisticPrimitive.StatisticAdvancedDuration pendingDuration;
    public final StatisticPrimitive.StatisticAdvancedDuration pingerDuration;

    /**
     * Package-private so that PDCapacityStatistics can update it; it sums free space of PDs not
     * yet removed whatever their state, while availableFreeSpace counts only PDs that are up.
     */
    final StatisticPrimitive.StatisticCounter freeSpace;
    public final StatisticPrimitive.StatisticCounter availableFreeSpace;
    public final StatisticPrimitive.StatisticCounter allocatedSpace;
    public final StatisticPrimitive.StatisticCounter largeBlocksAllocatedSize;
    public final StatisticPrimitive.StatisticCounter largeBlocksAllocated;
    public final StatisticPrimitive.StatisticCounter largeBlocksFreed;
    public final StatisticPrimitive.StatisticCounter largeBlocksFreedSize;
    public final StatisticPrimitive.StatisticCounter smallBlocksAllocatedSize;
    public final StatisticPrimitive.StatisticCounter smallBlocksAllocated;
    public final StatisticPrimitive.StatisticCounter smallBlocksFreed;
    public final StatisticPrimitive.StatisticCounter smallBlocksFreedSize;

    /**
     * Incremented by PDStateStatistics.changeState on each change into UP, TRANSIENT_DOWN and
     * PERMANENT_DOWN respectively.
     */
    public final StatisticPrimitive.StatisticCounter numberUPartition;
    public final StatisticPrimitive.StatisticCounter numberSUSPECTPartition;
    public final StatisticPrimitive.StatisticCounter numberDOWNPartition;

    private final boolean isStub;

    /**
     * Stub form: no counter is zeroed here, and the PD statistics the factory methods create from
     * it are stubs too.
     */
    public SSStatistics(StatisticClient client, String ssId) {
        isStub = true;
        statisticClient = client;
        ssGroups = statisticClient.getStatisticGroupStub(ssId);
        currentState = statisticClient.getStatisticStringStub("state");
        timeInState = statisticClient.getStatisticAdvancedDurationStub("timeInState");
        upDuration = statisticClient.getStatisticAdvancedDurationStub("upDuration");
        downDuration = statisticClient.getStatisticAdvancedDurationStub("downDuration");
        pendingDuration = statisticClient.getStatisticAdvancedDurationStub("pendingDuration");
        pingerDuration = client.getStatisticAdvancedDurationStub("pingerDuration");
        freeSpace = statisticClient.getStatisticCounterStub("freeSpace");
        availableFreeSpace = statisticClient.getStatisticCounterStub("availableFreeSpace");
        allocatedSpace = statisticClient.getStatisticCounterStub("allocatedSpace");
        largeBlocksAllocated = statisticClient.getStatisticCounterStub("largeBlockAllocated");
        largeBlocksAllocatedSize = statisticClient.getStatisticCounterStub("largeBlockAllocatedSize");
        largeBlocksFreed = statisticClient.getStatisticCounterStub("largeBlockFreed");
        largeBlocksFreedSize = statisticClient.getStatisticCounterStub("largeBlockFreedSize");
        smallBlocksAllocatedSize = statisticClient.getStatisticCounterStub("smallBlockSize");
        smallBlocksAllocated = statisticClient.getStatisticCounterStub("smallBlockAllocated");
        smallBlocksFreed = statisticClient.getStatisticCounterStub("smallBlockFreed");
        smallBlocksFreedSize = statisticClient.getStatisticCounterStub("smallBlockFreedSize");
        partitionsGroups = statisticClient.getStatisticGroupStub("partitions");
        numberUPartition = statisticClient.getStatisticCounterStub("UP");
        numberSUSPECTPartition = statisticClient.getStatisticCounterStub("SUSPECT");
        numberDOWNPartition = statisticClient.getStatisticCounterStub("DOWN");
    }

    public SSStatistics(StatisticClient client, StatisticsGroup rootGroup, String ssId) {
        isStub = false;
        statisticClient = client;
        // The SS group is asked for under rootGroup with the SS- prefix and ssId, and the
        // partitions subgroup is then requested inside it.
        ssGroups = statisticClient.getDynamicStatisticsGroup(rootGroup, "SS-", ssId);
        currentState = statisticClient.getStatisticString(ssGroups, "state");
        timeInState = statisticClient.getStatisticAdvancedDuration(ssGroups, "timeInState");
        upDuration = statisticClient.getStatisticAdvancedDuration(ssGroups, "upDuration");
        downDuration = statisticClient.getStatisticAdvancedDuration(ssGroups, "downDuration");
        pendingDuration = statisticClient.getStatisticAdvancedDuration(ssGroups, "pendingDuration");
        pingerDuration = client.getStatisticAdvancedDuration(ssGroups, "pingerDuration");
        freeSpace = statisticClient.getStatisticCounter(ssGroups, "freeSpace");
        // The roll-up counters and partition counts start at zero because PD statistics only add,
        // subtract or increment against them; the block counters are not reset here.
        freeSpace.set(0L);
        availableFreeSpace = statisticClient.getStatisticCounter(ssGroups, "availableFreeSpace");
        availableFreeSpace.set(0L);
        allocatedSpace = statisticClient.getStatisticCounter(ssGroups, "allocatedSpace");
        allocatedSpace.set(0L);
        largeBlocksAllocated = statisticClient.getStatisticCounter(ssGroups, "largeBlockAllocated");
        largeBlocksAllocatedSize = statisticClient.getStatisticCounter(ssGroups, "largeBlockAllocatedSize");
        largeBlocksFreed = statisticClient.getStatisticCounter(ssGroups, "largeBlockFreed");
        largeBlocksFreedSize = statisticClient.getStatisticCounter(ssGroups, "largeBlockFreedSize");
        smallBlocksAllocatedSize = statisticClient.getStatisticCounter(ssGroups, "smallBlockSize");
        smallBlocksAllocated = statisticClient.getStatisticCounter(ssGroups, "smallBlockAllocated");
        smallBlocksFreed = statisticClient.getStatisticCounter(ssGroups, "smallBlockFreed");
        smallBlocksFreedSize = statisticClient.getStatisticCounter(ssGroups, "smallBlockFreedSize");
        partitionsGroups = statisticClient.getStatisticsGroup(ssGroups, "partitions");
        numberUPartition = statisticClient.getStatisticCounter(partitionsGroups, "UP");
        numberUPartition.set(0L);
        numberSUSPECTPartition = statisticClient.getStatisticCounter(partitionsGroups, "SUSPECT");
        numberSUSPECTPartition.set(0L);
        numberDOWNPartition = statisticClient.getStatisticCounter(partitionsGroups, "DOWN");
        numberDOWNPartition.set(0L);
    }

    /**
     * Updates only the label and leaves the durations alone. A null state throws
     * NullPointerException from the enum switch, and any constant not listed throws
     * IllegalArgumentException.
     */
    public void changeState(SSTableRecord.SsState newState) {
        switch(newState) {
            case SS_UP:
                currentState.set("SS UP");
                break;
            case SS_TRANSIENT_DOWN_PENDING:
                currentState.set("SS Transient Down Pending");
                break;
            case SS_PERMANENT_DOWN:
                currentState.set("SS Permanent Down");
                break;
            case SS_PERMANENT_DOWN_PENDING:
                currentState.set("SS Permanent Down Pending");
                break;
            case SS_INITIALIZING:
                currentState.set("SS Init");
                break;
            default:
                throw new IllegalArgumentException("Wrong state for ss statistic " + newState);
        }
    }


    /**
     * Picks the constructor that matches isStub; pdId is not used for a stub.
     */
    public PDStateStatistics createPDStateMachinesStatistics(String pdId) {
        if (isStub) return new PDStateStatistics(statisticClient, this);
        return new PDStateStatistics(statisticClient, partitionsGroups, pdId, this);
    }

    /**
     * Links the new capacity object into pdStateStatistics when one is given, so later state
     * changes of that PD move its free space in and out of availableFreeSpace. With null, the
     * capacity object stays not up, and its free space reaches availableFreeSpace only if
     * setUpState is called directly.
     */
    public PDCapacityStatistics createPDCapacityStatistics(String pdId, PDStateStatistics pdStateStatistics) {
        PDCapacityStatistics cs = isStub
            ? new PDCapacityStatistics(statisticClient, this)
            : new PDCapacityStatistics(statisticClient, partitionsGroups, pdId, this);
        if (pdStateStatistics != null) {
            pdStateStatistics.setCapacityStatistics(cs);
        }

        return cs;
    }
}
