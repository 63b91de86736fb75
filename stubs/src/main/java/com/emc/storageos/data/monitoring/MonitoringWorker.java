// Stand-in for the platform's monitoring worker, which the storage-server manager shuts down on
// stop. Nothing in this repository starts one, so there is nothing to shut down.
package com.emc.storageos.data.monitoring;

public class MonitoringWorker {

    public static void shutdown() {
    }
}
