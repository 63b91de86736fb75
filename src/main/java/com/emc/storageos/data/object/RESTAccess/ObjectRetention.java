/*
 * Wraps the file-operations helper to set and read the retention settings of a stored object or
 * one of its versions. Each call passes the keypool CoS, the object, the keypool data, a version
 * id and the caller's credential to the injected helper. IOException and ObjectControllerException
 * are both handed to one shared helper that converts them to ObjectAccessException. Setting logs
 * the requested retention at debug level before calling the helper.
 */
package com.emc.storageos.data.object.RESTAccess;

import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerExceptionHelper;
import com.emc.storageos.data.object.impl.ObjectInfo;
import com.emc.storageos.data.object.impl.file.FileOperationsHelper;
import com.emc.storageos.data.object.retention.RetentionInfo;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;

import java.io.IOException;

import org.perf4j.aop.Profiled;
import org.springframework.beans.factory.annotation.Autowired;

public class ObjectRetention {
    private static final ViprLogger _log = ViprLoggerFactory.getLogger(ObjectRetention.class);

    @Autowired
    protected FileOperationsHelper _fileOperations;

    @Profiled(tag = "KeyPoolDataAccess.setObjectRetention", logFailuresSeparately = true)
    public void setObjectRetention(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred,
            RetentionInfo retentionInfo) throws ObjectAccessException {
        try {
            // The level check avoids building the argument array when debug logging is off.
            if (_log.isDebugEnabled()) {
                _log.debug("Setting object retention {} for object={} by cred={}",
                        new Object[] { retentionInfo, objectInfo, cred });
            }
            // Argument order differs from the ACL setter: here the keypool data follows the object
            // rather than coming last.
            _fileOperations.setObjectRetention(kpData.CoS, objectInfo, kpData, versionId, cred, retentionInfo);
        } catch (IOException ce) {
            ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("setObjectRetention", ce);
        } catch (ObjectControllerException ex) {
            ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("setObjectRetention", ex);
        }
    }

    @Profiled(tag = "KeyPoolDataAccess.getObjectRetention", logFailuresSeparately = true)
    public RetentionInfo getObjectRetention(ObjectInfo objectInfo, KeypoolData kpData, String versionId, Credential cred)
            throws ObjectAccessException {
        // Starts as null so that, if the exception helper returns instead of throwing, the method
        // still returns a value, namely null.
        RetentionInfo retentionSeconds = null;
        try {
            // The helper's RetentionInfo is returned unchanged; nothing here converts or checks
            // it.
            retentionSeconds = _fileOperations.getObjectRetention(kpData.CoS, objectInfo, kpData, versionId, cred);
        } catch (IOException ce) {
            ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("getObjectRetention", ce);
        } catch (ObjectControllerException ex) {
            ObjectControllerExceptionHelper.logExceptionAndThrowObjectAccessException("getObjectRetention", ex);
        }
        return retentionSeconds;
    }
}
