/*
 * Keeps the system-wide user scope and a has-user flag in a remote config record, reached by
 * sending commands to the directory key built from one fixed config id. setUserUniqueScope and
 * getUserUniqueScope validate input and map errors, then delegate to the private setScope and
 * getScope round trips, while setHasUser writes the flag through setHasUserToServer. The two cache
 * fields are shared by these paths. Once a scope is cached, getScope answers locally and setScope
 * refuses to send anything. setHasUser(false) empties both caches, so the next read goes back to
 * the server.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.config.ResourceConfig;
import com.emc.storageos.data.object.config.ResourceConfigHandler;
import com.emc.storageos.data.object.controller.impl.file.FileOperationsPayloads;
import com.emc.storageos.data.object.directoryclient.resource.ResourceClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey;
import com.emc.storageos.data.object.types.ConfigIndexKey;
import com.emc.storageos.data.object.user.UserScopeType;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.data.protocol.resource.ConfigMessages;
import com.emc.storageos.data.protocol.resource.ConfigMessagesHandler;
import com.emc.storageos.data.system.SystemVirtualArrayModule;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;
import com.google.common.base.Preconditions;

import java.io.IOException;

public class UserScopeConfig extends ResourceClient {
    /**
     * Used as the config index key for every get and set request in this class, so scope writes
     * and has-user writes all target the same directory key.
     */
    public static final String USER_SCOPE_CONFIG_ID = "UserScopeConfig";
    private static final ViprLogger logger = ViprLoggerFactory.getLogger(UserScopeConfig.class);
    /**
     * The two cache fields are cleared together; setHasUser may set cacheHasUser alone. A non-null
     * cacheUserScope means the scope is locked because users exist.
     */
    private UserScopeType cacheUserScope = null;
    private Boolean cacheHasUser = null;

    public UserScopeConfig(RoutingClientBase routingClient, SystemVirtualArrayModule sysVAModule) {
        // The directory ownership map is taken from the routing client itself instead of being
        // passed in as a constructor argument.
        super(routingClient, sysVAModule, routingClient.directoryOwnershipRecordMap);
    }

    private void setScope(UserScopeType userScopeType) throws ObjectControllerException {
        // Fails fast with no server round trip when a scope is already cached, which happens once
        // getScope has seen users or the HASUSER branch below has run.
        if (cacheUserScope != null) {
            logger.warn("There are some user in the system already, cannot change user scope");
            throw new ObjectControllerException(
                    ObjectControllerException.Error.ERROR_INTERNAL,
                    "There are some user in the system already, cannot change user scope");
        }
        try {
            ConfigIndexKey key = ConfigIndexKey.createIndexKey(USER_SCOPE_CONFIG_ID);
            DirectoryKey directoryKey = buildDirectoryKey(key);

            // The has-user field is left null so this request carries only the scope;
            // setHasUserToServer does the reverse.
            ResourceConfig.UserScopeInfo userScopeInfo = ResourceConfigHandler.constructUserScopeInfo(userScopeType.toString(), null);
            ConfigMessages.SetUserScopeRequest setRequest = ConfigMessagesHandler.constructSetUserScopeRequest(userScopeInfo);

            FileOperationsPayloads.FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    FileOperationsPayloads.CommandType.REQUEST_CONFIG_USER_SCOPE_SET,
                    setRequest.toByteArray());
            ConfigMessages.SetUserScopeResponse setResponse = ConfigMessages.SetUserScopeResponse.parseFrom(response.getPayload());

            // Only HASUSER and NOUSERSCOPE raise; SUCCESS and any status not listed here return
            // normally.
            switch(setResponse.getStatus()) {
                case SUCCESS:
                    logger.info("successfully change userScope to {}", userScopeType.toString());
                    break;
                case HASUSER:
                    // getScope has to ask the server here because the guard at the top proved the
                    // cache empty. Both fields are then copied from its answer, so once a scope is
                    // stored, any later setScope call fails at that guard before the exception
                    // below is even reached.
                    Pair<UserScopeType, Boolean> ret = getScope();
                    cacheHasUser = ret.getRight();
                    cacheUserScope = ret.getLeft();
                    logger.warn("There are some user in the system already, cannot change user scope");
                    throw new ObjectControllerException(
                            ObjectControllerException.Error.ERROR_INTERNAL,
                            "Hit an exception while setting user scope info");
                case NOUSERSCOPE:
                    logger.error("aborted: no valid user scope info in the system");
                    throw new ObjectControllerException(
                            ObjectControllerException.Error.ERROR_INTERNAL,
                            "Hit an exception while setting user scope info");
                default:
                    break;
            }
        } catch (IOException ioException) {
            logger.error("could not parse set user scope info due to ", ioException);
            throw new ObjectControllerException(
                    ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while parsing response for setting user scope info");
        }
    }

    private Pair<UserScopeType, Boolean> getScope() throws ObjectControllerException {
        // A cached scope is returned together with the cached flag and no request is sent.
        if (cacheUserScope != null) {
            return new Pair(cacheUserScope, cacheHasUser);
        }
        try {
            ConfigIndexKey key = ConfigIndexKey.createIndexKey(USER_SCOPE_CONFIG_ID);
            DirectoryKey directoryKey = buildDirectoryKey(key);

            ConfigMessages.GetUserScopeRequest getRequest = ConfigMessagesHandler.constructGetUserScopeRequest();

            FileOperationsPayloads.FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    FileOperationsPayloads.CommandType.REQUEST_CONFIG_USER_SCOPE_GET,
                    getRequest.toByteArray());
            ConfigMessages.GetUserScopeResponse getResponse = ConfigMessages.GetUserScopeResponse.parseFrom(response.getPayload());

            ResourceConfig.UserScopeInfo userScopeInfo = getResponse.getUserScopeInfo();
            String scope = userScopeInfo.getScope();
            UserScopeType userScopeType = UserScopeType.getTypeFromString(scope);
            // Only the has-users answer is cached, because setScope refuses changes once users
            // exist, so the cached scope stays valid until setHasUser(false) clears it. A no-users
            // answer is not cached, and the next call asks the server again.
            if (userScopeInfo.getHasUser()) {
                cacheUserScope = userScopeType;
                cacheHasUser = userScopeInfo.getHasUser();
            }
            logger.info("successfully get userScope {}, hasUser {}",
                    userScopeType.toString(), userScopeInfo.getHasUser());
            return new Pair(userScopeType, userScopeInfo.getHasUser());
        } catch (IOException ioException) {
            logger.error("could not parse get user scope info due to ", ioException);
            throw new ObjectControllerException(
                    ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while parsing response for user scope info");
        }
    }

    /**
     * The cache's nullness is the local view of hasUser: null means no user. The server is only
     * contacted on a change. setHasUser(true) records hasUser in the cache, so a later
     * setHasUser(false) clears it on the server.
     */
    public void setHasUser(boolean hasUser) throws ObjectControllerException {
        if (cacheHasUser == null) {
            if (hasUser == false) {
                logger.info("successfully set hasUser to {}", hasUser);
                return;
            }
            // The server is written before the cache, so if setHasUserToServer throws, the cache
            // keeps its old value and a retry sends the request again.
            setHasUserToServer(true);
            cacheHasUser = true;
        } else {
            if (hasUser == true) {
                logger.info("successfully set hasUser to {}", hasUser);
                return;
            }
            setHasUserToServer(false);
            // Both caches are dropped so that getScope re-reads the server and setScope is allowed
            // again.
            cacheHasUser = null;
            cacheUserScope = null;
        }
    }

    private void setHasUserToServer(boolean hasUser) throws ObjectControllerException {
        try {
            ConfigIndexKey key = ConfigIndexKey.createIndexKey(USER_SCOPE_CONFIG_ID);
            DirectoryKey directoryKey = buildDirectoryKey(key);

            // Scope is left null so only the has-user flag is sent.
            ResourceConfig.UserScopeInfo userScopeInfo = ResourceConfigHandler.constructUserScopeInfo(null, hasUser);
            ConfigMessages.SetHasUserRequest setRequest = ConfigMessagesHandler.constructSetHasUserRequest(userScopeInfo);

            FileOperationsPayloads.FileOperationsPayload response = sendCommand(directoryKey, generateRequestId(),
                    FileOperationsPayloads.CommandType.REQUEST_CONFIG_HAS_USER_SET,
                    setRequest.toByteArray());
            ConfigMessages.SetHasUserResponse setResponse = ConfigMessages.SetHasUserResponse.parseFrom(response.getPayload());

            // Only FAIL raises; SUCCESS and any other status return normally, after which
            // setHasUser updates its cache.
            switch(setResponse.getStatus()) {
                case SUCCESS:
                    logger.info("successfully set hasUser to {}", hasUser);
                    break;
                case FAIL:
                    logger.error("failed to set hasUser in the system");
                    throw new ObjectControllerException(
                            ObjectControllerException.Error.ERROR_INTERNAL,
                            "Hit an exception while setting hasUser");
                default:
                    break;
            }
        } catch (IOException ioException) {
            logger.error("could not parse set user scope info due to ", ioException);
            throw new ObjectControllerException(
                    ObjectControllerException.Error.ERROR_INTERNAL,
                    "Hit an exception while parsing response for setting hasUser");
        }
    }

    public void setUserUniqueScope(String scope) throws ObjectAccessException {
        // A null scope throws Guava's NullPointerException with the message "User Scope", not the
        // API exception used below.
        Preconditions.checkNotNull(scope, "User Scope");

        // A null result from getTypeFromString marks an unrecognized scope string and sends
        // control to the else branch.
        if (UserScopeType.getTypeFromString(scope) != null) {
            final UserScopeType userScopeType = UserScopeType.getTypeFromString(scope);
            try {
                this.setScope(userScopeType);
            } catch (ObjectControllerException oce) {
                logger.error("failed to set scope", oce);
                throw ObjectAccessException.createExceptionForAPI(
                        ObjectAccessException.Error.ERROR_INTERNAL,
                        String.format("Hit an exception while setting User scope configutstion = %s", scope));
            }
        } else {
            logger.error("Invalid scope sent for setting System Config for UserScope {} ", scope);
            throw ObjectAccessException.createExceptionForAPI(
                    ObjectAccessException.Error.ERROR_INTERNAL,
                    String.format("Hit an exception while setting User scope configutstion = %s", scope));
        }
    }

    public String getUserUniqueScope() throws ObjectControllerException
    {

        // Goes through the same cache as setScope, so once users exist this returns the locked
        // scope without contacting the server.
        Pair<UserScopeType, Boolean> ret = getScope();
        logger.debug("ret {}", ret);

        return ret.getLeft().toString();

    }
}
