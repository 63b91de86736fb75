// Stand-in for the storage server's configuration reply (storage-server control client): the
// sequence number of the ping it answers and the server's disks (partitions).
package com.emc.storageos.data.sscontrolclient;

import java.util.List;

public class Configuration {
    public final long SEQUENCE_NUMBER;
    public final List<PartitionInfo> PARTITIONS;

    public Configuration(long sequenceNumber, List<PartitionInfo> partitions) {
        this.SEQUENCE_NUMBER = sequenceNumber;
        this.PARTITIONS = partitions;
    }
}
