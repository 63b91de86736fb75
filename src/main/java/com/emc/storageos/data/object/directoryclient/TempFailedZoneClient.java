/*
 * Reads and updates the temporary-failed-zone record kept for a replication group by sending
 * serialized protobuf requests through the inherited sendCommand and turning the response status
 * into a return or an ObjectControllerException. Each operation derives the config id
 * "TempFailedZoneId_<rgId>" with constructFailedZoneId, wraps it in a ConfigIndexKey, builds a
 * DirectoryKey from that, and sends the request bytes with a command type for set, unset,
 * change-status or get. isTempFailedZone and getStatus sit on top of getTempFailedZoneList and
 * scan the returned list in memory. Malformed response bytes are reported as ERROR_INTERNAL.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryclient.resource.ResourceClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.types.ConfigIndexKey;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.geo.TempFailedZoneRecord.TempFailedZone;
import com.emc.storageos.data.protocol.geo.TempFailedZoneRecord.TempFailedZoneList;
import com.emc.storageos.data.protocol.geo.TempFailedZoneRecord.TempOutageStatus;
import com.emc.storageos.data.protocol.geo.TempFailedZoneRecord.ZoneAndTempOutageStatusPair;
import com.emc.storageos.data.protocol.resource.TempFailedZoneMessages.ChangeTempFailedZoneStatusRequest;
import com.emc.storageos.data.protocol.resource.TempFailedZoneMessages.ChangeTempFailedZoneStatusResponse;
import com.emc.storageos.data.protocol.resource.TempFailedZoneMessages.GetTempFailedZoneRecordRequest;
import com.emc.storageos.data.protocol.resource.TempFailedZoneMessages.GetTempFailedZoneRecordResponse;
import com.emc.storageos.data.protocol.resource.TempFailedZoneMessages.SetTempFailedZoneRecordRequest;
import com.emc.storageos.data.protocol.resource.TempFailedZoneMessages.SetTempFailedZoneRecordResponse;
import com.emc.storageos.data.protocol.resource.TempFailedZoneMessages.UnsetTempFailedZoneRecordRequest;
import com.emc.storageos.data.protocol.resource.TempFailedZoneMessages.UnsetTempFailedZoneRecordResponse;
import com.emc.storageos.data.protocol.resource.TempFailedZoneMessagesHandler;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.google.common.base.Preconditions;
import com.google.protobuf.InvalidProtocolBufferException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Construction hands the routing client base, the system virtual array module and the client
 * base's directoryOwnershipRecordMap to ResourceClient, which supplies sendCommand,
 * buildDirectoryKey and generateRequestId.
 */
public class TempFailedZoneClient extends ResourceClient {
    private static final ViprLogger logger = ViprLoggerFactory.getLogger(TempFailedZoneClient.class);
    @Autowired
    private RepGroupClient repGroupClient;

    /**
     * Prefix of every config id this class builds; it contains no underscore, which
     * extractRgIdFromConfigId relies on when it splits at the first underscore.
     */
    public static final String TEMP_FAILED_ZONE_ID = "TempFailedZoneId";

    public TempFailedZoneClient(RoutingClientBase clientBase, SystemVirtualArrayModule sysVAModule) {
        // The third argument is read from the clientBase field, so a null clientBase fails here
        // with a NullPointerException before the superclass runs.
        super(clientBase, sysVAModule, clientBase.directoryOwnershipRecordMap);
    }

