/*
 * Drives virtual arrays that are in a deletion phase back to a usable state, on one background
 * thread started by the constructor. Each pass lists the varrays, skips those that are
 * INITIALIZING or INITIALIZED, and takes a per-varray inter-process lock. It re-reads the varray
 * under the lock and advances it through DELETIONPh1 to DELETIONPh4, storing the new status after
 * each step so a later pass can resume there. Phase 3 broadcasts start-DT-deletion requests to
 * directory owners and polls the ownership cache until no DTs remain. Phase 4 recreates the
 * top-level DTs, then recreates the surviving storage devices through their owners.
 */
package com.emc.storageos.data.ssmanager;

import com.emc.storageos.data.object.common.DirectoryScope;
import com.emc.storageos.data.object.common.RepGroupHelper;
import com.emc.storageos.data.object.communicator.impl.CommunicationManager;
import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads;
import com.emc.storageos.data.object.devicescanner.RepGroupObserver;
import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryclient.RepGroupClient;
import com.emc.storageos.data.object.directoryclient.RoutingClientBase;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.hostingdevice.HostingDevice;
import com.emc.storageos.data.object.ipc.objectvarray.client.ObjectVarrayClient;
import com.emc.storageos.data.object.objectvarray.ObjectVarray;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwner;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipConfigHelper;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecord;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.ownership.impl.OwnershipUtil;
import com.emc.storageos.data.object.repgroup.ReplicationGroup;
import com.emc.storageos.data.object.repgroup.ReplicationGroupInfoEx;
import com.emc.storageos.data.object.utils.NamedThreadFactory;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.object.utils.ZoneScanner;
import com.emc.storageos.data.ssmclient.SSManagerClient;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.LockUtils;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.recipes.locks.InterProcessLock;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * This class periodically looks for varrays in one of the deletion phases and drives them through those phases: it deletes the
 * directory trees of the varray and then recreates the storage devices that were not meant to be deleted. It uses
 * StartDirectoryCreationHelper to recreate the directory trees.
 */

public class DeviceDeletionHelper implements Runnable {

    /**
     * Logs each phase change per varray, and each skipped or failed step.
     */
    private final ViprLogger _log = ViprLoggerFactory.getLogger(DeviceDeletionHelper.class);
    /**
     * Setting object.varrayDeletionIntervalInMillis, 30000 ms (30 s) when not set. It is used both
     * between passes and as the retry interval inside phases 3 and 4.
     */
    private final int SLEEP_TIME;
    /**
     * Single worker thread that runs this object's run loop; stop() interrupts it through
     * shutdownNow.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor(NamedThreadFactory.create(getClass()));
    /**
     * Passed as both epoch arguments of every start-DT-deletion request, so all requests built
     * here carry the same pair.
     */
    private static final int FIXED_EPOCH = 1;
    /**
     * Directory types whose scope is not COS_RG; their DTs are addressed by the varray id itself.
     */
    private static List<DirectoryKey.DirectoryType> _cosTypes = new LinkedList<DirectoryKey.DirectoryType>();
    /**
     * Directory types with COS_RG scope; their DTs are addressed by a virtual CoS id per rep group
     * that uses the varray.
     */
    private static List<DirectoryKey.DirectoryType> _cosRgTypes = new LinkedList<DirectoryKey.DirectoryType>();

    static {
        // Splits every DirectoryType into exactly one of the two lists, so deletion requests and
        // the completeness check cover all types between them.
        for (DirectoryKey.DirectoryType dirType: DirectoryKey.DirectoryType.values()) {
            if (OwnershipUtil.getDirectoryScope(dirType) == DirectoryScope.COS_RG) {
                _cosRgTypes.add(dirType);
            } else {
                _cosTypes.add(dirType);
            }
        }
    }

    /**
     * The injected fields are volatile because the worker thread starts in the constructor, before
     * injection, and must see the values written later by the container.
     */
    @Autowired
    private volatile DirectoryOwnershipRecordMap _dirCache;

