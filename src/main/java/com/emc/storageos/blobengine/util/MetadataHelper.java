/*
 * Holds the string keys and type names used with metadata maps, plus lookups that read a required
 * key, read a key with a fallback, or decode the ACL stored in the map. A missing key makes
 * readMetadata throw IOException and readAcl throw IllegalArgumentException, while tryReadMetadata
 * returns the fallback instead of failing.
 */
package com.emc.storageos.blobengine.util;

import com.emc.storageos.objcontrol.object.shared.acl.Acl;

import java.io.IOException;
import java.util.Map;

public class MetadataHelper {

    public static final String METADATA_KEY_OWNER = "owner";
    public static final String METADATA_KEY_UID = "uid";
    public static final String METADATA_KEY_CTYPE = "ctype";
    public static final String METADATA_KEY_TYPE = "type";
    public static final String METADATA_KEY_EXPIRATION = "expiration";
    public static final String METADATA_KEY_ETAG = "etag";
    public static final String METADATA_KEY_FS_LASTMODIFIED = "fs-mtime";
    public static final String METADATA_KEY_FS_LASTCHANGED = "fs-ctime";
    public static final String METADATA_KEY_LASTMODIFIED = "mtime";
    public static final String METADATA_KEY_LASTACCESSED = "atime";
    public static final String METADATA_KEY_SIZE = "size";
    public static final String METADATA_KEY_VERSION_ID = "vid";
    public static final String METADATA_KEY_DELETE_MARKER = "dmarker";
    public static final String METADATA_KEYPOOL_ID = "keypoolid";
    public static final String METADATA_KEY_CREATE_TIME = "createtime";
    public static final String METADATA_KEY_LINKCREATE_TIME = "ctime";
    public static final String METADATA_KEY_PARENT_CREATE_TIME = "parent-createtime";
    /**
     * Two ACL keys exist; readAcl reads only acl2 through METADATA_KEY_ACL, never the acl key.
     */
    public static final String METADATA_KEY_ACL_1 = "acl";
    public static final String METADATA_KEY_ACL = "acl2";
    public static final String METADATA_KEY_VERSION = "keyversion";
    public static final String METADATA_KEY_OBJ_NAME = "objname";
    public static final String METADATA_KEY_OBJ_NAME2 = "object-name";
    public static final String METADATA_KEY_OBJECT_ID = "objectid";
    public static final String METADATA_KEY_VERSION_INFO = "version-info";
    public static final String METADATA_KEY_NLINK = "nlink";
    public static final String METADATA_KEY_PARENTOID = "parentOid";
    public static final String METADATA_KEY_SPECIAL_TYPE = "specialtype";
    public static final String METADATA_KEY_RDEV = "rdev";
    public static final String METADATA_KEY_LINK_TARGET = "targetPath";
    public static final String METADATA_KEY_EXCLUSIVE_COOKIE = "cookieverf";

    public static final String FILE_TYPE_REGULAR = "regular";
    public static final String FILE_TYPE_DIRECTORY = "directory";
    public static final String SPECIAL_TYPE_SYMLINK = "symlink";
    public static final String SPECIAL_TYPE_CHAR = "char";
    public static final String SPECIAL_TYPE_BLOCK = "block";
    public static final String SPECIAL_TYPE_FIFO = "fifo";
    public static final String SPECIAL_TYPE_SOCK = "sock";

    public static final String SETUID_BIT = "setuid";

    /**
     * A key mapped to null is treated like a missing key, since Map.get returns null in both
     * cases. For example, the map {"size": "0"} with key "uid" throws an IOException whose message
     * names 'uid'.
     */
    public static String readMetadata(final Map<String, String> metadata, String key) throws IOException {
        Validate.isNotNull(metadata, "metadata");

        final String value = metadata.get(key);
        if (value == null) {
            throw new IOException("Key '" + key + "' not found in the metadata");
        }
        return value;
    }

    /**
     * A null map gives IllegalArgumentException. A missing or null-valued key returns
     * defaultValue, which may itself be null.
     */
    public static String tryReadMetadata(final Map<String, String> metadata, String key, String defaultValue) throws IOException {
        Validate.isNotNull(metadata, "metadata");

        final String value = metadata.get(key);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    /**
     * Unlike the two readers above, this method does not validate the map, so a null map throws
     * NullPointerException. A missing acl2 entry throws IllegalArgumentException before the string
     * reaches Acl.unmarshal.
     */
    public static final Acl readAcl(Map<String, String> metaMap) throws IOException{
        final String acl = metaMap.get(METADATA_KEY_ACL);
        Validate.isNotNull(acl, "acl");

        return Acl.unmarshal(acl);
    }

}
