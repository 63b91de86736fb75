/*
 * Sends file-operation payloads to the node and port that own a directory, blocks until the reply
 * arrives, and turns every non-success remote status into an ObjectControllerException with its
 * own error code. A keyed request goes through sendAndWaitForResponseWithRetryAndUpdate, then the
 * retry loop in sendAndWaitForResponseWithRetry, then the single-attempt sendAndWaitForResponse,
 * and finally _sendAndWaitForResponse, which enqueues on a communicator and waits on a
 * RemoteOperation. The retry loop re-reads the cached owner record on each attempt, caps each
 * attempt by the remaining overall budget and sleeps a fixed delay between attempts. When the loop
 * gives up, the outer method may refresh ownership or take over ownership from an unreachable
 * owner and then run the loop once more against the same deadline. The ownership record map,
 * DirectoryOwner and CommunicationManager are shared with the RemoteDirectoryMonitor that init
 * starts after loading the failover thresholds.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.communicator.impl.CommunicationManager;
import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.communicator.impl.RemoteDataNodeCommunicator;
import com.emc.storageos.data.object.communicator.impl.RemoteOperation;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.TaskScheduler;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwner;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecord;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.ownership.impl.OwnershipUtil;
import com.emc.storageos.data.object.utils.LocalUniqueId;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.StorageProcessPortsConfig;
import com.emc.storageos.data.protocol.ownership.OwnershipMessage;
import com.emc.storageos.data.protocol.ownership.OwnershipMessageHandler;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;
import com.emc.storageos.objcontrol.object.shared.RequestIdHelper;
import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.perf4j.aop.Profiled;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * This class implements:
 * 1. sending rpc over remote communicator and waiting for rpc response
 * 2. sending rpc over remote communicator and waiting for rpc response with retry
 */
public class RoutingClientBase {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(RoutingClientBase.class);

    /**
     * Global retry switch, true when the property is absent; when false, a retryable error in the
     * retry loop is rethrown at once.
     */
    @Value("#{objectProperties['object.CommunicatorRetryOnFailure'] ?: true }")
    private boolean RETRY_ON_FAILURE_ENABLED = true;

    /**
     * Upper bound on a single attempt; the retry loop uses the smaller of this and the time left
     * in the overall request budget.
     */
    @Value("#{objectProperties['object.CommunicatorTimeoutMillis']}")
    private long DEFAULT_COMMUNICATOR_TIMEOUT_MILLISECONDS = 20 * 1000;

    /**
     * Fixed pause before every retry; with the 3000 ms initializer and a 60000 ms budget, attempts
     * that fail at once allow roughly 20 tries before the budget check throws.
     */
    @Value("#{objectProperties['object.CommunicatorRetryDelayMillis']}")
    private int DELAY_BEFORE_RETRY_MILLIS = 3 * 1000;

    /**
     * Overtake happens only when the failure rate is strictly above this value, so with 0.5 a rate
     * of 0.5 does not trigger it but 0.6 does.
     */
    public static final double DEFAULT_MINIMUM_COMMUNICATOR_FAILURE_RATE_FOR_FAILOVER = 0.5;
    /**
     * Compared with >=, so with 10 the tenth consecutive communicator-creation failure to a node
     * is enough to trigger overtake.
     */
    public static final int DEFAULT_MINIMUM_NUM_OF_CONSECUTIVE_COMMUNICATOR_CREATION_FAILURES_FOR_FAILOVER = 10;
    public static final long DEFAULT_REQUEST_TIMEOUT_MILLIS = 1 * 60 * 1000;

    //thresholds above which the ownership is overtaken from an unreachable owner
    protected double _minimumCommunicatorFailureRateForFailover = DEFAULT_MINIMUM_COMMUNICATOR_FAILURE_RATE_FOR_FAILOVER;
    /**
     * Both thresholds are overwritten from routingClientProperties in init, so these defaults
     * apply only before init has run.
     */
    protected int _minimumNumOfConsecutiveCommunicatorCreationFailuresForFailover = DEFAULT_MINIMUM_NUM_OF_CONSECUTIVE_COMMUNICATOR_CREATION_FAILURES_FOR_FAILOVER;

    /**
     * Local cache of directory owner records (owner id, ip and port); it is read on every retry
     * attempt, so refreshes and overtakes take effect on the next iteration.
     */
    @Autowired
    public DirectoryOwnershipRecordMap directoryOwnershipRecordMap;

    /**
     * Used for readiness checks, ownership refresh, ownership overtake and to learn this node's
     * own address.
     */
    @Autowired
    private DirectoryOwner directoryOwner;

    /**
     * Supplies per-remote-node communicators, this process's server port and per-ip counts of
     * communicator-creation failures.
     */
    @Autowired
    private CommunicationManager commManager;

