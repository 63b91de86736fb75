/*
 * Looks up a file system key/value entry in the directory service through FileSystemKVOperation.
 * Before the lookup, sendRequest decides whether to read locally because the entry's owner zone is
 * temporarily failed. Key-not-found and object-not-found exceptions become an ERROR_KEY_NOT_FOUND
 * response, and checkStatus accepts that status. A missing entry therefore reaches the caller as a
 * normal response, not a failure.
 */
package com.emc.storageos.data.object.directoryService.impl;

import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemKVOperation;
import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.devicescanner.TempFailedZoneObserver;
import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryclient.DirectoryOperationTask;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;

/**
 * A task to look up a file system key/value entry in the directory service
 */
public class FileSystemGetKVTask extends DirectoryOperationTask<DirectoryRecords.DirectoryGetKVResponse> {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(FileSystemGetKVTask.class);
    private KeypoolData _kpData;
    private String _oid;
    private String _ownerZone;
    private String _filename;
    private Boolean _isDirectory;
    private DirectoryClient directoryClient;
    private TempFailedZoneObserver tempFailedZoneObserver;

    public FileSystemGetKVTask(DirectoryClient dtClient, KeypoolData kpData,
            String oid, String ownerZone, String filename, Boolean isDirectory,
            TempFailedZoneObserver failedZoneObserver) {
        directoryClient = dtClient;
        _kpData = kpData;
        _oid = oid;
        _ownerZone = ownerZone;
        _filename = filename;
        _isDirectory = isDirectory;
        tempFailedZoneObserver = failedZoneObserver;
    }

    @Override
    public DirectoryRecords.DirectoryGetKVResponse sendRequest()
            throws ObjectControllerException {
        try {
            // With no owner zone given, checkLocal stays false and the lookup goes out without the
            // local fallback.
            boolean checkLocal = false;
            if (null != _ownerZone) {
                // Resolves the zone that currently owns this entry, starting from the caller's
                // owner zone.
                String finalOwnerZone = directoryClient.getLSEntryOwner(_kpData.CoS, _oid,
                        _filename, _ownerZone);
                // The replication group comes from the CoS, and the zone failure check is made
                // within that group. isStaleAllowed lets the observer take into account whether
                // stale data is acceptable.
                String rgId = RepGroupHelper.extractRepGroup(_kpData.CoS);
                if (tempFailedZoneObserver.isZoneFailed(rgId, finalOwnerZone, _kpData.isStaleAllowed)) {
                    _log.debug("Owner zone failed temporarily, check remoteIndexStore locally");
                    checkLocal = true;
                }
            }
            // Passes the caller's original _ownerZone, not the resolved owner, together with the
            // checkLocal decision.
            return FileSystemKVOperation.getKV_wControllerEx(_kpData, directoryClient, _oid,
                    _filename, _isDirectory, _ownerZone, checkLocal);
        } catch (ObjectControllerException ex) {
            // Both not-found errors are folded into the same ERROR_KEY_NOT_FOUND response. Any
            // other controller error is rethrown unchanged.
            if (ex.getError() == ObjectControllerException.Error.ERROR_KEY_NOT_FOUND
                    || ex.getError() == ObjectControllerException.Error.ERROR_OBJECT_NOT_FOUND) {
                return DirectoryRecordsHandler
                        .constructGetKVResponse(DirectoryRecords.DirectoryOperationStatus.ERROR_KEY_NOT_FOUND);
            } else {
                throw ex;
            }
        }

    }

    @Override
    public void checkStatus(DirectoryRecords.DirectoryGetKVResponse response)
            throws ObjectControllerException {
        // ERROR_KEY_NOT_FOUND is accepted here so that a lookup of an absent file does not raise
        // an exception. Every other non-success status is converted into a controller error.
        if (response.getStatus() != DirectoryRecords.DirectoryOperationStatus.SUCCESS &&
                response.getStatus() != DirectoryRecords.DirectoryOperationStatus.ERROR_KEY_NOT_FOUND)
        {
        	throw new ObjectControllerException(DirectoryRecordsHandler.convertToControllerError(response.getStatus()),
                "failed to lookup file %s", new String[]{ _filename });
        }

    }

}
