package com.emc.storageos.data.object.common;

import com.emc.storageos.data.object.repgroup.ReplicationGroupInfoEx;
import com.emc.storageos.data.object.repgroup.ReplicationGroupUpdateEx;

/**
 * Told by RepGroupObserver of each replication group that has the local zone, and of each
 * replication group update, once per observer run.
 */
public interface RepGroupObserverInterface {

    void foundNewReplicationGroup(ReplicationGroupInfoEx repGroup);

    void foundUpdatedReplicationGroup(ReplicationGroupUpdateEx update);
}
