// Stand-in for a block bin (a large file on a disk) as a storage server reports it
// (storage-server control client).
package com.emc.storageos.data.sscontrolclient;

import com.emc.storageos.data.protocol.ss.StorageServerMessages.PartitionInfo.BlockBinInfo.BlockBinState;

public class BlockBinInfo {
    public final String ID;
    public final long SIZE;
    public final BlockBinState STATE;

    public BlockBinInfo(String id, long size, BlockBinState state) {
        this.ID = id;
        this.SIZE = size;
        this.STATE = state;
    }

    @Override
    public String toString() {
        return ID + "(" + SIZE + ", " + STATE + ")";
    }
}
