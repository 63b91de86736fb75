/*
 * Carries a tenant's object count, size and user metadata size as plain values, with no checks.
 */
package com.emc.storageos.data.object.directoryclient;

public class StorageStats {
    private long _objectCount;
    private long _size;
    private long _umdSize;
    private String _tenantId;

    public void setObjectCount(long objectCount) {
        this._objectCount = objectCount;
    }

    /**
     * The Long argument is unboxed into a primitive field, so passing null throws
     * NullPointerException; the same holds for setUmdSize, and the getters never return null.
     */
    public void setSize(Long size) {
        this._size = size;
    }

    public void setUmdSize(Long umdSize) {
        this._umdSize = umdSize;
    }

    public void setTenantId(String tenantId){
        _tenantId = tenantId;
    }

    public long getObjectCount() {
        return this._objectCount;
    }

    public Long getSize() {
        return this._size;
    }
    
    public Long getUmdSize() {
        return this._umdSize;
    }
    
    public String getTenantId(){
        return _tenantId;
    }
}
