package com.emc.storageos.objcontrol.object.shared.acl;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The access control list of a bucket, object, file or directory.
 *
 * It has an owner and a primary group (both optional), entries that grant permissions to users,
 * to custom groups and to the predefined groups, and the sticky and set-group-id flags of the file
 * system. The owner's and the primary group's permissions are their entries in the user and the
 * custom-group maps. The maps are live: changing them changes the ACL.
 *
 * marshal() gives the text kept in the "acl2" system metadata, and unmarshal() reads it back:
 * <pre>
 *   owner=alice;pgroup=staff;flags=st;u:alice=read,write,read_acl;c:staff=read;g:ALL_USERS=read
 * </pre>
 * Fields are separated by ';'. "owner" and "pgroup" are present only when set; "flags" holds 's'
 * for sticky and 'g' for set-group-id; "u:", "c:" and "g:" are the user, custom-group and group
 * entries, each with its permissions separated by ','. Names are URL-encoded (UTF-8).
 */
public class Acl {
    private static final String ANONYMOUS_USER = "anonymous";

    private String _owner;
    private CustomGroup _primaryGroup;
    private final Map<String, Set<AcePermission>> _userAcl = new LinkedHashMap<>();
    private final Map<CustomGroup, Set<AcePermission>> _customGroupAcl = new LinkedHashMap<>();
    private final Map<Group, Set<AcePermission>> _groupAcl = new LinkedHashMap<>();
    private boolean _sticky;
    private boolean _sgid;
    private boolean _cacheRetention;

    public Acl() {
    }

    public Acl(String owner) {
        _owner = owner;
    }

    public String getOwner() {
        return _owner;
    }

    public void setOwner(String owner) {
        _owner = owner;
    }

    /**
     * Makes the user the owner, with exactly these permissions.
     */
    public void setOwner(String owner, Set<AcePermission> permissions) {
        _owner = owner;
        _userAcl.put(owner, copyOf(permissions));
    }

    public CustomGroup getPrimaryGroup() {
        return _primaryGroup;
    }

    /**
     * Makes the group the primary group, with exactly these permissions.
     */
    public void setPrimaryGroup(CustomGroup group, Set<AcePermission> permissions) {
        _primaryGroup = group;
        _customGroupAcl.put(group, copyOf(permissions));
    }

    public void addAce(String user, AcePermission permission) {
        permissionsOf(_userAcl, user).add(permission);
    }

    public void addAce(CustomGroup group, AcePermission permission) {
        permissionsOf(_customGroupAcl, group).add(permission);
    }

    public void addAce(Group group, AcePermission permission) {
        if (group instanceof CustomGroup) {
            addAce((CustomGroup) group, permission);
        } else {
            permissionsOf(_groupAcl, group).add(permission);
        }
    }

    public void addAce(Group group, Set<AcePermission> permissions) {
        if (group instanceof CustomGroup) {
            permissionsOf(_customGroupAcl, (CustomGroup) group).addAll(permissions);
        } else {
            permissionsOf(_groupAcl, group).addAll(permissions);
        }
    }

    public Map<String, Set<AcePermission>> getUserAcl() {
        return _userAcl;
    }

    public Map<CustomGroup, Set<AcePermission>> getCustomGroupAcl() {
        return _customGroupAcl;
    }

    public Map<Group, Set<AcePermission>> getGroupAcl() {
        return _groupAcl;
    }

    public boolean isSticky() {
        return _sticky;
    }

    public void setSticky(boolean sticky) {
        _sticky = sticky;
    }

    public boolean isSgid() {
        return _sgid;
    }

    public void setSgid(boolean sgid) {
        _sgid = sgid;
    }

    /**
     * Whether the object's ACL may be kept in caches; it travels beside the ACL, not in it.
     */
    public void setCacheRetention(boolean cacheRetention) {
        _cacheRetention = cacheRetention;
    }

    /**
     * True when nothing is set: no owner, no primary group, no entry and no flag.
     */
    public boolean isEmpty() {
        return _owner == null && _primaryGroup == null && _userAcl.isEmpty() && _customGroupAcl.isEmpty()
                && _groupAcl.isEmpty() && !_sticky && !_sgid;
    }

    /**
     * Whether the user may do what the permission allows. Granted when any one of these entries
     * holds the permission or FULL_CONTROL: the user's own entry; the entry of this ACL's owner,
     * when the caller names the user as owner (ownerId); the entry of any of the user's custom
     * groups; the ALL_USERS entry; the PUBLIC entry. No entry denies.
     */
    public boolean check(String uid, AcePermission permission, String ownerId, Set<CustomGroup> customGroups) {
        if (uid != null && grants(_userAcl.get(uid), permission)) {
            return true;
        }
        if (isOwner(uid, ownerId) && _owner != null && grants(_userAcl.get(_owner), permission)) {
            return true;
        }
        if (customGroups != null) {
            for (CustomGroup group : customGroups) {
                if (grants(_customGroupAcl.get(group), permission)) {
                    return true;
                }
            }
        }
        return grants(_groupAcl.get(Group.ALL_USERS), permission) || grants(_groupAcl.get(Group.PUBLIC), permission);
    }

