// Stand-in for the process monitor's listener interface (platform library): told when the
// process's heap use or thread count passes the monitor's threshold.
package com.emc.storageos.data.object.utils;

public interface MemoryListener {
    void memoryUsageExceedThreshold(long usedMemory, long maxMemory, int thresholdPercent);

    void threadCountExceedThreshold(int threadCount, int maxThreadCount);
}
