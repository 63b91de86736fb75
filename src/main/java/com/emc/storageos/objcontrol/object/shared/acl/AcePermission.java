package com.emc.storageos.objcontrol.object.shared.acl;

/**
 * A right that an ACL entry grants. FULL_CONTROL grants every right.
 */
public enum AcePermission {
    READ("read"),
    WRITE("write"),
    EXECUTE("execute"),
    DELETE("delete"),
    READ_ACL("read_acl"),
    WRITE_ACL("write_acl"),
    PRIVILEGED_WRITE("privileged_write"),
    FULL_CONTROL("full_control");

    private final String _value;

    AcePermission(String value) {
        _value = value;
    }

    String getValue() {
        return _value;
    }

    /**
     * @throws IllegalArgumentException for a value that names no permission
     */
    public static AcePermission fromValue(String value) {
        for (AcePermission permission : values()) {
            if (permission._value.equalsIgnoreCase(value)) {
                return permission;
            }
        }
        throw new IllegalArgumentException("unknown ACE permission: " + value);
    }
}
