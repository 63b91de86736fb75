/*
 * Records where a paged directory listing left off: a continuation token, a cached listing result
 * and an index into that result's entries. The three setters return this, so a Cookie can be built
 * in one chained expression. getList and getListContinuationToken read through the cached result,
 * so list must be called before them or they throw NullPointerException.
 */
package com.emc.storageos.nfs.nfs3.handler.listdir;

import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemAccessCommonStructure;

import java.util.List;

/**
 * class to encapsulate cookie data. Contains the index from where the entries are returned,
 * the cached list directory result, and the continuation token to continue listing.
 */
public class Cookie {
    String continuationToken;
    Result<FileSystemAccessCommonStructure.ListDirectoryResponse> resultList;
    /**
     * Defaults to 0 until index is called.
     */
    int index;

    public Cookie continuationToken(String token) {
        this.continuationToken = token;
        return this;
    }

    public Cookie list(Result<FileSystemAccessCommonStructure.ListDirectoryResponse> list) {
        this.resultList = list;
        return this;
    }

    public Cookie index(int index) {
        this.index = index;
        return this;
    }

    public String getContinuationToken() {
        return continuationToken;
    }

    public Result<FileSystemAccessCommonStructure.ListDirectoryResponse> getResultList() {
        return resultList;
    }

    public List<FileSystemAccessCommonStructure.DirectoryEntry> getList() {
        return resultList.result().directoryEntryList;
    }

    /**
     * Differs from getContinuationToken: this reads the token held inside the cached response, not
     * the one set on the cookie.
     */
    public String getListContinuationToken() {
        return resultList.result().token;
    }

    public int getIndex() {
        return index;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("index:").append(index).append(", resultList:");
        // Checks run left to right, so getList is only called once resultList is known to be
        // non-null; an empty list prints null.
        if (resultList != null && getList() != null && !getList().isEmpty()) {
            sb.append("resultList:").append("(").
                    append(getList().get(0).filename).append(",").
                    append(getList().get(getList().size()-1)).append(")/").
                    append(getList().size());
        } else {
            sb.append("null");
        }
        sb.append(", token:").append(continuationToken);
        return sb.toString();
    }
}
