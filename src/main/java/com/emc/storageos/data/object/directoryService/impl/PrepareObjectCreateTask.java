package com.emc.storageos.data.object.directoryService.impl;

import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryclient.DirectoryOperationTask;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;

import java.net.URI;

/**
 * A task to intend to create object table entry in the directory service
 */
public class PrepareObjectCreateTask extends DirectoryOperationTask<DirectoryRecords.ObjectCreateResponse> {
    private final URI cos;
    private final String objectId;
    private final DirectoryRecords.ObjectParams objectParams;
    private final DirectoryRecords.ListEntryParams listEntryParams;
    private final DirectoryClient directoryClient;

    // used to computes the elapsed time from construction time (which is as
    // close to the added to queue time as practical) to the time when the
    // request is sent.
    private final PerformanceCounter.StartTime createTime;
    private static final PerformanceCounter waitScheduleCounter = new PerformanceCounter(
            "PrepareObjectCreateTask.waitSchedule");

    /**
     * Constructs a new object of this class
     *
     * @param objectId
     *            object id
     * @param objectParams
     *            object parameters of the object to create
     * @param listEntryParams
     *            [optional] listentry parameters corresponding to this object.
     */
    public PrepareObjectCreateTask(URI cos, String objectId,
            DirectoryRecords.ObjectParams objectParams, DirectoryRecords.ListEntryParams listEntryParams, DirectoryClient directoryClient) {
        super();
        this.cos = cos;
        this.objectId = objectId;
        this.objectParams = objectParams;
        this.listEntryParams = listEntryParams;
        this.directoryClient = directoryClient;
        // Taken at construction so that waitSchedule measures time spent waiting in the executor
        // queue.
        this.createTime = new PerformanceCounter.StartTime();
    }

    @Override
    public DirectoryRecords.ObjectCreateResponse sendRequest()
            throws ObjectControllerException {
        // Counted before the request is built so only the scheduling wait is recorded.
        waitScheduleCounter.count(this.createTime);
        // listEntryParams may be null when no list entry accompanies the object.
        DirectoryRecords.ObjectCreateRequest request = DirectoryRecordsHandler
                .constructPrepareCreateObjectRequest(objectId, objectParams,
                        listEntryParams);

        DirectoryRecords.ObjectCreateResponse response =  directoryClient.prepareCreateObject( request, cos );
        return response;
    }

    @Override
    public void checkStatus(DirectoryRecords.ObjectCreateResponse response)
            throws ObjectControllerException {
        // objectParams is read to build the message, so it must not be null when the create fails.
        if (response.getStatus() != DirectoryRecords.DirectoryOperationStatus.SUCCESS )
        {
            throw new ObjectControllerException(
            		DirectoryRecordsHandler.convertToControllerError(response.getStatus()),
                    "failed to prepare object create for key {}", new String[]{ objectParams.getObjectName() });
        }

    }

}
