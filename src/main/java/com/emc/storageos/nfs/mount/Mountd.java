/*
 * Builds a MOUNT daemon by handing a new RpcProgramMountd, created with the given statistics
 * client, to the MountdBase constructor.
 */
package com.emc.storageos.nfs.mount;

import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.nfs.common.mount.MountdBase;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mountd extends MountdBase {

    public static final Logger _log = LoggerFactory.getLogger(Mountd.class);

    public Mountd(StatisticClient sc) throws IOException {
        super(new RpcProgramMountd(sc));
    }
}
