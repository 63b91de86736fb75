/*
 * Tracks capacity counters for one PD and rolls its free and allocated space up into the owning
 * SSStatistics. The real constructor gets its counters from a PD-prefixed dynamic group keyed by
 * the PD id. The stub constructor takes stub counters and sets isStub, which makes every mutator
 * return at once, so a stub never changes the SS totals. Free space counts toward SS
 * availableFreeSpace only while isUpState is true. setUpState moves the PD's whole current free
 * space in or out of that total on each transition, and PDStateStatistics drives setUpState and
 * remove from partition state changes.
 */
package com.emc.storageos.data.ssmanager.statistics;

import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.data.stat.types.StatisticPrimitive;
import com.emc.storageos.data.stat.types.StatisticsGroup;

/**
 * Fault aware: add on every methods a if () return;
 */
public class PDCapacityStatistics {
    public final SSStatistics ssStatistics;
    private final boolean isStub;
    /**
     * Starts false, so free space added before the first setUpState(true) reaches SS freeSpace but
     * not availableFreeSpace; that call then adds the whole accumulated amount at once.
     */
    private boolean isUpState = false;

    /**
     * Changed only through addFreeSpace; its current value is what setUpState and remove move in
     * or out of the SS totals, so it has to match what this instance has added there.
     */
    private final StatisticPrimitive.StatisticCounter freeSpace;
    private final StatisticPrimitive.StatisticCounter allocatedSpace;
    /**
     * These public counters are updated by callers directly; no method here rolls them up into
     * SSStatistics.
     */
    public final StatisticPrimitive.StatisticCounter largeBlocksAllocatedSize;
    public final StatisticPrimitive.StatisticCounter largeBlocksAllocated;
    public final StatisticPrimitive.StatisticCounter largeBlocksFreed;
    public final StatisticPrimitive.StatisticCounter largeBlocksFreedSize;
    public final StatisticPrimitive.StatisticCounter smallBlocksAllocatedSize;
    public final StatisticPrimitive.StatisticCounter smallBlocksAllocated;
    public final StatisticPrimitive.StatisticCounter smallBlocksFreed;
    public final StatisticPrimitive.StatisticCounter smallBlocksFreedSize;
    public final StatisticPrimitive.StatisticCounter mergedBlocksCount;
    public final StatisticPrimitive.StatisticCounter mergedResultLargeBlocksCount;
    public final StatisticPrimitive.StatisticCounter mergeBlockResultSize;
    public final StatisticPrimitive.StatisticString producerThreadFullCycle;
    public final StatisticPrimitive.StatisticThreadLocalDuration waitForBlockDuration;

    public PDCapacityStatistics(StatisticClient client,
                                StatisticsGroup partitionsGroups, String pdId, SSStatistics ssStatistics) {
        isStub = false;
        this.ssStatistics = ssStatistics;
        StatisticsGroup pdGroups = client.getDynamicStatisticsGroup(partitionsGroups, "PD-", pdId);
        freeSpace = client.getStatisticCounter(pdGroups, "freeSpace");
        // Starting at zero keeps remove() from subtracting more from the SS totals than this
        // instance ever added.
        freeSpace.set(0L);
        allocatedSpace = client.getStatisticCounter(pdGroups, "allocatedSpace");
        allocatedSpace.set(0L);
        largeBlocksAllocatedSize = client.getStatisticCounter(pdGroups, "largeBlockAllocatedSize");
        largeBlocksAllocated = client.getStatisticCounter(pdGroups, "largeBlockAllocated");
        largeBlocksFreed = client.getStatisticCounter(pdGroups, "largeBlockFreed");
        largeBlocksFreedSize = client.getStatisticCounter(pdGroups, "largeBlockFreedSize");
        smallBlocksAllocatedSize = client.getStatisticCounter(pdGroups, "smallBlockSize");
        smallBlocksAllocated = client.getStatisticCounter(pdGroups, "smallBlockAllocated");
        smallBlocksFreed = client.getStatisticCounter(pdGroups, "smallBlockFreed");
        smallBlocksFreedSize = client.getStatisticCounter(pdGroups, "smallBlockFreedSize");
        mergedBlocksCount = client.getStatisticCounter(pdGroups, "mergeBlockCount");
        mergedResultLargeBlocksCount = client.getStatisticCounter(pdGroups, "mergeBlockLargeCount");
        mergeBlockResultSize = client.getStatisticCounter(pdGroups, "mergeResultBlockSize");
        producerThreadFullCycle = client.getStatisticString(pdGroups, "fullCycle");
        waitForBlockDuration = client.getStatisticThreadLocalDuration(pdGroups, "waitForBlockDuration");
    }

