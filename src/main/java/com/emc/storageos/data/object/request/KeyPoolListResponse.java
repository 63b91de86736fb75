package com.emc.storageos.data.object.request;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of a bucket listing: the objects, the common prefixes of the delimited groups, and the
 * token of the next page (null on the last).
 */
public class KeyPoolListResponse {
    private String _keypoolId;
    private String _nextToken;
    private final List<KeyPoolListEntry> _objectList = new ArrayList<>();
    private final List<String> _prefixGroups = new ArrayList<>();

    public String getKeypoolId() {
        return _keypoolId;
    }

    public void setKeypoolId(String keypoolId) {
        _keypoolId = keypoolId;
    }

    public String getNextToken() {
        return _nextToken;
    }

    public void setNextToken(String nextToken) {
        _nextToken = nextToken;
    }

    public List<KeyPoolListEntry> getObjectList() {
        return _objectList;
    }

    public List<String> getPrefixGroups() {
        return _prefixGroups;
    }
}
