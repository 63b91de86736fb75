/*
 * Builds a count-and-latency pair for each of twenty-five metadata operations under the metadata
 * group passed in. The constructor works in two passes: first it derives every child group by
 * name, then it wraps each group in a StatsElement and stores it in a public field. The operations
 * cover user, system and head-system metadata, bucket and namespace heads, stat and link stat,
 * ACLs, engine info and groups. Several have a by-handle variant that gets its own group.
 */
package com.emc.storageos.nfs.stats;

import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.data.stat.types.StatisticsGroup;

/**
 * Metadata class is used to attach stats for all Metadata operations that are present
 * in ClientAPIWrapper
 * 
 */
public class MetadataStats {
	/**
	 * All fields are public and non-final and are used directly by call sites, so renaming one
	 * means changing every caller. The recorded group name comes from the constructor strings, not
	 * from these field names.
	 */
	public StatsElement   getuser_metadata;
	public StatsElement   getbuckethead_metadata;
	public StatsElement   setbuckethead_metadata;
	public StatsElement   getnamespacehead_metadata;
	public StatsElement   setnamespacehead_metadata;
	public StatsElement   getalluser_metadata;
	public StatsElement   setuser_metadata;
	public StatsElement   getsystem_metadata;
	public StatsElement   getallsystem_metadata;
	/**
	 * By-handle variants are separate elements, so an access by handle and one by path are counted
	 * and timed apart.
	 */
	public StatsElement   getallsystembyhandle_metadata;
	public StatsElement   setsystem_metadata;
	public StatsElement   deleteuser_metadata;
	public StatsElement   getstat_metadata;
	/**
	 * These two fields and the four ACL fields drop the _metadata suffix the others carry. Their
	 * group names still follow the same get_ or set_ form.
	 */
	public StatsElement   getlinkstat;
	public StatsElement   getlinkstatbyhandle;
	public StatsElement   getacl;
	public StatsElement   setacl;
	public StatsElement   setaclbyhandle;
	public StatsElement   getaclbyhandle;
	public StatsElement   getheadsystem_metadata;
	public StatsElement   getallheadsystem_metadata;
	public StatsElement   setheadsystem_metadata;
	public StatsElement   deleteheadsystem_metadata;
	public StatsElement   getengineinfo_metadata;
	public StatsElement   getgroups;