    @Autowired
    private volatile DirectoryOwner _dirOwner;

    @Autowired
    private volatile SSManagerClient _ssmClient;

    @Autowired
    private volatile RoutingClientBase _routingClient;

    @Autowired
    private volatile CommunicationManager _commManager;

    @Autowired
    private volatile DirectoryOwnershipConfigHelper _directoryOwnershipConfigHelper;

    @Autowired
    private volatile LockUtils _lockUtils;

    @Autowired
    private volatile ObjectVarrayClient _objectVarrayClient;

    @Autowired
    private volatile RepGroupClient _repGroupClient;

    @Autowired
    private volatile RepGroupObserver _repGroupObserver;

    @Autowired
    private volatile ZoneScanner _zoneScanner;

    @Autowired
    private volatile DirectoryKeyHandler _directoryKeyHandler;

    @Autowired
    private volatile StartDirectoryCreationHelper _startDirectoryCreationHelper;

    /**
     * Starting the thread here means run() can execute before the autowired fields are set; run()
     * waits for that before doing any work.
     */
    @Autowired
    public DeviceDeletionHelper(@Value("#{ssmProperties['object.varrayDeletionIntervalInMillis'] ?: 30000}") int sleepTime) {
        // Assigned before execute() so the worker never reads an unset interval.
        SLEEP_TIME = sleepTime;
        executorService.execute(this);
    }

    public void start() {

    }