    public static boolean isOwner(String uid, String ownerId) {
        return uid != null && uid.equals(ownerId);
    }

    public static boolean isAnonymous(String uid) {
        return ANONYMOUS_USER.equalsIgnoreCase(uid);
    }

    public String marshal() {
        StringBuilder sb = new StringBuilder();
        if (_owner != null) {
            field(sb, "owner=").append(encode(_owner));
        }
        if (_primaryGroup != null) {
            field(sb, "pgroup=").append(encode(_primaryGroup.getGroupName()));
        }
        if (_sticky || _sgid) {
            field(sb, "flags=").append(_sticky ? "s" : "").append(_sgid ? "g" : "");
        }
        for (Map.Entry<String, Set<AcePermission>> entry : _userAcl.entrySet()) {
            appendEntry(field(sb, "u:").append(encode(entry.getKey())), entry.getValue());
        }
        for (Map.Entry<CustomGroup, Set<AcePermission>> entry : _customGroupAcl.entrySet()) {
            appendEntry(field(sb, "c:").append(encode(entry.getKey().getGroupName())), entry.getValue());
        }
        for (Map.Entry<Group, Set<AcePermission>> entry : _groupAcl.entrySet()) {
            appendEntry(field(sb, "g:").append(encode(entry.getKey().getName())), entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Reads an ACL written by marshal().
     *
     * @return the ACL, or null for null or for text that is not a marshalled ACL
     */
    public static Acl unmarshal(String text) {
        if (text == null) {
            return null;
        }
        Acl acl = new Acl();
        try {
            for (String field : text.split(";")) {
                if (field.isEmpty()) {
                    continue;
                }
                int eq = field.indexOf('=');
                if (eq < 0) {
                    return null;
                }
                String key = field.substring(0, eq);
                String value = field.substring(eq + 1);
                if (key.equals("owner")) {
                    acl._owner = decode(value);
                } else if (key.equals("pgroup")) {
                    acl._primaryGroup = new CustomGroup(decode(value));
                } else if (key.equals("flags")) {
                    acl._sticky = value.indexOf('s') >= 0;
                    acl._sgid = value.indexOf('g') >= 0;
                } else if (key.startsWith("u:")) {
                    acl._userAcl.put(decode(key.substring(2)), parsePermissions(value));
                } else if (key.startsWith("c:")) {
                    acl._customGroupAcl.put(new CustomGroup(decode(key.substring(2))), parsePermissions(value));
                } else if (key.startsWith("g:")) {
                    Group group = Group.valueOf(decode(key.substring(2)));
                    if (group == null) {
                        return null;
                    }
                    acl._groupAcl.put(group, parsePermissions(value));
                } else {
                    return null;
                }
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return acl;
    }

    @Override
    public String toString() {
        return marshal();
    }

    private static boolean grants(Set<AcePermission> permissions, AcePermission permission) {
        return permissions != null
                && (permissions.contains(permission) || permissions.contains(AcePermission.FULL_CONTROL));
    }

    private static <K> Set<AcePermission> permissionsOf(Map<K, Set<AcePermission>> map, K key) {
        Set<AcePermission> permissions = map.get(key);
        if (permissions == null) {
            permissions = EnumSet.noneOf(AcePermission.class);
            map.put(key, permissions);
        }
        return permissions;
    }

    private static Set<AcePermission> copyOf(Collection<AcePermission> permissions) {
        Set<AcePermission> copy = EnumSet.noneOf(AcePermission.class);
        if (permissions != null) {
            copy.addAll(permissions);
        }
        return copy;
    }

    private static StringBuilder field(StringBuilder sb, String key) {
        if (sb.length() > 0) {
            sb.append(';');
        }
        return sb.append(key);
    }

    private static void appendEntry(StringBuilder sb, Set<AcePermission> permissions) {
        sb.append('=');
        boolean first = true;
        for (AcePermission permission : permissions) {
            if (!first) {
                sb.append(',');
            }
            sb.append(permission.getValue());
            first = false;
        }
    }

    private static Set<AcePermission> parsePermissions(String value) {
        Set<AcePermission> permissions = EnumSet.noneOf(AcePermission.class);
        if (!value.isEmpty()) {
            for (String name : value.split(",")) {
                permissions.add(AcePermission.fromValue(name));
            }
        }
        return permissions;
    }

    private static String encode(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8);
    }

    private static String decode(String name) {
        return URLDecoder.decode(name, StandardCharsets.UTF_8);
    }
}