	/**
	 * metadata is the parent of every child group. Through ClientAPIWrapperStats it is root →
	 * client_api → metadata, so getacl records under root → client_api → metadata → get_acl.
	 */
	public MetadataStats(StatisticClient statisticClient,
			StatisticsGroup metadata) {

		StatisticsGroup getuser_metadata_group = statisticClient.getStatisticsGroup(metadata, "get_user");
		StatisticsGroup getbuckethead_metadata_group = statisticClient.getStatisticsGroup(metadata, "get_buckethead");
		StatisticsGroup setbuckethead_metadata_group = statisticClient.getStatisticsGroup(metadata, "set_buckethead");
		StatisticsGroup getnamespacehead_metadata_group = statisticClient.getStatisticsGroup(metadata, "get_namespacehead");
		// Group names follow a verb_target pattern: setnamespacehead_metadata becomes
		// "set_namespacehead". get_alluser, get_allsystem and get_allheadsystem keep the all-key
		// reads apart from the single-key gets.
		StatisticsGroup setnamespacehead_metadata_group = statisticClient.getStatisticsGroup(metadata, "set_namespacehead"); 
		StatisticsGroup getalluser_metadata_group = statisticClient.getStatisticsGroup(metadata, "get_alluser"); 
		StatisticsGroup setuser_metadata_group = statisticClient.getStatisticsGroup(metadata, "set_user"); 
		StatisticsGroup getsystem_metadata_group = statisticClient.getStatisticsGroup(metadata, "get_system"); 
		StatisticsGroup getallsystem_metadata_group = statisticClient.getStatisticsGroup(metadata, "get_allsystem"); 
		// This is the only by-handle group in the system family; get_system and get_headsystem
		// have no handle variant.
		StatisticsGroup getallsystembyhandle_metadata_group = statisticClient.getStatisticsGroup(metadata, "get_allsystem_byhandle"); 
		StatisticsGroup setsystem_metadata_group = statisticClient.getStatisticsGroup(metadata, "set_system");
		StatisticsGroup deleteuser_metadata_group = statisticClient.getStatisticsGroup(metadata, "delete_user");
		StatisticsGroup getstat_metadata_group = statisticClient.getStatisticsGroup(metadata, "get_stat");
		StatisticsGroup getlinkstat_group = statisticClient.getStatisticsGroup(metadata, "get_linkstat");
		StatisticsGroup getlinkstatbyhandle_group = statisticClient.getStatisticsGroup(metadata, "get_linkstat_byhandle");
		// The ACL operations use four groups: get and set, each by path and by handle.
		StatisticsGroup getacl_group = statisticClient.getStatisticsGroup(metadata, "get_acl");
		StatisticsGroup setacl_group = statisticClient.getStatisticsGroup(metadata, "set_acl");
		StatisticsGroup setaclbyhandle_group = statisticClient.getStatisticsGroup(metadata, "set_acl_byhandle");
		StatisticsGroup getaclbyhandle_group = statisticClient.getStatisticsGroup(metadata, "get_acl_byhandle");
		StatisticsGroup getheadsystem_metadata_group = statisticClient.getStatisticsGroup(metadata, "get_headsystem");
		StatisticsGroup getallheadsystem_metadata_group = statisticClient.getStatisticsGroup(metadata, "get_allheadsystem");
		StatisticsGroup setheadsystem_metadata_group = statisticClient.getStatisticsGroup(metadata,"set_headsystem");
		StatisticsGroup deleteheadsystem_metadata_group = statisticClient.getStatisticsGroup(metadata,"delete_headsystem");
		StatisticsGroup getengineinfo_metadata_group = statisticClient.getStatisticsGroup(metadata,"get_engineinfo");
		StatisticsGroup getgroups_group = statisticClient.getStatisticsGroup(metadata,"get_groups");


		// Each element asks the client for its own counter and latency. Adding an operation
		// therefore needs both a group line above and a wrapper line here. A field left unassigned
		// stays null, and touching its counters throws NullPointerException.
		getuser_metadata = new StatsElement(statisticClient, getuser_metadata_group);
		getbuckethead_metadata = new StatsElement(statisticClient, getbuckethead_metadata_group);
		setbuckethead_metadata = new StatsElement(statisticClient, setbuckethead_metadata_group);
		getnamespacehead_metadata = new StatsElement(statisticClient, getnamespacehead_metadata_group);
		setnamespacehead_metadata = new StatsElement(statisticClient, setnamespacehead_metadata_group);
		getalluser_metadata = new StatsElement(statisticClient, getalluser_metadata_group);
		setuser_metadata = new StatsElement(statisticClient, setuser_metadata_group);
		getsystem_metadata = new StatsElement(statisticClient, getsystem_metadata_group);
		getallsystem_metadata = new StatsElement(statisticClient, getallsystem_metadata_group);
		getallsystembyhandle_metadata = new StatsElement(statisticClient, getallsystembyhandle_metadata_group);
		setsystem_metadata = new StatsElement(statisticClient, setsystem_metadata_group);
		deleteuser_metadata = new StatsElement(statisticClient, deleteuser_metadata_group);
		getstat_metadata = new StatsElement(statisticClient, getstat_metadata_group);
		getlinkstat = new StatsElement(statisticClient, getlinkstat_group);
		getlinkstatbyhandle = new StatsElement(statisticClient, getlinkstatbyhandle_group);
		getacl = new StatsElement(statisticClient, getacl_group);
		// Assignment order here differs from the field order. Each field is paired with its group
		// by variable name, so the order has no effect within this class.
		getaclbyhandle = new StatsElement(statisticClient, getaclbyhandle_group);
		setacl = new StatsElement(statisticClient, setacl_group);
		setaclbyhandle = new StatsElement(statisticClient, setaclbyhandle_group);

		// Head-system metadata has four groups: get, get-all, set and delete.
		getheadsystem_metadata = new StatsElement(statisticClient, getheadsystem_metadata_group);
		getallheadsystem_metadata = new StatsElement(statisticClient, getallheadsystem_metadata_group);
		setheadsystem_metadata = new StatsElement(statisticClient, setheadsystem_metadata_group);
		deleteheadsystem_metadata = new StatsElement(statisticClient, deleteheadsystem_metadata_group);
		getengineinfo_metadata = new StatsElement(statisticClient, getengineinfo_metadata_group);
		getgroups = new StatsElement(statisticClient, getgroups_group);
	}
}
