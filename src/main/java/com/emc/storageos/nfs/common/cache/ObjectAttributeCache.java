/*
 * Contract for reading file attributes by oId, by path, or by parent oId and child name, with
 * calls to store the attributes for an oId and to drop that entry.
 */
package com.emc.storageos.nfs.common.cache;

import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.nfs.common.engine.EngineParams;
import com.emc.storageos.nfs.common.engine.FileObjectAttributes;

public interface ObjectAttributeCache {
    public Result<FileObjectAttributes> getAttributes(String oId, EngineParams engineParams);

    public Result<FileObjectAttributes> getAttributesByPath(String path, EngineParams engineParams);

    public Result<FileObjectAttributes> getAttributesByParent(String parentOId, String name, EngineParams engineParams);

    void putAttributes(String oId, FileObjectAttributes attr);

    void invalidateCache(String oId);
}
