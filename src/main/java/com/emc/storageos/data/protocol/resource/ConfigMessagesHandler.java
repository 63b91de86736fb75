/*
 * Builds the resource configuration request messages as stateless static factories. The two get
 * requests take no arguments and carry no fields. The two set requests each wrap the given
 * UserScopeInfo unchanged.
 */
package com.emc.storageos.data.protocol.resource;

import com.emc.storageos.data.object.config.ResourceConfig.UserScopeInfo;

/**
 * Builds the resource configuration requests.
 */
public final class ConfigMessagesHandler {

    private ConfigMessagesHandler() {
    }

    /**
     * The built message carries no fields.
     */
    public static ConfigMessages.GetEncKeyRequest constructGetEncKeyRequest() {
        return ConfigMessages.GetEncKeyRequest.newBuilder().build();
    }

    public static ConfigMessages.GetUserScopeRequest constructGetUserScopeRequest() {
        return ConfigMessages.GetUserScopeRequest.newBuilder().build();
    }

    public static ConfigMessages.SetUserScopeRequest constructSetUserScopeRequest(UserScopeInfo userScopeInfo) {
        return ConfigMessages.SetUserScopeRequest.newBuilder().setUserScopeInfo(userScopeInfo).build();
    }

    /**
     * Takes the same UserScopeInfo argument as constructSetUserScopeRequest. Only the message type
     * differs between the two.
     */
    public static ConfigMessages.SetHasUserRequest constructSetHasUserRequest(UserScopeInfo userScopeInfo) {
        return ConfigMessages.SetHasUserRequest.newBuilder().setUserScopeInfo(userScopeInfo).build();
    }
}
