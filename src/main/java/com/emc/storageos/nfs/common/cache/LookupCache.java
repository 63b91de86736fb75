/*
 * Contract for resolving NFS names and handles: finding a child by parent oId and name, finding an
 * object or its full path by oId, and recording or dropping a parent/name-to-child mapping.
 * Lookups return a Result holding either the value or an error.
 */
package com.emc.storageos.nfs.common.cache;

import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.nfs.common.engine.EngineParams;
import com.emc.storageos.nfs.common.engine.FileObject;

public interface LookupCache {
    public Result<FileObject> getChildInParent(String parentId, String name, EngineParams engineParams);

    public Result<FileObject> getObject(String id, EngineParams engineParams);

    public Result<String> getPath(String objectId, EngineParams engineParams);

    public boolean addHandle(String parentOid, String childName, String childOid,
            EngineParams engineParams);

    boolean removeHandle(String parentOId, String childName, String childOId, Credential crd);

}