    public PDCapacityStatistics(StatisticClient client, SSStatistics ssStatistics) {
        // Stub counters are created without a group, and the isStub guard in each mutator leaves
        // both them and the SS totals untouched.
        isStub = true;
        this.ssStatistics = ssStatistics;
        freeSpace = client.getStatisticCounterStub("freeSpace");
        allocatedSpace = client.getStatisticCounterStub("allocatedSpace");
        largeBlocksAllocatedSize = client.getStatisticCounterStub("largeBlockAllocatedSize");
        largeBlocksAllocated = client.getStatisticCounterStub("largeBlockAllocated");
        largeBlocksFreed = client.getStatisticCounterStub("largeBlockFreed");
        largeBlocksFreedSize = client.getStatisticCounterStub("largeBlockFreedSize");
        smallBlocksAllocatedSize = client.getStatisticCounterStub("smallBlockSize");
        smallBlocksAllocated = client.getStatisticCounterStub("smallBlockAllocated");
        smallBlocksFreed = client.getStatisticCounterStub("smallBlockFreed");
        smallBlocksFreedSize = client.getStatisticCounterStub("smallBlockFreedSize");
        mergedBlocksCount = client.getStatisticCounterStub("mergeBlockCount");
        mergedResultLargeBlocksCount = client.getStatisticCounterStub("mergeBlockLargeCount");
        mergeBlockResultSize = client.getStatisticCounterStub("mergeBlockResultSize");
        producerThreadFullCycle = client.getStatisticStringStub("fullCycle");
        waitForBlockDuration = client.getStatisticThreadLocalDurationStub("waitForBlockDuration");
    }

    /**
     * Adds diff to this PD and to SS freeSpace, and to SS availableFreeSpace only while the PD is
     * up.
     */
    public void addFreeSpace(long diff) {
        if (isStub) return;
        freeSpace.add(diff);
        ssStatistics.freeSpace.add(diff);
        if (isUpState)
            ssStatistics.availableFreeSpace.add(diff);
    }

    /**
     * Unlike free space, allocated space rolls up whatever the up state is.
     */
    public void addAllocatedSpace(long size) {
        if (isStub) return;
        allocatedSpace.add(size);
        ssStatistics.allocatedSpace.add(size);
    }

    /**
     * When a PD changed its state, it's up state might change.
     * If a PD is not up, we subtract the available capacity it represent from the ss, and
     * add it back when it's up.
     */
    public void setUpState(boolean isUpState) {
        if (isStub) return;
        // Acts only on a real transition, so repeating the same state changes nothing. Example:
        // with freeSpace at 500, going from up to down subtracts 500 from SS availableFreeSpace,
        // and going back up adds whatever freeSpace holds at that moment.
        if (this.isUpState && !isUpState) {
            ssStatistics.availableFreeSpace.subtract(freeSpace.get());
        }
        else if (!this.isUpState && isUpState) {
            ssStatistics.availableFreeSpace.add(freeSpace.get());
        }
        this.isUpState = isUpState;
    }

    /**
     * Withdraws this PD's current totals from the SS counters, and withdraws its free space from
     * availableFreeSpace only if it was counted there. The PD's own counters and isUpState are
     * left as they are.
     */
    public void remove() {
        if (isStub) return;
        ssStatistics.freeSpace.subtract(freeSpace.get());
        if (isUpState)
            ssStatistics.availableFreeSpace.subtract(freeSpace.get());
        ssStatistics.allocatedSpace.subtract(allocatedSpace.get());
    }
}
