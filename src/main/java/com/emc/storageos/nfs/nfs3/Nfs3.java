/*
 * Builds the NFSv3 service by passing a new RpcProgramNfs3, which shares the given statistics
 * client with every procedure handler, to the base class constructor.
 */
package com.emc.storageos.nfs.nfs3;

import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Base;
import com.emc.storageos.nfs.portmap.Portmap;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains the nfs3 service.
 */
public class Nfs3 extends Nfs3Base {
    public static final Logger _log = LoggerFactory.getLogger(Portmap.class);

    public Nfs3(StatisticClient statisticClient) throws IOException {
        super(new RpcProgramNfs3(statisticClient));
    }
}
