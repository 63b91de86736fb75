package com.emc.storageos.data.object.directoryService;

import com.emc.storageos.data.object.utils.ZoneScannerInterface;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * What a paxos client works with: the zones of the system, the directory client that carries a
 * paxos step to this zone's copy of a key, and the number of threads that run the steps of a
 * round in parallel.
 */
public class PaxosClientProperties {

    @Autowired
    private ZoneScannerInterface zoneScanner;

    @Autowired
    private PaxosDirectoryClientInterface paxosDirectoryClient;

    @Value("#{objectProperties['object.PaxosClientThreads'] ?: 10}")
    private int threads = 10;

    public ZoneScannerInterface getZoneScanner() {
        return zoneScanner;
    }

    public PaxosDirectoryClientInterface getPaxosDirectoryClient() {
        return paxosDirectoryClient;
    }

    public int getThreads() {
        return threads;
    }
}
