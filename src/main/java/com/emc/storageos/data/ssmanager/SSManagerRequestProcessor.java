/*
 * Dispatches storage-manager requests that arrive as file-operation payloads, parses each protobuf
 * body and returns the encoded reply. Three device-creation commands go straight to the creation
 * helper. Every other command first resolves a directory key and the SSTable that owns it, and
 * mutating commands then check that table's status. The handlers wrap each result with the
 * incoming request's routing fields, and handleRequest picks the reply port. Block-reallocation
 * commands are delegated to a separate processor that receives the same SSTable, so ownership
 * lookup and status checks stay here.
 */
package com.emc.storageos.data.ssmanager;

import static com.emc.storageos.data.protocol.cm_ssm.CmSsmMessagesHandler.constructBlockAllocateResponse;
import static com.emc.storageos.data.protocol.cm_ssm.CmSsmMessagesHandler.constructBlockAssignmentConfirmResponse;
import static com.emc.storageos.data.protocol.cm_ssm.CmSsmMessagesHandler.constructBlockAssignmentResult;

import com.emc.storageos.api.service.impl.resource.ArgValidator;
import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.DirectoryTableListResult;
import com.emc.storageos.data.object.communicator.AbstractRequestProcessor;
import com.emc.storageos.data.object.communicator.impl.FileOperationsPayloadsHandler;
import com.emc.storageos.data.object.communicator.impl.RemoteDataNodeCommunicator;
import com.emc.storageos.data.object.communicator.impl.Response;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.hostingdevice.HostingDevice;
import com.emc.storageos.data.object.hostingdevice.HostingDevice.DeviceState;
import com.emc.storageos.data.object.hostingdevice.HostingDevice.HostingDeviceInfo;
import com.emc.storageos.data.object.hostingdevice.HostingDeviceGPBFactory;
import com.emc.storageos.data.object.impl.file.directoryTable.DirectoryTable;
import com.emc.storageos.data.object.nfsclient.nfs.Nfs;
import com.emc.storageos.data.object.nfsclient.nfs.nfs3.Nfs3;
import com.emc.storageos.data.object.nfsclient.nfs.nfs3.Nfs3FsStat;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryKeyHandler;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.SSTableKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableDeviceEntryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableRecordKey;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.StorageProcessPortsConfig;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockAllocateRequest;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockAllocateResponse;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockAssignmentConfirmRequest;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockAssignmentConfirmResponse;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockAssignmentInfo;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockAssignmentResult;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockConfirmAllocateRequest;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockConfirmAllocateResponse;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockFreeRequest;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockFreeResponse;
import com.emc.storageos.data.protocol.cm_ssm.CmSsmMessages.BlockOperationStatus;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreateCommodityDeviceRequestToOwner;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreateCommodityDeviceResponseFromOwner;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreateFileSystemDeviceRequestToOwner;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreateFileSystemDeviceResponseFromOwner;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreateNFSExportDeviceRequestToOwner;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreateNFSExportDeviceResponseFromOwner;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreationCompletionMessage;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.CreationCompletionMessageAck;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.HostingDeviceInfoRequest;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.HostingDeviceInfoResponse;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.HostingDevicesListRequest;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.HostingDevicesListResponse;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessages.Status;
import com.emc.storageos.data.protocol.ssm_misc.SsmMiscMessagesHandler;
import com.emc.storageos.data.ssmanager.sstable.SSTable;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.BlockInfoValue;
import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord.SSInfoValue;
import com.emc.storageos.data.ssmclient.SSManagerClient;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stateless per request apart from the injected collaborators, so each call to handleRequest
 * resolves its own SSTable and response; the only static data is the logger and the NFS mount base
 * path.
 */
public class SSManagerRequestProcessor extends AbstractRequestProcessor {
    private final static ViprLogger _log = ViprLoggerFactory.getLogger(SSManagerRequestProcessor.class);

    /**
     * Serves the three top-level create commands (file system, commodity, NFS export) and the
     * creation-completion message; none of these calls take an SSTable argument.
     */
    @Autowired
    private DeviceCreationRequestProcessorHelper _hostingDeviceCreator;

    /**
     * Builds the DirectoryKey from a payload's cos, type, key hash and level; handleRequest checks
     * it for null before any table-scoped command, because injection may not have happened yet.
     */
    @Autowired
    private DirectoryKeyHandler _directoryKeyHandler;

    /**
     * Supplies CmPort, the reply port used when an incoming payload carries a response port of 0.
     */
    @Autowired
    private StorageProcessPortsConfig portsConfig;

    /**
     * Maps a DirectoryKey to its directory table; handleRequest casts the result to SSTable, so
     * every table registered for these keys must be an SSTable.
     */
    @Autowired
    private DirectoryOwnershipRecordMap _dirCache;

    /**
     * Receives the reallocation, reallocation-confirmation and block-range-confirmation commands
     * together with the resolved SSTable.
     */
    @Autowired
    private BlockReallocationRequestProcessor _blockReallocationRequestProcessor;
    @Autowired
    private SSManagerClient _ssmClient;

    /**
     * Used only after an NFS export device is created, to check the nest entry for that device
     * name on the data nodes.
     */
    @Autowired
    private SSManagerUtils ssManagerUtils;

    /**
     * Local base directory handed to Nfs3 when the export is mounted to measure its size.
     */
    protected static final String _nfsMountPointBase = "/object/rmt";

