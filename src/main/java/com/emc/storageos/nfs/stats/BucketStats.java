/*
 * Gives each of the four bucket operations its own count-and-latency pair, placed in a child group
 * of the bucket group passed in and exposed as a public field.
 */
package com.emc.storageos.nfs.stats;

import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.data.stat.types.StatisticsGroup;

public class BucketStats {

    public StatsElement   create_bucket;
    public StatsElement   get_bucket;
    public StatsElement   delete_bucket;
    public StatsElement   list_buckets;

    /**
     * The child names "create" and "delete" also appear under the blob and dir groups. They stay
     * distinct only because each sits under a different parent group.
     */
    public BucketStats(StatisticClient statisticClient,
            StatisticsGroup bucket_group) {

        StatisticsGroup create_bucket_group = statisticClient.getStatisticsGroup(bucket_group, "create");
        StatisticsGroup get_bucket_group = statisticClient.getStatisticsGroup(bucket_group, "get");
        StatisticsGroup delete_bucket_group = statisticClient.getStatisticsGroup(bucket_group, "delete");
        StatisticsGroup list_buckets_group = statisticClient.getStatisticsGroup(bucket_group, "list");

        create_bucket = new StatsElement(statisticClient, create_bucket_group);
        get_bucket = new StatsElement(statisticClient, get_bucket_group);
        delete_bucket = new StatsElement(statisticClient, delete_bucket_group);
        list_buckets = new StatsElement(statisticClient, list_buckets_group);
    }
}
