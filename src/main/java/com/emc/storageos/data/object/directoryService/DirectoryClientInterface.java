/*
 * Declares the key/value calls a directory client offers on the tables of a cos: insert, get,
 * floor get, remove, a full or paged listing, and a batch. Each call takes a request message, such
 * as those DirectoryRecordsHandler builds, along with the cos and a table level. Every call except
 * batchExecKV also takes singleOwner and a zone, which travel beside the request rather than
 * inside it.
 */
package com.emc.storageos.data.object.directoryService;

import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryBatchExecKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryBatchExecKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetFloorKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetFloorKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryGetKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryInsertKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryInsertKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryRemoveKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryRemoveKVResponse;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.DirectoryListResult;
import com.emc.storageos.data.object.impl.PagedDirectoryListResult;

import java.net.URI;

/**
 * Key/value access to the directory tables of a cos.
 */
public interface DirectoryClientInterface {

    DirectoryInsertKVResponse insertKV(DirectoryInsertKVRequest req, URI cos, boolean singleOwner, int level, String zone)
            throws ObjectControllerException;

    /**
     * Takes neither singleOwner nor a zone; the batch request carries its own routing key.
     */
    DirectoryBatchExecKVResponse batchExecKV(DirectoryBatchExecKVRequest req, URI cos, int level) throws ObjectControllerException;

    DirectoryGetKVResponse getKV(DirectoryGetKVRequest req, URI cos, boolean singleOwner, int level, String zone)
            throws ObjectControllerException;

    DirectoryGetFloorKVResponse getFloorKV(DirectoryGetFloorKVRequest req, URI cos, boolean singleOwner, int level, String zone)
            throws ObjectControllerException;

    DirectoryRemoveKVResponse removeKV(DirectoryRemoveKVRequest req, URI cos, boolean singleOwner, int level, String zone)
            throws ObjectControllerException;

    /**
     * Unlike listKV, it declares no ObjectControllerException; the request's max keys and token
     * pick the page.
     */
    PagedDirectoryListResult listPagedKV(DirectoryListKVRequest req, URI cos, boolean singleOwner, int level, String zone);

    /**
     * Its request is the same DirectoryListKVRequest as in the paged form.
     */
    DirectoryListResult listKV(DirectoryListKVRequest req, URI cos, boolean singleOwner, int level, String zone)
            throws ObjectControllerException;
}
