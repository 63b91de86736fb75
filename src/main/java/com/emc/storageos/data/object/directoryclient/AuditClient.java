/*
 * Client-side calls for audit records: creating and fetching single audits, and listing them
 * across every event directory. Create and get route by a directory key derived from the audit id
 * alone, send one protobuf request through the inherited sendCommand, and parse the reply. Listing
 * schedules one list task per event directory of the system virtual array. It merges the replies
 * through a result handler that keeps the smallest continuation token, then sorts the audits,
 * skips up to the caller's token and trims to the limit. Protobuf parse failures surface as
 * internal ObjectControllerException errors.
 */
package com.emc.storageos.data.object.directoryclient;

import static com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType.REQUEST_AUDIT_CREATE;
import static com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType.REQUEST_AUDIT_GET;
import static com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.CommandType.REQUEST_AUDIT_LIST;
import static com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType.EVENT_DIRECTORY;

import com.emc.storageos.data.object.audit.Audit.AuditInfo;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads.FileOperationsPayload;
import com.emc.storageos.data.object.directoryclient.resource.ResourceClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecord;
import com.emc.storageos.data.object.ownership.impl.DirectoryOwnershipRecordMap;
import com.emc.storageos.data.object.types.AuditIndexKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.TypeCoder;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ParamValidationUtils;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.resource.AuditMessages.CreateRequest;
import com.emc.storageos.data.protocol.resource.AuditMessages.CreateResponse;
import com.emc.storageos.data.protocol.resource.AuditMessages.GetRequest;
import com.emc.storageos.data.protocol.resource.AuditMessages.GetResponse;
import com.emc.storageos.data.protocol.resource.AuditMessages.ListRequest;
import com.emc.storageos.data.protocol.resource.AuditMessages.ListResponse;
import com.emc.storageos.data.protocol.resource.AuditMessagesHandler;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * AuditClient provides the interface to talk to the Controller to provide audit
 * functionalities.
 *
 */
public class AuditClient extends ResourceClient {

    private static final ViprLogger logger = ViprLoggerFactory.getLogger(AuditClient.class);
    private static final int LIST_MAX_ENTRIES = 1000;

    public AuditClient(RoutingClientBase routingClient, SystemVirtualArrayModule sysVAModule, DirectoryOwnershipRecordMap dtCache) {
        super(routingClient, sysVAModule, dtCache);
    }

