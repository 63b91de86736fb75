/*
 * Keeps one shared Connection per remote IP and port in a process-wide singleton and sends RPC
 * requests through it. The connection is created and connected on first use.
 * sendAndWaitWithRetries wraps sendAndWait in a bounded retry loop, and sendAndWait looks up or
 * builds the Connection before handing the request to Connection.sendAndWait. The map key is an
 * unresolved address built from the IP's string form and the port, and every lookup and removal,
 * including dropConnection from Connection.connClosed, must build the key the same way.
 */
package com.emc.storageos.nfs.common.oncrpc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommunicationManager {
    private static final Logger _log = LoggerFactory.getLogger(CommunicationManager.class);

    /**
     * Reads need no lock because this is a concurrent map; only creation is serialized, under the
     * instance lock in sendAndWait.
     */
    private ConcurrentHashMap<InetSocketAddress, Connection> _connMap = new ConcurrentHashMap<>();

    private static final CommunicationManager _instance  = new CommunicationManager();

    public static CommunicationManager getInstance() {
        return _instance;
    }

    public void dropConnection(InetSocketAddress key) {
        _connMap.remove(key);
    }

    Connection getConnection(InetSocketAddress remote) {
        // The unresolved key is rebuilt from the resolved address, since a resolved
        // InetSocketAddress never equals the unresolved key stored in the map.
        return _connMap.get(InetSocketAddress.createUnresolved(remote.getAddress().toString(), remote.getPort()));
    }

    public RpcInfo sendAndWait(InetAddress remoteIP, int remotePort, XDR request) throws RpcException {
        InetSocketAddress key = InetSocketAddress.createUnresolved(remoteIP.toString(), remotePort);
        Connection connection = _connMap.get(key);
        if (connection != null) {
            return connection.sendAndWait(request);
        } else {
            // Creation is serialized, and a connection is stored only after connect() has returned,
            // so other threads never fetch one that has not been connected yet.
            synchronized (this) {
                // Rechecks under the lock so two threads that both missed the first lookup create
                // only one connection.
                Connection oldConn = _connMap.get(key);
                if (oldConn == null) {
                    connection = new Connection(remoteIP, remotePort);
                    connection.connect();
                    _connMap.put(key, connection);
                } else {
                    // the old connection got in the map already
                    connection = oldConn;
                }
            }
            return connection.sendAndWait(request);
        }
    }

    public RpcInfo sendAndWaitWithRetries(InetAddress remoteIP, int remotePort, XDR request, int maxRetries) throws IOException {
        RpcInfo response = null;

        String remote = String.format("%s:%s", remoteIP, remotePort);

        // With maxRetries of zero or less the loop never runs and null is returned; only
        // RpcException is retried, so any other exception propagates at once.
        for (int i = 0; i < maxRetries; i++) {
            try {
                _log.info("Sending message to {}:{} Attempt #{}",
                        remoteIP.getHostAddress(), remotePort, i+1);
                response = sendAndWait(remoteIP, remotePort, request);
                return response;
            } catch (RpcException rpcException) {
                String msg = String.format("RpcExecption while sending to %s", remote);
                _log.error(msg, rpcException);
                // E.g. with maxRetries 3, attempts 1 and 2 each sleep one second after failing,
                // and the third failure is rethrown as IOException.
                if (i == maxRetries -1) {
                    _log.info("Unable to send message to {}:{} after {} attempts. So giving up.",
                            remoteIP.getHostAddress(), remotePort, i+1);
                    throw new IOException(msg, rpcException);
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        _log.error("InterruptedException while sleeping between retries", e);
                        // Restores the interrupt flag and keeps looping; later sleeps then throw
                        // at once, so the remaining attempts run without a pause.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        return response;
    }

}
