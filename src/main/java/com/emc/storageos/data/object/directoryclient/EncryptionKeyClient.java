/*
 * Fetches an encryption key string from the directory that owns a fixed configuration index key.
 * getEnctryptionKey builds the index key from ENC_KEY_CONFIG_ID and resolves it to a directory key
 * through the inherited routing. It sends a config-get command carrying an encoded
 * GetEncKeyRequest and decodes the reply payload into the key.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryclient.resource.ResourceClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.types.ConfigIndexKey;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.resource.ConfigMessages;
import com.emc.storageos.data.protocol.resource.ConfigMessagesHandler;
import com.emc.storageos.data.system.SystemVirtualArrayModule;

import java.io.IOException;
import java.lang.invoke.MethodHandles;

public class EncryptionKeyClient extends ResourceClient {

    private static final ViprLogger logger = ViprLoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Every call builds its index key from this constant alone, so each lookup uses the same
     * config id.
     */
    public static final String ENC_KEY_CONFIG_ID = "EncryptionKey";

    public EncryptionKeyClient(RoutingClientBase routingClient, SystemVirtualArrayModule _sysVAModule) {
        // Takes the ownership record map from the routing client itself rather than accepting a
        // separate one.
        super(routingClient, _sysVAModule, routingClient.directoryOwnershipRecordMap);
    }

    public String getEnctryptionKey() throws ObjectControllerException {

        try {
            ConfigIndexKey key = ConfigIndexKey.createIndexKey(ENC_KEY_CONFIG_ID);
            DirectoryKey directoryKey = buildDirectoryKey(key);
            ConfigMessages.GetEncKeyRequest getRequest = ConfigMessagesHandler.constructGetEncKeyRequest();

            FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    CommandType.REQUEST_CONFIG_ENCKEY_GET, getRequest.toByteArray());

            ConfigMessages.GetEncKeyResponse getResponse =
                    ConfigMessages.GetEncKeyResponse.parseFrom(response.getPayload());

            return getResponse.getKey();
        } catch (IOException ioException) {
            logger.error("could not parse get enc key message due to ", ioException);
            throw new ObjectControllerException(Error.ERROR_INTERNAL,
                    "Hit an exception while parsing response of getting enc key");
        }
    }
}
