/*
 * Parses colon-separated keys of the form namespace:(id|name):(u|g):value, together with a
 * separate value, into a namespace, name, numeric id and user/group flag, and rebuilds id-style
 * and name-style keys from those fields. All three static parse methods end in
 * parseTenantUserGroupKey, and getIdKeyWithName produces the form that
 * parseTenantUserGroupKeyWithName reads back.
 */
package com.emc.storageos.utils;

import org.apache.commons.lang.StringUtils;

public class TenantUserGroupKey {

    String _namespace;
    String _name;
    int _id;
    /**
     * True marks a user and false a group.
     */
    boolean _isUserOrGroup;

    // key format: namespace:(id|name):(u|g):value
    public static TenantUserGroupKey parseTenantUserGroupKey(String key, String value) {
        boolean isUser = false;
        // The key needs at least three colons; with fewer, a substring call below throws
        // StringIndexOutOfBoundsException. For "ns:name:g:admins" with value "7", this gives
        // keyType "name", userOrGroup "g" and tenant "ns".
        String lastPartOfKey = key.substring(key.lastIndexOf(":") + 1);
        String keyType = key.substring(StringUtils.ordinalIndexOf(key, ":", 1) + 1,
                StringUtils.ordinalIndexOf(key, ":", 2));
        String userOrGroup = key.substring(StringUtils.ordinalIndexOf(key, ":", 2) + 1,
                StringUtils.ordinalIndexOf(key, ":", 3));
        String tenantForKey = key.substring(0, StringUtils.ordinalIndexOf(key, ":", 1));

        // Any type other than "id" or "name" yields null.
        if (!(keyType.equals("id") || keyType.equals("name"))) {
            return null;
        }

        // Any marker other than "u" counts as a group.
        if (userOrGroup.equals("u")) {
            isUser = true;
        }

        String strId;
        String strName;
        // For an id key the tail of the key is the id and the value is the name; for a name key
        // the two swap roles.
        if (keyType.equals("id")) {
            strId = lastPartOfKey;
            strName = value;
        } else {
            strId = value;
            strName = lastPartOfKey;
        }

        int id;
        try {
            // A non-numeric id, such as a name key whose value is not a number, yields null.
            id = Integer.parseInt(strId);
        } catch (NumberFormatException e) {
            return null;
        }
        return new TenantUserGroupKey(tenantForKey, strName, id, isUser);
    }

    // drops the leading prefix up to the first ':' before parsing
    public static TenantUserGroupKey parseDbTypeTenantUserGroupKey(String key, String value) {
        // For "x:ns:id:u:5" this parses "ns:id:u:5".
        String keyStr = key.substring(key.indexOf(":") + 1);
        return parseTenantUserGroupKey(keyStr, value);
    }

    public static TenantUserGroupKey parseTenantUserGroupKeyWithName(String key) {

        // The last colon splits "ns:id:u:5:alice" into the id key "ns:id:u:5" and the name
        // "alice".
        int nameSeperatorIdx = key.lastIndexOf(":");
        String name = key.substring(nameSeperatorIdx + 1);
        String idKey = key.substring(0, nameSeperatorIdx);
        return parseTenantUserGroupKey(idKey, name);
    }

    public String getIdKeyWithName() {
        return _namespace + ":id" + (_isUserOrGroup ? ":u:" : ":g:") + _id + ":" + _name;
    }

    public String getIdKey() {
        return _namespace + ":id" + (_isUserOrGroup ? ":u:" : ":g:") + _id;
    }

    public String getNameKey() {
        return _namespace + ":name" + (_isUserOrGroup ? ":u:" : ":g:") + _name;
    }

    public TenantUserGroupKey(String namespace, String name, int id, boolean isUser) {
        _namespace = namespace;
        _name = name;
        _id = id;
        _isUserOrGroup = isUser;
    }

    public String getName() {
        return _name;
    }

    public boolean isUser() {
        return _isUserOrGroup;
    }

    public boolean isGroup() {
        return !_isUserOrGroup;
    }

    public String getNamespace() {
        return _namespace;
    }

    public void setNamespace(String namespace) {
        _namespace = namespace;
    }

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    @Override
    public String toString() {
        return " Tenant:" + _namespace + " Name:" + _name + " Id:" + _id + " UserOrGroup:" + _isUserOrGroup;
    }

}