    /**
     * Returns a Response carrying the reply payload, or null when a command leaves no payload,
     * including any table-scoped command type the switch does not match. Checked exceptions are
     * wrapped in ObjectControllerException, so callers see only that type.
     */
    @Override
    public Response handleRequest(RemoteDataNodeCommunicator communicator, FileOperationsPayload operation, boolean isLocal) throws ObjectControllerException  {
        // return com.emc.storageos.data.object.communicator.Response if processing is completed on the spot;
        // return null, otherwise
        FileOperationsPayload response = null;
        _log.debug("handleRequest operation payload: {}", operation.toString());

        try {
            // These three commands carry no directory routing, so they are handled before any key
            // is built or table looked up.
            if(operation.getCommandType().equals(CommandType.REQUEST_CREATE_FS_DEVICE)) {
                response = processCreateFileSystemDevice(operation);
            } else if (operation.getCommandType() == CommandType.REQUEST_CREATE_COMMODITY_DEVICE) {
                response = processCommodityDevices(operation);
            } else if (operation.getCommandType() == CommandType.REQUEST_CREATE_NFS_EXPORT_DEVICE) {
                response = processNFSExportDevices(operation);
            } else {
                //the directory key handler must be set before a directory key can be built
                if (null == this._directoryKeyHandler) {
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_REQUEST_PROCESSOR_NOT_INITIALIZED,
                            "DirectoryKeyHandler is null. SSManagerRequestProcessor is not fully initialized.");
                }
                // The four routing fields of the payload pick the directory whose SSTable owns the
                // request; the same fields are copied back into every reply by constructResponse.
                DirectoryKey directoryKey = this._directoryKeyHandler.buildDirectoryKey(
                        operation.getCos(), operation.getType(), operation.getKeyHash(), operation.getLevel());
                //the key must be non-null
                ArgValidator.checkArgument(directoryKey != null, "directoryKey");

                // The lookup result is used without a null check, so a command for a directory not
                // present in the cache fails inside the handler and reaches the generic catch
                // below.
                SSTable ssTable = (SSTable) _dirCache.getDirectoryTableForKey(directoryKey);

                // Cases that mutate the table call checkDtStatus with writeReq true before
                // handling; read-only cases such as listing, device info and capacity skip that
                // check.
                switch (operation.getCommandType()) {

                    case REQUEST_ALLOCATE_BLOCK:
                        // The status check runs before the payload is parsed, so a table that
                        // rejects writes throws without any allocation being attempted.
                        checkDtStatus(ssTable, true);
                        response = processAllocateBlockRequest(ssTable, operation);
                        break;

                    case REQUEST_CONFIRM_ALLOCATE_BLOCK:
                        checkDtStatus(ssTable, true);
                        response = processConfirmAllocationRequest(ssTable, operation);
                        break;

                    case REQUEST_FREE_BLOCK:
                        checkDtStatus(ssTable, true);
                        response = processFreeBlockRequest(ssTable, operation);
                        break;

                    // Listing reads the table, or its cache, without a status check, so it still
                    // answers while the table refuses writes.
                    case REQUEST_LIST_HOSTING_DEVICES:
                        response = listHostingDevicesRequest(ssTable, operation);
                        break;

                    case REQUEST_CREATE_COMMODITY_DEVICE_TO_OWNER:
                        checkDtStatus(ssTable, true);
                        response = createCommodityDevice(ssTable, operation);
                        break;

                    case REQUEST_CREATE_FS_DEVICE_TO_OWNER:
                        checkDtStatus(ssTable, true);
                        response = createFileSystemDevice(ssTable, operation);
                        break;

                    // Completion is forwarded to the creation helper with the payload's cos and
                    // level; the resolved SSTable is passed in but the handler does not read it.
                    case REQUEST_DEVICE_CREATE_COMPLETE:
                        response = markDeviceCreationComplete(ssTable, operation);
                        break;

                    case REQUEST_HOSTING_DEVICE_INFO:
                        response = getHostingDeviceInfo(ssTable, operation);
                        break;

                    // The reallocation request mutates block state and is status-checked; the two
                    // confirmation-style requests below go to the same processor without a check.
                    case REQUEST_BLOCK_REALLOCATION:
                        checkDtStatus(ssTable, true);
                        response = _blockReallocationRequestProcessor.processBlockReallocationRequest(ssTable, operation);
                        break;

                    case REQUEST_BLOCK_REALLOCATION_CONFIRMATION:
                        response = _blockReallocationRequestProcessor.processConfirmReallocationRequest(ssTable, operation);
                        break;

                    case REQUEST_CONFIRM_BLOCK_RANGE:
                        response = _blockReallocationRequestProcessor.processConfirmBlockRangeRequest(ssTable, operation);
                        break;

                    // This one-way command produces no response payload: handleRequest returns a
                    // Response without one, so the transport sends no reply. Any command type not
                    // matched by this switch leaves response null and returns null without error.
                    case BLOCK_REALLOCATION_CONFIRMATION:
                        checkDtStatus(ssTable, true);
                        _blockReallocationRequestProcessor.processConfirmReallocation(ssTable, operation);
                        return new Response(null, operation.getResponsePort());
                    // Capacity details are read-only, so no status check precedes them.
                    case REQUEST_GET_CAPACITY_DETAILS:
                        response = getStorageDetails(ssTable, operation);
                        break;

                    case REQUEST_DEVICE_INFO_UPDATE:
                        response = updateDeviceInfo(ssTable, operation);
                        break;

                    // Block-assignment verification only reads busy-block records, so it runs
                    // without a status check.
                    case REQUEST_BLOCK_ASSIGNMENT_CONFIRM:
                        response = verifyBlockAssignment(ssTable, operation);
                        break;

                    case REQUEST_CREATE_NFS_EXPORT_DEVICE_TO_OWNER:
                        checkDtStatus(ssTable, true);
                        response = createNFSDevice(ssTable, operation);
                        break;
                    // Partition removal is passed straight to the table with no status check in
                    // this dispatcher.
                    case REQUEST_SSM_REMOVE_PARTITION:
                        response = RemovePartition(ssTable, operation);
                        break;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            _log.error("handleRequest caught InvalidProtocolBufferException:", e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "Cannot create response while processing command %s", operation.getCommandType());
        } catch (ObjectControllerException oce) {
            throw oce;
        } catch (Exception e) {
            _log.error("hit exception when process {}, request {}, ",operation.getCommandType(), operation.getRequestId(), e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e);
        }

        if (response != null) {
            // A response port of 0 means none was given, so the reply goes to CmPort; for example
            // a port of 0 sends to portsConfig.CmPort while a nonzero port is used as given.
            return new Response(response, operation.getResponsePort() == 0 ? portsConfig.CmPort : operation.getResponsePort());
        }
        return null;
    }

    /**
     * Only a DirectoryTable implementation is asked to check its status; any other
     * DirectoryTableInterface passes silently. checkStatus throws when the table cannot serve the
     * request, which aborts the command before it runs.
     */
    private void checkDtStatus(SSTable ssTable, boolean writeReq) throws ObjectControllerException {
        DirectoryTableInterface dt = ssTable.getDirectoryTable();
        if (dt instanceof DirectoryTable) {
            ((DirectoryTable)dt).checkStatus(writeReq);
        }
    }

    /**
     * Parses the request, lets the creation helper do the work and wraps its reply as
     * RESPONSE_CREATE_FS_DEVICE; parse errors surface as InvalidProtocolBufferException for
     * handleRequest to wrap.
     */
    public FileOperationsPayload processCreateFileSystemDevice(FileOperationsPayload operation) throws Exception {
        SsmMiscMessages.CreateFileSystemDeviceRequest createFileSystemDeviceRequest = SsmMiscMessages.CreateFileSystemDeviceRequest.parseFrom(operation.getPayload());
        _log.debug("REQUEST_CREATE_FS_DEVICE request: {}", createFileSystemDeviceRequest.toString());

        SsmMiscMessages.CreateFileSystemDeviceResponse createFileSystemDeviceResponse =
                _hostingDeviceCreator.createFileSystemDevice(createFileSystemDeviceRequest);

        return constructResponse(CommandType.RESPONSE_CREATE_FS_DEVICE, operation, createFileSystemDeviceResponse.toByteString());
    }

    /**
     * Same flow as the file-system case for commodity devices, answered with
     * RESPONSE_CREATE_COMMODITY_DEVICE.
     */
    public FileOperationsPayload processCommodityDevices(FileOperationsPayload operation) throws Exception {
        SsmMiscMessages.CreateCommodityDeviceRequest createCommodityDeviceRequest
                = SsmMiscMessages.CreateCommodityDeviceRequest.parseFrom(operation.getPayload());

        _log.debug("REQUEST_CREATE_COMMODITY_DEVICE request: {}", createCommodityDeviceRequest.toString());

        SsmMiscMessages.CreateCommodityDeviceResponse createCommodityDeviceResponse =
                _hostingDeviceCreator.createCommodityDevice(createCommodityDeviceRequest);

        return constructResponse(CommandType.RESPONSE_CREATE_COMMODITY_DEVICE, operation, createCommodityDeviceResponse.toByteString());
    }

    /**
     * Same flow for NFS export devices, answered with RESPONSE_CREATE_NFS_EXPORT_DEVICE; this
     * request is logged at info level rather than debug.
     */
    public FileOperationsPayload processNFSExportDevices(FileOperationsPayload operation) throws Exception {
        SsmMiscMessages.CreateNFSExportDeviceRequest createNFSExportDeviceRequest
                = SsmMiscMessages.CreateNFSExportDeviceRequest.parseFrom(operation.getPayload());

        _log.info("REQUEST_CREATE_NFSEXPORT_DEVICE request: {}", createNFSExportDeviceRequest.toString());

        SsmMiscMessages.CreateNFSExportDeviceResponse createNFSExportDeviceResponse =
                _hostingDeviceCreator.createNFSExportDevice(createNFSExportDeviceRequest);

        return constructResponse(CommandType.RESPONSE_CREATE_NFS_EXPORT_DEVICE, operation, createNFSExportDeviceResponse.toByteString());
    }

    /**
     * Process List request and create list response
     *
     * Checks if the SSTable data store cache is initialized. If yes, we get the SS records from the cache.
     * Else we get it from the SSTable row.
     *
     * @param ssTable the SSTable whose devices are listed
     * @param request the HostingDevicesListRequest request
     * @return the HostingDevicesListResponse response
     * @throws ObjectControllerException
     */
    SsmMiscMessages.HostingDevicesListResponse processListRequest(SSTable ssTable,
                                                                  SsmMiscMessages.HostingDevicesListRequest request) throws ObjectControllerException {
        // The vArray field is the owning table's cos as a string, and the same value is stamped on
        // every device entry.
        SsmMiscMessages.HostingDevicesListResponse.Builder responseBuilder = SsmMiscMessages.HostingDevicesListResponse.newBuilder();

        responseBuilder.setVArray(ssTable.getDirectoryTable().getCos().toString());

        boolean filterBasedOnState = false;
        // Both the presence check and the value are required, so an absent flag and an explicit
        // false both list devices in every state.
        if (request.hasIncludeOnlyReadyToUseDevices() && request.getIncludeOnlyReadyToUseDevices()) {
            filterBasedOnState = true;
        }

        String varray = ssTable.getDirectoryTable().getCos().toString();

        // The cache path walks in-memory entries keyed by device id; the else path reads the table
        // directly, so both must apply the same state filter to give the same answer.
        if (ssTable.getDataStoreCache().isInitialized()) {
            _log.debug("Data store cache is initialized, hence using the cache for DT {}", ssTable.getDirectoryTable().getDirectoryId());
            Iterator<Map.Entry<String, SSInfoValue>> it = ssTable.getDataStoreCache().getCacheIterator();
            while (it.hasNext()) {
                Map.Entry<String, SSInfoValue> entry = it.next();
                SSInfoValue value = entry.getValue();
                String deviceId= entry.getKey();
                // With filtering on, only SS_UP devices are listed; every other state, including
                // pending and initializing, is left out and only logged.
                if (filterBasedOnState) {
                    if (value.getState() == SSTableRecord.SsState.SS_UP) {
                        _log.debug("Adding to list response for DT {}, ss {}", ssTable.getDirectoryTable().getDirectoryId(), deviceId);
                        // Free and used space come from the table for each device, separately from
                        // the SSInfoValue record.
                        responseBuilder.addDeviceInfo(toHostingDeviceInfoGPBMessage(deviceId, varray, value, ssTable.getDeviceFreeAndUsedSpace(deviceId)));
                    } else {
                        _log.debug("Not adding device to list response for DT {}, ss {}", ssTable.getDirectoryTable().getDirectoryId(), deviceId);
                    }
                } else {
                    _log.debug("Adding to list response for DT {}, ss {}", ssTable.getDirectoryTable().getDirectoryId(), deviceId);
                    responseBuilder.addDeviceInfo(toHostingDeviceInfoGPBMessage(deviceId, varray, value, ssTable.getDeviceFreeAndUsedSpace(deviceId)));
                }
            }
        } else {
            // The fallback reads SS records from the directory table page by page, which is slower
            // than the cache but does not depend on it being filled.
            _log.info("Data store cache is not yet completely initialized, hence going directly to the DT {}", ssTable.getDirectoryTable().getDirectoryId());
            DirectoryTableListResult listResult;
            IndexKey token = null;

            // Paging starts with a null token and continues while the table returns a non-null
            // continuation token, so a single-page result runs the loop once.
            do {
                listResult = ssTable.listSSRecords(token);
                for (Map.Entry<IndexKey, IndexValue> entry : listResult.entryList.entrySet()) {
                    SSTableKey key = (SSTableKey) entry.getKey();
                    // The SS record range can hold record types other than DEVICE; those entries
                    // are skipped and contribute nothing to the response.
                    if (key.getSSTableRecordKey().getType() != SSTableRecordKey.Type.DEVICE) {
                        continue;
                    }
                    try {
                        // The device id lives in the record key's sub key, so it is parsed from
                        // there rather than from the stored value.
                        SSTableDeviceEntryKey deviceEntryKey = SSTableDeviceEntryKey.parseFrom(key.getSSTableRecordKey().getSubKey());
                        // The stored IndexValue is re-serialized and parsed as SSInfoValue, and
                        // any IOException from either parse aborts the whole listing as
                        // ERROR_INTERNAL.
                        SSInfoValue value = SSInfoValue.parseFrom(entry.getValue().serializeToByteString());
                        String deviceId = deviceEntryKey.getDeviceId();
                        if (filterBasedOnState) {
                            if (value.getState() == SSTableRecord.SsState.SS_UP) {
                                _log.debug("Adding to list response for DT {}, ss {}", ssTable.getDirectoryTable().getDirectoryId(), deviceId);
                                responseBuilder.addDeviceInfo(toHostingDeviceInfoGPBMessage(deviceId, varray, value, ssTable.getDeviceFreeAndUsedSpace(deviceId)));
                            } else {
                                _log.debug("Not adding device to list response for DT {}, ss {}", ssTable.getDirectoryTable().getDirectoryId(), deviceId);
                            }
                        } else {
                            _log.debug("Adding to list response for DT {}, ss {}", ssTable.getDirectoryTable().getDirectoryId(), deviceId);
                            responseBuilder.addDeviceInfo(toHostingDeviceInfoGPBMessage(deviceId, varray, value, ssTable.getDeviceFreeAndUsedSpace(deviceId)));
                        }
                    } catch (IOException e) {
                        _log.error("listSSRecords IO exception: ", e);
                        throw new ObjectControllerException(
                                ObjectControllerException.Error.ERROR_INTERNAL, e);
                    }
                }
                // Taking the token from the current page advances the scan; a null token ends the
                // loop.
                token = listResult.token;
            } while (token != null);
        }

        // The summary log line is built only when at least one device was added, listing id, free
        // and used space per device.
        if (!responseBuilder.getDeviceInfoList().isEmpty()) {
            StringBuilder sb = new StringBuilder( "processListRequest results: ");
            for (HostingDevice.HostingDeviceInfo info: responseBuilder.getDeviceInfoList()) {
                sb.append("DeviceId: ").append(info.getDeviceId()).append(", free space: ")
                        .append(info.getFreeSpace()).append(", used space: ").append(info.getUsedSpace()).append(". ");
            }
            _log.info(sb.toString());
        }
        // Status is always SUCCESS here, even when filtering or an empty table leaves the device
        // list empty.
        return responseBuilder.setStatus(Status.SUCCESS).build();
    }

    /**
     * Wraps the single-device info message in a HostingDeviceInfoResponse for the
     * REQUEST_HOSTING_DEVICE_INFO reply.
     */
    private SsmMiscMessages.HostingDeviceInfoResponse toHostingDeviceInfoResponseMessage(String deviceId, String vArray,
                                                        SSInfoValue ssInfoValue, Pair<Long, Long> freeAndUsedSpace) {
        return SsmMiscMessagesHandler.constructHostingDeviceInfoResponse(toHostingDeviceInfoGPBMessage(deviceId, vArray,
                                                                                                    ssInfoValue,
                                                                                                    freeAndUsedSpace));
    }
    /**
     * Copies every descriptive field from the record, converts its type and state to HostingDevice
     * enums, and passes the pair's left and right values as the last two arguments.
     */
    private HostingDeviceInfo toHostingDeviceInfoGPBMessage(String deviceId, String vArray,
                                  SSInfoValue ssInfoValue, Pair<Long, Long> freeAndUsedSpace) {
        return HostingDeviceGPBFactory.constructHostingDeviceInfo(
                deviceId, vArray, ssInfoValue.getName(), ssInfoValue.getDescription(),
                getDeviceType(ssInfoValue), ssInfoValue.getFileShareId(),
                ssInfoValue.getExportPoint(), ssInfoValue.getExportUserMapping(),
                ssInfoValue.getHostName(), ssInfoValue.getLastInitializedDtLevel(),
                recordStateToDeviceState(ssInfoValue.getState()), ssInfoValue.getReadOnly(),
                ssInfoValue.getFileVirtualPool(), ssInfoValue.getCreationTime(), ssInfoValue.getSize(), freeAndUsedSpace.getLeft(), freeAndUsedSpace.getRight());
    }

    /**
     * Maps each of the seven record states to the DeviceState of the same meaning; as a Java enum
     * switch, a null state throws NullPointerException.
     */
    private DeviceState recordStateToDeviceState (SSTableRecord.SsState recordState) {
        switch (recordState) {
            case SS_INITIALIZING:
                return DeviceState.INITIALIZING;
            case SS_UP:
                return DeviceState.UP;
            case SS_UP_PENDING:
                return DeviceState.UP_PENDING;
            case SS_TRANSIENT_DOWN:
                return DeviceState.TRANSIENT_DOWN;
            case SS_TRANSIENT_DOWN_PENDING:
                return DeviceState.TRANSIENT_DOWN_PENDING;
            case SS_PERMANENT_DOWN:
                return DeviceState.PERMANENT_DOWN;
            case SS_PERMANENT_DOWN_PENDING:
                return DeviceState.PERMANENT_DOWN_PENDING;
        }
        // Any state not matched above is reported as INITIALIZING rather than failing.
        return DeviceState.INITIALIZING;
    }

    /**
     * COMMODITY and NFS_EXPORT map directly; any other record type falls through to FILE_SYSTEM.
     */
    private HostingDevice.DeviceType getDeviceType(SSInfoValue ssInfoValue) {
        if (ssInfoValue.getType() == SSTableRecord.DeviceType.COMMODITY) {
            return HostingDevice.DeviceType.COMMODITY;
        } else if (ssInfoValue.getType() == SSTableRecord.DeviceType.NFS_EXPORT) {
            return HostingDevice.DeviceType.NFS_EXPORT;
        } else {
            return HostingDevice.DeviceType.FILE_SYSTEM;
        }
    }

    /**
     * Parse errors propagate as IOException; allocation itself is done by the table under the
     * request id.
     */
    public FileOperationsPayload processAllocateBlockRequest(SSTable ssTable, FileOperationsPayload operation)
            throws IOException, ObjectControllerException, ObjectAccessException {

        BlockAllocateRequest blockAllocateRequest = BlockAllocateRequest.parseFrom(operation.getPayload());
        _log.debug("REQUEST_ALLOCATE_BLOCK request: {}", blockAllocateRequest.toString());

        try {
            BlockAllocateResponse blockAllocateResponse = ssTable.allocateBlock(blockAllocateRequest, operation.getRequestId());
            _log.info("return allocate block response for chunk: {}, requestId: {}",
                    blockAllocateRequest.getChunkId(), operation.getRequestId());
            return constructResponse(CommandType.RESPONSE_ALLOCATE_BLOCK, operation, blockAllocateResponse.toByteString());
        } catch (ObjectControllerException oce) {
            // Only SSM_ALLOCATION_FAIL becomes a normal reply, with null fields and
            // ERROR_ALLOCATE_FAIL status, so the requester gets an answer; other errors are
            // rethrown to handleRequest.
            if (oce.getError() == ObjectControllerException.Error.SSM_ALLOCATION_FAIL) {
                BlockAllocateResponse blockAllocateResponse = constructBlockAllocateResponse(
                        null, null, null, null, BlockOperationStatus.ERROR_ALLOCATE_FAIL);
                return constructResponse(CommandType.RESPONSE_ALLOCATE_BLOCK, operation,
                                                blockAllocateResponse.toByteString());

            }
            throw oce;
        }
    }

    /**
     * Parses the capacity request, lets the table compute the details under the request id and
     * returns them as RESPONSE_GET_CAPACITY_DETAILS.
     */
    public FileOperationsPayload getStorageDetails(SSTable ssTable, FileOperationsPayload operation) throws Exception{

        SsmMiscMessages.GetCapacityDetailsRequest request = SsmMiscMessages.GetCapacityDetailsRequest.parseFrom(operation.getPayload());
        SsmMiscMessages.GetCapacityDetailsResponse response = ssTable.getCapacityInfo(request, operation.getRequestId());

        return constructResponse(CommandType.RESPONSE_GET_CAPACITY_DETAILS, operation, response.toByteString());
    }

    /**
     * Confirmation of an earlier allocation is done entirely by the table; this method only
     * parses, logs and wraps the reply.
     */
    public FileOperationsPayload processConfirmAllocationRequest(SSTable ssTable, FileOperationsPayload operation)
                                                                    throws Exception {

        BlockConfirmAllocateRequest confirmAllocationRequest
                = BlockConfirmAllocateRequest.parseFrom(operation.getPayload());
        _log.debug("REQUEST_CONFIRM_ALLOCATE_BLOCK request: {}", confirmAllocationRequest.toString());

        BlockConfirmAllocateResponse blockConfirmAllocateResponse
                = ssTable.confirmAllocation(confirmAllocationRequest, operation.getRequestId());

        return constructResponse(CommandType.RESPONSE_CONFIRM_ALLOCATE_BLOCK, operation, blockConfirmAllocateResponse.toByteString());
    }

    /**
     * Frees blocks through the table with false as the third argument, then returns the table's
     * reply as RESPONSE_FREE_BLOCK.
     */
    public FileOperationsPayload processFreeBlockRequest(SSTable ssTable, FileOperationsPayload operation)
                                                                        throws Exception {

        BlockFreeRequest blockFreeRequest = BlockFreeRequest.parseFrom(operation.getPayload());
        _log.debug("REQUEST_FREE_BLOCK request: {}", blockFreeRequest.toString());

        BlockFreeResponse blockFreeResponse = ssTable.freeBlock(blockFreeRequest, operation.getRequestId(), false);
        return constructResponse(CommandType.RESPONSE_FREE_BLOCK, operation, blockFreeResponse.toByteString());
    }

    /**
     * Parses the list request and answers with the result of processListRequest as
     * RESPONSE_LIST_HOSTING_DEVICES.
     */
    public FileOperationsPayload listHostingDevicesRequest(SSTable ssTable, FileOperationsPayload operation)
                                                                    throws Exception {

        HostingDevicesListRequest listRequest = HostingDevicesListRequest.parseFrom(operation.getPayload());
        _log.debug("REQUEST_LIST_HOSTING_DEVICES request : {}", listRequest.toString());

        HostingDevicesListResponse listResponse = processListRequest(ssTable, listRequest);

        return constructResponse(CommandType.RESPONSE_LIST_HOSTING_DEVICES, operation, listResponse.toByteString());
    }

    /**
     * Owner-side commodity device creation: the table owning the directory creates the device and
     * its reply goes back as RESPONSE_CREATE_COMMODITY_DEVICE_FROM_OWNER.
     */
    public FileOperationsPayload createCommodityDevice(SSTable ssTable, FileOperationsPayload operation) throws Exception {
        CreateCommodityDeviceRequestToOwner createDeviceRequest
                = CreateCommodityDeviceRequestToOwner.parseFrom(operation.getPayload());
        _log.debug("REQUEST_CREATE_COMMODITY_DEVICE_TO_OWNER request: {}", createDeviceRequest.toString());

        CreateCommodityDeviceResponseFromOwner createDeviceResponse
                = ssTable.createCommodityDevice(createDeviceRequest, operation.getRequestId());
        return constructResponse(CommandType.RESPONSE_CREATE_COMMODITY_DEVICE_FROM_OWNER,
                operation, createDeviceResponse.toByteString());
    }

    /**
     * Owner-side file-system device creation, handled like the commodity case but with its own
     * request and response types.
     */
    public FileOperationsPayload createFileSystemDevice(SSTable ssTable, FileOperationsPayload operation) throws Exception{
        CreateFileSystemDeviceRequestToOwner createDeviceRequest
                = CreateFileSystemDeviceRequestToOwner.parseFrom(operation.getPayload());
        _log.debug("REQUEST_CREATE_FS_DEVICE_TO_OWNER request : {}", createDeviceRequest.toString());

        CreateFileSystemDeviceResponseFromOwner createDeviceResponse
                = ssTable.createFileSystemDevice(createDeviceRequest, operation.getRequestId());

        return constructResponse(CommandType.RESPONSE_CREATE_FS_DEVICE_FROM_OWNER, operation, createDeviceResponse.toByteString());
    }

    /**
     * Owner-side NFS export creation needs the export's total size, which is measured by mounting
     * the export before the table call.
     */
    public FileOperationsPayload createNFSDevice(SSTable ssTable, FileOperationsPayload operation) throws Exception {
        CreateNFSExportDeviceRequestToOwner createNFSDeviceReq
                = CreateNFSExportDeviceRequestToOwner.parseFrom(operation.getPayload());
        _log.info("REQUEST_CREATE_NFS_EXPORT_DEVICE_TO_OWNER request : {}", createNFSDeviceReq.toString());

        CreateNFSExportDeviceResponseFromOwner createNFSDeviceResp
                = ssTable.createNFSDevice(createNFSDeviceReq, getNFSExportSize(createNFSDeviceReq.getExportPoint()), operation.getRequestId());

        // The nest-entry validation runs only after the table call returned without throwing, and
        // an exception here is raised after the device was created.
        ssManagerUtils.validateNestEntryForDataNodes(createNFSDeviceReq.getName());

        return constructResponse(CommandType.RESPONSE_CREATE_NFS_EXPORT_DEVICE_FROM_OWNER, operation, createNFSDeviceResp.toByteString());
    }

    /**
     * Parses the completion message and returns the creation helper's acknowledgement as
     * RESPONSE_DEVICE_CREATE_COMPLETE.
     */
    public FileOperationsPayload markDeviceCreationComplete(SSTable ssTable, FileOperationsPayload operation) throws Exception {
        CreationCompletionMessage deviceCreateCompleteMessage
                = CreationCompletionMessage.parseFrom(operation.getPayload());
        _log.debug("REQUEST_DEVICE_CREATE_COMPLETE request : {}", deviceCreateCompleteMessage.toString());

        CreationCompletionMessageAck ack = _hostingDeviceCreator.processCreationCompletionMessage(
                deviceCreateCompleteMessage, operation.getCos(), operation.getLevel());

        return constructResponse(CommandType.RESPONSE_DEVICE_CREATE_COMPLETE, operation, ack.toByteString());
    }

    /**
     * Looks up a single device record by id and returns its full info, including free and used
     * space.
     */
    public FileOperationsPayload getHostingDeviceInfo(SSTable ssTable, FileOperationsPayload operation) throws Exception {
        HostingDeviceInfoRequest deviceInfoRequest = HostingDeviceInfoRequest.parseFrom(operation.getPayload());
        _log.debug("REQUEST_HOSTING_DEVICE_INFO request : {}", deviceInfoRequest.toString());

        SSInfoValue ssInfoValue = ssTable.getSSRecord(deviceInfoRequest.getDeviceId());
        // An unknown device id is answered with RESPONSE_HOSTING_DEVICE_INFO_NULL and an empty
        // payload instead of an error.
        if (ssInfoValue == null) {
            return constructResponse(
                    CommandType.RESPONSE_HOSTING_DEVICE_INFO_NULL, operation, ByteString.EMPTY);
        }

        Pair<Long, Long> freeAndUsedSpace = ssTable.getDeviceFreeAndUsedSpace(deviceInfoRequest.getDeviceId());
        // The vArray here comes from the operation's cos, whereas the list path uses the table's
        // cos.
        HostingDeviceInfoResponse deviceInfoResponse = toHostingDeviceInfoResponseMessage(deviceInfoRequest.getDeviceId(),
                operation.getCos(), ssInfoValue, freeAndUsedSpace);

        return constructResponse(
                CommandType.RESPONSE_HOSTING_DEVICE_INFO, operation, deviceInfoResponse.toByteString());
    }

    /**
     * Checks each reported block assignment against the table's busy-block record; the reply lists
     * only mismatched or missing blocks, so an empty list means every assignment matched.
     */
    public FileOperationsPayload verifyBlockAssignment(SSTable ssTable, FileOperationsPayload operation) throws Exception {
        BlockAssignmentConfirmRequest blockAssignmentConfirmRequest
                = BlockAssignmentConfirmRequest.parseFrom(operation.getPayload());
        _log.debug("verifyBlockAssignment called for device:{} count:{}",
                blockAssignmentConfirmRequest.getSsId(), blockAssignmentConfirmRequest.getAssignmentInfosCount());
        // Collects one result per failed check; matching assignments add no entry.
        List<BlockAssignmentResult> assignmentResults = new ArrayList<>();
        BlockInfoValue busyBlock;
        String deviceId = blockAssignmentConfirmRequest.getSsId();

        String partitionId, blockbin, chunkId;
        // an EC block size reported by CM as magicECBlockSizeFromCM is recorded by SSM as magicECBlockSizeSSMValue
        long offset, blockSize, magicECBlockSizeFromCM=11184000L, magicECBlockSizeSSMValue=11184832L;
        // Each assignment is checked on its own, and a failure for one does not stop the loop,
        // except a missing partition id that cannot be parsed, which aborts the whole request.
        for (BlockAssignmentInfo blockAssignmentInfo: blockAssignmentConfirmRequest.getAssignmentInfosList()) {
            partitionId = blockAssignmentInfo.getPartitionId();
            blockbin = blockAssignmentInfo.getFilename();
            chunkId = blockAssignmentInfo.getChunkId();
            offset = blockAssignmentInfo.getOffset();
            blockSize = blockAssignmentInfo.getBlockSize();

            // Without a partition id, fall back to parsing it from the blockbin path.
            if (partitionId == null || partitionId.isEmpty()) {
                // A blockbin path that yields no partition ends the request with
                // ERROR_INVALID_ARGUMENT instead of a per-block result.
                partitionId = BlockBinFileManager.parsePartitionFromBlockBinPath(blockbin);
                if (partitionId == null) {
                    _log.error("verifyBlockAssignment - blockAssignmentInfo missing valid partition id");
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_ARGUMENT,
                            "verifyBlockAssignment - blockAssignmentInfo missing valid partition id");
                }
            }
            // The busy block is looked up by device, partition, blockbin file and offset; the
            // chunk id and size are then compared against what the requester reported.
            busyBlock = ssTable.getBusyBlock(deviceId, partitionId, blockbin, offset);
            if (busyBlock != null) {
                // A busy block with no chunk id, or with a different one, is a mismatch, and the
                // result reports the stored chunk id (null if absent) and size.
                if (!busyBlock.hasChunkId() ||
                        !busyBlock.getChunkId().equals(chunkId)) {
                    _log.error("verifyBlockAssignment busyblock chunk mismatch for device:{} partition:{} blockbin:{} offset:{} chunkid:{} size:{} found chunkid:{} size:{} state:{}",
                            deviceId, partitionId, blockbin, offset, chunkId, blockSize, busyBlock.getChunkId(),
                            busyBlock.getSize(), busyBlock.getState());
                    assignmentResults.add(constructBlockAssignmentResult(chunkId, partitionId, blockbin, offset,
                            false, busyBlock.hasChunkId() ? busyBlock.getChunkId() : null, busyBlock.getSize()));
                } else {
                    // Sizes must match except for one accepted pair: a stored size of 11184832
                    // with a reported size of 11184000 adds no result, while stored 11184832 with
                    // reported 11184001 is a mismatch.
                    if ((busyBlock.getSize() != blockSize) &&
                        !((busyBlock.getSize() == magicECBlockSizeSSMValue) && (blockSize == magicECBlockSizeFromCM))) {
                        _log.error("verifyBlockAssignment busyblock size mismatch for device:{} partition:{} blockbin:{} offset:{} chunkid:{} size:{} found chunkid:{} size:{} state:{}",
                                deviceId, partitionId, blockbin, offset, chunkId, blockSize, busyBlock.getChunkId(),
                                busyBlock.getSize(), busyBlock.getState());
                        assignmentResults.add(constructBlockAssignmentResult(chunkId, partitionId, blockbin, offset,
                                false, busyBlock.hasChunkId() ? busyBlock.getChunkId() : null, busyBlock.getSize()));
                    }
                    _log.debug("verifyBlockAssignment found match for busyblock device:{} partition:{} blockbin:{} offset:{} chunkid:{} size:{}",
                            deviceId, partitionId, blockbin, offset, chunkId, blockSize);
                }
            } else {
                _log.error("verifyBlockAssignment busyblock not found for device:{} partition:{} blockbin:{} offset:{} chunkid:{} size:{}",
                        deviceId, partitionId, blockbin, offset, chunkId, blockSize);
                // The not-found result uses the assignment's own fields as sent, with no stored
                // chunk id and a size of 0.
                assignmentResults.add(constructBlockAssignmentResult(blockAssignmentInfo.getChunkId(), blockAssignmentInfo.getPartitionId(),
                        blockAssignmentInfo.getFilename(), blockAssignmentInfo.getOffset(), false, null, 0L));
            }
        }
        // The overall status is SUCCESS even when results contain failures; callers must read the
        // per-block results.
        BlockAssignmentConfirmResponse blockAssignmentConfirmResponse = constructBlockAssignmentConfirmResponse(
                BlockOperationStatus.SUCCESS, blockAssignmentConfirmRequest.getSsId(), assignmentResults);
        return constructResponse(CommandType.RESPONSE_BLOCK_ASSIGNMENT_CONFIRM, operation, blockAssignmentConfirmResponse.toByteString());
    }

