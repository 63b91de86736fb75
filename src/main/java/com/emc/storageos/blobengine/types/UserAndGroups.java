package com.emc.storageos.blobengine.types;

import com.emc.storageos.blobengine.util.Collection;

/**
 * generic class to hold user(principal) name and user groups
 */
public final class UserAndGroups {
    private final String _principal;
    private final Collection.Sequence<String> _groups;

    /**
     * Constructor
     *
     * @param groups user groups
     * @param principal username
     */
    public UserAndGroups(String principal, Collection.Sequence<String> groups) {
        _principal = principal;
        _groups = groups;
    }

    /**
     * Get principal name
     *
     * @return principal
     */
    public String getPrincipal() {
        return _principal;
    }

    /**
     * Get user groups
     *
     * @return groups (Sequence<String>)
     */
    public Collection.Sequence<String> getGroups() {
        return _groups;
    }
}
