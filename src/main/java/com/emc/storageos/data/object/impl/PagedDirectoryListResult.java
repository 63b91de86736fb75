/*
 * Walks a directory key listing one page at a time, reusing the same client, cos, owner flag,
 * level and zone for every call. After each page, the request is replaced by one that starts from
 * the token that page returned. A page without a token marks the end of the listing.
 */
package com.emc.storageos.data.object.impl;

import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.directoryclient.DirectoryClientBase;
import com.emc.storageos.data.object.exception.ObjectControllerException;

import java.net.URI;

/**
 * A directory listing read page by page: each page is listed from the token the previous page
 * returned.
 */
public class PagedDirectoryListResult {
    private final DirectoryClientBase client;
    private final URI cos;
    private final boolean singleOwner;
    private final int level;
    private final String zone;
    /**
     * Replaced after every page that carries a token; the fields above stay fixed.
     */
    private DirectoryListKVRequest request;
    private boolean done;

    public PagedDirectoryListResult(DirectoryClientBase client, DirectoryListKVRequest request, URI cos, boolean singleOwner,
            int level, String zone) {
        this.client = client;
        this.request = request;
        this.cos = cos;
        this.singleOwner = singleOwner;
        this.level = level;
        this.zone = zone;
    }

    /**
     * The next page, or null after the last one.
     */
    public DirectoryListResult getNextPage() throws ObjectControllerException {
        if (done) {
            return null;
        }
        DirectoryListResult page = client.listKV(request, cos, singleOwner, level, zone);
        // The page without a token is still returned, and only the next call gives null.
        if (page.schemaToken == null) {
            done = true;
        } else {
            // The next request carries over the prefix, the key limit and any delimiter, and
            // starts from the new token.
            request = DirectoryRecordsHandler.constructListKVRequest(request.getSchemaListPrefix(), page.schemaToken,
                    request.getMaxKeys(), request.hasDelimiter() ? request.getDelimiter() : null);
        }
        return page;
    }
}