    /**
     * Updates a device's info only if its record exists; the table's reply is wrapped as
     * RESPONSE_DEVICE_INFO_UPDATE.
     */
    public FileOperationsPayload updateDeviceInfo(SSTable ssTable, FileOperationsPayload operation) throws Exception {
        SsmMiscMessages.UpdateDeviceInfo updateRequest = SsmMiscMessages.UpdateDeviceInfo.parseFrom(operation.getPayload());
        _log.debug("REQUEST_DEVICE_INFO_UPDATE request : {}", updateRequest);

        SSInfoValue ssInfoValue = ssTable.getSSRecord(updateRequest.getDeviceId());
        // As with device-info requests, an unknown device gets RESPONSE_HOSTING_DEVICE_INFO_NULL
        // with an empty payload and nothing is updated.
        if (ssInfoValue == null) {
            return constructResponse(
                    CommandType.RESPONSE_HOSTING_DEVICE_INFO_NULL, operation, ByteString.EMPTY);
        }

        return constructResponse(CommandType.RESPONSE_DEVICE_INFO_UPDATE, operation,
                ssTable.updateDeviceInfo(updateRequest, operation.getRequestId()).toByteString());
    }
    /**
     * Parses the removal request from the payload's bytes and lets the table remove the partition,
     * returning its reply as RESPONSE_SSM_REMOVE_PARTITION.
     */
    public FileOperationsPayload RemovePartition(SSTable ssTable, FileOperationsPayload operation) throws Exception {

        SsmMiscMessages.RemovePartitionRequest removePartitionRequest = SsmMiscMessages.RemovePartitionRequest.parseFrom(operation.getPayload().toByteArray());
        _log.info("REQUEST_REMOVE_PARTITION request : {}", removePartitionRequest.toString());

        SsmMiscMessages.RemovePartitionResponse removePartitionResponse = ssTable.removePartition(removePartitionRequest);
        return constructResponse(CommandType.RESPONSE_SSM_REMOVE_PARTITION, operation, removePartitionResponse.toByteString());
    }
    /**
     * Copies request id, cos, type, key hash and level from the incoming payload so the reply
     * carries the same request identity and directory routing as the request.
     */
    public static FileOperationsPayload constructResponse(CommandType responseCommandType,
                                                   FileOperationsPayload incomingOperation, ByteString payload) {
        return FileOperationsPayloadsHandler.constructFileOperationsPayload(responseCommandType,
                incomingOperation.getRequestId(), incomingOperation.getCos(), incomingOperation.getType(),
                incomingOperation.getKeyHash(), incomingOperation.getLevel(), payload);
    }

    /**
     * Mounts the export under the local base path, reads its file-system statistics and returns
     * the total byte count; privilege elevation is always undone once the Nfs instance exists.
     */
    private long getNFSExportSize(String exportPoint)throws IOException{
        _log.info("Determining the size of nfs file share {}", exportPoint);
        Nfs _nfs = null;
        try {
            int maxRetry = 3;
            // Up to 3 retries are passed to the Nfs3 client; if construction throws, _nfs stays
            // null and the finally block skips disableSudo.
            _nfs = new Nfs3(exportPoint, _nfsMountPointBase, maxRetry);
            // Sudo is enabled with zero ids before the stat call and disabled in the finally
            // block, even when the stat call throws.
            _nfs.enableSudo(0, 0);
            Nfs3FsStat deviceStat = _nfs.getNfsFsStat();
            _log.info("size of nfs file share is {}", deviceStat._tbytes);
            return deviceStat._tbytes;
        }finally {
            // Only a constructed client is cleaned up; the thrown IOException, if any, still
            // propagates to createNFSDevice.
            if(null != _nfs){
                _nfs.disableSudo();
            }
        }
    }

}
