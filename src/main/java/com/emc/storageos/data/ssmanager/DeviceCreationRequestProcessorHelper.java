/*
 * Serves device-creation requests carried in SsmMisc messages and handles create-completion
 * messages between levels. Each create method first calls checkAndTriggerDtCreation, which asks
 * the coordinator whether the level-2 SS directory tables for the request's varray are complete
 * and, when they are not, broadcasts a start message and blocks until they are ready. The method
 * then asks SSManagerClient to create the device at level 2 and wraps the outcome in the matching
 * response message. processCreationCompletionMessage finds the device's SSTable at the receiving
 * level through the directory cache and raises the level recorded in its SS record. Every
 * collaborator is injected by Spring.
 */
package com.emc.storageos.data.ssmanager;

import com.emc.storageos.coordinator.client.service.CoordinatorClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwner;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.ownership.impl.OwnershipUtil;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessagesHandler;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.ssmclient.SSManagerClient;

import java.io.IOException;
import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class DeviceCreationRequestProcessorHelper {
    private final static ViprLogger _log = ViprLoggerFactory.getLogger(DeviceCreationRequestProcessorHelper.class);

    @Autowired
    private SSManagerClient _ssmClient;

    @Autowired
    private DirectoryOwnershipRecordMap _dirCache;

    @Autowired
    private DirectoryOwner _dirOwner;

    @Autowired
    private DirectoryKeyHandler _directoryKeyHandler;

    @Autowired
    @Qualifier("viprNestConfigClient")
    private CoordinatorClient _coordinatorClient;

    @Autowired
    private StartDirectoryCreationHelper _startDirectoryCreationHelper;


    /**
     * Reports success only when at least one device ID comes back from the client; a null or empty
     * result produces a failure response with a null device list.
     */
    public SsmMiscMessages.CreateCommodityDeviceResponse createCommodityDevice(
            SsmMiscMessages.CreateCommodityDeviceRequest request) throws ObjectControllerException, InterruptedException {
        _log.info("Received device creation request, # of devices in the request : {}", request.getCommodityDeviceEntryCount());
        validateCreateCommodityDeviceRequest(request);
        _log.info("Validation passed");

        // URI.create throws IllegalArgumentException on a malformed varray string, and that
        // exception propagates to the caller.
        URI vArray = URI.create(request.getVArray());
        // Must run before any device is created, because creation goes through owners of the
        // level-2 tables for this varray.
        checkAndTriggerDtCreation(vArray);
        _log.info("Creation of SS Tables for highest level done for varray {}", vArray);

        // Only the returned IDs are reported as created; request entries missing from this list
        // are not named in the response.
        List<String> createdDevices = _ssmClient.createCommodityDevicesThroughOwners(request);

        // Null and empty are handled alike as total failure.
        if (createdDevices != null && createdDevices.size() > 0) {
            _log.info("At least one commodity device was created");
        }
        else {
            // device creation was not successful for even a single device
            _log.error("Device creation did not succeed for even a single commodity device");
            return SsmMiscMessagesHandler.constructCreateCommodityDeviceResponse(false, null);
        }

        for (String deviceId : createdDevices) {
            _log.info("create commodity device succeeded for device {}, varray {}", deviceId, request.getVArray());
        }

        return SsmMiscMessagesHandler.constructCreateCommodityDeviceResponse(true, createdDevices);
    }


    private void validateCreateCommodityDeviceRequest(SsmMiscMessages.CreateCommodityDeviceRequest request) throws ObjectControllerException {
    }

    /**
     * The device is always created at level 2. The requested size is forwarded unchanged here,
     * while the lower-level path maps negative sizes to -1.
     */
    public SsmMiscMessages.CreateFileSystemDeviceResponse createFileSystemDevice(
            SsmMiscMessages.CreateFileSystemDeviceRequest request) throws ObjectControllerException, InterruptedException {
        _log.info("Received File system device creation request for varray {}", request.getVArray());
        validateCreateFileSystemDeviceCreationRequest(request);
        _log.info("Validation of the file system device creation request passed");

        URI vArray = URI.create(request.getVArray());
        checkAndTriggerDtCreation(vArray);

        // The client's boolean becomes the response; an exception from the client propagates
        // instead of producing a failure response.
        boolean success = _ssmClient.createFileSystemDeviceThroughOwner(request.getDeviceId(),
                request.getVArray(), request.getName(), request.getDescription(), request.getFileVirtualPool(),
                request.getSize(), request.getFileShareId(), request.getExportPoint(), request.getExportUserMapping(),
                request.getStorageDeviceType(), request.getHostName(), 2, request.getReadOnly(),
                request.getCreationTime());

        _log.info("Create file system device succeeded for device {} , varray {}, readOnly={}", request.getDeviceId(), request.getVArray(),request.getReadOnly());
        return SsmMiscMessagesHandler.constructCreateFileSystemDeviceResponse(success);
    }

    public SsmMiscMessages.CreateNFSExportDeviceResponse createNFSExportDevice(
            SsmMiscMessages.CreateNFSExportDeviceRequest request) throws ObjectControllerException, InterruptedException {
        _log.info("Received NFS Export device creation request for varray {}", request.getVArray());

        URI vArray = URI.create(request.getVArray());
        checkAndTriggerDtCreation(vArray);

        // Creates the NFS export device at level 2. Unlike the file-system path, this method
        // performs no validation step before the varray check.
        boolean success = _ssmClient.createNFSDeviceThroughOwner(request.getDeviceId(), request.getVArray(),
                request.getName(), request.getDescription(), request.getExportPoint(), 2,
                request.getCreationTime(), request.getReadOnly());

        _log.info("Create NFS device succeeded for device {} , varray {}, readOnly={}", request.getDeviceId(), request.getVArray(),request.getReadOnly());
        return SsmMiscMessagesHandler.constructCreateNFSDeviceResponse(success);
    }


    private void validateCreateFileSystemDeviceCreationRequest(SsmMiscMessages.CreateFileSystemDeviceRequest request) {
    }

    /**
     * fromLevel is the sender's level taken from the message, and toLevel is the level whose
     * SSTable receives the update.
     */
    public SsmMiscMessages.CreationCompletionMessageAck processCreationCompletionMessage(
            SsmMiscMessages.CreationCompletionMessage creationCompletionMessage,
            String vArray, int toLevel) throws ObjectControllerException {
        try {
            _log.info("Received creation completion message from level {} to level {} for device {}",
                    creationCompletionMessage.getLevel(), toLevel, creationCompletionMessage.getDeviceId());

            String deviceId = creationCompletionMessage.getDeviceId();
            final int fromLevel = creationCompletionMessage.getLevel();

            // The key combines the varray, the SSTABLE key type, the device ID and toLevel, so the
            // lookup yields the SSTable that owns this device at the receiving level.
            DirectoryKey directoryKey = _directoryKeyHandler.buildDirectoryKey(URI.create(vArray),
                    SchemaKeyRecords.SchemaKeyType.SSTABLE_KEY, deviceId, toLevel);

            // The cast relies on the cache returning an SSTable for an SSTABLE_KEY key.
            SSTable ssTable = (SSTable) _dirCache.getDirectoryTableForKey(directoryKey);

            ssTable.putSSRecordConditional(deviceId, new SSTable.SSRecordConditionChecker() {
                @Override
                public SSTableRecord.SSInfoValue check(SSTableRecord.SSInfoValue existingValue) {
                    // The level is raised only on level 2 and only upward. For example, a stored 0
                    // with fromLevel 1 and toLevel 2 becomes 1, while a stored 1 receiving
                    // fromLevel 0 is kept.
                    if (existingValue.getLastInitializedDtLevel() < fromLevel &&
                            toLevel == 2) {
                        return existingValue.toBuilder().setLastInitializedDtLevel(fromLevel).build();
                    }

                    return null;
                }
            }, null);

            return SsmMiscMessagesHandler.constructCreationCompletionMessageAck(deviceId);
        } catch (IOException e) {
            _log.error("processCreationCompletionMessage error: ", e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e);
        }
    }


    /**
     * Checks if SS Tables are already created for a given varray.
     * If not some node in the network will create them
     * @param vArray
     * @throws ObjectControllerException
     */
    private void checkAndTriggerDtCreation(URI vArray) throws ObjectControllerException, InterruptedException {
        // Level 2 and epoch 1 match the level used by every create request in this class; a table
        // set already complete skips the broadcast and the wait.
        if (!OwnershipUtil.checkCreationCompletion(_coordinatorClient,
                DirectoryKey.DirectoryType.SS_DIRECTORY, vArray, 2, 1)) {

            // some peer must set up the tables
            _startDirectoryCreationHelper.sendOutStartDtCreationMessage(vArray);
            // Blocks until the tables are ready, so an interrupt during the wait surfaces as the
            // InterruptedException declared by the create methods.
            _dirOwner.checkReady(DirectoryKey.DirectoryType.SS_DIRECTORY, vArray, 2,1, true);
        }
    }
}
