/*
 * Creates and fetches alert records through the directory routing layer inherited from
 * ResourceClient. Each call first turns the alert's creation time and id into a directory key
 * through buildDirectoryKey. It then sends a command of the matching type with a serialized
 * request as the payload, and parses the reply payload back into a response message. Parse
 * failures (IOException) become ERROR_INTERNAL ObjectControllerExceptions. A missing alert on read
 * is reported as null rather than as an error.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.alert.Alert;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads;
import com.emc.storageos.data.object.directoryclient.resource.ResourceClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.types.AlertIndexKey;
import com.emc.storageos.data.object.utils.ParamValidationUtils;
import com.emc.storageos.data.object.utils.URIUtils;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.resource.AlertMessages;
import com.emc.storageos.data.protocol.resource.AlertMessagesHandler;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.io.IOException;

public class AlertClient extends ResourceClient {

    private static final ViprLogger logger = ViprLoggerFactory.getLogger(AlertClient.class);
    private static final int LIST_MAX_ENTRIES = 100;

    public AlertClient(RoutingClientBase routingClient, SystemVirtualArrayModule sysVAModule, DirectoryOwnershipRecordMap dtCache)
    {
        super(routingClient, sysVAModule, dtCache);
    }

    public Alert.AlertInfo createAlert(final Alert.AlertInfo alertInfo) throws ObjectAccessException, ObjectControllerException {

        try {
            // The key depends on both creation time and id, so a later read must pass the same
            // pair to reach the same directory entry.
            DirectoryKey directoryKey = buildDirectoryKey(alertInfo.getCreationTime(), alertInfo.getAlertId());

            final AlertMessages.CreateRequest creatAlertRequest = AlertMessagesHandler.constructCreateRequest(alertInfo);

            final FileOperationsPayloads.FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    FileOperationsPayloads.CommandType.REQUEST_ALERT_CREATE, creatAlertRequest.toByteArray());

            AlertMessages.CreateResponse createResponse = AlertMessages.CreateResponse.parseFrom(response.getPayload());

            // Returns a copy of the caller's alert whose creation time is replaced by the ctime
            // the server reported, so callers should use the returned value rather than their
            // input.
            return alertInfo.toBuilder().setCreationTime(createResponse.getCtime()).build();

        } catch (IOException ioException) {
            // Only a failure to parse the reply reaches here. ObjectControllerExceptions from
            // sendCommand propagate unchanged.
            logger.error("could not convert alert {} to UMD due exception ", alertInfo.getAlertId(), ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while converting alert %s to UMD", alertInfo.getAlertId());
        }
    }

    @Deprecated
    public Alert.AlertInfo getAlert(long timeStamp, String alertId) throws ObjectControllerException {

        try {
            try {
                // An empty or null id is rejected before any key is built or any command is sent.
                validateAlert(alertId);
            } catch (ObjectAccessException e) {
                // Wrapping as ERROR_INTERNAL means the catch below rethrows it rather than turning
                // it into null.
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,e);
            }

            DirectoryKey directoryKey = buildDirectoryKey(timeStamp, alertId);

            final AlertMessages.GetRequest getRequest = AlertMessagesHandler.constructGetRequest(alertId);

            FileOperationsPayloads.FileOperationsPayload response =
                    sendCommand(directoryKey, generateRequestId(), FileOperationsPayloads.CommandType.REQUEST_ALERT_GET, getRequest.toByteArray());

            AlertMessages.GetResponse getResponse = AlertMessages.GetResponse.parseFrom(response.getPayload());

            return getResponse.getAlertInfo();

        } catch (IOException ioException) {
            logger.error("could not convert get alert response due to", ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while converting get alert response");

        } catch (ObjectControllerException objectControllerException) {
            // Only ERROR_ALERT_NOT_FOUND is turned into a null result. Every other error code
            // still reaches the caller.
            if (ObjectControllerException.Error.ERROR_ALERT_NOT_FOUND != objectControllerException.getError()) {
                throw objectControllerException;
            }
            return null;
        }
    }

    private void validateAlert(String alertName) throws ObjectAccessException {
        ParamValidationUtils.notEmpty(alertName, "alert name cannot be null", "alert");
    }

    public DirectoryKey buildDirectoryKey(long creationTime, String alertId) throws ObjectControllerException {

        // Delegates to the inherited overload, which takes an AlertIndexKey built from the time
        // and id.
        return buildDirectoryKey(AlertIndexKey.createIndexKey(creationTime, alertId));
    }

    public static String generateAlertId() {
        return URIUtils.createId("Alert").toString();
    }
}
