/*
 * Adapts a directory list-KV request to DirectoryOperationTask. sendRequest forwards the stored
 * request and directory key to the directory client's sendListKVRequest. checkStatus accepts every
 * response, so only an exception from the send marks a failure. The fields are set once in the
 * constructor and read on the scheduler thread when the task runs.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListKVResponse;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;

public class ListKVTask extends DirectoryOperationTask<DirectoryListKVResponse> {
    private DirectoryListKVRequest _req;
    private DirectoryKey _key;
    private DirectoryClientBase _directoryClient;

    public ListKVTask(DirectoryListKVRequest req, DirectoryClientBase directoryClient, DirectoryKey key) {
        _req =  req;
        _key = key;
        _directoryClient = directoryClient;
    }

    @Override
    public DirectoryListKVResponse sendRequest() throws ObjectControllerException {
        return _directoryClient.sendListKVRequest(_req, _key);
    }

    @Override
    public void checkStatus(DirectoryListKVResponse response) throws ObjectControllerException {
    }
}
