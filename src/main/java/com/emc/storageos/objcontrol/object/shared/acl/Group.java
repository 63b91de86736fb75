package com.emc.storageos.objcontrol.object.shared.acl;

/**
 * A grantee of an ACL entry that stands for a set of users. ALL_USERS is every user (OTHER is the
 * same group under its file-system name); PUBLIC is the anonymous public. Groups are equal when
 * they are of the same kind and have the same name.
 */
public class Group {
    public static final Group ALL_USERS = new Group("ALL_USERS");
    public static final Group OTHER = ALL_USERS;
    public static final Group PUBLIC = new Group("PUBLIC");

    private final String _name;

    protected Group(String name) {
        _name = name;
    }

    /**
     * @return the predefined group of that name, or null
     */
    static Group valueOf(String name) {
        if (ALL_USERS._name.equals(name)) {
            return ALL_USERS;
        }
        if (PUBLIC._name.equals(name)) {
            return PUBLIC;
        }
        return null;
    }

    String getName() {
        return _name;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && _name.equals(((Group) o)._name);
    }

    @Override
    public int hashCode() {
        return _name.hashCode();
    }

    @Override
    public String toString() {
        return _name;
    }
}
