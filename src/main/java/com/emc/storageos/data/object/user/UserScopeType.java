package com.emc.storageos.data.object.user;

/**
 * Where a user name must be unique: in the whole system or within its namespace.
 */
public enum UserScopeType {
    GLOBAL,
    NAMESPACE;

    /**
     * Case-insensitive; null for null or an unknown name.
     */
    public static UserScopeType getTypeFromString(String scope) {
        if (scope == null) {
            return null;
        }
        for (UserScopeType type : values()) {
            if (type.name().equalsIgnoreCase(scope.trim())) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name();
    }
}