    @Autowired
    private TaskScheduler scheduler;

    @Autowired
    public DirectoryKeyHandler directoryKeyHandler;

    /**
     * Source of the failover thresholds and of the default overall request timeout.
     */
    @Autowired
    private RoutingClientProperties routingClientProperties;

    /**
     * Maps directory types to service ports for routing, and ports back to process labels for
     * logs.
     */
    @Autowired
    private StorageProcessPortsConfig portsConfig;

    /**
     * Created and initialized by startMonitor during init.
     */
    private RemoteDirectoryMonitor _remoteDirectoryMonitor;

    protected TaskScheduler getTaskScheduler() {
        return scheduler;
    }

    /**
     * Runs after injection; thresholds are loaded first, then the monitor is started with the
     * already-injected map, owner and scheduler.
     */
    @PostConstruct
    private void init() {
        _minimumCommunicatorFailureRateForFailover = routingClientProperties.getMinimumCommunicatorFailureRateForFailover();
        _minimumNumOfConsecutiveCommunicatorCreationFailuresForFailover = routingClientProperties.getMinimumNumOfConsecutiveCommunicatorCreationFailuresForFailover();

        startMonitor();
    }

    public DirectoryOwner getDirectoryOwner() {
        return directoryOwner;
    }

    public int getListenPort() {
        return commManager.getServerPort();
    }

    private void startMonitor() {
        // The monitor works on the same ownership map, owner and scheduler instances as this
        // client.
        _remoteDirectoryMonitor = new RemoteDirectoryMonitor(directoryOwnershipRecordMap, directoryOwner, scheduler);

        _remoteDirectoryMonitor.init();

        _log.info("remote directory monitor started");
    }

    /**
     * Reuses the request id from the current request context so remote calls can be correlated,
     * and falls back to a new local unique id only when none is set.
     */
    public String generateRequestId() {
        String requestId = RequestIdHelper.getRequestId();
        if (requestId == null) {
            requestId = LocalUniqueId.getNewId();
        }
        return requestId;
    }

    /**
     * Every send obtains its communicator here; failure to create or find one surfaces as an
     * ObjectControllerException.
     */
    private RemoteDataNodeCommunicator getRemoteDataNodeCommunicator(String remoteIp, int remotePort)
            throws ObjectControllerException {
        return commManager.getCommunicatorForRemoteNode(remoteIp, remotePort);
    }

    /**
     * Returns the communicator's statistics failure rate; any exception, including failure to
     * obtain the communicator, is logged and yields 0, so a lookup failure counts as no failures
     * in the overtake decision.
     */
    private double getCommunicatorFailureRate(String remoteIp, int remotePort) {
        Preconditions.checkArgument(remoteIp != null, "null remoteIp");
        try {
            RemoteDataNodeCommunicator communicator = getRemoteDataNodeCommunicator(remoteIp, remotePort);
            final double failureRate = communicator.getStatistics().getFailureRate();
            _log.debug("Communicator failure rate  {}, remoteIp {}", failureRate, remoteIp);
            return failureRate;
        } catch (Exception ex) {
            _log.error("Get failure rate for communicator failed for remote node: {}", remoteIp);
        }
        return 0;
    }

    /**
     * Times each blocking send; it is counted in a finally block, so timed-out and failed sends
     * are measured too.
     */
    private static final PerformanceCounter sendAndWaitForResponseCounter = new PerformanceCounter("RoutingClientBase._sendAndWaitForResponse");

    /**
     * Performs one enqueue-and-wait on an already obtained communicator and returns the reply
     * stamped with the target ip; status checking is left to the caller.
     */
    @Profiled(tag = "RoutingClientBase._sendAndWaitForResponse_{$3.commandType}",
            logFailuresSeparately = true)
    // {$3.commandType} refers to the zero-based parameter index of the FileOperationsPayload request.
    private FileOperationsPayload _sendAndWaitForResponse(
            RemoteDataNodeCommunicator communicator,
            String serverIp,
            RemoteOperation operation,
            FileOperationsPayload request,
            boolean isLocal,
            int remotePort,
            long timeoutMilli
    ) throws ObjectControllerException {
        // Taken before the enqueue so the counter covers both sending and waiting.
        final PerformanceCounter.StartTime startTime = new PerformanceCounter.StartTime();
        try {
            // Registers the blocking operation with the communicator; isLocal tells it the target
            // is this very process.
            communicator.enqueueAndSend(operation, request, isLocal, remotePort);
            if (_log.isDebugEnabled()) {
                _log.debug("enqueue the request id {} to server {} port{}",
                        request.getRequestId(), serverIp, remotePort);
            }

            // Blocks for at most timeoutMilli for the reply matched to this operation; the address
            // and request id go along with the wait.
            FileOperationsPayload payload = operation
                    .getResult(timeoutMilli, Thread.currentThread().getId(), serverIp + ":" + remotePort, request.getRequestId());

            // Rebuilt with serverIp set so callers see the ip this request was sent to.
            FileOperationsPayload.Builder payloadBuilder = FileOperationsPayload.newBuilder(payload);
            payloadBuilder.setServerIp(serverIp);
            return payloadBuilder.build();
        } finally {
            // If the wait ended without the operation being removed from the communicator's
            // tracking map, as on a timeout or exception, it is removed here by request id so no
            // blocked entry is left behind.
            if (!operation.isRemovedFromTrackingMap()) {
                communicator.removeBlockedRemoteOperation(request.getRequestId());
            }
            sendAndWaitForResponseCounter.count(startTime);
        }
    }

