/*
 * Builds one count-and-latency pair for each blob operation under a parent group the caller
 * supplies, so call sites can record into a named public field. The constructor first derives
 * twelve child groups from that parent, then wraps each in a StatsElement, which asks the client
 * for a request counter and a latency duration in that group. The fields are assigned once here,
 * and the class holds no other state.
 */
package com.emc.storageos.nfs.stats;

import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.data.stat.types.StatisticsGroup;

public class BlobStats {

    /**
     * These are public and non-final, so callers reach the elements directly. Reassigning one
     * would send that operation's recording somewhere other than the group built here.
     */
    public StatsElement   create_blob;
    public StatsElement   write_blob;
    public StatsElement   writebyhandle_blob;
    public StatsElement   truncate_blob;
    public StatsElement   read_blob;
    public StatsElement   readbyhandle_blob;
    public StatsElement   gethandle_blob;
    public StatsElement   delete_blob;
    public StatsElement   getlocation_blob;
    public StatsElement   get_pathbyhandle;
    public StatsElement   create_symlink;
    public StatsElement   delete_symlink;

    /**
     * blob_group is the parent for every name below. Through ClientAPIWrapperStats it is root →
     * client_api → blob, so write_blob ends up under root → client_api → blob → write.
     */
    public BlobStats(StatisticClient statisticClient,
            StatisticsGroup blob_group) {

        StatisticsGroup create_blob_group = statisticClient.getStatisticsGroup(blob_group, "create");
        StatisticsGroup write_blob_group = statisticClient.getStatisticsGroup(blob_group, "write");
        // Group names use underscores where field names do not: writebyhandle_blob is recorded
        // under "write_byhandle". To find a stat, search for the string rather than the field
        // name.
        StatisticsGroup writebyhandle_blob_group = statisticClient.getStatisticsGroup(blob_group, "write_byhandle");
        StatisticsGroup truncate_blob_group = statisticClient.getStatisticsGroup(blob_group, "truncate");
        StatisticsGroup read_blob_group = statisticClient.getStatisticsGroup(blob_group, "read");
        StatisticsGroup readbyhandle_blob_group = statisticClient.getStatisticsGroup(blob_group, "read_byhandle");
        StatisticsGroup gethandle_blob_group = statisticClient.getStatisticsGroup(blob_group, "get_blobhandle");
        StatisticsGroup delete_blob_group = statisticClient.getStatisticsGroup(blob_group, "delete");
        StatisticsGroup getlocation_blob_group = statisticClient.getStatisticsGroup(blob_group, "get_bloblocation");
        // get_pathbyhandle maps to the group "get_pathhandle", which drops the "by" in the field
        // name.
        StatisticsGroup get_pathbyhandle_group = statisticClient.getStatisticsGroup(blob_group, "get_pathhandle");
        StatisticsGroup create_symlink_group = statisticClient.getStatisticsGroup(blob_group, "create_symlink");
        StatisticsGroup delete_symlink_group = statisticClient.getStatisticsGroup(blob_group, "delete_symlink");
        
        // Each StatsElement requests its own counter and latency in the group it is given, so the
        // twelve wrappers share nothing except the client.
        create_blob = new StatsElement(statisticClient, create_blob_group);
        write_blob = new StatsElement(statisticClient, write_blob_group);
        writebyhandle_blob = new StatsElement(statisticClient, writebyhandle_blob_group);
        truncate_blob = new StatsElement(statisticClient, truncate_blob_group);
        read_blob = new StatsElement(statisticClient, read_blob_group);
        readbyhandle_blob = new StatsElement(statisticClient, readbyhandle_blob_group);
        gethandle_blob = new StatsElement(statisticClient, gethandle_blob_group);
        delete_blob = new StatsElement(statisticClient, delete_blob_group);
        getlocation_blob = new StatsElement(statisticClient, getlocation_blob_group);
        get_pathbyhandle = new StatsElement(statisticClient, get_pathbyhandle_group);
        create_symlink = new StatsElement(statisticClient, create_symlink_group);
        delete_symlink = new StatsElement(statisticClient, delete_symlink_group);
    }
}
