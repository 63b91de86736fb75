/*
 * Registers a per-directory set of statistics under the "sstable" group of a statistic client and
 * exposes them as public fields that callers update directly. The constructor creates every
 * statistic at once inside one dynamic group built from the directory id, so each instance owns
 * that group. startOwnership sets the owner string, bumps the change counter and starts the
 * ownership timer, and stopOwnership stops that same timer. Per-SS statistics objects are built on
 * request, either inside this table's group or, for the stub variant, without it.
 */
package com.emc.storageos.data.ssmanager.statistics;

import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.data.stat.types.StatisticPrimitive;
import com.emc.storageos.data.stat.types.StatisticsGroup;

import java.net.URI;

public class SSTableStatistics {

    /**
     * Built as "SSTable-" followed by the directory URI string, the same two pieces used to name
     * the dynamic group.
     */
    public final String id;
    private final StatisticClient statisticClient;

    /**
     * Per-directory group that holds every statistic below; it is also passed to the SSStatistics
     * made by getSSStatistics.
     */
    private final StatisticsGroup ssTableGroup;

    public final StatisticPrimitive.StatisticString ownerIp;
    public final StatisticPrimitive.StatisticAdvancedDuration ownershipDuration;
    public final StatisticPrimitive.StatisticCounter ownershipChangeCounter;

    public final StatisticPrimitive.StatisticCounter allocationsCounter;
    public final StatisticPrimitive.StatisticCounter allocatedSpace;

    public final StatisticPrimitive.StatisticCounter blockFreeingRequestsCounter;
    public final StatisticPrimitive.StatisticCounter blockFreeingSpace;

    public final StatisticPrimitive.StatisticCounter unconfirmedChunksCounter;
    public final StatisticPrimitive.StatisticCounter unconfirmedChunksSpace;

    public final StatisticPrimitive.StatisticCounter totalReallocatedBlocksSent;
    public final StatisticPrimitive.StatisticCounter totalReallocatedBlocksSentSpace;
    public final StatisticPrimitive.StatisticCounter totalReallocatedBlocksReceived;
    public final StatisticPrimitive.StatisticCounter totalReallocatedBlocksReceivedSpace;

    public final StatisticPrimitive.StatisticThreadLocalDuration allocationDuration;
    public final StatisticPrimitive.StatisticThreadLocalDuration reallocationDuration;
    public final StatisticPrimitive.StatisticThreadLocalDuration blockFreeingDuration;

    public SSTableStatistics(StatisticClient statClient, URI directoryId) {
        id = "SSTable-" + directoryId.toString();
        this.statisticClient = statClient;
        // Looks up the shared "sstable" parent group under the client's root before the
        // per-directory child is created inside it.
        StatisticsGroup ssTableGroups = this.statisticClient.getStatisticsGroup(this.statisticClient.getRootGroup(),
                                                                                "sstable");
        // Child group made from the "SSTable-" prefix and the directory id string, so two tables
        // with different directory ids get separate groups.
        ssTableGroup = this.statisticClient.getDynamicStatisticsGroup(ssTableGroups, "SSTable-", directoryId.toString());

        ownerIp = this.statisticClient.getStatisticString(ssTableGroup, "ownerIp");
        ownershipDuration = this.statisticClient.getStatisticAdvancedDuration(ssTableGroup, "ownershipDuration");
        ownershipChangeCounter = this.statisticClient.getStatisticCounter(ssTableGroup, "ownershipChangeCounter");

        // Registered names don't always match field names: allocationsCounter is stored as
        // "allocationsCount", and the freeing counters as "freeBlockRequests" and
        // "freeBlocksSpace".
        allocationsCounter = this.statisticClient.getStatisticCounter(ssTableGroup, "allocationsCount");
        allocatedSpace = this.statisticClient.getStatisticCounter(ssTableGroup, "allocatedSpace");

        blockFreeingRequestsCounter = this.statisticClient.getStatisticCounter(ssTableGroup, "freeBlockRequests");
        blockFreeingSpace = this.statisticClient.getStatisticCounter(ssTableGroup, "freeBlocksSpace");

        unconfirmedChunksCounter = this.statisticClient.getStatisticCounter(ssTableGroup, "unconfirmedChunksCounter");
        unconfirmedChunksSpace = this.statisticClient.getStatisticCounter(ssTableGroup, "unconfirmedChunksSpace");

        totalReallocatedBlocksSent = this.statisticClient.getStatisticCounter(ssTableGroup, "totalReallocatedBlocksSent");
        totalReallocatedBlocksSentSpace = this.statisticClient.getStatisticCounter(ssTableGroup, "totalReallocatedBlocksSentSpace");
        totalReallocatedBlocksReceived = this.statisticClient.getStatisticCounter(ssTableGroup, "totalReallocatedBlocksReceived");
        totalReallocatedBlocksReceivedSpace = this.statisticClient.getStatisticCounter(ssTableGroup, "totalReallocatedBlocksReceivedSpace");

        allocationDuration = this.statisticClient.getStatisticThreadLocalDuration(ssTableGroup, "allocationDuration");
        reallocationDuration = this.statisticClient.getStatisticThreadLocalDuration(ssTableGroup, "reallocationDuration");
        blockFreeingDuration = this.statisticClient.getStatisticThreadLocalDuration(ssTableGroup, "blockFreeingDuration");
    }

    /**
     * Records the new owner, counts the ownership change and starts timing the ownership
     */
    public void startOwnership(String owner) {
        ownerIp.set(owner);
        ownershipChangeCounter.increment();
        // The timer starts only after the owner and counter are updated; stopOwnership ends this
        // same duration.
        ownershipDuration.start();
    }

    /**
     * Stops timing the current ownership
     */
    public void stopOwnership() {
        ownershipDuration.stop();
    }

    public SSStatistics getSSStatistics(String ssId) {
        // Built with this table's group, so the returned statistics sit under the per-directory
        // group.
        return new SSStatistics(statisticClient, ssTableGroup, ssId);
    }

    public SSStatistics getStubSSStatistics(String ssId) {
        // Stub variant: only the client and the SS id are passed, without this table's group.
        return new SSStatistics(statisticClient, ssId);
    }
}