    /**
     * Sends the request and waits for the response using the default communicator timeout.
     */
    public FileOperationsPayload sendAndWaitForResponse(
            String serverIp,
            int remotePort,
            FileOperationsPayload request
    ) throws ObjectControllerException {
        // getCommunicatorTimeOutMillis ignores the request, so every overload that uses it waits
        // up to DEFAULT_COMMUNICATOR_TIMEOUT_MILLISECONDS.
        final long communicatorTimeoutMillis = getCommunicatorTimeOutMillis(request);
        return sendAndWaitForResponse(serverIp, remotePort, request, communicatorTimeoutMillis);
    }

    public FileOperationsPayload sendAndWaitForResponse(
            String serverIp,
            DirectoryKey.DirectoryType directoryType,
            FileOperationsPayload request
    ) throws ObjectControllerException {
        // The port comes from the directory type; for example RESOURCE_DIRECTORY resolves to
        // ResourcePort and CT_DIRECTORY to CmPort.
        final int remotePort = getRemotePort(directoryType);
        final long communicatorTimeoutMillis = getCommunicatorTimeOutMillis(request);
        return sendAndWaitForResponse(serverIp, remotePort, request, communicatorTimeoutMillis);
    }

    public FileOperationsPayload sendAndWaitForResponse(
            String serverIp,
            DirectoryKey.DirectoryType directoryType,
            FileOperationsPayload request,
            long timeout
    ) throws ObjectControllerException {
        // Same routing by directory type, but with a caller-supplied timeout instead of the
        // default.
        final int remotePort = getRemotePort(directoryType);
        return sendAndWaitForResponse(serverIp, remotePort, request, timeout);
    }

    public void sendWithoutWaitingForResponse(
            String serverIp,
            FileOperationsPayload request,
            int destinationPort
    ) throws ObjectControllerException {
        // Fire-and-forget: with a null operation nothing waits for or tracks a reply, and isLocal
        // is passed as false even when the destination is this node.
        final RemoteDataNodeCommunicator serverCommunicator =
                getRemoteDataNodeCommunicator(serverIp, destinationPort);
        serverCommunicator.enqueueAndSend(null, request, false, destinationPort);
    }

    public FileOperationsPayload sendAndWaitForResponse(URI directoryId, FileOperationsPayload request)
            throws ObjectControllerException {
        // Routes by directory id straight from the cached record, with no readiness check, retry
        // or ownership refresh.
        final DirectoryOwnershipRecord ownershipRecord = directoryOwnershipRecordMap.getDirectoryOwnershipRecord(directoryId);
        final long communicatorTimeoutMillis = getCommunicatorTimeOutMillis(request);
        return sendAndWaitForResponse(ownershipRecord.getOwnerIp(), ownershipRecord.getOwnerPort(), request,
                communicatorTimeoutMillis);
    }

