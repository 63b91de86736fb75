package com.emc.storageos.data.object.directoryService.impl;

import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryclient.DirectoryOperationTask;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.objcontrol.object.shared.PerformanceCounter;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;

/**
 * A task to insert a list entry
 */
public class CreateListEntryTask extends DirectoryOperationTask<DirectoryRecords.ObjectListEntryCreateResponse> {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(CreateListEntryTask.class);
    private KeypoolData kpData;
    private String parentId;
    private String parentOwnerZone;
    private String keyName;
    private String objectId;
    private String objectOwnerZone;
    private SchemaKeyRecords.ListEntryKey.ListEntryType keyType;
    private boolean ignoreIfExist;
    private Credential credential;
    private DirectoryClient directoryClient;

    // used to computes the elapsed time from construction time (which is as
    // close to the added to queue time as practical) to the time when the
    // request is sent.
    private final PerformanceCounter.StartTime createTime;
    private static final PerformanceCounter waitScheduleCounter = new PerformanceCounter(
            "CreateListEntryTask.waitSchedule");

    /**
     * Creates a new object of this class. This represents a task that needs to
     * be scheduled for execution through an executor. Handles list entry
     * insertion under a key. This constructor is for a key inserted below a
     * keypool
     *
     * @param kpData
     *            keypool data of the keypool under which the list entry will be
     *            inserted
     * @param keyName
     *            name of the key to insert
     * @param objectId
     *            objectId corresponding to the key
     * @param objectOwnerZone
     *            [optional] object/key owner zone
     * @param credential
     *            Credential of the communication
     */
    public CreateListEntryTask(KeypoolData kpData, String keyName, String objectId,
            String objectOwnerZone, Credential credential, DirectoryClient dtClient) {
        // A keypool-level entry: the keypool id serves as parent id, there is no parent owner
        // zone, the type is KEYPOOL, and an existing entry is tolerated.
        this(kpData, kpData.KeypoolId, null, keyName, objectId,
                objectOwnerZone, SchemaKeyRecords.ListEntryKey.ListEntryType.KEYPOOL, true, credential, dtClient);
    }

    /**
     * Creates a new object of this class. This represents a task that needs to
     * be scheduled for execution through an executor. Handles list entry
     * insertion under a key. This constructor is for a key inserted below a
     * parent key
     *
     * @param kpData
     *            keypool data of the keypool under which the list entry will be
     *            inserted
     * @param parentId
     *            id of the parent key under which this key will be stored
     * @param parentOwnerZone
     *            [optional] parent key owner zone
     * @param keyName
     *            name of the key to insert
     * @param objectId
     *            objectId corresponding to the key
     * @param objectOwnerZone
     *            [optional] object/key owner zone
     * @param credential
     *            Credential of the communication
     */
    public CreateListEntryTask(KeypoolData kpData, String parentId, String parentOwnerZone,
            String keyName, String objectId, String objectOwnerZone,
            SchemaKeyRecords.ListEntryKey.ListEntryType keyType, boolean ignoreIfExist, Credential credential,
            DirectoryClient directoryClient) {
        super();
        this.kpData = kpData;
        this.parentId = parentId;
        this.parentOwnerZone = parentOwnerZone;
        this.keyName = keyName;
        this.objectId = objectId;
        this.objectOwnerZone = objectOwnerZone;
        this.keyType = keyType;
        this.ignoreIfExist = ignoreIfExist;
        this.credential = credential;
        this.directoryClient = directoryClient;
        // Taken at construction so that waitSchedule measures time spent waiting in the executor
        // queue.
        this.createTime = new PerformanceCounter.StartTime();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.emc.storageos.data.object.directoryclient.DirectoryOperationTask#
     * sendRequest()
     */
    @Override
    public DirectoryRecords.ObjectListEntryCreateResponse sendRequest()
            throws ObjectControllerException {
        // Counted before the request is built so only the scheduling wait is recorded, not the
        // request time.
        waitScheduleCounter.count(this.createTime);

        // The keypool owner zone comes from the parent owner zone; it is null for entries created
        // through the keypool constructor.
        String keypoolOwnerZone = (parentOwnerZone != null ? parentOwnerZone : null);
        DirectoryRecords.ObjectListEntryCreateRequest req = DirectoryRecordsHandler
                .constructObjectListEntryCreateRequest(kpData.KeypoolFullName, parentId, keyName,
                        objectId, objectOwnerZone, keypoolOwnerZone, keyType.toString(),
                        ignoreIfExist, credential);

        return directoryClient.insertObjectListEntry(req, kpData.CoS, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.emc.storageos.data.object.directoryclient.DirectoryOperationTask#
     * checkStatus()
     */
    @Override
    public void checkStatus(DirectoryRecords.ObjectListEntryCreateResponse response)
            throws ObjectControllerException {
        // Any status other than SUCCESS becomes a controller error, with the key name as the
        // message argument.
        if (response.getStatus() != DirectoryRecords.DirectoryOperationStatus.SUCCESS)
        {
        	throw new ObjectControllerException(DirectoryRecordsHandler.convertToControllerError(response.getStatus()),
                "failed to insert list entry for key {}", new String[]{ keyName });
        }

    }

}
