package com.emc.storageos.data.object.utils;

import com.emc.storageos.objcontrol.object.shared.acl.CustomGroup;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Who a request runs as: the user id and the names of the user's groups. A trusted credential
 * (the file service's own super user) passes the object ACL checks.
 *
 * When the bucket changed owner, the object layer records the new and the previous owners here,
 * so that the ACL check can tell a previous owner from the current one.
 */
public class Credential {
    private final String _uid;
    private final Set<String> _groups;
    private final Boolean _trusted;
    private String _mappedUid;
    private boolean _bucketOwnerChanged;
    private String _bucketNewOwner;
    private Collection<String> _bucketPreviousOwners = Collections.emptySet();

    public Credential(String uid, Set<String> groups) {
        this(uid, groups, false);
    }

    public Credential(String uid, Set<String> groups, boolean trusted) {
        _uid = uid;
        _groups = groups != null ? groups : Collections.<String>emptySet();
        _trusted = trusted;
    }

    public String getUid() {
        return _uid;
    }

    /**
     * Another id the same user is known by, or null.
     */
    public String getMappedUid() {
        return _mappedUid;
    }

    public Set<String> getGroups() {
        return _groups;
    }

    public Set<CustomGroup> getCustomGroups() {
        Set<CustomGroup> customGroups = new LinkedHashSet<>();
        for (String group : _groups) {
            if (group != null && !group.isEmpty()) {
                customGroups.add(new CustomGroup(group));
            }
        }
        return customGroups;
    }

    public Boolean getHdfsTrustedStatus() {
        return _trusted;
    }

    public void setBucketOwnerChanged(String newOwner, Collection<String> previousOwners) {
        _bucketOwnerChanged = true;
        _bucketNewOwner = newOwner;
        _bucketPreviousOwners = previousOwners != null ? previousOwners : Collections.<String>emptySet();
    }

    public boolean hasBucketOwnerChanged() {
        return _bucketOwnerChanged;
    }

    public String getBucketNewOwner() {
        return _bucketNewOwner;
    }

    public Collection<String> getBucketPreviousOwners() {
        return _bucketPreviousOwners;
    }

    @Override
    public String toString() {
        return "Credential[uid=" + _uid + ", groups=" + _groups + (_trusted ? ", trusted" : "") + "]";
    }
}
