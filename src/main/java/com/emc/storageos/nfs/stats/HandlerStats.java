/*
 * Registers a request total, a failure count and a latency for one NFSv3 handler under root →
 * nfs3_handlers → nfs3_<type>. All three are obtained in the constructor, and the setters only
 * swap the references this object holds.
 */
package com.emc.storageos.nfs.stats;

import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.data.stat.types.StatisticPrimitive.StatisticAdvancedDuration;
import com.emc.storageos.data.stat.types.StatisticPrimitive.StatisticCounter;
import com.emc.storageos.data.stat.types.StatisticsGroup;

public class HandlerStats {

	private StatisticCounter total = null;
	private StatisticCounter failed = null;
	private StatisticAdvancedDuration latency = null;

	public HandlerStats(StatisticClient sc, String handler_type) {
		StatisticsGroup handlers =sc.getStatisticsGroup(sc.getRootGroup(),"nfs3_handlers");
		// The prefix is added here. A handler_type of "read" lands in the group "nfs3_read", while
		// passing "nfs3_read" would produce "nfs3_nfs3_read".
		StatisticsGroup handler = sc.getStatisticsGroup(handlers,"nfs3_" + handler_type);
		total = sc.getStatisticCounter(handler, "total_request_counter");
		failed = sc.getStatisticCounter(handler,"failed_request_counter");
		latency = sc.getStatisticAdvancedDuration(handler,"latency");
	}

	public StatisticCounter getTotal() {
		return total;
	}

	/**
	 * Replaces only the reference held here. Nothing in this class releases the counter the
	 * constructor obtained.
	 */
	public void setTotal(StatisticCounter total) {
		this.total = total;
	}

	public StatisticCounter getFailed() {
		return failed;
	}

	public void setFailed(StatisticCounter failed) {
		this.failed = failed;
	}

	public StatisticAdvancedDuration getLatency() {
		return latency;
	}

	public void setLatency(StatisticAdvancedDuration latency) {
		this.latency = latency;
	}
}
