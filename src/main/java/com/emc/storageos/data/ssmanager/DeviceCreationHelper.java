/*
 * Notifies neighbouring directory levels that a device was created and records in the device's SS
 * record which notifications succeeded. sendDeviceCreationMessageToLowerLevel waits until the
 * level-1 SS directory tables exist for the SSTable's varray, asks SSManagerClient to create the
 * device at level-1 according to its device type, and then sets isLowerLevelNotified.
 * sendDeviceCreateCompletionToHigherLevels sends create-completion messages to level 2 and, when
 * different, to level+1, and then sets areHigherLevelsNotified. Both methods report failure as
 * false instead of throwing, and each flag is written only after every send in that method has
 * succeeded.
 */
package com.emc.storageos.data.ssmanager;

import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwner;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.ssmclient.SSManagerClient;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Contains functions to notify lower level & higher level about the device creation
 */
public class DeviceCreationHelper {
    private final static ViprLogger _log = ViprLoggerFactory.getLogger(DeviceCreationHelper.class);
    /**
     * Passed as the epoch to checkReady in every wait and log line below; it is fixed rather than
     * taken from the SSTable.
     */
    private final static int EPOCH = 1;

    @Autowired
    private DirectoryOwner _dirOwner;

    @Autowired
    private SSManagerClient _ssmClient;

    /**
     * Sends initialization message for the device. This function
     * will only be called by the highest level SSManagerAgents in the controller.
     * Those agents will receive Create message from the controller.
     *
     * @param deviceId
     * @param deviceInfo
     * @param ssTable
     */
    public boolean sendDeviceCreationMessageToLowerLevel(
            String deviceId,
            SSTableRecord.SSInfoValue deviceInfo,
            SSTable ssTable) {
        // send initialization message to lower level
        // send create message to the initializing peer
        int level = ssTable.getDirectoryTable().getLevel();
        // The level and varray come from the SSTable's own directory table, so the lower level
        // targeted is always one below this table's level.
        URI vArray = ssTable.getDirectoryTable().getCos();
        _log.info("Lower level not notified, doing notification now for device {} from level {}", deviceId, level);
        try {

            _log.info("waiting for level {} DTs to be created for varray {}, epoch {}", level-1, vArray, EPOCH);
            // Blocks until the level-1 SS directory tables are ready, so the creation calls below
            // never run before their target tables exist; any exception from the wait lands in the
            // catch and yields false.
            _dirOwner.checkReady(DirectoryKey.DirectoryType.SS_DIRECTORY, vArray, level-1,
                    EPOCH, true);
            _log.info("level {} DTs created for varray {}, epoch {}", level-1, vArray, EPOCH);

            boolean creationDone = false;
            // The device type selects which client call runs; COMMODITY, FILE_SYSTEM and
            // NFS_EXPORT are handled, and any other type is logged and rejected.
            if (deviceInfo.getType() == SSTableRecord.DeviceType.COMMODITY) {
                creationDone = _ssmClient.createCommodityDeviceThroughOwner(deviceId,
                        deviceInfo.getName(), deviceInfo.getDescription(), vArray.toString(), level -1,
                        deviceInfo.getCreationTime());
            }
            else if (deviceInfo.getType() == SSTableRecord.DeviceType.FILE_SYSTEM) {
                // A negative stored size is passed as -1 (for example -5 becomes -1), while zero
                // or a positive size is passed unchanged.
                creationDone = _ssmClient.createFileSystemDeviceThroughOwner(deviceId, vArray.toString(),
                        deviceInfo.getName(), deviceInfo.getDescription(), deviceInfo.getFileVirtualPool(),
                        deviceInfo.getSize() >= 0 ? deviceInfo.getSize() : -1, deviceInfo.getFileShareId(),
                        deviceInfo.getExportPoint(), deviceInfo.getExportUserMapping(),
                        deviceInfo.getStorageDeviceType(), deviceInfo.getHostName(), level -1,
                        deviceInfo.getReadOnly(), deviceInfo.getCreationTime());
            }
            else if (deviceInfo.getType() == SSTableRecord.DeviceType.NFS_EXPORT) {

                creationDone = _ssmClient.createNFSDeviceThroughOwner(deviceId, vArray.toString(),
                        deviceInfo.getName(), deviceInfo.getDescription(), deviceInfo.getExportPoint(),
                        level -1, deviceInfo.getCreationTime(), deviceInfo.getReadOnly());
            }
            else {
                _log.error("Can't handle device {} of type {}", deviceId, deviceInfo.getType());
                return false;
            }

            // A false result from the client returns before the SS record is touched, so
            // isLowerLevelNotified stays unset when creation did not succeed.
            if (!creationDone) {
                return false;
            }

            // update ssrecord to say that it has informed lower level
            ssTable.putSSRecordConditional(deviceId.toString(), new SSTable.SSRecordConditionChecker() {
                @Override
                public SSTableRecord.SSInfoValue check(SSTableRecord.SSInfoValue exitingValue) {
                    // The checker sets the flag only on a record that does not have it yet and
                    // returns null otherwise, so a record already marked yields no new value.
                    if (!exitingValue.getIsLowerLevelNotified()) {
                        return exitingValue.toBuilder().setIsLowerLevelNotified(true).build();
                    }

                    return null;
                }
            }, null);

            return true;
        } catch(Exception e) {
            _log.error("SSStateUp.sendDeviceCreateStartMessageToLowerLevel() error :", e);
            return false;
        }
    }

    /**
     * Sends a completion messages to all the higher levels
     *
     * @param deviceId
     * @param ssTable
     * @return
     */
    public boolean sendDeviceCreateCompletionToHigherLevels(String deviceId,
                                                            SSTable ssTable) {
        // As in the lower-level path, the sending level and varray come from the SSTable's
        // directory table.
        int level = ssTable.getDirectoryTable().getLevel();
        String vArray = ssTable.getDirectoryTable().getCos().toString();

        try {
            // The first message always targets level 2. For example, level 0 sends to 2 and then
            // to 1, while level 1 sends only to 2 because level+1 equals 2.
            boolean completionMessageSent = _ssmClient.sendCreateCompletionMessage(deviceId.toString(),
                    level, 2, vArray);

            // Skips the second send when level+1 is 2, so level 2 never receives the same
            // completion message twice from one call.
            if ((level + 1) != 2) {
                // The && short-circuits: when the level-2 send fails, the level+1 send is not
                // attempted at all.
                completionMessageSent = completionMessageSent &&
                        _ssmClient.sendCreateCompletionMessage(deviceId,
                                level, level + 1, vArray);
            }


            // Any failed send returns false before the SS record is updated, leaving
            // areHigherLevelsNotified unset.
            if (completionMessageSent == false) {
                return false;
            }

            // update SSRecord to say that all higher levels have been notified
            ssTable.putSSRecordConditional(deviceId.toString(), new SSTable.SSRecordConditionChecker() {
                @Override
                public SSTableRecord.SSInfoValue check(SSTableRecord.SSInfoValue exitingValue) {
                    // Mirrors the lower-level checker: a new value with the flag set is built only
                    // when the flag is still false.
                    if (!exitingValue.getAreHigherLevelsNotified()) {
                        return exitingValue.toBuilder().setAreHigherLevelsNotified(true).build();
                    }

                    return null;
                }
            }, null);

            return true;
        } catch(Exception e) {
            _log.error("SSStateUp.sendDeviceCreateCompletionToHigherLevels() error :", e);
            return false;
        }

    }
}
