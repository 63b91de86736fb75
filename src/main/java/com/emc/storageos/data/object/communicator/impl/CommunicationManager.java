/*
 * startServer binds the listening socket and starts an acceptor thread that keeps each accepted
 * socket as a RemoteDataNodeCommunicator. Requests from accepted connections go through dispatch;
 * requests this process makes to itself go through handOver. Both run serve on the shared request
 * pool, which asks the processors in registration order and turns the outcome into the payload
 * sent back. Outgoing connections are cached per owner address, and onConnectFailure and
 * onConnected count consecutive connection failures per ip.
 */
package com.emc.storageos.data.object.communicator.impl;

import com.emc.storageos.data.object.communicator.AbstractRequestProcessor;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.RemoteProcessStatus;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.OwnershipUtil;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Value;

/**
 * This node's transport: a TCP server on the node's address (setting object.NodeIp) and port
 * (setting object.CommunicatorServerPort, 0 for any free port) that hands each incoming
 * FileOperationsPayload to the registered request processors and sends their reply back; and the
 * connections to other nodes' transports (RemoteDataNodeCommunicator), one per address. A
 * request to this node itself is handed over inside the process.
 */
public class CommunicationManager {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(CommunicationManager.class);

    /**
     * Must be set before startServer, which fails without it and also publishes it to
     * OwnershipUtil.nodeIp.
     */
    @Value("#{objectProperties['object.NodeIp']}")
    private String nodeIp;

    /**
     * 0 lets the operating system pick a free port; the port actually bound is kept in serverPort.
     */
    @Value("#{objectProperties['object.CommunicatorServerPort'] ?: 0}")
    private int configuredPort;

