package com.emc.storageos.nfs.portmap;

import com.emc.storageos.nfs.common.oncrpc.RpcDispatcher;
import com.emc.storageos.nfs.common.oncrpc.SimpleServer;
import com.emc.storageos.nfs.common.oncrpc.SimpleTcpServer;
import com.emc.storageos.nfs.common.oncrpc.SimpleUdpServer;
import com.emc.storageos.nfs.common.portmap.PortmapBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Portmap server listening on TCP and UDP port 111.
 * 
 */
public class Portmap extends PortmapBase {
    public final static Logger _log = LoggerFactory.getLogger(Portmap.class);

    SimpleServer _tcpServer;
    SimpleServer _udpServer;
    boolean _started;

    public Portmap() {
        super(new RpcProgramPortmap());
    }

    public void startDaemon() throws Exception {
        _tcpServer = new SimpleTcpServer(111, new RpcDispatcher(), 2);
        _tcpServer.run();

        _udpServer = new SimpleUdpServer(111, new RpcDispatcher(), 2);
        _udpServer.run();

        // Each registration is a SET sent over UDP to this portmapper, so both servers run first
        // and the UDP one registers first.
        registerOnTransport(_udpServer, true);
        registerOnTransport(_tcpServer, true);

        _started = true;
        _log.info("portmapper started");
    }

    public static Portmap start() throws Exception {
        Portmap portmap = new Portmap();
        portmap.startDaemon();
        return portmap;
    }

    public boolean isStarted() {
        return _started;
    }

    public void stop() {
        // The servers are not stopped here.
    }
}
