package com.emc.storageos.data.object.config;

/**
 * Builds the resource configuration records.
 */
public final class ResourceConfigHandler {

    private ResourceConfigHandler() {
    }

    /**
     * A null argument leaves its field unset, so the stored value of that field is kept.
     */
    public static ResourceConfig.UserScopeInfo constructUserScopeInfo(String scope, Boolean hasUser) {
        ResourceConfig.UserScopeInfo.Builder builder = ResourceConfig.UserScopeInfo.newBuilder();
        if (scope != null) {
            builder.setScope(scope);
        }
        if (hasUser != null) {
            builder.setHasUser(hasUser);
        }
        return builder.build();
    }
}
