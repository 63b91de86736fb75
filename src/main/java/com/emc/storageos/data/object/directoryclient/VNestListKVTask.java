/*
 * Wraps an already received list response as a ListKVTask: the parent gets nulls, and waitFinish
 * returns the stored response at once, ignoring the wait time.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.directoryService.DirectoryRecords;

public class VNestListKVTask extends ListKVTask {
    DirectoryRecords.DirectoryListKVResponse resp;

    public VNestListKVTask(DirectoryRecords.DirectoryListKVResponse resp) {
        super(null, null, null);
        this.resp = resp;
    }

    @Override
    public DirectoryRecords.DirectoryListKVResponse waitFinish(long waitMillis) {
        return resp;
    }
}
