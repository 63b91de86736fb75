// Stand-in for the statistics service client. Groups and statistics are kept in memory in one tree
// under the root group and can be read back (StatisticsGroup.toString, the statistics' get());
// nothing is published to a statistics service. While the service runs (from start(port) to stop())
// the tree is logged every "logIntervalSecs" seconds (bean property; 0, the default, logs it only on
// stop()), as the statistics service would show it.
// The *Stub methods give statistics that belong to no group, for objects that must not publish.
package com.emc.storageos.data.stat;

import com.emc.storageos.data.stat.types.StatisticPrimitive.StatisticAdvancedDuration;
import com.emc.storageos.data.stat.types.StatisticPrimitive.StatisticCounter;
import com.emc.storageos.data.stat.types.StatisticPrimitive.StatisticString;
import com.emc.storageos.data.stat.types.StatisticPrimitive.StatisticThreadLocalDuration;
import com.emc.storageos.data.stat.types.StatisticsGroup;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatisticClient {

    private static final Logger _log = LoggerFactory.getLogger(StatisticClient.class);

    private final StatisticsGroup _root = new StatisticsGroup("root");

    private volatile int _port = -1;

    private long _logIntervalSecs;

    private ScheduledExecutorService _logger;

    public void setLogIntervalSecs(long logIntervalSecs) {
        _logIntervalSecs = logIntervalSecs;
    }

    public synchronized void start(int port) {
        _port = port;
        _log.info("Statistics kept in memory for the service on port {}", port);
        if (_logIntervalSecs > 0 && _logger == null) {
            _logger = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "statistics-log");
                t.setDaemon(true);
                return t;
            });
            _logger.scheduleAtFixedRate(this::logStatistics, _logIntervalSecs, _logIntervalSecs, TimeUnit.SECONDS);
        }
    }

    public synchronized void stop() {
        if (_logger != null) {
            _logger.shutdownNow();
            _logger = null;
        }
        logStatistics();
    }

    private void logStatistics() {
        _log.info("Statistics of the service on port {}:\n{}", _port, _root);
    }

    public StatisticsGroup getRootGroup() {
        return _root;
    }

    public StatisticsGroup getStatisticsGroup(StatisticsGroup parent, String name) {
        return parent.group(name);
    }

    /**
     * The group of one dynamic member, e.g. prefix "PD-" and id "3" give group "PD-3".
     */
    public StatisticsGroup getDynamicStatisticsGroup(StatisticsGroup parent, String prefix, String id) {
        return parent.group(prefix + id);
    }

    public StatisticCounter getStatisticCounter(StatisticsGroup group, String name) {
        return group.statistic(name, StatisticCounter.class);
    }

    public StatisticString getStatisticString(StatisticsGroup group, String name) {
        return group.statistic(name, StatisticString.class);
    }

    public StatisticAdvancedDuration getStatisticAdvancedDuration(StatisticsGroup group, String name) {
        return group.statistic(name, StatisticAdvancedDuration.class);
    }

    public StatisticThreadLocalDuration getStatisticThreadLocalDuration(StatisticsGroup group, String name) {
        return group.statistic(name, StatisticThreadLocalDuration.class);
    }

    public StatisticsGroup getStatisticGroupStub(String name) {
        return new StatisticsGroup(name);
    }

    public StatisticCounter getStatisticCounterStub(String name) {
        return new StatisticCounter(name);
    }

    public StatisticString getStatisticStringStub(String name) {
        return new StatisticString(name);
    }

    public StatisticAdvancedDuration getStatisticAdvancedDurationStub(String name) {
        return new StatisticAdvancedDuration(name);
    }

    public StatisticThreadLocalDuration getStatisticThreadLocalDurationStub(String name) {
        return new StatisticThreadLocalDuration(name);
    }
}
