// Stand-in for a disk (partition) as a storage server reports it (storage-server control client).
package com.emc.storageos.data.sscontrolclient;

import java.util.List;

public class PartitionInfo {
    public enum State {
        UNKNOWN, UP, SUSPECT, DOWN, REMOVED
    }

    public final String UUID;
    public final State STATE;
    public final long SIZE_BYTES;
    public final List<BlockBinInfo> BLOCK_BIN_INFOS;

    public PartitionInfo(String uuid, State state, long sizeBytes, List<BlockBinInfo> blockBinInfos) {
        this.UUID = uuid;
        this.STATE = state;
        this.SIZE_BYTES = sizeBytes;
        this.BLOCK_BIN_INFOS = blockBinInfos;
    }

    @Override
    public String toString() {
        return UUID + "(" + STATE + ", " + SIZE_BYTES + " bytes, "
                + (BLOCK_BIN_INFOS == null ? 0 : BLOCK_BIN_INFOS.size()) + " block bins)";
    }
}
