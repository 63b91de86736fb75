/*
 * Defines the metadata key names for file system entries and builds the system metadata maps and
 * default ACLs for new files, directories and symlinks. prepareSystemMD fills the caller's map, or
 * a new one, with timestamps, type, link count, size and owner, and adds object id, name, parent,
 * ACL and keypool only when they are given. prepareSystemMDForSymlink builds a similar fresh map
 * with the target path and link type. The ACL builders give either full control to the owner, the
 * primary group, others and public, or full control to the owner with read, and optionally
 * execute, for others.
 */
package com.emc.storageos.data.object.FileSystemAccessLayer;

import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemAccessCommonStructure.FileType;
import com.emc.storageos.data.object.ipc.protocol.Api.SymLinkType;
import com.emc.storageos.data.object.utils.Timestamp;
import com.emc.storageos.objcontrol.object.shared.acl.AcePermission;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.objcontrol.object.shared.acl.CustomGroup;
import com.emc.storageos.objcontrol.object.shared.acl.Group;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class FileSystemMetadata {
    public static String atime = "atime";
    public static String ctime = "fs-ctime";
    public static String mtime = "fs-mtime";
    public static String itime = "itime";
    public static String type = "type";
    public static String owner = "uid";
    public static String objectid = "objectid";
    public static String objname = "objname";
    public static String parentOid = "parentOid";
    public static String nlink = "nlink";
    public static String Size = "size";
    public static String targetPath = "targetPath";
    public static String symLinkType = "symLinkType";

    /**
     * The ACL is stored marshalled under this key.
     */
    public static String acl = "acl2";

    public static Map<String, String> prepareSystemMD(Map<String, String> sysMap, Acl acl, String objID, String fileName, String parentID,
            long filesize, FileType fileType, String uid, String kpFullName, String kpHashId) {
        if (sysMap == null) {
            sysMap = new HashMap<>();
        }
        // The time is read once and shared by atime, ctime, itime and mtime, so a new entry starts
        // with all four equal.
        String curtime = Timestamp.getCurrentTimeMillisStr();
        sysMap.put(FileSystemMetadata.atime, curtime);
        sysMap.put(FileSystemMetadata.ctime, curtime);
        sysMap.put(FileSystemMetadata.itime, curtime);
        sysMap.put(FileSystemMetadata.mtime, curtime);
        sysMap.put(FileSystemMetadata.type, fileType.name());
        sysMap.put(FileSystemMetadata.nlink, "1");
        sysMap.put(FileSystemMetadata.Size, String.valueOf(filesize));
        sysMap.put(FileSystemMetadata.owner, uid);
        // Optional values are added only when non-null, so in a passed-in map any existing value
        // under those keys is left in place.
        if (objID != null) {
            sysMap.put(FileSystemMetadata.objectid, objID);
        }
        if (fileName != null) {
            sysMap.put(FileSystemMetadata.objname, fileName);
        }
        if (parentID != null) {
            sysMap.put(FileSystemMetadata.parentOid, parentID);
        }
        if (acl != null) {
            sysMap.put("acl2", acl.marshal());
        }
        if (kpFullName != null) {
            sysMap.put("keypoolid", kpFullName);
        }
        return sysMap;
    }

    /**
     * The owner, the primary group when it is non-empty, OTHER and PUBLIC all get full control.
     */
    public static Acl prepareDefaultRootAcl(String owner, String primaryGroup) {
        Acl acl = new Acl();
        acl.setOwner(owner, new HashSet<AcePermission>(Arrays.asList(AcePermission.FULL_CONTROL)));
        if (primaryGroup != null && !primaryGroup.isEmpty()) {
            acl.setPrimaryGroup(new CustomGroup(primaryGroup),
                    new HashSet<AcePermission>(Arrays.asList(AcePermission.FULL_CONTROL)));
        }
        acl.addAce(Group.OTHER, AcePermission.FULL_CONTROL);
        acl.addAce(Group.PUBLIC, AcePermission.FULL_CONTROL);
        return acl;
    }

    /**
     * The owner gets full control and OTHER gets read, plus execute when addExecute is set.
     */
    public static Acl prepareDefaultAcl(String owner, boolean addExecute) {
        Acl acl = new Acl();
        acl.addAce(owner, AcePermission.FULL_CONTROL);
        // Others get read access
        acl.addAce(Group.OTHER, AcePermission.READ);
        acl.setOwner(owner);
        if (addExecute) {
            acl.addAce(Group.OTHER, AcePermission.EXECUTE);
        }
        return acl;
    }

    public static Map<String, String> prepareSystemMDForSymlink(String objID, String fileName, String parentID, String target, String uid,
            SymLinkType symLinkType) {
        // Unlike prepareSystemMD, this always starts from a fresh map, sets the size to 0 and sets
        // no itime, ACL or keypool.
        Map<String, String> sysMap = new HashMap<>();
        sysMap.put(targetPath, target);
        sysMap.put(FileSystemMetadata.symLinkType, symLinkType.toString());
        String curtime = Timestamp.getCurrentTimeMillisStr();
        sysMap.put(FileSystemMetadata.atime, curtime);
        sysMap.put(FileSystemMetadata.ctime, curtime);
        sysMap.put(FileSystemMetadata.mtime, curtime);
        sysMap.put(FileSystemMetadata.type, FileType.symlink.name());
        sysMap.put(FileSystemMetadata.nlink, "1");
        sysMap.put(FileSystemMetadata.owner, uid);
        sysMap.put(FileSystemMetadata.Size, "0");
        if (objID != null) {
            sysMap.put(FileSystemMetadata.objectid, objID);
        }
        if (fileName != null) {
            sysMap.put(FileSystemMetadata.objname, fileName);
        }
        if (parentID != null) {
            sysMap.put(FileSystemMetadata.parentOid, parentID);
        }
        return sysMap;
    }
}
