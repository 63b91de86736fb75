package com.emc.storageos.data.object.request;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of a listing of a bucket's object versions, with the object and version tokens of the
 * next page (null on the last).
 */
public class KeyPoolListVersionsResponse {
    private String _keypoolId;
    private String _nextObjectToken;
    private String _nextVersionIdToken;
    private final List<KeyPoolListVersionsEntry> _versionList = new ArrayList<>();
    private final List<String> _prefixGroups = new ArrayList<>();

    public String getKeypoolId() {
        return _keypoolId;
    }

    public void setKeypoolId(String keypoolId) {
        _keypoolId = keypoolId;
    }

    public String getNextObjectToken() {
        return _nextObjectToken;
    }

    public void setNextObjectToken(String nextObjectToken) {
        _nextObjectToken = nextObjectToken;
    }

    public String getNextVersionIdToken() {
        return _nextVersionIdToken;
    }

    public void setNextVersionIdToken(String nextVersionIdToken) {
        _nextVersionIdToken = nextVersionIdToken;
    }

    public List<KeyPoolListVersionsEntry> getVersionList() {
        return _versionList;
    }

    public List<String> getPrefixGroups() {
        return _prefixGroups;
    }
}
