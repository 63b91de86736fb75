package com.emc.storageos.data.ssmanager;

import com.emc.storageos.coordinator.client.service.CoordinatorClient;
import com.emc.storageos.coordinator.common.Service;
import com.emc.storageos.data.object.communicator.impl.CommunicationManager;
import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads;
import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryclient.RoutingClientBase;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.utils.LocalUniqueId;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.ssmclient.SSManagerClient;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Helper class that is responsible for sending out start DT creation message to all known processes
 *
 */
public class StartDirectoryCreationHelper {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(StartDirectoryCreationHelper.class);
    /**
     * Name and version used to look up cluster members through the coordinator.
     */
    private static final String SERVICE_NAME = "ssm";
    private static final String SERVICE_VERSION = "1";

    /**
     * The wait per node for an ack is 30000 ms. If 3 nodes in a row give no reply, that is up to
     * 90 seconds before the exception for one directory type.
     */
    private static final long DEFAULT_COMMUNICATOR_TIMEOUT_MILLISECONDS = 30000;

    @Autowired
    private CommunicationManager _commManager;

    @Autowired
    @Qualifier("coordinator")
    private CoordinatorClient _coordinatorClient;

    @Autowired
    private RoutingClientBase _routingClient;

    @Autowired
    private SSManagerClient _ssmClient;

    private void triggerCreation(URI vArray) {

    }

    /**
     * Retrieves the list of nodes that are members of the cluster for a particular service name
     * 
     * @param serviceName
     * @return List of node ips in the cluster, identified by the given service name
     * @throws com.emc.storageos.data.object.exception.ObjectControllerException
     */
    private List<String> getListOfNodes(String serviceName) throws ObjectControllerException {
        List<Service> services = _coordinatorClient.locateAllServices(
                serviceName, SERVICE_VERSION,
                null, null);

        List<String> ips = new ArrayList<String>();
        for (Service service : services) {
            String id = service.getId();
            String[] items = id.split("-");
            ips.add(items[1]);
        }
        _log.info("# of data nodes for service {} :  {}", serviceName, ips.size());
        return ips;
    }

    /**
     * Sends out a start directory table creation message
     * Given a list of nodes, it tries sending out the requests till it receives a successful acknowledgement
     * Excluding "Transform" and "Metering" directory tables, sends out the request for all directory table types
     *
     * @param vArray For which the directory tables need to be created
     * @throws ObjectControllerException
     */
    public void sendOutStartDtCreationMessage(URI vArray) throws ObjectControllerException {
        _log.info("About to broadcast start DT creation message to everyone for varray {}", vArray);
        List<String> nodes = getListOfNodes(SERVICE_NAME);
        // An empty node list throws IllegalArgumentException before anything is sent. In the
        // tracker this is caught and the varray is retried on the next sweep.
        Preconditions.checkArgument(nodes != null && nodes.size() > 0);

        // Takes out the transform and metering directory tables
        List<DirectoryKey.DirectoryType> filterDTs = Arrays.asList(DirectoryKey.DirectoryType.TRANSFORM_DIRECTORY,
                DirectoryKey.DirectoryType.METERING_DIRECTORY);

        // Transform and metering types are dropped, then only one type is kept per remote port, so
        // each port gets one message per varray. An exception for one type stops the types after
        // it from being sent.
        Iterable<DirectoryKey.DirectoryType> directoryTypes =
                removeDuplicatesBasedOnPort(Iterables.filter(Arrays.asList(DirectoryKey.DirectoryType.values()),
                                Predicates.not(Predicates.in(filterDTs))));
        for (DirectoryKey.DirectoryType dirType : directoryTypes) {
            sendOutStartDtCreationMessage(nodes, dirType, vArray);
        }
        _log.info("Completed sending create DT message to all parties for varray {}", vArray);
    }

    /**
     * Given a list of directory types, filter out duplicates based on their port numbers.
     * @param dirTypes List of {@link DirectoryKey.DirectoryType} which could potentially have duplicates
     * @return Set of Directory tables without duplicates
     */
    private Set<DirectoryKey.DirectoryType> removeDuplicatesBasedOnPort(Iterable<DirectoryKey.DirectoryType> dirTypes) {
        HashMap<Integer, DirectoryKey.DirectoryType> portToTypeMap = new HashMap<Integer, DirectoryKey.DirectoryType>();
        for (DirectoryKey.DirectoryType type : dirTypes) {
            // When types share a port, the last one in enum order overwrites the earlier ones. The
            // returned set has no defined order.
            portToTypeMap.put(_routingClient.getRemotePort(type), type);
        }
        return new HashSet<DirectoryKey.DirectoryType>(portToTypeMap.values());
    }

