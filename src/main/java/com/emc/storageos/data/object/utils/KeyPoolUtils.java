package com.emc.storageos.data.object.utils;

import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;

/**
 * Rules that follow from a bucket's settings.
 */
public class KeyPoolUtils {

    /**
     * Whether the bucket is reached through the file-system layer alone: true for a bucket with
     * file-system access enabled, whose namespace lives in the file system's directory tree.
     */
    public static boolean supportFileSystemOnly(KeypoolData kpData) {
        return kpData != null && kpData.FileSystemAccessEnabled;
    }
}
