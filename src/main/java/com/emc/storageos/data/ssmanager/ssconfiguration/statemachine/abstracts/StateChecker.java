/*
 * Queries whether the server is initialized and up, and the status of a partition by orgId and of
 * a block bin within it.
 */
package com.emc.storageos.data.ssmanager.ssconfiguration.statemachine.abstracts;

import com.emc.storageos.data.protocol.client_cm_ssm.ClientCmSsmMessages;

public interface StateChecker {
    boolean isInitialized();

    boolean isServerUp();

    boolean isPartitionUp(String orgId);

    boolean isBlockBinUp(String orgId, String blockBinId);

    ClientCmSsmMessages.BlockStatus getBlockBinState(String orgId, String blockBinId);
}
