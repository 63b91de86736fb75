/*
 * Holds three failover and timeout tunables for the routing client, each read from the
 * objectProperties map through Spring expressions.
 */
package com.emc.storageos.data.object.directoryclient;

import org.springframework.beans.factory.annotation.Value;

public class RoutingClientProperties {
	
	@Value("#{objectProperties['object.MinimumCommunicatorFailureRateForFailover']}")
	private double MINIMUM_COMMUNICATOR_FAILURE_RATE_FOR_FAILOVER = 0.5;

	@Value("#{objectProperties['object.MinimumNumOfConsecutiveCommunicatorCreationFailuresForFailover']}")
	private int MINIMUM_NUM_OF_CONSECUTIVE_COMMUNICATOR_CREATION_FAILURES_FOR_FAILOVER = 10;
	
	@Value("#{objectProperties['object.RequestTimeoutMilliSeconds']}")
	private long REQUEST_TIME_OUT_MILLISECONDS = 60000L;
	
	public double getMinimumCommunicatorFailureRateForFailover(){		
		return MINIMUM_COMMUNICATOR_FAILURE_RATE_FOR_FAILOVER;		
	}	
	
	public int getMinimumNumOfConsecutiveCommunicatorCreationFailuresForFailover(){		
		return MINIMUM_NUM_OF_CONSECUTIVE_COMMUNICATOR_CREATION_FAILURES_FOR_FAILOVER;		
	}
	
	public long getRequestTimeoutMilliSeconds() {
		return REQUEST_TIME_OUT_MILLISECONDS;
	}
}
