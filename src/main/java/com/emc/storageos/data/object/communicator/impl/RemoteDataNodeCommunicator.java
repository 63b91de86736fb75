package com.emc.storageos.data.object.communicator.impl;

import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One TCP connection between this node's transport and another's. FileOperationsPayloads travel
 * length-delimited (varint length, then the message). On a connection this node opened, the
 * requests go out and their replies come back, each matched to its waiting RemoteOperation by
 * request id; on a connection the server accepted, requests come in and the replies go back on
 * it. A request to this node itself (isLocal) is handed over inside the process without a socket.
 */
public class RemoteDataNodeCommunicator {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(RemoteDataNodeCommunicator.class);
    private static final int CONNECT_TIMEOUT_MILLIS = 5000;

    /**
     * Replies received and sends lost to network failures; the failure rate drives the overtake
     * decision of the routing client.
     */
    public static class Statistics {
        private final AtomicLong responses = new AtomicLong();
        private final AtomicLong networkFailures = new AtomicLong();

        public double getFailureRate() {
            long failures = networkFailures.get();
            long total = failures + responses.get();
            return total == 0 ? 0 : (double) failures / total;
        }

        public void onResponseReceived() {
            responses.incrementAndGet();
        }

        public void onResponseReceivedWithNetworkFailure() {
            networkFailures.incrementAndGet();
        }
    }

    private final CommunicationManager manager;
    private final String remoteIp;
    private final int remotePort;
    private final boolean accepted;
    private final Statistics statistics = new Statistics();
    private final ConcurrentMap<String, RemoteOperation> operations = new ConcurrentHashMap<>();

    private Socket socket;
    private OutputStream out;

    /**
     * A connection to open to ip:port on the first request that leaves the process.
     */
    RemoteDataNodeCommunicator(CommunicationManager manager, String remoteIp, int remotePort) {
        this.manager = manager;
        this.remoteIp = remoteIp;
        this.remotePort = remotePort;
        this.accepted = false;
    }

    /**
     * A connection the server accepted.
     */
    RemoteDataNodeCommunicator(CommunicationManager manager, Socket socket) throws IOException {
        this.manager = manager;
        this.remoteIp = socket.getInetAddress().getHostAddress();
        this.remotePort = socket.getPort();
        this.accepted = true;
        this.socket = socket;
        this.out = new BufferedOutputStream(socket.getOutputStream());
        startReader(socket);
    }

    public Statistics getStatistics() {
        return statistics;
    }

    /**
     * Sends the request. When operation is not null it waits for the reply, which completes it.
     *
     * @throws ObjectControllerException ERROR_COMM_SERVER_UNAVAILABLE when the request cannot be
     *             sent
     */
    public void enqueueAndSend(RemoteOperation operation, FileOperationsPayload request, boolean isLocal, int port)
            throws ObjectControllerException {
        if (operation != null) {
            operations.put(request.getRequestId(), operation);
        }
        if (isLocal) {
            manager.handOver(this, request);
            return;
        }
        try {
            send(request);
        } catch (IOException e) {
            operations.remove(request.getRequestId());
            closeAfterFailure(e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_COMM_SERVER_UNAVAILABLE, e,
                    "failed to send request %s to %s:%s", request.getRequestId(), remoteIp, port);
        }
    }

    /**
     * Stops tracking the operation of the request (it timed out or failed).
     */
    public void removeBlockedRemoteOperation(String requestId) {
        operations.remove(requestId);
    }

    /**
     * A reply for a request of this communicator: completes the operation waiting for it; a
     * reply nobody waits for (it came too late, or the request was sent without waiting) is
     * dropped.
     */
    void deliver(FileOperationsPayload reply) {
        RemoteOperation operation = operations.remove(reply.getRequestId());
        if (operation != null) {
            operation.complete(reply);
        } else {
            _log.debug("dropping reply to request {} from {}:{}", reply.getRequestId(), remoteIp, remotePort);
        }
    }

    synchronized void send(FileOperationsPayload message) throws IOException {
        if (out == null) {
            if (accepted) {
                throw new IOException("connection from " + remoteIp + ":" + remotePort + " is closed");
            }
            connect();
        }
        message.writeDelimitedTo(out);
        out.flush();
    }

    private void connect() throws IOException {
        Socket s = new Socket();
        try {
            s.setTcpNoDelay(true);
            s.connect(new InetSocketAddress(remoteIp, remotePort), CONNECT_TIMEOUT_MILLIS);
        } catch (IOException e) {
            s.close();
            manager.onConnectFailure(remoteIp);
            throw e;
        }
        manager.onConnected(remoteIp);
        socket = s;
        out = new BufferedOutputStream(s.getOutputStream());
        startReader(s);
    }

    private void startReader(final Socket s) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(s);
            }
        }, "communicator-" + remoteIp + ":" + remotePort);
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            while (true) {
                FileOperationsPayload message = FileOperationsPayload.parseDelimitedFrom(in);
                if (message == null) {
                    break;
                }
                if (accepted) {
                    manager.dispatch(this, message, false);
                } else {
                    deliver(message);
                }
            }
            closeAfterFailure(s, new IOException("connection closed by peer"));
        } catch (IOException e) {
            closeAfterFailure(s, e);
        }
    }

    /**
     * Drops the connection only if s is still the current one; an older socket is just closed.
     */
    private synchronized void closeAfterFailure(Socket s, IOException cause) {
        if (s != socket) {
            try {
                s.close();
            } catch (IOException ignore) {
            }
            return;
        }
        closeAfterFailure(cause);
    }

    /**
     * Drops the connection; the waiting operations fail, and the next request opens a new one.
     */
    private synchronized void closeAfterFailure(IOException cause) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
        socket = null;
        out = null;
        for (String requestId : operations.keySet()) {
            RemoteOperation operation = operations.remove(requestId);
            if (operation != null) {
                operation.fail(cause.getMessage());
            }
        }
        if (accepted) {
            manager.onAcceptedClosed(this);
        }
    }

    @Override
    public String toString() {
        return "RemoteDataNodeCommunicator{" + remoteIp + ":" + remotePort + (accepted ? ", accepted" : "") + "}";
    }
}
