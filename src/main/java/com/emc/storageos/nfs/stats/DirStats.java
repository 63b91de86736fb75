/*
 * Gives each of five directory operations (rename, create, delete, list and list-plus) a
 * count-and-latency pair under a child of the directory group passed in. The pairs are exposed
 * through public fields that the constructor sets once.
 */
package com.emc.storageos.nfs.stats;

import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.data.stat.types.StatisticsGroup;

public class DirStats {

    public StatsElement   rename_dir;
    public StatsElement   create_dir;
    public StatsElement   delete_dir;
    public StatsElement   list_dir;
    public StatsElement   list_plus_dir;

    public DirStats(StatisticClient statisticClient,
            StatisticsGroup dir_group) {

        StatisticsGroup rename_dir_group = statisticClient.getStatisticsGroup(dir_group, "rename");
        StatisticsGroup create_dir_group = statisticClient.getStatisticsGroup(dir_group, "create");
        StatisticsGroup delete_dir_group = statisticClient.getStatisticsGroup(dir_group, "delete");
        StatisticsGroup list_dir_group = statisticClient.getStatisticsGroup(dir_group, "list");
        // list_plus_dir records under "list_plus", a group separate from the plain "list" group,
        // so the two listing forms are counted and timed apart.
        StatisticsGroup list_plus_dir_group = statisticClient.getStatisticsGroup(dir_group, "list_plus");

        rename_dir = new StatsElement(statisticClient, rename_dir_group);
        create_dir = new StatsElement(statisticClient, create_dir_group);
        delete_dir = new StatsElement(statisticClient, delete_dir_group);
        list_dir = new StatsElement(statisticClient, list_dir_group);
        list_plus_dir = new StatsElement(statisticClient, list_plus_dir_group);
    }
}
