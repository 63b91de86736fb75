package com.emc.storageos.objcontrol.object.shared.acl;

/**
 * A named group of users, such as a file-system group.
 */
public class CustomGroup extends Group {

    public CustomGroup(String groupName) {
        super(groupName);
    }

    public String getGroupName() {
        return getName();
    }
}
