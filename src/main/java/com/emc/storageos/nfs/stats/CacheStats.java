/*
 * Holds a request total and a miss count for each of three caches (lookup, object attribute and
 * directory listing), placed under root → cache → <cache name>. Unlike the per-operation holders,
 * it takes only the client and finds the root group itself. Setters take a plain long and pass it
 * to the counter's set, so callers push values instead of counting up through this class. Getters
 * return the counter itself for direct use.
 */
package com.emc.storageos.nfs.stats;

import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.data.stat.types.StatisticPrimitive.StatisticCounter;
import com.emc.storageos.data.stat.types.StatisticsGroup;

public class CacheStats {

	/**
	 * The counters are private and assigned only in the constructor. The setters change their
	 * values but never which counter is held.
	 */
	private StatisticCounter lookup_total;
	private StatisticCounter lookup_misses;
	private StatisticCounter objattr_total;
	private StatisticCounter objattr_misses;
	private StatisticCounter dirlist_total;
	private StatisticCounter dirlist_misses;

	public CacheStats(StatisticClient sc) {
		StatisticsGroup cache_group = sc.getStatisticsGroup(sc.getRootGroup(),"cache");
		StatisticsGroup lookup_cache = sc.getStatisticsGroup(cache_group,"lookup_cache");
		StatisticsGroup objattr_cache = sc.getStatisticsGroup(cache_group,"objattr_cache");
		StatisticsGroup dirlist_cache = sc.getStatisticsGroup(cache_group,"dirlist_cache");
		// Every cache gets the same two names, "total_request_counter" and "misses". A miss ratio
		// is the misses read against the total from the same cache group: for example, 25 misses
		// over 100 lookups is 25%.
		lookup_total = sc.getStatisticCounter(lookup_cache, "total_request_counter");
		lookup_misses = sc.getStatisticCounter(lookup_cache,"misses");
		objattr_total = sc.getStatisticCounter(objattr_cache, "total_request_counter");
		objattr_misses = sc.getStatisticCounter(objattr_cache,"misses");
		dirlist_total = sc.getStatisticCounter(dirlist_cache, "total_request_counter");
		dirlist_misses = sc.getStatisticCounter(dirlist_cache,"misses");
	}
	

	public StatisticCounter getDirlist_total() {
		return dirlist_total;
	}

	/**
	 * Forwards the value to the counter's set; the reference to the counter is left in place.
	 */
	public void setDirlist_total(long dirlist_total) {
		this.dirlist_total.set(dirlist_total);
	}

	public StatisticCounter getDirlist_misses() {
		return dirlist_misses;
	}

	public void setDirlist_misses(long dirlist_misses) {
		this.dirlist_misses.set(dirlist_misses);
	}

	public void setLookup_total(long lookup_total) {
		this.lookup_total.set(lookup_total);
	}

	public void setLookup_misses(long lookup_misses) {
		this.lookup_misses.set(lookup_misses);
	}

	public void setObjattr_total(long objattr_total) {
		this.objattr_total.set(objattr_total);
	}

	public void setObjattr_misses(long objattr_misses) {
		this.objattr_misses.set(objattr_misses);
	}

	public StatisticCounter getLookup_total() {
		return lookup_total;
	}

	
	public StatisticCounter getLookup_misses() {
		return lookup_misses;
	}

	public StatisticCounter getObjattr_total() {
		return objattr_total;
	}

	public StatisticCounter getObjattr_misses() {
		return objattr_misses;
	}
}
