// Stand-in for a group of the statistics service: a named node holding sub-groups and statistics,
// kept in memory by the stand-in StatisticClient.
package com.emc.storageos.data.stat.types;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class StatisticsGroup {

    private final String _name;
    private final Map<String, StatisticsGroup> _groups = new ConcurrentSkipListMap<String, StatisticsGroup>();
    private final Map<String, StatisticPrimitive> _statistics = new ConcurrentSkipListMap<String, StatisticPrimitive>();

    public StatisticsGroup(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    /**
     * The group of this name, made on first use, so every caller naming it shares it.
     */
    public StatisticsGroup group(String name) {
        return _groups.computeIfAbsent(name, StatisticsGroup::new);
    }

    /**
     * The statistic of this name, made on first use. A name already taken by another kind of
     * statistic is an error.
     */
    public <T extends StatisticPrimitive> T statistic(String name, Class<T> kind) {
        StatisticPrimitive statistic = _statistics.computeIfAbsent(name, n -> StatisticPrimitive.create(kind, n));
        if (!kind.isInstance(statistic)) {
            throw new IllegalArgumentException("Statistic " + _name + "/" + name + " is a "
                    + statistic.getClass().getSimpleName() + ", not a " + kind.getSimpleName());
        }
        return kind.cast(statistic);
    }

    /**
     * The group's values, one "path = value" line per statistic, sub-groups included.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        append(sb, _name);
        return sb.toString();
    }

    private void append(StringBuilder sb, String path) {
        for (StatisticPrimitive statistic : _statistics.values()) {
            sb.append(path).append('/').append(statistic.getName()).append(" = ").append(statistic).append('\n');
        }
        for (StatisticsGroup group : _groups.values()) {
            group.append(sb, path + "/" + group.getName());
        }
    }
}