    /*
    Change the status of the tempFailedZone from the current status to the new one.
     */
    public void changeTempFailedZoneStatus(String rgId, String tempFailedZoneId,
            TempOutageStatus curStatus, TempOutageStatus newStatus)
            throws ObjectControllerException {
        // The request carries both the expected current status and the requested new status; the
        // reply decides which of the switch branches below runs.
        logger.debug("changeTempFailedZoneStatus rgId {} zoneId {}, curStatus {}, nextStatus {}", rgId,
                tempFailedZoneId, curStatus, newStatus);
        try {
            // Guava throws IllegalArgumentException for a null or empty zone id; it is not an
            // InvalidProtocolBufferException, so it escapes this try unwrapped. rgId is not
            // checked, and a null rgId becomes the literal text "null" in the config id.
            Preconditions.checkArgument(tempFailedZoneId != null && !tempFailedZoneId.isEmpty());
            // The directory key depends only on the rg id, so every zone of one replication group
            // is addressed through the same key and record.
            String configId = constructFailedZoneId(rgId);
            ConfigIndexKey configIndexKey = ConfigIndexKey.createIndexKey(configId);
            DirectoryKey dirKey = buildDirectoryKey(configIndexKey);
            ChangeTempFailedZoneStatusRequest changeTempFailedZoneStatusRequest = TempFailedZoneMessagesHandler
                    .constructChangeTempFailedZoneStatusRequest(rgId, tempFailedZoneId, curStatus, newStatus);

            // A fresh request id is generated for this call and the serialized request is sent;
            // the reply's raw bytes come back in the payload.
            FileOperationsPayload payload = sendCommand(dirKey, generateRequestId(),
                    CommandType.REQUEST_TEMP_FAILED_ZONE_CHANGE_STATUS, changeTempFailedZoneStatusRequest.toByteArray());
            // parseFrom throws InvalidProtocolBufferException on bytes that are not a valid
            // response message, which the catch below converts.
            ChangeTempFailedZoneStatusResponse tempFailedZoneResponse = ChangeTempFailedZoneStatusResponse.parseFrom(payload.getPayload());

            // Only SUCCESS returns normally; an invalid transition maps to ERROR_INVALID_ARGUMENT
            // and every other status maps to ERROR_INTERNAL.
            switch (tempFailedZoneResponse.getStatus()) {
                case SUCCESS:
                    logger.info("successfully change temp failed zone {} from status {} to status {}",
                            tempFailedZoneId, curStatus, newStatus);
                    break;
                case ERROR_INVALID_STATUS_CHANGE_ARG:
                    logger.error("new status is invalid for current temp failed zone. change request: {}", changeTempFailedZoneStatusRequest);
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_ARGUMENT,
                            "hit an exception while changing temp failed zone status", new Object[0]);
                case ERROR_INTERNAL:
                    logger.error("failed to change temp failed zone. change request: {}", changeTempFailedZoneStatusRequest);
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                            "hit an exception while changing temp failed zone status", new Object[0]);
                // Covers any status value not listed above, including ones the response enum may
                // gain.
                default:
                    logger.error("unknown response status. change request: {}", changeTempFailedZoneStatusRequest);
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                            "hit an exception while setting temp failed zone info", new Object[0]);
            }
        } catch (InvalidProtocolBufferException exception) {
            // The parse exception is only logged; the thrown ObjectControllerException is built
            // without it as a cause.
            logger.error("cannot parse change temp failed zone info due to {}", exception);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "hit an exception while parsing response for changing temp failed zone info", new Object[0]);
        }
    }

    /*
    Remove a temp failed zone from the rgClient's list of tempFailedZones.
     */
    public void unsetTempFailedZone(String rgClientId, String tempFailedZoneId) throws ObjectControllerException {
        try {
            // Same null-or-empty guard as the other mutators, thrown as an unchecked
            // IllegalArgumentException outside the parse-error handling.
            Preconditions.checkArgument(tempFailedZoneId != null && !tempFailedZoneId.isEmpty());
            String configId = constructFailedZoneId(rgClientId);
            ConfigIndexKey configIndexKey = ConfigIndexKey.createIndexKey(configId);
            DirectoryKey dirKey = buildDirectoryKey(configIndexKey);
            UnsetTempFailedZoneRecordRequest unsetTempFailedZoneInfoRequest = TempFailedZoneMessagesHandler
                    .constructUnsetTempFailedZoneRecordRequest(rgClientId, tempFailedZoneId);
            // Uses the UNSET command type against the same rg-derived directory key that set and
            // get use, so all three act on one record.
            FileOperationsPayload payload = sendCommand(dirKey, generateRequestId(), CommandType.REQUEST_TEMP_FAILED_ZONE_UNSET,
                    unsetTempFailedZoneInfoRequest.toByteArray());

            // check unset failedZone response status
            UnsetTempFailedZoneRecordResponse unsetTempFailedZoneInfoResponse = UnsetTempFailedZoneRecordResponse.parseFrom(payload.getPayload());
            // Unlike setTempFailedZone, no status other than SUCCESS is tolerated, so the caller
            // gets an exception for any other reply.
            switch (unsetTempFailedZoneInfoResponse.getStatus()) {
                case SUCCESS:
                    logger.info("successfully unset temp failed zone to invalid, request {}", unsetTempFailedZoneInfoRequest);
                    break;
                case ERROR_INTERNAL:
                    logger.error("failed to unset temp failed zone, request {}", unsetTempFailedZoneInfoRequest);
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                            "hit an exception while unsetting temp failed zone info", new Object[0]);
                default:
                    logger.error("unknown response status, request {}", unsetTempFailedZoneInfoRequest);
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                            "hit an exception while unsetting temp failed zone info", new Object[0]);
            }
        } catch (InvalidProtocolBufferException exception) {
            // As in the other methods, the parse exception is logged but not attached to the
            // thrown exception.
            logger.error("cannot parse unset temp failed zone info due to {}", exception);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "hit an exception while parsing response for unsetting temp failed zone info", new Object[0]);
        }
    }

    /*
    Set the temp failed zone for the rgClientId specified.
     */
    public void setTempFailedZone(String rgClientId, String tempFailedZoneId) throws ObjectControllerException {
        try {
            Preconditions.checkArgument(tempFailedZoneId != null && !tempFailedZoneId.isEmpty());
            // The request id is kept in a local rather than generated inline so the same id can be
            // logged with the outcome below.
            String requestId = generateRequestId();
            String configId = constructFailedZoneId(rgClientId);
            ConfigIndexKey configIndexKey = ConfigIndexKey.createIndexKey(configId);
            DirectoryKey dirKey = buildDirectoryKey(configIndexKey);
            SetTempFailedZoneRecordRequest tempFailedZoneRequest = TempFailedZoneMessagesHandler
                    .constructSetTempFailedZoneRecordRequest(rgClientId, tempFailedZoneId);

            FileOperationsPayload payload = sendCommand(dirKey, requestId, CommandType.REQUEST_TEMP_FAILED_ZONE_SET,
                    tempFailedZoneRequest.toByteArray());
            SetTempFailedZoneRecordResponse tempFailedZoneResponse = SetTempFailedZoneRecordResponse.parseFrom(payload.getPayload());

            // Both SUCCESS and ERROR_TEMP_FAILED_ZONE_ALREADY_SET return normally, so setting the
            // same zone twice does not throw; any other status throws with the rg and zone ids
            // formatted into the message.
            switch (tempFailedZoneResponse.getStatus()) {
                case SUCCESS:
                    logger.info("successfully set temp failed zone, rg {}, zone {}", rgClientId, tempFailedZoneId);
                    break;
                case ERROR_TEMP_FAILED_ZONE_ALREADY_SET:
                    // the same zone was set before; treated as success
                    logger.info("the same temp failed zone has been set previously. set request: {}, requestId {}", tempFailedZoneRequest,
                            requestId);
                    break;
                default:
                    logger.error("failed to set temp failed zone. set request: {} requestId {} ", tempFailedZoneRequest, requestId);
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                            "failed to set temp failed zone rg %s, failedZone %s", new Object[]{rgClientId, tempFailedZoneId});
            }
        } catch (InvalidProtocolBufferException exception) {
            logger.error("cannot parse set temp failed zone info due to {}", exception);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "hit an exception while parsing response for setting temp failed zone info", new Object[0]);
        }
    }

    /**
     * Get the tempFailedZoneList, or null if it does not exist. The caller needs to deal
     * with the null and non-null case.
     */
    public TempFailedZoneList getTempFailedZoneList(String rgId) throws ObjectControllerException {
        // Assigned only on the SUCCESS path, which returns it immediately.
        TempFailedZoneList tempFailedZoneList;
        try {
            // No argument check here; a null rgId is turned into the config id
            // "TempFailedZoneId_null" and sent as is.
            String configId = constructFailedZoneId(rgId);
            logger.debug("keyId is {}", configId);
            ConfigIndexKey configIndexKey = ConfigIndexKey.createIndexKey(configId);
            DirectoryKey dirKey = buildDirectoryKey(configIndexKey);
            GetTempFailedZoneRecordRequest tempFailedZoneRequest = TempFailedZoneMessagesHandler
                    .constructGetTempFailedZoneRecordRequest(rgId);

            FileOperationsPayload payload = sendCommand(dirKey, generateRequestId(),
                    CommandType.REQUEST_TEMP_FAILED_ZONE_GET, tempFailedZoneRequest.toByteArray());
            GetTempFailedZoneRecordResponse tempFailedZoneResponse = GetTempFailedZoneRecordResponse.parseFrom(payload.getPayload());

            // Three outcomes: SUCCESS returns the list, ERROR_TEMP_FAILED_ZONE_NOT_EXIST falls
            // through to return null, and anything else throws ERROR_INTERNAL.
            switch (tempFailedZoneResponse.getStatus()) {
                case SUCCESS:
                    tempFailedZoneList = tempFailedZoneResponse.getTempFailedZoneList();
                    logger.debug("successfully get tempFailedZoneInfo {}, {}", rgId, tempFailedZoneList);
                    return tempFailedZoneList;
                case ERROR_TEMP_FAILED_ZONE_NOT_EXIST:
                    logger.debug("the temp failed zone does not exist {}", rgId);
                    // Leaving the switch here is what makes the method return null for a
                    // replication group that has no record yet.
                    break;
                default:
                    logger.error("failed to get tempFailedZoneInfo {}", rgId);
                    throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                            "hit an exception while failed to get tempFailedZoneInfo %s", new Object[]{rgId});
            }
        } catch (InvalidProtocolBufferException exception) {
            logger.error("could not parse temp fail zone info due to ", exception);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "hit an exception while parsing response for temp failed zone info", new Object[0]);
        }
        // Reached only for ERROR_TEMP_FAILED_ZONE_NOT_EXIST; every other path has already returned
        // or thrown.
        return null;
    }

    /**
     * Checks if zone is currently set as a tempFailedZone for the ReplicationGroup.
     */
    public boolean isTempFailedZone(String rgId, String zoneId) {
        // Checked before the try, so a null argument surfaces as IllegalArgumentException instead
        // of being logged and turned into false below.
        Preconditions.checkArgument(rgId != null && zoneId != null);
        try {
            // A null list (no record for the rg) skips the loop and the method returns false.
            TempFailedZoneList tempFailedZoneList = getTempFailedZoneList(rgId);
            if (tempFailedZoneList != null) {
                for (TempFailedZone tempFailedZone : tempFailedZoneList.getTempFailedZonesList()) {
                    // Determine that the zoneId exists as a TempFailedZone already.
                    if (tempFailedZone.getZoneId().equals(zoneId)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the lookup, including an ObjectControllerException for a failed
            // get, is logged and the method returns false, so callers cannot tell a lookup failure
            // from a zone that is not set.
            logger.error("failed to get tempFailedZoneList for {}, ", rgId, e);
        }
        return false;
    }

    /**
     * Two-level lookup: first the entry whose zoneId equals tempFailedZoneId, then within that
     * entry the pair whose zoneId equals zoneId. For example, with entry "z1" holding pairs z2 and
     * z3, getStatus(rg, "z1", "z3") returns the status stored for z3.
     */
    public TempOutageStatus getStatus(String rgId, String tempFailedZoneId, String zoneId) throws ObjectControllerException {
        Preconditions.checkArgument(rgId != null && tempFailedZoneId != null && zoneId != null);

        try {
            TempFailedZoneList tempFailedZoneList = getTempFailedZoneList(rgId);
            if (tempFailedZoneList != null) {
                // Only the first entry matching tempFailedZoneId is examined; once matched, the
                // method either returns a status or throws.
                for (TempFailedZone tempFailedZone : tempFailedZoneList.getTempFailedZonesList()) {
                    if (tempFailedZone.getZoneId().equals(tempFailedZoneId)) {
                        for (ZoneAndTempOutageStatusPair pair : tempFailedZone.getZoneAndStatusPairsList()) {
                            if (pair.getZoneId().equals(zoneId)) {
                                return pair.getTempOutageStatus();
                            }
                        }
                        // The failed zone exists but has no pair for zoneId; this exception is
                        // thrown inside the try and is wrapped again by the catch below.
                        logger.error("remainingZoneId {} not found, rgId {}, failed zone {}, tempFailedZone {}",
                                zoneId, rgId, tempFailedZoneId, tempFailedZone);
                        throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                                "getStatus failed: remainingZoneId %s not found, rgId %s, failed zone %s",
                                new Object[]{zoneId, rgId, tempFailedZoneId});
                    }
                }
                // Reached when the list exists but contains no entry for tempFailedZoneId.
                logger.error("failedZoneId {} not found, rgId {}, tempFailedZoneList {}", tempFailedZoneId, rgId,
                        tempFailedZoneList);
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                        "getStatus failed: failedZoneId %s not found, rgId %s",
                        new Object[]{tempFailedZoneId, rgId});
            } else {
                // A missing record is only logged, not thrown, so control falls through to the
                // final return of null.
                logger.error("TempFailedZoneRecord not found for {}", rgId);
            }
        } catch (Exception e) {
            // Catches the two lookup-miss exceptions above as well as failures from
            // getTempFailedZoneList and rethrows them as ERROR_INTERNAL with the original
            // exception as cause.
            logger.error("getStatus failed, rgId {} failedZoneId {} remainingZoneId {}", rgId, tempFailedZoneId, zoneId, e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e,
                    "getStatus failed: failedZoneId %s, rgId %s", new Object[]{tempFailedZoneId, rgId});
        }
        // Reached only when the replication group has no temp failed zone record, so callers must
        // handle a null status.
        return null;
    }

    /**
     * For example, rgId "rg1" gives "TempFailedZoneId_rg1"; this string is the config id every
     * request in this class is keyed on.
     */
    public static String constructFailedZoneId(String rgId) {
        return TEMP_FAILED_ZONE_ID + "_" + rgId;
    }

    public static String extractRgIdFromConfigId(String failedZoneId) {
        // Returns everything after the first underscore, so "TempFailedZoneId_rg_1" gives back
        // "rg_1". A string with no underscore makes indexOf return -1, so the whole string is
        // returned, and a null argument throws NullPointerException.
        return failedZoneId.substring(failedZoneId.indexOf("_") + 1);
    }
}
