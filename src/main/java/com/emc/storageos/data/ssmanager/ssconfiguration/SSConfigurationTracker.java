package com.emc.storageos.data.ssmanager.ssconfiguration;

import com.emc.storageos.data.object.utils.NamedThreadFactory;
import com.emc.storageos.data.sscontrolclient.PartitionInfo;
import com.emc.storageos.data.sscontrolclient.StorageServerControlClient;
import com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.ssstatemachine.SSStateMachine;
import com.emc.storageos.data.ssmanager.statistics.SSStatistics;
import com.emc.storageos.data.stat.StatisticClient;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * This class is responsible for creation of the ping thread for every SS server
 * managed by SSM. It creates a pinger thread with parameters passed for the SS
 * server and then runs this thread with the scheduled thread pool in
 * scheduleWithFixedDelay mode, which means every ping to the server will be
 * initiated only when a request of the previous one is completed.
 * 
 */
public class SSConfigurationTracker {

    @Autowired
    private StorageServerControlClient _ssClient;

    @Autowired
    private StatisticClient statisticClient;

    /**
     * There is only one thread, so the pingers of all registered servers run one at a time, and a
     * slow ping delays every other server's ping.
     */
    private ScheduledExecutorService _scheduleExecutor = Executors
            .newScheduledThreadPool(1, NamedThreadFactory.create(getClass()));

    @Value("#{ssmProperties['object.ssPingIntervalInMillis']}")
    private long _pingIntervalInMillis;

    public SSConfigurationTracker() {
    }

    /**
     * Keyed by the registering owner. This is a plain HashMap with no locking, so register and
     * unregister must not run concurrently.
     */
    private final Map<Object, ScheduledFuture> futures = new HashMap<Object, ScheduledFuture>();

    /**
     * Constructor for use without Spring. statisticClient stays unset.
     */
    public SSConfigurationTracker(StorageServerControlClient ssClient,
            long period) {
        this._ssClient = ssClient;
        this._pingIntervalInMillis = period;
    }

    public boolean register(SSStateMachine owner, String ssId,
            EventsHandler eventsHandler, long sequenceNumber,
            SSStatistics ssStatistics) throws UnknownHostException {
        // Only one pinger is allowed per owner. Because ssId is not part of the key, a second
        // server under the same owner is refused.
        if (futures.containsKey(owner)) {
            return false;
        }

        SSPinger pinger = new SSPinger(_ssClient, owner.getSSTable(), ssId,
                eventsHandler, ssStatistics, sequenceNumber);

        // The first ping runs immediately. Each later ping starts one interval after the previous
        // one ends, so a 5000 ms interval and a 2000 ms ping give starts 7000 ms apart.
        ScheduledFuture future = _scheduleExecutor
                .scheduleWithFixedDelay(pinger, 0, _pingIntervalInMillis,
                        TimeUnit.MILLISECONDS);

        futures.put(owner, future);
        return true;
    }

    public boolean unregister(Object owner, String ssId) {
        ScheduledFuture future = futures.get(owner);
        if (future == null) {
            return false;
        }
        // Interrupts a ping that is in progress. Returns false when the owner was never registered
        // or is already removed.
        future.cancel(true);
        futures.remove(owner);
        return true;
    }

    /**
     * Events callback interface, SSStateMachine must implement this interface
     * and pass the implementation instance to the
     * {@link SSConfigurationTracker#register} method.
     * 
     */
    public interface EventsHandler {
        /**
         * Callback on ping request completion
         * 
         * @param sequenceNumber
         *            sequence number of the completed ping.
         * @param partitions
         *            partitions reported by the server, keyed by UUID.
         */
        public void handleConfiguration(long sequenceNumber,
                Map<String, PartitionInfo> partitions);

        /**
         * Callback on ping request return is not received or failure
         * occur.
         * 
         * @param sequenceNumber
         *            sequence number of the failed ping.
         * @param e
         *            the failure cause.
         */
        public void serverOffline(long sequenceNumber, Exception e);
    }
}
