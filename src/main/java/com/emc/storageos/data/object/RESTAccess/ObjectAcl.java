/*
 * Wraps the file-operations helper so callers can read and write the ACL of a stored object or one
 * of its versions. Both directions pass the object, its keypool data, a version id and the
 * caller's credential straight to the injected helper. IOException and ObjectControllerException
 * from the helper are both routed to one shared helper, so callers see only ObjectAccessException.
 * The five-argument read is the variant that exposes the skip-file-access-check flag.
 */
package com.emc.storageos.data.object.RESTAccess;

import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerExceptionHelper;
import com.emc.storageos.data.object.impl.ObjectInfo;
import com.emc.storageos.data.object.impl.file.FileOperationsHelper;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;

import java.io.IOException;

import org.perf4j.aop.Profiled;
import org.springframework.beans.factory.annotation.Autowired;

public class ObjectAcl {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(ObjectAcl.class);

    @Autowired
    protected FileOperationsHelper _fileOperations;

    @Profiled(tag = "KeyPoolDataAccess.setObjectAcl", logFailuresSeparately = true)
    public void setObjectAcl(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred, Acl acl)
            throws ObjectAccessException {
        try {
            // The keypool's CoS is passed as its own argument ahead of the object, alongside the
            // full keypool data.
            _fileOperations.setObjectAcl(kpData.CoS, objectInfo, versionId, cred, acl, kpData);
        } catch (IOException ce) {
            // Both checked failure types go to the same conversion call, tagged with the operation
            // name for the log.
            ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("setObjectAcl", ce);
        } catch (ObjectControllerException ex) {
            ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("setObjectAcl", ex);
        }
    }

    public Acl getObjectAcl(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred) throws ObjectAccessException {
        // Convenience overload that always performs the file access check by passing false for the
        // skip flag.
        return getObjectAcl(objectInfo, kpData, versionId, cred, false);
    }

    @Profiled(tag = "KeyPoolDataAccess.getObjectAcl", logFailuresSeparately = true)
    public Acl getObjectAcl(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred, boolean skipFileAccessCheck)
            throws ObjectAccessException {
        try {
            return _fileOperations.getObjectAcl(objectInfo, kpData, versionId, cred, skipFileAccessCheck);
        } catch (IOException ce) {
            ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("getObjectAcl", ce);
        } catch (ObjectControllerException ex) {
            ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("getObjectAcl", ex);
        }
        // Reached only if the exception helper returns instead of throwing, in which case the
        // caller gets null rather than an ACL.
        return null;
    }

}