    /**
     * Copy-on-write, so processors can be registered while requests are being served without
     * disturbing an iteration in progress.
     */
    private final List<AbstractRequestProcessor> requestProcessors = new CopyOnWriteArrayList<>();
    /**
     * Keyed by OwnershipUtil.getOwnerAddress(ip, port), so two nodes on one ip with different
     * ports get separate connections.
     */
    private final Map<String, RemoteDataNodeCommunicator> communicators = new ConcurrentHashMap<>();
    /**
     * Keyed by ip alone, not port; an entry is removed on a successful connect, which resets the
     * count to 0.
     */
    private final Map<String, AtomicInteger> creationFailures = new ConcurrentHashMap<>();
    /**
     * Holds the accepted connections from accept until onAcceptedClosed removes them.
     */
    private final Set<RemoteDataNodeCommunicator> acceptedConnections = ConcurrentHashMap.newKeySet();
    /**
     * A cached pool adds threads as concurrent requests need them, and daemon threads do not keep
     * the JVM alive at shutdown.
     */
    private final ExecutorService requestExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "communication-manager-request");
        t.setDaemon(true);
        return t;
    });

    /**
     * Volatile because the acceptor thread and getServerPort read these fields without holding the
     * lock that startServer takes.
     */
    private volatile ServerSocket serverSocket;
    private volatile int serverPort;

    /**
     * A processor serving a family of commands; each request goes to the processors in the order
     * they were registered until one replies.
     */
    public void setRequestProcessor(AbstractRequestProcessor requestProcessor) {
        requestProcessors.add(requestProcessor);
    }

    public void setRequestProcessors(List<AbstractRequestProcessor> processors) {
        requestProcessors.addAll(processors);
    }

    /**
     * Opens the server and returns its port.
     */
    public synchronized int startServer() throws IOException {
        // A repeat call returns the port already bound instead of binding again.
        if (serverSocket != null) {
            return serverPort;
        }
        if (nodeIp == null) {
            throw new IllegalStateException("object.NodeIp is not set");
        }
        // This is assigned before the bind, so it stays set even when the bind below fails.
        OwnershipUtil.nodeIp = nodeIp;
        ServerSocket socket = new ServerSocket();
        try {
            // Reuse-address must be set before bind; it lets a restarted server bind a port whose
            // previous connections are still in TIME_WAIT.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getByName(nodeIp), configuredPort));
        } catch (IOException | RuntimeException e) {
            // Closing releases the unbound socket; serverSocket stays null, so a later call tries
            // again from scratch.
            socket.close();
            throw e;
        }
        serverSocket = socket;
        // With configuredPort 0 this is the port the system chose, for example 40123, and it is
        // the value returned and logged.
        serverPort = socket.getLocalPort();
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "communication-manager-" + serverPort);
        acceptor.setDaemon(true);
        acceptor.start();
        _log.info("communication server listening on {}:{}", nodeIp, serverPort);
        return serverPort;
    }

    public int getServerPort() {
        return serverPort;
    }

    private void acceptLoop() {
        // The acceptor works on the socket it was started for, so the loop runs until that socket
        // is closed.
        ServerSocket socket = serverSocket;
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                // Disables Nagle's algorithm so small request and reply payloads are sent at once
                // instead of being held back for coalescing.
                connection.setTcpNoDelay(true);
                acceptedConnections.add(new RemoteDataNodeCommunicator(this, connection));
            } catch (IOException e) {
                // accept fails when the socket is closed under it; that case ends the loop
                // quietly, while failures on an open socket are logged and accepting goes on.
                if (!socket.isClosed()) {
                    _log.warn("accept failed on port {}", serverPort, e);
                }
            }
        }
    }

    /**
     * The connection to the transport at ip:port, made on first use.
     */
    public RemoteDataNodeCommunicator getCommunicatorForRemoteNode(String ip, int port) throws ObjectControllerException {
        // A null ip or a port of 0 or less, such as the 0 of an unknown port, is reported as an
        // unavailable communication server.
        if (ip == null || port <= 0) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_COMM_SERVER_UNAVAILABLE,
                    "no address for remote node %s:%s", ip, port);
        }
        // computeIfAbsent makes concurrent callers for the same address share one instance.
        return communicators.computeIfAbsent(OwnershipUtil.getOwnerAddress(ip, port),
                address -> new RemoteDataNodeCommunicator(this, ip, port));
    }

    /**
     * How many connection attempts to the node failed in a row.
     */
    public int getCommunicatorCreationFailures(String ip) {
        AtomicInteger failures = creationFailures.get(ip);
        // 0 for an ip that never failed or whose last attempt succeeded.
        return failures == null ? 0 : failures.get();
    }

    void onConnectFailure(String ip) {
        creationFailures.computeIfAbsent(ip, k -> new AtomicInteger()).incrementAndGet();
    }

    void onConnected(String ip) {
        creationFailures.remove(ip);
    }

    void onAcceptedClosed(RemoteDataNodeCommunicator connection) {
        acceptedConnections.remove(connection);
    }

    /**
     * A request of this process to itself: served on the request threads, its reply completes
     * the caller's operation.
     */
    void handOver(final RemoteDataNodeCommunicator communicator, final FileOperationsPayload request) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // isLocal is true for this path; a one-way command yields null and nothing is
                // delivered to the caller.
                FileOperationsPayload reply = serve(communicator, request, true);
                if (reply != null) {
                    communicator.deliver(reply);
                }
            }
        });
    }

    /**
     * A request that came in on an accepted connection: served on the request threads, its reply
     * goes back on the connection.
     */
    void dispatch(final RemoteDataNodeCommunicator connection, final FileOperationsPayload request, final boolean isLocal) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FileOperationsPayload reply = serve(connection, request, isLocal);
                if (reply == null) {
                    return;
                }
                try {
                    // A failed send is only logged; the request is not served again.
                    connection.send(reply);
                } catch (IOException e) {
                    _log.warn("failed to send reply to request {} on {}", request.getRequestId(), connection, e);
                }
            }
        });
    }

    /**
     * The reply of the first processor that serves the request; null when that processor took a
     * one-way command (a Response without payload), which has no reply. A request no processor
     * serves gets UNKNOWN_REQUEST; a processor failure is reported with the status that matches its
     * error and the error text.
     */
    private FileOperationsPayload serve(RemoteDataNodeCommunicator connection, FileOperationsPayload request, boolean isLocal) {
        try {
            // The snapshot fixes the set of processors for this request, and the loop asks them in
            // registration order.
            for (AbstractRequestProcessor processor : new ArrayList<>(requestProcessors)) {
                Response response = processor.handleRequest(connection, request, isLocal);
                // A processor that accepts a one-way command ends the search, and no reply is
                // sent.
                if (response != null && response.getPayload() == null) {
                    return null;
                }
                if (response != null) {
                    FileOperationsPayload reply = response.getPayload();
                    // The reply must carry the caller's request id so the caller can match it; for
                    // example, a reply built with id 7 for request 12 is rebuilt with id 12.
                    if (!request.getRequestId().equals(reply.getRequestId())) {
                        reply = reply.toBuilder().setRequestId(request.getRequestId()).build();
                    }
                    return reply;
                }
            }
            _log.warn("no processor serves command {} of request {}", request.getCommandType(), request.getRequestId());
            // No processor returned a response, so the request gets an UNKNOWN_REQUEST failure.
            return failure(request, RemoteProcessStatus.UNKNOWN_REQUEST, "unknown request " + request.getCommandType());
        } catch (ObjectControllerException e) {
            _log.warn("request {} failed", request.getRequestId(), e);
            // The processor's error is mapped by toStatus, so callers can tell, for example, a
            // table that is not served from one whose lease expired.
            return failure(request, toStatus(e.getError()), e.getMessage());
        } catch (RuntimeException e) {
            _log.error("request {} failed", request.getRequestId(), e);
            // String.valueOf gives the exception class name together with its message.
            return failure(request, RemoteProcessStatus.INTERNAL_ERROR, String.valueOf(e));
        }
    }

    private static FileOperationsPayload failure(FileOperationsPayload request, RemoteProcessStatus status, String message) {
        // A failure reply carries only the command type, request id, status and text, not the cos
        // or the other envelope fields of the request. Null text becomes "" because generated
        // protobuf setters reject null.
        return FileOperationsPayload.newBuilder()
                .setCommandType(CommandType.RESPONSE_FAILURE)
                .setRequestId(request.getRequestId())
                .setRemoteProcessStatus(status)
                .setFailure(message == null ? "" : message)
                .build();
    }

    private static RemoteProcessStatus toStatus(ObjectControllerException.Error error) {
        // Matching is by constant name; any error not listed here, for example one added later,
        // maps to INTERNAL_ERROR.
        switch (error.name()) {
            case "ERROR_DIRECTORYTABLE_NOT_SERVED":
                return RemoteProcessStatus.NOT_SERVED;
            case "ERROR_DIRECTORYTABLE_NOT_INITIALIZED":
                return RemoteProcessStatus.NOT_INITIALIZED;
            case "ERROR_DIRECTORYTABLE_SERVED_BUT_NOT_EFFECTIVE":
                return RemoteProcessStatus.SERVED_BUT_NOT_EFFECTIVE;
            case "ERROR_DIRECTORYTABLE_OWNERSHIP_LEASE_EXPIRED":
                return RemoteProcessStatus.SERVED_BUT_LEASE_EXPIRED;
            case "ERROR_DIRECTORYTABLE_SERVED_BUT_WRONG_VERSION":
                return RemoteProcessStatus.SERVED_BUT_WRONG_VERSION;
            case "ERROR_DIRECTORYTABLE_INITIALIZE_FAILED":
                return RemoteProcessStatus.INITIALIZE_FAILED;
            case "ERROR_DIRECTORYTABLE_STOP_SERVING_FOR_FAILOVER":
                return RemoteProcessStatus.STOP_SERVING_FOR_FAILOVER;
            case "ERROR_DIRECTORYTABLE_PAUSE_SERVING":
                return RemoteProcessStatus.DT_PAUSE_SERVING;
            case "ERROR_DIRECTORYTABLE_SERVICE_BUSY":
                return RemoteProcessStatus.SERVICE_BUSY;
            case "ERROR_UNKNOWN_REQUEST":
                return RemoteProcessStatus.UNKNOWN_REQUEST;
            case "ERROR_TIMEOUT":
                return RemoteProcessStatus.TIMEOUT;
            case "ERROR_NOT_LICENSED":
                return RemoteProcessStatus.NOT_LICENSED;
            case "ERROR_OPERATION_NOT_ALLOWED":
                return RemoteProcessStatus.OPERATION_NOT_ALLOWED;
            case "ERROR_OPERATION_NOT_SUPPORTED":
                return RemoteProcessStatus.OPERATION_NOT_SUPPORTED;
            default:
                return RemoteProcessStatus.INTERNAL_ERROR;
        }
    }
}
