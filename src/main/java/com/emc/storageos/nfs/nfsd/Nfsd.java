/*
 * Starts an NFS service by building one TCP and one UDP RPC server on port 2049, registering the
 * mount, NFSv3 and status programs on them, and then running both servers. The static start method
 * is the entry point: it creates the instance and runs startDaemon, so a returned Nfsd has already
 * gone through the whole sequence. isStarted reports the flag that sequence sets last.
 */
package com.emc.storageos.nfs.nfsd;

import com.emc.storageos.data.stat.StatisticClient;
import com.emc.storageos.file.service.FileServiceProperties;
import com.emc.storageos.nfs.common.oncrpc.RpcDispatcher;
import com.emc.storageos.nfs.common.oncrpc.SimpleServer;
import com.emc.storageos.nfs.common.oncrpc.SimpleTcpServer;
import com.emc.storageos.nfs.common.oncrpc.SimpleUdpServer;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.nfs.mount.Mountd;
import com.emc.storageos.nfs.nfs3.Nfs3;
import com.emc.storageos.nfs.statd.Statd;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <code>Nfsd</code> class represents a Network File System (NFS) server daemon. It registers the Mount Protocol daemon
 * (Mountd), Nfs3 and Statd on TCP and UDP servers listening on port 2049. A started instance is obtained through the
 * {@link #start} method.
 */
public class Nfsd {

    public final static Logger _log = LoggerFactory.getLogger(Nfsd.class);
    SimpleServer _nfsTcpServer;
    SimpleServer _nfsUdpServer;
    boolean _started;
    Mountd _mountd;
    Statd _statd;
    Nfs3 _nfs3;

    private void startDaemon(StatisticClient statisticClient) throws Exception {
        // The TCP worker thread count comes from the nfsd properties, while the UDP server below
        // uses a fixed four threads.
        _nfsTcpServer = new SimpleTcpServer(2049, new RpcDispatcher(),
                FileServiceProperties.NfsdProperties.getNfsdWorkerThreadCount());
        _nfsUdpServer = new SimpleUdpServer(2049, new RpcDispatcher(), 4);

        _mountd = new Mountd(statisticClient);
        _mountd.registerOnTransport(_nfsTcpServer, true);
        _mountd.registerOnTransport(_nfsUdpServer, true);

        // NFSv3 is registered on the TCP server only, whereas mountd goes on both transports.
        _nfs3 = new Nfs3(statisticClient);
        _nfs3.registerOnTransport(_nfsTcpServer, true);

        _statd = Statd.start(TenantUserGroupMapper.getInstance(), _nfsTcpServer, _nfsUdpServer);

        _nfsTcpServer.run();
        _nfsUdpServer.run();

        // Reached only when every step above completed without throwing; otherwise the exception
        // leaves start and no instance is returned.
        _started = true;

        _log.info("nfsd started.");
    }


    public static Nfsd start(StatisticClient statisticClient) throws Exception {
        Nfsd nfsd = new Nfsd();
        nfsd.startDaemon(statisticClient);
        return nfsd;
    }

    public boolean isStarted() {
        return _started;
    }

    public void stop() {

    }
}