    /**
     * Returns a new AuditInfo whose timestamp is the creation time reported by the controller; the
     * argument is not modified, since protobuf builders produce new messages. Any IOException,
     * including a reply that fails to parse, becomes ERROR_INTERNAL.
     */
    public AuditInfo createAudit(AuditInfo auditInfo) throws ObjectControllerException {
        AuditInfo ret = null;
        try {
        	
            DirectoryKey directoryKey = buildDirectoryKey(auditInfo.getAuditId());
            CreateRequest creatAuditRequest = AuditMessagesHandler.constructCreateRequest(auditInfo);
            FileOperationsPayload response = sendCommand(directoryKey, 
                    generateRequestId(), REQUEST_AUDIT_CREATE, creatAuditRequest.toByteArray());
            CreateResponse createResponse = CreateResponse.parseFrom(response.getPayload());
            ret = auditInfo.toBuilder().setTimestamp(createResponse.getCtime()).build();
        } catch (IOException ioException) {
           logger.error("could not convert audit {} to UMD due exception ", auditInfo.getAuditId(), ioException);
           throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, 
        		   "Hit an exception while converting audit %s to UMD", auditInfo.getAuditId());
        }
        return ret;
    }
    
    /**
     * Returns null rather than failing when the controller reports ERROR_AUDIT_NOT_FOUND, and
     * rethrows every other controller error. A null or empty id fails validation with
     * ObjectAccessException, which is wrapped as ERROR_INTERNAL.
     */
    public AuditInfo getAudit(String auditId) throws ObjectControllerException {
    	AuditInfo ret = null;
    	
        try {
            validateAudit(auditId);
            DirectoryKey directoryKey = buildDirectoryKey(auditId);
            GetRequest getRequest = AuditMessagesHandler.constructGetRequest(auditId);
            FileOperationsPayload response = sendCommand(directoryKey, 
                    generateRequestId(), REQUEST_AUDIT_GET, getRequest.toByteArray());
            GetResponse getResponse = GetResponse.parseFrom(response.getPayload());
            ret = getResponse.getAuditInfo();
        } catch (IOException ioException) {
            logger.error("could not convert get audit response due to", ioException);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, "Hit an exception while converting get audit response");
        } catch (ObjectControllerException e) {
        	if (ObjectControllerException.Error.ERROR_AUDIT_NOT_FOUND != e.getError()) {
        	   throw e;
        	}
        } catch (ObjectAccessException oae) {
             throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, oae);
        }
 
        return ret;
    }
    
    /**
     * Collects the replies of all directory list tasks. Audits from each reply are appended
     * unsorted. The continuation token kept is the lowest in index-key order, so paging resumes
     * from the directory that is furthest behind. nextToken stays null when no reply carried a
     * token.
     */
    static private class ListAuditTaskResultHandler implements TaskResultHandler<ListResponse> {
            SchemaKey nextToken;
            final List<AuditInfo> listOfAudits = new ArrayList<AuditInfo>();

            @Override
            public void handleResult(ListResponse result) throws ObjectControllerException {
                logger.debug("got {} events", result.getAuditInfoList().size());
                if (result.hasSchemaToken()) {
                    logger.debug("got token {}", result.getSchemaToken());
                    // The first token seen is taken as is; a later one replaces it only when it
                    // sorts lower.
                    if (nextToken == null || TypeCoder.createIndexKey(result.getSchemaToken()).compareTo(TypeCoder.createIndexKey(nextToken)) < 0) {
                        nextToken = result.getSchemaToken();
                    }
                }
                listOfAudits.addAll(result.getAuditInfoList());
            }

            public Pair<SchemaKeyRecords.SchemaKey, List<AuditInfo>> getResult() {
                return new Pair<SchemaKey, List<AuditInfo>>(nextToken, listOfAudits);
            }
        }
    
    /**
     * Fans one list request out to every event directory and merges the results into a single
     * page, ordered by timestamp and then by audit id. The returned token is the key of the first
     * audit past the limit, or the smallest token any directory returned when the merged list fits
     * within the limit.
     */
    public Pair<SchemaKeyRecords.SchemaKey, List<AuditInfo>> listAudits(
            SchemaKeyRecords.SchemaKey prefix, SchemaKeyRecords.SchemaKey schemaToken, int limit, long endtime, String namespace)
            throws ObjectControllerException {
        // One request object is built and shared by all tasks, so each directory applies the full
        // limit on its own, and the merged list can exceed the limit before trimming.
        final ListRequest listRequest = AuditMessagesHandler.constructListRequest(prefix, schemaToken, limit, endtime, namespace);
        Map<URI, DirectoryOwnershipRecord> resourceDirectories = routingClient.directoryOwnershipRecordMap.getAllDirectoriesOfTypeByCos(getSysVirtualArray(), EVENT_DIRECTORY);
        List<DirectoryOperationTask<ListResponse>> listOfTasks = new ArrayList<DirectoryOperationTask<ListResponse>>(resourceDirectories.size());
        for (final Entry<URI, DirectoryOwnershipRecord> directoryTable : resourceDirectories.entrySet()) {
            DirectoryOwnershipRecord ownershipRecord = directoryTable.getValue();
            // Each task targets the directory described by its ownership record, not a key derived
            // from an audit id.
            final DirectoryKey directoryKey = routingClient.directoryKeyHandler.buildDirectoryKey(ownershipRecord.getCoS(), ownershipRecord.getType(),
                    ownershipRecord.getRemainder(), ownershipRecord.getLevel());
            DirectoryOperationTask<ListResponse> listTask = new DirectoryOperationTask<ListResponse>() {

                @Override
                public ListResponse sendRequest() throws ObjectControllerException {
                    return sendListRequest(directoryKey, listRequest);
                }

                @Override
                public void checkStatus(ListResponse response) throws ObjectControllerException {
                    // nothing to check
                }
            };
            listOfTasks.add(listTask);
            // Each task is started as soon as it is built, and none is awaited until all are
            // scheduled, so the directories can be queried in parallel.
            listTask.schedule(routingClient.getTaskScheduler());

        }
        ListAuditTaskResultHandler resultHandler = new ListAuditTaskResultHandler();
        // Blocks until the tasks finish and passes each ListResponse to the handler.
        waitAndHandleTask(listOfTasks, resultHandler);
        List<AuditInfo> listOfAudits = resultHandler.getResult().getRight();
        SchemaKey nextToken = resultHandler.getResult().getLeft();
        try {
            if (listOfAudits.size() > 0) {
                // Orders audits by ascending timestamp and breaks ties by audit id, so audits with
                // equal times from different directories always come out in the same order.
                Comparator<AuditInfo> comp =
                        new Comparator<AuditInfo>() {
        
                             public int compare(AuditInfo o1, AuditInfo o2) {
                                 if (o1.getTimestamp() > o2.getTimestamp()) {
                                     return 1;
                                 } else if (o1.getTimestamp() == o2.getTimestamp()) {
                                     return o1.getAuditId().compareTo(o2.getAuditId());
                                 } else {
                                     return -1;
                                 }
                             }
                        };
                        
                Collections.sort(listOfAudits, comp);  
                // When resuming, drops the entries before the one whose user key matches the token
                // and keeps the matching entry as the first of the page. If no entry matches, i
                // reaches the list size and the page becomes empty.
                if (schemaToken != null) {
                    int i = 0;
                    for (AuditInfo auditInfo : listOfAudits) {
                        AuditIndexKey audit = AuditIndexKey.createIndexKey(auditInfo.getAuditId(), auditInfo.getTimestamp());
                        if (audit.userKeyCompare(schemaToken) == 0) {
                            logger.debug("Found audit {}, index {}", auditInfo.getAuditId(), i);
                            break;
                        } else {
                            i++;
                        }
                    }
                    if (i > 0) {
                        listOfAudits = listOfAudits.subList(i, listOfAudits.size());
                    }
                } 
                // Example: 7 merged audits with limit 5 give a page of indexes 0 to 4 and a token
                // built from the audit at index 5, which the next call then finds and keeps as its
                // first entry.
                if (listOfAudits.size() > limit) {
                    nextToken = AuditIndexKey.createIndexKey(listOfAudits.get(limit).getAuditId(), listOfAudits.get(limit).getTimestamp()).getSchemaKey();
                    listOfAudits = listOfAudits.subList(0, limit);
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // A failure while building an index key from an audit is reported as ERROR_INTERNAL.
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, e);
        }
        return new Pair<SchemaKey, List<AuditInfo>>(nextToken, listOfAudits);
    }
    /*
     * this is a special case; the audit should be distributed by auditId only. 
     */
    public DirectoryKey buildDirectoryKey(String auditId) throws ObjectControllerException {        
        // A timestamp of 0 makes the key depend on the id only, so createAudit and getAudit reach
        // the same directory for an id whatever the audit's real time.
        return buildDirectoryKey(AuditIndexKey.createIndexKey(auditId, 0l));
    }

    private void validateAudit(String auditId) throws ObjectAccessException {
        ParamValidationUtils.notEmpty(auditId, "audit name cannot be null", "audit");
    }

    /**
     * Runs inside each list task; a reply that is not a valid ListResponse becomes ERROR_INTERNAL
     * and fails that task.
     */
    private ListResponse sendListRequest(DirectoryKey directoryKey, ListRequest listRequest) throws ObjectControllerException {
        FileOperationsPayload response = sendCommand(directoryKey, 
                generateRequestId(), REQUEST_AUDIT_LIST, listRequest.toByteArray());
        try {
            return ListResponse.parseFrom(response.getPayload());
        } catch (InvalidProtocolBufferException e) {
            logger.error("failed to parse audit list response ", e);
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, "could not parse audit list response");
        }
    }
}