    @Override
    public void run() {

        // Polls until interrupted; each pass handles every listed varray once and then sleeps
        // SLEEP_TIME.
        while (true) {
            try {

                if ((_objectVarrayClient == null) || (_lockUtils == null)) {
                    // autowiring may get done later
                    _log.info("Bean auto-wiring not yet done");
                    // Waits one interval and retries instead of failing when the beans are still
                    // null.
                    Thread.sleep(SLEEP_TIME);
                    continue;
                }

                List<ObjectVarray.ObjectVirtualArray> varrayInfoList = null;
                try {
                    // A listing failure skips the whole pass; no varray is touched until a later
                    // list succeeds.
                    varrayInfoList = _objectVarrayClient.list();
                } catch (Exception e) {
                    _log.error("Could not list varrays through InternalVArrayClient ", e);
                    Thread.sleep(SLEEP_TIME);
                    continue;
                }
                for (ObjectVarray.ObjectVirtualArray varrayInfo : varrayInfoList) {
                    _log.info("status of varray {} is {}", varrayInfo.getId(), varrayInfo.getStatus());
                    // Only varrays in a deletion phase are handled; the status is checked again
                    // after locking.
                    if ((varrayInfo.getStatus() == ObjectVarray.VArrayStatus.INITIALIZING
                            || varrayInfo.getStatus() == ObjectVarray.VArrayStatus.INITIALIZED)) {
                        continue;
                    }
                    InterProcessLock varrayLock = null;
                    try {

                        try {

                            // The lock makes sure only one holder drives a given varray's phases
                            // at a time.
                            varrayLock = _lockUtils.acquirevArrayLock(varrayInfo.getId());

                        } catch (ObjectAccessException e) {
                            _log.info("Could not acquire varray lock for {} ", varrayInfo.getId(), e);
                            // skip this varray; it is retried on the next pass
                            continue;
                        }

                        // Re-reads the varray under the lock so the phase used below is the stored
                        // one, not the possibly stale listed copy.
                        varrayInfo = _objectVarrayClient.get(varrayInfo.getId());

                        // just in case by the time we got the lock, varray state had changed
                        if (varrayInfo.getStatus() == ObjectVarray.VArrayStatus.INITIALIZING ||
                                varrayInfo.getStatus() == ObjectVarray.VArrayStatus.INITIALIZED) {

                            _log.info("varray status is {}, hence not proceeding further for varray {}", varrayInfo.getStatus(),
                                    varrayInfo.getId());
                            // This continue, like the others in the switch, moves to the next
                            // varray; the finally block still releases the lock.
                            continue;
                        }

                        switch (varrayInfo.getStatus()) {
                            // Phase 1 means nothing has been deleted yet, so the request is undone
                            // rather than carried on.
                            case DELETIONPh1:
                                // reset the varray to INITIALIZED and forget the devices recorded for deletion
                                _log.info("Reverting status of varray entry to INITIALIZED from DELETIONPh1 for varray {}", varrayInfo.getId());
                                varrayInfo = varrayInfo.toBuilder().setStatus(ObjectVarray.VArrayStatus.INITIALIZED).clearDeviceInfo().build();
                                _objectVarrayClient.put(varrayInfo.getId(), varrayInfo);
                                continue;
                            case DELETIONPh2:
                                /**
                                 * this is where we list storage devices and then check for devices that should have been deleted but are actually not
                                 */
                                _log.info("Doing DELETIONPh2 operations for varray {}", varrayInfo.getId());
                                // Lists the devices currently in the varray; ones recorded on the
                                // varray entry are the ones being deleted.
                                List<HostingDevice.HostingDeviceInfo> allDevices = _ssmClient.listStorageDevicesWithoutConvertingGPBMessage(
                                        URI.create(varrayInfo.getId()), false, true);
                                List<String> idsOfDevicesMeantForDeletion = new ArrayList<>();
                                for (HostingDevice.HostingDeviceInfo device2Delete: varrayInfo.getDeviceInfoList()) {
                                    idsOfDevicesMeantForDeletion.add(device2Delete.getDeviceId());
                                }
                                // we don't want to consider devices that are supposed to be deleted
                                Iterator<HostingDevice.HostingDeviceInfo> it = allDevices.iterator();
                                while (it.hasNext()) {
                                    HostingDevice.HostingDeviceInfo device = it.next();
                                    // Example: if the varray lists devices A, B and C and the
                                    // entry records B, only A and C remain to be recreated.
                                    if (idsOfDevicesMeantForDeletion.contains(device.getDeviceId())) {
                                        _log.info("Not adding device {} as it is being deleted", device.getDeviceId());
                                        it.remove();
                                    }
                                }
                                // this only stores info about devices that will be recreated
                                varrayInfo = varrayInfo.toBuilder().setStatus(ObjectVarray.VArrayStatus.DELETIONPh3).clearDeviceInfo()
                                        .addAllDeviceInfo(allDevices)
                                        .build();
                                // Storing DELETIONPh3 with the survivor list before any DT is
                                // deleted lets a later pass resume in phase 3 without listing
                                // devices again.
                                _objectVarrayClient.put(varrayInfo.getId(), varrayInfo);
                                // fall through to sending out DT deletion message
                            case DELETIONPh3:
                                _log.info("Doing DELETIONPh3 operations for varray {}", varrayInfo.getId());
                                // The request is sent again on every pass in phase 3, so owners
                                // that missed it or failed get it again.
                                sendOutStartDtDeletionMessage(varrayInfo.getId());
                                // Gives owners time to delete before the ownership cache is
                                // checked.
                                Thread.sleep(SLEEP_TIME);
                                if (!isDtDeletionComplete(varrayInfo.getId())) {
                                    _log.info("Delete DTs for varray {} not yet complete", varrayInfo.getId());
                                    // Leaves the varray in DELETIONPh3 and the lock is released;
                                    // the next pass resends and checks again.
                                    continue;
                                }
                                _log.info("Delete DTs for varray {} complete, hence transitioning to DELETIONPh4", varrayInfo.getId());
                                // Stored before any DT or device is recreated, so later passes
                                // skip the deletion step.
                                varrayInfo = varrayInfo.toBuilder().setStatus(ObjectVarray.VArrayStatus.DELETIONPh4).build();
                                _objectVarrayClient.put(varrayInfo.getId(), varrayInfo);
                                // fall through
                            case DELETIONPh4:
                                _log.info("Doing DELETIONPh4 operations for varray {}", varrayInfo.getId());
                                // wait for twice the liveness monitor timeout before going ahead
                                long wait_duration_nano = _directoryOwnershipConfigHelper.getLivenessMonitorTimeoutNanos() * 2;
                                // The wait is split into whole milliseconds plus a nanosecond
                                // remainder for Thread.sleep(long, int). Example: a 1,000,000,500
                                // ns timeout doubles to 2,000,001,000 ns, giving 2000 ms and 1000
                                // ns. Because toMillis truncates, the remainder is always between
                                // 0 and 999,999.
                                long wait_duration_milli = TimeUnit.NANOSECONDS.toMillis(wait_duration_nano);
                                int remaining_ns = (int) (wait_duration_nano
                                        - TimeUnit.MILLISECONDS.toNanos(wait_duration_milli));
                                Thread.sleep(wait_duration_milli, remaining_ns);
                                // With no surviving devices there is nothing to recreate, so the
                                // varray goes to INITIALIZING and break leaves the switch.
                                if (varrayInfo.getDeviceInfoList() == null || varrayInfo.getDeviceInfoList().size() == 0) {
                                    _log.info("Marking varray state as INITIALIZING since there are no devices for varray {}", varrayInfo.getId());
                                    _objectVarrayClient.put(varrayInfo.getId(), varrayInfo.toBuilder()
                                            .setStatus(ObjectVarray.VArrayStatus.INITIALIZING).build());
                                    break;
                                }
                                // recreate the DTs from the topmost level BEFORE recreating the physical devices
                                URI vArrayId = URI.create(varrayInfo.getId());
                                // Resends the top-level DT creation request every interval until
                                // SS_DIRECTORY DTs report ready; the loop has no other exit, so
                                // the lock stays held while it waits.
                                do {
                                    _startDirectoryCreationHelper.sendOutStartDtCreationMessage(vArrayId);
                                    Thread.sleep(SLEEP_TIME);
                                } while (!_dirOwner.checkReady(DirectoryKey.DirectoryType.SS_DIRECTORY, vArrayId, 2,
                                        1, false));
                                _log.info("Highest level DT creation done for varray {}", vArrayId);
                                // before this we have made no changes to the state of physical storage devices
                                boolean wasCreationOkayForAllDevices = true;
                                // Each device is tried even after an earlier one failed; the flag
                                // only records whether all of them succeeded.
                                for (HostingDevice.HostingDeviceInfo deviceInfo: varrayInfo.getDeviceInfoList()) {
                                    boolean creationResultForCurrentDevice = true;
                                    try {
                                        // Only COMMODITY and FILE_SYSTEM devices are recreated;
                                        // any other type leaves its result true and counts as
                                        // success.
                                        if (deviceInfo.getType() == HostingDevice.DeviceType.COMMODITY) {
                                            _log.info("Sending out create commodity device request for device {} as part of recreation logic",
                                                    deviceInfo.getDeviceId());
                                            creationResultForCurrentDevice = _ssmClient.createCommodityDeviceThroughOwner(deviceInfo.getDeviceId(),
                                                    deviceInfo.getName(), deviceInfo.getDescription(), varrayInfo.getId(),
                                                    2, deviceInfo.getCreationTime());
                                        }
                                        else if (deviceInfo.getType() == HostingDevice.DeviceType.FILE_SYSTEM) {
                                            _log.info("Sending out create file system device request for device {} as part of recreation logic",
                                                    deviceInfo.getDeviceId());
                                            creationResultForCurrentDevice = _ssmClient.createFileSystemDeviceThroughOwner(deviceInfo.getDeviceId(),
                                                    varrayInfo.getId(), deviceInfo.getName(), deviceInfo.getDescription(),
                                                    deviceInfo.getFileVirtualPool(), deviceInfo.getSize(), deviceInfo.getFileShareId().toString(),
                                                    deviceInfo.getExportPoint(), deviceInfo.getExportUserMapping(),
                                                    deviceInfo.getStorageDeviceType(), deviceInfo.getHostName(),
                                                    2, deviceInfo.getReadOnly(), deviceInfo.getCreationTime());
                                        }
                                    } catch (Exception e) {
                                        // An exception from the owner counts as a failed
                                        // recreation for this device, so the remaining devices are
                                        // still tried.
                                        creationResultForCurrentDevice = false;
                                    }
                                    wasCreationOkayForAllDevices = wasCreationOkayForAllDevices && creationResultForCurrentDevice;
                                }
                                if (wasCreationOkayForAllDevices) {
                                    _log.info("Setting varray {} state to INITIALIZED", varrayInfo.getId());
                                    // Re-reads the entry so that only the status changes and any
                                    // other fields stored meanwhile are kept.
                                    varrayInfo = _objectVarrayClient.get(varrayInfo.getId());
                                    _objectVarrayClient.put(varrayInfo.getId(), varrayInfo.toBuilder().setStatus(ObjectVarray.VArrayStatus.INITIALIZED).build());
                                }
                                else {
                                    // The varray stays in DELETIONPh4, so the next pass waits
                                    // again and retries every device, including those already
                                    // recreated.
                                    _log.info("Not all devices were recreated successfully for varray {}", varrayInfo.getId());
                                }
                        }
                    } catch (Exception e) {
                        // A failure in any phase affects only this varray; the stored status lets
                        // the next pass resume at the same phase.
                        _log.error("DT delete/recreate logic failed for varray {}", varrayInfo.getId(), e);
                        if (e instanceof InterruptedException) {
                            // Restoring the interrupt flag makes the next Thread.sleep throw at
                            // once, so the outer catch ends the loop.
                            Thread.currentThread().interrupt();
                        }
                    } finally {
                        // The lock is null only when acquiring it failed, and then the loop has
                        // already moved to the next varray.
                        if (varrayLock != null)
                            _lockUtils.releaseLock(varrayLock);
                    }
                }
                // Pauses between full passes over all varrays.
                Thread.sleep(SLEEP_TIME);
            } catch (Exception e) {
                // Catching here keeps the polling loop alive after any failure in a pass other than an interrupt.
                _log.error("Exception in DT delete/recreate logic", e);
                // Returns only on interrupt, such as from stop(); any other exception just starts
                // the next pass.
                if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                    _log.info("Device deletion helper interrupted, exiting");
                    return;
                }
            }
        }
    }

    /**
     * Deletion counts as complete only when the freshly updated cache holds no DT of any type
     * under any of the keys to which sendOutStartDtDeletionMessage sends requests. It returns
     * false at the first non-empty map found.
     */
    private boolean isDtDeletionComplete(String varray) throws ObjectControllerException {

        List<URI> virtualCosIdList = getVirtualCosIdListForVarray(varray);

        // Refreshes ownership for all directories first, so DTs deleted since the last check are
        // no longer counted.
        _dirCache.updateOwnershipInfoForAllDirectories();

        // COS_RG types are looked up under each virtual CoS id; if no rep group uses the varray,
        // this loop checks nothing.
        for (DirectoryKey.DirectoryType cosRgType : _cosRgTypes) {
            for (URI curVarrayId : virtualCosIdList) {
                Map<URI, DirectoryOwnershipRecord> dtRecords = _dirCache.getAllDirectoriesOfTypeByCos(
                        curVarrayId, cosRgType);
                if (dtRecords != null && dtRecords.size() > 0) {
                    _log.info("Still there are {} DTs of type {}", dtRecords.size(), cosRgType);
                    return false;
                }
            }
        }

        // The remaining types are looked up under the varray id itself.
        for (DirectoryKey.DirectoryType cosType : _cosTypes) {
            Map<URI, DirectoryOwnershipRecord> dtRecords = _dirCache.getAllDirectoriesOfTypeByCos(
                    URI.create(varray), cosType);
            if (dtRecords != null && dtRecords.size() > 0) {
                _log.info("Still there are {} DTs of type {}", dtRecords.size(), cosType);
                return false;
            }
        }

        return true;

    }

    /**
     * Returns one virtual CoS id for each rep group whose entry for the current zone names this
     * varray; rep groups with no entry for the current zone are skipped. The list is empty when no
     * rep group matches.
     */
    private List<URI> getVirtualCosIdListForVarray(String varray) throws ObjectControllerException {

        URI varrayId = URI.create(varray);

        List<URI> vArrayList = new ArrayList<>();

        // collect the virtual CoS ids of the rep groups that use this varray in the local zone
        List<ReplicationGroup.ReplicationGroupInfo> repGroupList = _repGroupClient.listRG();

        for (ReplicationGroup.ReplicationGroupInfo repGroup : repGroupList) {
            ReplicationGroupInfoEx repGroupEx = new ReplicationGroupInfoEx(repGroup);
            ReplicationGroup.ZoneCosInfo zoneCosInfo;
            // Compares the zone's varray with the id string as given, so both must be written the
            // same way to match.
            if ((null != (zoneCosInfo = repGroupEx.getZone(_zoneScanner.getCurrentZone()))) &&
                    (zoneCosInfo.getVArray().equals(varray))) {
                _log.info("Rep group {} uses varray {} in local zone", repGroupEx.getId(), varray);
                // Builds the virtual CoS id from the varray id and the rep group id.
                vArrayList.add(RepGroupHelper.createVirtualCosId(varrayId, repGroupEx.getId()));
            }
        }

        return vArrayList;
    }

    /**
     * Stops the worker thread by interrupting it; run() returns once the interrupt reaches its
     * outer catch.
     */
    public void stop() {
        _log.info("Shutting down Device deletion helper");
        // Any DT or device operation in progress is cut short, and the phase stored for the varray
        // is resumed on a later pass.
        executorService.shutdownNow();
    }

    /**
     * Sends requests for COS_RG types to each virtual CoS id and for the other types to the varray
     * id. These are the same keys that isDtDeletionComplete checks.
     */
    public void sendOutStartDtDeletionMessage(String varray) throws ObjectControllerException {

        _log.info("About to broadcast start DT deletion message to everyone for varray {}", varray);

        List<URI> virtualCosIdList = getVirtualCosIdListForVarray(varray);

        for (URI curVarrayId: virtualCosIdList) {
            sendOutStartDtDeletionMessageHelper(curVarrayId.toString(), _cosRgTypes);
        }

        sendOutStartDtDeletionMessageHelper(varray, _cosTypes);

    }

    /**
     * Builds one request for the given id and sends it to the owner of each DT of each given type,
     * at every level of that type. Errors for single keys are logged and not thrown, so one
     * unreachable owner does not stop the rest.
     */
    public void sendOutStartDtDeletionMessageHelper(String varray, List<DirectoryKey.DirectoryType> dtTypes) throws ObjectControllerException {

        // The serialized request is built once and reused for every key, since it depends only on
        // the id and the fixed epoch.
        ByteString req = DirectoryRecordsHandler.constructStartDtDeletionRequest(varray, false, FIXED_EPOCH,
                FIXED_EPOCH).toByteString();

        for (DirectoryKey.DirectoryType dirType : dtTypes) {

            // we keep track of the IPs to which we sent a delete DT request for each directory type, to avoid
            // contacting the same ip twice for the same type
            Set<String> ipsToWhichRequestsWereSent = new HashSet<>();

            // The directory count is read per type and per id, so each type may have a different
            // number of DTs.
            int totalDirectories = _directoryOwnershipConfigHelper.getNumDirectoriesPerCoS(URI.create(varray),
                    dirType);
            for (int dtNumber = 0; dtNumber < totalDirectories; dtNumber++) {
                Pair<Integer, Integer> lowHighLevel = DirectoryKeyHandler.getLowHighLevelForDirectoryType(dirType);
                // Every level in the type's inclusive range is addressed. Example: 3 directories
                // with levels 0 to 1 give 6 keys; if one owner holds all of them and the first
                // request succeeds, only one request is sent.
                for (int level = lowHighLevel.getLeft(); level <= lowHighLevel.getRight(); level++) {
                    DirectoryKey dirKey = new DirectoryKey(URI
                            .create(varray), dirType, dtNumber, level);
                    DirectoryOwnershipRecord ownershipRecord = _dirCache.getDirectoryOwnershipRecordForKey(dirKey);
                    // An IP is skipped only after a successful request to it; after a failure the
                    // same owner is tried again for the next key of this type.
                    if (null != ownershipRecord && !ipsToWhichRequestsWereSent.contains(
                            ownershipRecord.getOwnerIp())) {
                        try {
                            if (sendOutStartDtDeletionMessageHelper(dirKey, req)) {
                                ipsToWhichRequestsWereSent.add(ownershipRecord.getOwnerIp());
                            }
                        } catch (Exception e) {
                            _log.warn("Exception when trying to send delete DT message to owner of DT corresponding to directory key {}",
                                    dirKey, e);
                        }
                    } else if (ownershipRecord == null) {
                        // A key with no ownership record gets no request; it is only logged.
                        _log.warn("DT ownership record does not exist for directory key {}", dirKey);
                    } else {
                        _log.info("Need not send request for directory key {}", dirKey);
                    }
                }
            }

        }

        _log.info("Completed sending delete DT message to all parties for varray {}", varray);
    }

    /**
     * Send the start DT deletion message to the owner of the given directory key.
     * 
     * @param dirKey
     * @param req
     * @return true if the owner acknowledged the message with SUCCESS
     * @throws ObjectControllerException
     */
    private boolean sendOutStartDtDeletionMessageHelper(DirectoryKey dirKey, ByteString req) throws ObjectControllerException {

        FileOperationsPayloads.FileOperationsPayload response = communicate(dirKey, req,
                FileOperationsPayloads.CommandType.REQUEST_START_DT_DELETION);

        if (response.getCommandType() == FileOperationsPayloads.CommandType.RESPONSE_FAILURE) {
            _log.error("DT deletion request returned RESPONSE_FAILURE for directory key {}", dirKey);
            return false;
        }

        try {
            // The reply payload is parsed as a StartDtDeletionResponse only after the failure
            // reply type has been ruled out.
            DirectoryRecords.StartDtDeletionResponse startDtDeletionResponse = DirectoryRecords.StartDtDeletionResponse.parseFrom(response.getPayload());
            if (startDtDeletionResponse.getStatus() != DirectoryRecords.DirectoryOperationStatus.SUCCESS) {
                _log.info("Status was not SUCCESS in the response for the start DT deletion message for directory key {}",
                        dirKey);
                return false;
            }
            _log.info("Received ack for the start DT deletion message for directory key {}", dirKey);
            return true;
        } catch (InvalidProtocolBufferException pbe) {
            _log.error("invalid response format for directory key {}", dirKey);
            return false;
        }

    }

    /**
     * Send the request to the current owner of the directory key and wait for its response.
     * 
     * @param directoryKey
     * @param req
     * @param commandType
     * @return
     * @throws ObjectControllerException
     */
    private FileOperationsPayloads.FileOperationsPayload communicate(DirectoryKey directoryKey, ByteString req,
            FileOperationsPayloads.CommandType commandType)
            throws ObjectControllerException {
        // A fresh request id is taken for each call to pair the reply with this request.
        String requestId = _routingClient.generateRequestId();

        FileOperationsPayloads.FileOperationsPayload request = FileOperationsPayloadsHandler.constructFileOperationsPayload(commandType, requestId,
                directoryKey.getCoS().toString(), directoryKey.getType().toString(), directoryKey.getKeyHash(),
                directoryKey.getLevel(), req, _routingClient.getListenPort());

        // The owner is looked up again here, so the request goes to whoever owns the key in the
        // cache at send time.
        DirectoryOwnershipRecord ownershipRecord = _dirCache.getDirectoryOwnershipRecordForKey(directoryKey);

        return _routingClient.sendAndWaitForResponse(ownershipRecord.getOwnerIp(), ownershipRecord.getOwnerPort(), request);
    }
}