    /**
     * Sends out the start directory table creation message to the given nodes, for the given DT type and varray
     * 
     * @param nodes
     * @param dirType
     * @param vArray
     * @throws ObjectControllerException
     */
    private void sendOutStartDtCreationMessage(List<String> nodes, DirectoryKey.DirectoryType dirType,
            URI vArray) throws ObjectControllerException {
        // Shuffles the caller's list in place. The same list is reused for every type, so each
        // type starts from a random node.
        if (nodes.size() > 1) {
            Collections.shuffle(nodes);
        }
        int remotePort = _routingClient.getRemotePort(dirType);

        // One iterator serves both loops. Nodes tried before the ack are never sent the no-ack
        // copy, and only nodes after the acking node receive it.
        Iterator<String> it = nodes.iterator();

        boolean guaranteedDeliverySucceeded = false;

        // Sends out start creation message first waiting for an ack
        FileOperationsPayloads.FileOperationsPayload requestWithConfirmReceipt =
                createStartDtCreationMessage(vArray, dirType, true);

        // Iterate over the existing list of nodes, stopping when a successful ack has been received
        while (it.hasNext()) {
            String serverIp = it.next();
            _log.info("Sending start DT creation message to host {}, port {} for varray {}",
                    serverIp, remotePort, vArray);

            FileOperationsPayloads.FileOperationsPayload response =
                    _routingClient.sendAndWaitForResponse(serverIp, remotePort,
                            requestWithConfirmReceipt,
                            DEFAULT_COMMUNICATOR_TIMEOUT_MILLISECONDS);

            // A failure response moves on to the next node rather than failing the whole call.
            if (response.getCommandType() == FileOperationsPayloads.CommandType.RESPONSE_FAILURE) {
                // Try the remaining nodes before concluding that the message was not delivered
                continue;
            }

            try {
                DirectoryRecords.StartDtCreationResponse startDtCreationResponse =
                        DirectoryRecords.StartDtCreationResponse.parseFrom(response.getPayload());

                if (startDtCreationResponse.getStatus() != DirectoryRecords.DirectoryOperationStatus.SUCCESS) {
                    _log.info("Status was not SUCCESS in the response for the start DT creation message to " +
                                    "{} and port {} for varray {}", serverIp, remotePort, vArray);
                    continue;
                }
                guaranteedDeliverySucceeded = true;
                _log.info("Received ack for the start DT creation message from host {}, port {} for varray {}",
                        serverIp, remotePort, vArray);
                break;
            } catch (InvalidProtocolBufferException pbe) {
                _log.error("invalid response format from server {} and port {}", serverIp, remotePort);
            }
        }

        // With no ack from any node, the remaining nodes are not contacted and the caller gets an
        // ObjectControllerException.
        if (!guaranteedDeliverySucceeded) {
            _log.error("Unable to notify any process listening to port {} about DT creation start",
                    remotePort);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Unable to notify any process listening to port %s about DT creation start", remotePort);
        }

        // Sends out start creation message to the remaining nodes, without waiting for an ack. This is done so that
        // (if possible) all processes are notified of the DT creation
        FileOperationsPayloads.FileOperationsPayload requestWithoutConfirmReceipt =
                createStartDtCreationMessage(vArray, dirType, false);

        // Fire-and-forget copies. A failure on one node is logged and neither stops the others nor
        // fails the call.
        while (it.hasNext()) {
            String serverIp = it.next();

            try {
                _routingClient.sendWithoutWaitingForResponse(serverIp, requestWithoutConfirmReceipt, remotePort);
            } catch (Exception e) {
                _log.error("sendWithoutWaitingForResponse to server : {} port : {} failed with error {}, ",
                        serverIp, remotePort, e);
            }
        }
    }

    /**
     * Create start DT creation message with the given confirmReceipt flag
     * 
     * @param vArray Return a start creation request for this varray
     * @param dirType Return a start creation request for this directory table
     * @param confirmReceipt Flag to say whether we should wait for a ack from the processes notified
     * @return {@link com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload} message
     */
    private FileOperationsPayloads.FileOperationsPayload createStartDtCreationMessage(URI vArray, DirectoryKey.DirectoryType dirType, boolean
            confirmReceipt) {
        // Build the start creation request
        DirectoryRecords.StartDtCreationRequest startDtCreationRequest = DirectoryRecordsHandler.constructStartDtCreationRequest(vArray.toString(),
                confirmReceipt);
        // The payload carries the directory table type and the id of the varray for which that message is to be sent
        FileOperationsPayloads.FileOperationsPayload request =
                FileOperationsPayloadsHandler.constructFileOperationsPayload(FileOperationsPayloads.CommandType.REQUEST_START_DT_CREATION,
                        LocalUniqueId.getNewId(), vArray.toString(), dirType.toString(),
                        0, 2,
                        startDtCreationRequest.toByteString(),
                        _commManager.getServerPort());

        // A new LocalUniqueId is drawn per call, so the ack and no-ack messages for one type carry
        // different ids.
        return request;
    }
}