    /**
     * One attempt with no retry: gets the communicator, sends and waits, updates communicator
     * statistics and converts each failing remote status into its own error code, which the retry
     * and overtake logic then keys on.
     */
    @Profiled(tag = "RoutingClientBase.sendAndWaitForResponse_{$2.commandType}",
            logFailuresSeparately = true)
    public FileOperationsPayload sendAndWaitForResponse(
            String serverIp,
            int remotePort,
            FileOperationsPayload request,
            long timeoutMilli
    ) throws ObjectControllerException {
        // Fails fast before any communicator is created.
        Preconditions.checkArgument(serverIp != null, "null serverIp");

        // Declared outside the try so the catch can record a network failure when the error came
        // after the communicator was obtained.
        RemoteDataNodeCommunicator serverCommunicator = null;
        try {
            serverCommunicator = getRemoteDataNodeCommunicator(serverIp, remotePort);
            final RemoteOperation blockingOperation = new RemoteOperation();
            // Local only when both the port is this process's server port and the ip is this
            // node's ip; another process on the same node listens on a different port and is not
            // local.
            boolean isLocal = remotePort == commManager.getServerPort() && OwnershipUtil.nodeIp.equals(serverIp);
            FileOperationsPayload response = _sendAndWaitForResponse(serverCommunicator, serverIp,
                    blockingOperation, request, isLocal, remotePort, timeoutMilli);
            // Counts the reply as received at the transport level before its status is checked, so
            // status errors below still count as successful round trips in the failure rate.
            serverCommunicator.getStatistics().onResponseReceived();

            if (_log.isDebugEnabled()) {
                _log.debug("Received response for request id {} from server {}",
                        request.getRequestId(), serverIp);
            }
            String requestId = response.getRequestId();
            String serverAddr = serverIp + ":" + remotePort;
            // For example NOT_INITIALIZED becomes ERROR_DIRECTORYTABLE_NOT_INITIALIZED, which the
            // retry loop retries, while NOT_SERVED becomes ERROR_DIRECTORYTABLE_NOT_SERVED, which
            // the loop rethrows and the outer method answers with an ownership refresh.
            switch (response.getRemoteProcessStatus()) {
                case NOT_SERVED:
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_NOT_SERVED,
                            "Not owner, request %s, ip %s", requestId, serverAddr);
                case NOT_INITIALIZED:
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_NOT_INITIALIZED,
                            "DT not initialized, request %s, ip %s", requestId, serverAddr);
                case SERVED_BUT_NOT_EFFECTIVE:
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_SERVED_BUT_NOT_EFFECTIVE,
                            "Owner but not effective yet, request %s, ip %s", requestId, serverAddr);
                case SERVED_BUT_LEASE_EXPIRED:
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_OWNERSHIP_LEASE_EXPIRED,
                            "Owner but lease expired, request %s, ip %s", requestId, serverAddr);
                case SERVED_BUT_WRONG_VERSION:
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_SERVED_BUT_WRONG_VERSION,
                            "Owner but wrong version, request %s, ip %s", requestId, serverAddr);
                case INITIALIZE_FAILED:
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INITIALIZE_FAILED,
                            "DT init failed, request %s, ip %s", requestId, serverAddr);
                case STOP_SERVING_FOR_FAILOVER:
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_STOP_SERVING_FOR_FAILOVER,
                            "DT stop serving, request %s, ip %s", requestId, serverAddr);
                case DT_PAUSE_SERVING:
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_PAUSE_SERVING,
                            "DT pause serving, request %s, ip %s", requestId, serverAddr);
                case SERVICE_BUSY:
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_SERVICE_BUSY,
                            "DT service busy, request %s, ip %s", requestId, serverAddr);
                case UNKNOWN_REQUEST:
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_UNKNOWN_REQUEST,
                            "DT service doesn't know this, request %s, ip %s", request, serverAddr);
                case INTERNAL_ERROR:
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                            "remote hit internal error, request %s, ip %s", request, serverAddr);
                case TIMEOUT:
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_TIMEOUT,
                            "remote request timed out, request %s, ip %s", request, serverAddr);
                case NOT_LICENSED:
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_NOT_LICENSED,
                            "server is not licensed, request %s, ip %s", request, serverAddr);
                case OPERATION_NOT_ALLOWED:
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_OPERATION_NOT_ALLOWED,
                            "remote operation is not allowed, request %s, ip %s", request, serverAddr);
                case OPERATION_NOT_SUPPORTED:
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_OPERATION_NOT_SUPPORTED,
                            "remote operation is not allowed, request %s, ip %s", request, serverAddr);
                
                // Any other status counts as success, but a reply without a payload is still
                // turned into ERROR_DIRECTORYTABLE_INTERNAL.
                default:
                    if (response.getPayload() == null) {
                        throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INTERNAL,
                                "DT Server failed processing the request %s, ip %s", request.getRequestId(), serverAddr);
                    }
                    break;
            }

            return response;
        } catch (ObjectControllerException ex) {
            // Only server-unavailable errors are recorded as network failures; these feed the
            // failure rate that can trigger an overtake, and there are no statistics to update
            // when communicator creation itself failed.
            if (ex.getError() == ObjectControllerException.Error.ERROR_COMM_SERVER_UNAVAILABLE && serverCommunicator != null) {
                serverCommunicator.getStatistics().onResponseReceivedWithNetworkFailure();
            }

            throw ex;
        }
    }

    /**
     * Uses the same lookup as getDirectoryOwnershipRecord, so it can throw not-ready or
     * owner-not-found.
     */
    public String obtainDirectoryOwnerAddress(DirectoryKey directoryKey) throws ObjectControllerException {
        DirectoryOwnershipRecord record = getDirectoryOwnershipRecord(directoryKey);
        return record.getOwnerIpAndPort();
    }

    private long getCommunicatorTimeOutMillis(FileOperationsPayload request) {
        // for now just return a constant
        return DEFAULT_COMMUNICATOR_TIMEOUT_MILLISECONDS;
    }

    /**
     * Remaining budget = timeout minus time elapsed since the start, using the monotonic nanoTime
     * clock; for example a 60000 ms timeout started 45 s ago leaves 15000 ms. At zero or below it
     * throws with the given error, or ERROR_TIMEOUT when none is given.
     */
    private long getAndCheckTimeRemaining(String requestId, String serverIp,
                                          long requestStartTimeNanos, long timeoutMillis,
                                          ObjectControllerException.Error error) throws ObjectControllerException {
        final long timeRemainingNanos =
                TimeUnit.MILLISECONDS.toNanos(timeoutMillis) - (System.nanoTime() - requestStartTimeNanos);
        if (timeRemainingNanos <= 0) {
            _log.error("failed to send request {} to server {}, remaining time millis {}",
                    requestId, serverIp, TimeUnit.NANOSECONDS.toMillis(timeRemainingNanos));
            if (error != null) {
                throw new ObjectControllerException(error,
                        "failed to send request %s, serverIp %s, remaining time millis %s",
                        requestId, serverIp, TimeUnit.NANOSECONDS.toMillis(timeRemainingNanos));
            } else {
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_TIMEOUT,
                        "failed to send request %s, serverIp %s, remaining time millis %s",
                        requestId, serverIp, TimeUnit.NANOSECONDS.toMillis(timeRemainingNanos));
            }
        }
        // Conversion truncates, so a positive remainder under one millisecond passes the check but
        // returns 0.
        return TimeUnit.NANOSECONDS.toMillis(timeRemainingNanos);
    }

    /**
     * Loops until a reply arrives, a non-retryable error occurs, retry is disabled, or the overall
     * budget measured from requestStartTimeNanos runs out.
     */
    @Profiled(tag = "RoutingClientBase.sendAndWaitForResponseWithRetry",
            logFailuresSeparately = true)
    private FileOperationsPayload sendAndWaitForResponseWithRetry(DirectoryKey directoryKey,
                                                   FileOperationsPayload request,
                                                   long requestStartTimeNanos, long timeoutMillis)
            throws ObjectControllerException {
        // Kept outside the loop so the catch block can log the last target; remotePort stays -1,
        // logged as UNKNOWN, until a record is found.
        String serverAddress = null;
        String serverIp = null;
        int remotePort = -1;
        int attempt = 0;
        long communicatorTimeoutMillis = getCommunicatorTimeOutMillis(request);
        // Per-request opt-out of retries, honored only when the field is present in the payload.
        boolean noRetryOnFailure = false;
        if (request.hasNoRetryOnFailure()) {
            noRetryOnFailure = request.getNoRetryOnFailure();
        }

        DirectoryOwnershipRecord ownershipRecord = null;

        while (true) {
            try {
                // Re-read each iteration, so an owner change made by a refresh or by the monitor
                // redirects the next attempt; this can throw ERROR_DT_NOT_READY_YET, which is
                // retried, or ERROR_OWNER_NOT_FOUND, which is not.
                ownershipRecord = getDirectoryOwnershipRecord(directoryKey);
                serverAddress = ownershipRecord.getOwnerIpAndPort();
                if (serverAddress == null) {
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_OWNER_NOT_FOUND,
                            "owner not found for key %s", directoryKey.toString());
                }
                serverIp = ownershipRecord.getOwnerIp();
                remotePort = ownershipRecord.getOwnerPort();

                // Checked before every attempt with no error override, so an exhausted budget at
                // this point reports ERROR_TIMEOUT.
                final long timeRemainingMillis = getAndCheckTimeRemaining(request.getRequestId(), serverIp,
                        requestStartTimeNanos, timeoutMillis, null);
                // Example: with a 20000 ms cap, 8000 ms remaining gives an 8000 ms attempt and
                // 45000 ms remaining gives 20000 ms, so no attempt can outlive the overall
                // deadline.
                final long decidedTimeoutMillis = timeRemainingMillis > communicatorTimeoutMillis ?
                        communicatorTimeoutMillis : timeRemainingMillis;

                if (_log.isDebugEnabled()) {
                    _log.debug("sendAndWaitForResponseWithRetry, directoryKey {}, server {}, " +
                                    "requestId {}, remaining timeMillis {} timeoutMillis {}",
                            directoryKey, serverAddress, request.getRequestId(), timeRemainingMillis, decidedTimeoutMillis);
                }

                return sendAndWaitForResponse(serverIp, remotePort, request, decidedTimeoutMillis);
            } catch (ObjectControllerException ex) {

                // Not-ready is already logged at info level by the record lookup, so it gets no
                // warning here.
                if (ex.getError() != ObjectControllerException.Error.ERROR_DT_NOT_READY_YET) {
                    _log.warn("Request failed, server {}, key {}, requestId {}, Process {}, {}",
                            serverAddress, directoryKey, request.getRequestId(), mapPortToProcess(remotePort), ex);
                }

                // Connection-level and unknown-request errors suggest the cached owner may be
                // stale, so ownership is refreshed before the next attempt re-reads the record.
                if (ex.getError() == ObjectControllerException.Error.ERROR_COMM_SERVER_UNAVAILABLE ||
                        ex.getError() == ObjectControllerException.Error.ERROR_RPC_CLIENT_NO_RESPONSE ||
                        ex.getError() == ObjectControllerException.Error.ERROR_UNKNOWN_REQUEST) {
                    _log.debug("refresh ownership on connection error {}", ownershipRecord.getId());
                    refreshOwnershipInfo(ownershipRecord.getId());
                }

                // Retryable errors; all others, such as NOT_SERVED, LEASE_EXPIRED, WRONG_VERSION,
                // TIMEOUT or OWNER_NOT_FOUND, are rethrown at once for the outer method to handle.
                if (ex.getError() == ObjectControllerException.Error.ERROR_COMM_SERVER_UNAVAILABLE ||
                        ex.getError() == ObjectControllerException.Error.ERROR_DIRECTORYTABLE_NOT_INITIALIZED ||
                        ex.getError() == ObjectControllerException.Error.ERROR_DIRECTORYTABLE_STOP_SERVING_FOR_FAILOVER ||
                        ex.getError() == ObjectControllerException.Error.ERROR_DIRECTORYTABLE_PAUSE_SERVING ||
                        ex.getError() == ObjectControllerException.Error.ERROR_DIRECTORYTABLE_SERVED_BUT_NOT_EFFECTIVE ||
                        ex.getError() == ObjectControllerException.Error.ERROR_RPC_CLIENT_NO_RESPONSE ||
                        ex.getError() == ObjectControllerException.Error.ERROR_DIRECTORYTABLE_NOT_IN_CACHE ||
                        ex.getError() == ObjectControllerException.Error.ERROR_DT_NOT_READY_YET ||
                        ex.getError() == ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INITIALIZE_FAILED ||
                        ex.getError() == ObjectControllerException.Error.ERROR_REMOTE_DATA_NODE_COMMUNICATOR_BACKLOG_REQUESTS ||
                        ex.getError() == ObjectControllerException.Error.ERROR_UNKNOWN_REQUEST) {

                    if (!RETRY_ON_FAILURE_ENABLED || noRetryOnFailure) {
                        _log.error("do not retry on failure requestId {}, commandType {}, to {}",
                                request.getRequestId(), request.getCommandType(), serverAddress, ex);
                        throw ex;
                    }

                    // When the budget is gone after a no-response error, that error code is kept
                    // instead of ERROR_TIMEOUT so the caller sees the real cause; other errors
                    // become ERROR_TIMEOUT.
                    if( ex.getError() == ObjectControllerException.Error.ERROR_RPC_CLIENT_NO_RESPONSE ) {
                        getAndCheckTimeRemaining(request.getRequestId(), serverIp,
                                requestStartTimeNanos, timeoutMillis, ex.getError());
                    } else {
                        getAndCheckTimeRemaining(request.getRequestId(), serverIp,
                                requestStartTimeNanos, timeoutMillis, null);
                    }

                    // The sleep comes after the budget check and can run past the deadline by up
                    // to the delay; the check before the next attempt then throws.
                    try {
                        attempt++;
                        Thread.sleep(DELAY_BEFORE_RETRY_MILLIS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before turning the interruption into an
                        // exception.
                        Thread.currentThread().interrupt();
                        throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                                "Request timed out or interrupted, key %s, requestId %s",
                                directoryKey.toString(), request.getRequestId());
                    }
                    _log.info("Retry on failure - {}, starting attempt# {} requestId {}, commandType {}, to {}",
                            ex.getMessage(), attempt, request.getRequestId(), request.getCommandType(), serverAddress);
                } else {
                    throw ex;
                }
            }
        }
    }

    /**
     * Asks DirectoryOwner to update the owner of this directory and always returns true, so the
     * outer method treats any refresh as updated ownership and tries once more.
     */
    protected boolean refreshOwnershipInfo(URI directoryId) {
        directoryOwner.updateOwnershipInfoForDirectory(directoryId);
        return true;
    }

    /**
     * A cache hit is returned directly; on a miss, checkReady separates a directory that is not
     * ready yet (retryable ERROR_DT_NOT_READY_YET) from one that is ready but has no owner record
     * (ERROR_OWNER_NOT_FOUND).
     */
    public DirectoryOwnershipRecord getDirectoryOwnershipRecord(DirectoryKey directoryKey) throws ObjectControllerException {

        DirectoryOwnershipRecord record = directoryOwnershipRecordMap.getDirectoryOwnershipRecordForKey(directoryKey);
        if (record != null) {
            return record;
        }

        try {
            if (!directoryOwner.checkReady(directoryKey.getType(), directoryKey.getCoS(), directoryKey.getLevel(), 1, false)) {
                _log.info("directory for key {} is not ready yet", directoryKey);
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DT_NOT_READY_YET,
                        "%s DT from %s is not ready yet, please come back later",
                        directoryKey.getType(), directoryKey.getCoS());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting the interruption as an internal error.
            Thread.currentThread().interrupt();
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "interrupted while checking readiness for key %s", directoryKey);
        }

        _log.error("directory for key {} had been created but owner not found", directoryKey);
        throw new ObjectControllerException(ObjectControllerException.Error.ERROR_OWNER_NOT_FOUND,
                "owner not found for key %s", directoryKey);
    }

    /**
     * Looks up by directory id with no readiness check.
     */
    protected DirectoryOwnershipRecord getDirectoryOwnershipRecord(URI directoryId) {
        return directoryOwnershipRecordMap.getDirectoryOwnershipRecord(directoryId);
    }

    public URI getDirectoryId(DirectoryKey key) throws ObjectControllerException {
        return directoryOwnershipRecordMap.getDirectoryId(key);
    }

    /**
     * Several directory types share one service port, for example four of them use BlobPort; a
     * type not listed throws IllegalArgumentException.
     */
    public int getRemotePort(DirectoryKey.DirectoryType directoryType) {

        switch (directoryType) {
            case OBJECT_DIRECTORY:
            case LISTING_DIRECTORY:
            case RR_DIRECTORY:
            case METERING_DIRECTORY:
                return portsConfig.BlobPort;

            case RESOURCE_DIRECTORY:
                return portsConfig.ResourcePort;

            case METERING2_DIRECTORY:
            case METERING2_AGG_DIRECTORY:
                return portsConfig.MeteringPort;

            case CT_DIRECTORY:
            case BR_DIRECTORY:
                return portsConfig.CmPort;

            case SS_DIRECTORY:
                return portsConfig.SsmPort;

            case PR_DIRECTORY:
                return portsConfig.RmPort;
            case EVENT_DIRECTORY:
                return portsConfig.EventPort;

            default:
                throw new IllegalArgumentException("unknown directory type");
        }
    }

    /**
     * Log label only; ports are compared in this order, so if two configured ports were equal the
     * first match would win, and -1 or any unmatched port gives UNKNOWN.
     */
    private String mapPortToProcess(int port) {

        if (port == portsConfig.BlobPort) {
            return "BlobSvc";
        } else if (port == portsConfig.CmPort) {
            return "CM";
        } else if (port == portsConfig.SsmPort) {
            return "SSM";
        } else if (port == portsConfig.RmPort) {
            return "RM";
        } else if (port == portsConfig.MeteringPort) {
            return "MT2";
        } else if (port == portsConfig.EventPort) {
            return "EventSvc";
        } else if (port == portsConfig.ResourcePort) {
            return "ResourceSvc";
        } else if (port == portsConfig.ProvisionPort) {
            return "ProvisionSvc";
        }

        return "UNKNOWN";
    }

    /**
     * Start time is captured once here, so the optional second pass shares the same overall
     * deadline as the first.
     */
    public FileOperationsPayload sendAndWaitForResponseWithRetryAndUpdate(DirectoryKey directoryKey,
                                                           FileOperationsPayload request, long timeoutMillis)
            throws ObjectControllerException {
        long requestStartTime = System.nanoTime();

        if (_log.isDebugEnabled()) {
            _log.debug("Starting directory client operations for request with command {} request id {} directoryKey {}",
                    request.getCommandType().name(), request.getRequestId(), directoryKey.toString());
        }
        try {
            return sendAndWaitForResponseWithRetry(directoryKey, request, requestStartTime, timeoutMillis);
        } catch (ObjectControllerException ex) {
            boolean ownershipUpdated = false;
            boolean shouldOverTake = false;
            
            // Re-read after the failure, so it may already reflect refreshes made inside the retry
            // loop.
            DirectoryOwnershipRecord r = getDirectoryOwnershipRecord(directoryKey);
            URI directoryId = r.getId();
            String serverIp = r.getOwnerIp();
            int remotePort = r.getOwnerPort();

            // try to refresh ownership info.
            if (ex.getError().equals(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_NOT_SERVED) ||
                    ex.getError().equals(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_OWNERSHIP_LEASE_EXPIRED)) {
                _log.info("Refresh ownership mapping for directory {} request {} due to error {}",
                        directoryId, request.getRequestId(), ex.getMessage());
                ownershipUpdated = refreshOwnershipInfo(directoryId);
            }

            String overtakeReason = null;
            //decide if we should try to overtake.
            switch (ex.getError()) {
                case ERROR_COMM_SERVER_UNAVAILABLE:
                    if (serverIp != null) {
                        if (getCommunicatorFailureRate(serverIp, remotePort) > _minimumCommunicatorFailureRateForFailover) {
                            overtakeReason = "HIGH_COMMUNICATOR_FAILURE_RATE";
                            shouldOverTake = true;
                        }
                        if (commManager.getCommunicatorCreationFailures(serverIp) >=
                                _minimumNumOfConsecutiveCommunicatorCreationFailuresForFailover) {
                            overtakeReason = "HIGH_COMMUNICATOR_CREATION_FAILURE";
                            shouldOverTake = true;
                        }
                    }
                    break;
                // Lease expired both refreshes ownership above and takes over ownership here.
                case ERROR_DIRECTORYTABLE_OWNERSHIP_LEASE_EXPIRED:
                case ERROR_DIRECTORYTABLE_SERVED_BUT_WRONG_VERSION:
                    overtakeReason = ex.getMessage();
                    shouldOverTake = true;
                    break;
                default:
                    //do nothing here
            }

            // Never takes over from this node itself; the overtake result replaces
            // ownershipUpdated, so a failed overtake also cancels the extra pass a refresh would
            // have allowed.
            if (shouldOverTake && serverIp != null && !serverIp.equals(directoryOwner.getLocalAddress())) {
                _log.info("Try to overtake the ownership from {} for {}. Reason: {}", serverIp, directoryId,
                        overtakeReason);
                ownershipUpdated = directoryOwner.overtakeOwnership(directoryId, serverIp);
            }

            //Now try once more if ownership already updated in local ownership map
            if (ownershipUpdated) {
                // Exactly one extra pass through the retry loop against the original deadline; its
                // errors propagate without another refresh or overtake.
                try {
                    _log.info("Try once more for directory key {} server {}:{}", directoryKey.toString(), serverIp, remotePort);
                    return sendAndWaitForResponseWithRetry(directoryKey, request, requestStartTime, timeoutMillis);
                } catch (ObjectControllerException e) {
                    _log.error("sendAndWaitForResponseWithRetryAndUpdate hit exception for request {} server {}",
                            new Object[]{request.getRequestId(), serverIp, remotePort}, e);
                    throw e;
                }
            } else {
                // Without an ownership change the original exception is rethrown unchanged.
                _log.error("sendAndWaitForResponseWithRetryAndUpdate hit an exception for request {} server {}",
                        new Object[]{request.getRequestId(), serverIp, remotePort}, ex);
            }
            throw ex;
        }
    }

    public FileOperationsPayload sendAndWaitForResponseWithRetryAndUpdate(DirectoryKey directoryKey, FileOperationsPayload request)
            throws ObjectControllerException {
        // Uses the configured overall request timeout as the budget for the retry loop.
        return sendAndWaitForResponseWithRetryAndUpdate(directoryKey, request, routingClientProperties.getRequestTimeoutMilliSeconds());
    }

    public FileOperationsPayload sendRefreshOwnershipInfoRequest(URI directoryId, String nodeIp, int port) throws ObjectControllerException {
        // Reuses the current context's request id when there is one.
        String requestId = generateRequestId();
        OwnershipMessage.OwnershipInfoRefreshRequest refreshRequest = OwnershipMessageHandler.constructOwnershipInfoRefreshRequest(directoryId.toString());
        // Builds a REQUEST_REFRESH_OWNERSHIP_INFO payload carrying the serialized refresh request
        // for the directory id, together with this process's listen port.
        FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(
                CommandType.REQUEST_REFRESH_OWNERSHIP_INFO,
                requestId,
                "",
                "",
                0,
                0,
                refreshRequest.toByteArray(),
                this.getListenPort()
        );
        // Sent as a single attempt with the default timeout and no retry.
        return sendAndWaitForResponse(nodeIp, port, request);
    }
}
