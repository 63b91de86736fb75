/*
 * Pairs a request counter with a latency duration, both obtained from one statistics group. The
 * blob, bucket, dir and metadata holders build all their fields from this class.
 */
package com.emc.storageos.nfs.stats;

import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.data.stat.types.StatisticPrimitive.StatisticAdvancedDuration;
import com.emc.storageos.data.stat.types.StatisticPrimitive.StatisticCounter;
import com.emc.storageos.data.stat.types.StatisticsGroup;

public class StatsElement {
	private StatisticCounter total;
	private StatisticAdvancedDuration latency;
	public StatisticCounter getTotal() {
		return total;
	}
	public void setTotal(StatisticCounter total) {
		this.total = total;
	}
	public StatisticAdvancedDuration getLatency() {
		return latency;
	}
	public void setLatency(StatisticAdvancedDuration latency) {
		this.latency = latency;
	}
	
	/**
	 * Both names are fixed, so two elements built on the same group would request identical
	 * counter and latency names.
	 */
	public StatsElement(StatisticClient sc, StatisticsGroup sg) {
		total = sc.getStatisticCounter(sg, "total_request_counter");
		latency = sc.getStatisticAdvancedDuration(sg,"latency");
	}
}
