/*
 * Carries the outcome of a delete: the version id, whether the delete produced a delete marker,
 * and the previous size. Nothing changes these values after construction.
 */
package com.emc.storageos.data.object.dataAccess;

/**
 * Internally used to pass delete results around.
 */
public class DeletionResult {
    private final String _versionId;
    private final boolean _isDeleteMarker;
    /**
     * Stays 0 unless the three-argument constructor supplies a previous size.
     */
    private long _prevSize = 0;

    public DeletionResult(String versionId, boolean isDeleteMarker) {
        _versionId = versionId;
        _isDeleteMarker = isDeleteMarker;
    }

    public DeletionResult(String versionId, boolean isDeleteMarker, long prevsize) {
        _versionId = versionId;
        _isDeleteMarker = isDeleteMarker;
        _prevSize = prevsize;
    }

    public String versionId() {
        return _versionId;
    }

    public boolean isDeleteMarker() {
        return _isDeleteMarker;
    }
    
    public long get_prevSize(){
    	return _prevSize;
    }
}
