package com.emc.storageos.nfs.common.nfs;

import com.emc.storageos.blobengine.types.Permissions;
import com.emc.storageos.blobengine.types.PosixACL;
import com.emc.storageos.blobengine.util.AclHelper;
import com.emc.storageos.blobengine.util.MetadataHelper;
import com.emc.storageos.blobengine.util.Validate;
import com.emc.storageos.data.object.request.ObjectWriteResponse;
import com.emc.storageos.kv.KeyValueSerializers;
import com.emc.storageos.nfs.common.engine.FileObjectAttributes;
import com.emc.storageos.nfs.common.mount.ExportEntry;
import com.emc.storageos.nfs.common.mount.HostGroupsList;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3Constant;
import com.emc.storageos.nfs.common.nfs.nfs3.Nfs3FileAttributes;
import com.emc.storageos.nfs.common.tenant.TenantUserGroupMapper;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;
import com.emc.storageos.utils.CommonUtils;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NFS3 specific utitlity methods.
 * 
 */
public class Nfs3Utils {
    private static final Logger _log = LoggerFactory.getLogger(Nfs3Utils.class);
    /**
     * Any run of one or more of these characters (/ : " * ? < > | { } [ ] +) anywhere in a name
     * makes isInvalidFileName return true.
     */
    private static final String patternString = "[\\/:\"*?<>|{}\\[\\]\\+]+";
    private static final Pattern pattern = Pattern.compile(patternString);
    /**
     * One shared deserializer instance is used for all export entries.
     */
    public static ExportEntryDeserializer ExportEntryDeserializer = new ExportEntryDeserializer();

    /**
     * This function takes the Unix time in milliseconds as String input and
     * converts it into long format time in milliseconds.
     * 
     * @param timeStr
     * @return
     */
    private static long timeStringToMillis(String timeStr) {
        return Long.parseLong(timeStr);
    }

    /**
     * This function converts object attributes in the object metadata to
     * poxis filesystem attributes. Nfs3FilesystemAttributes represent the
     * NFS-like Nfs3 attributes.
     * 
     * This function handles obect metadata attributes of both type Directory a
     * nd type Regular Files
     * 
     * @param metadata
     * @return
     * @throws IOException
     */
    public static Nfs3FileAttributes convertToNfs3FileAttributes(String tenant, Map<String, String> metadata) throws IOException {
        String fileTypeStr = MetadataHelper.readMetadata(metadata, "type");
        String specialFileTypeStr = MetadataHelper.tryReadMetadata(metadata, "specialtype", null);
        NfsFileType fileType = convertToFileType(fileTypeStr, specialFileTypeStr);
        // Symlinks always report one link, and their "nlink" entry is not read.
        int nlink = fileTypeStr.equals("symlink") ? 1 : Integer.parseInt(MetadataHelper
                .readMetadata(metadata, "nlink"));

        // convert ACL to POSIX which can split the permission bits out
        Acl acl = MetadataHelper.readAcl(metadata);
        PosixACL posixAcl = AclHelper.convertToPosixAcl(acl);
        if (metadata.get("setuid") != null && metadata.get("setuid").equals("1")) {
            // 0x800 is the POSIX setuid bit (octal 04000). A new PosixACL keeps the same owner and
            // group and adds only this bit.
            posixAcl = new PosixACL(posixAcl.owner(), posixAcl.group(), new Permissions(posixAcl.permissions().value() | 0x800));
        }
        _log.debug("Permission bits : {}", posixAcl.permissions());
        int mode = posixAcl.permissions().value();

        // User and group names are resolved to numeric ids within the given tenant.
        int uid = TenantUserGroupMapper.getInstance().getUserIdByName(tenant, posixAcl.owner());
        int gid = TenantUserGroupMapper.getInstance().getGroupIdByName(tenant, posixAcl.group());

        long size = Long.parseLong(MetadataHelper.readMetadata(metadata, "size"));
        // fsid is always 0.
        long fsid = 0;
        String objId = MetadataHelper.readMetadata(metadata, "objectid");
        String parentOId = MetadataHelper.readMetadata(metadata, "parentOid");
        long fileid = getFileIdFromObjectId(objId);

        long mtime = timeStringToMillis(MetadataHelper.readMetadata(metadata, "mtime"));
        long atime = timeStringToMillis(MetadataHelper.readMetadata(metadata, "atime"));

        // ctime is reported as mtime; no separate change time is read here.
        long ctime = mtime;

        Nfs3FileAttributes.Specdata3 rdev = convertToRdev(MetadataHelper.tryReadMetadata(metadata, "rdev", null));

        Nfs3FileAttributes nfs3FileAttributes = new Nfs3FileAttributes(fileType, nlink, mode, uid, gid, size, rdev, fsid, fileid,
                mtime, atime, ctime);
        nfs3FileAttributes.setAcl(acl);
        nfs3FileAttributes.setoId(objId);
        nfs3FileAttributes.setParentOId(parentOId);
        return nfs3FileAttributes;
    }

    public static Set<String> getFileAttributeNames() {
        Set<String> fileAttributeNames = Sets.newHashSet("objname", "parentOid", "type", "size", "objectid", "mtime", "fs-mtime",
                "fs-ctime", "acl2", "specialtype", "rdev", "setuid");

        return fileAttributeNames;
    }

    /**
     * Converts object attributes to file object attributes.
     * 
     * 
     * FileObjectAttributes handles objects of both DIRECTORY type and REGULAR
     * type.
     * 
     * @param metadata
     * @return
     * @throws IOException
     */

    public static FileObjectAttributes convertToFileObjectAttributes(Map<String, String> metadata) throws IOException {

        String fileTypeStr = MetadataHelper.readMetadata(metadata, "type");
        String name = MetadataHelper.tryReadMetadata(metadata, "objname", null);
        String specialFileTypeStr = MetadataHelper.tryReadMetadata(metadata, "specialtype", null);
        NfsFileType fileType = convertToFileType(fileTypeStr, specialFileTypeStr);
        int nlink = fileTypeStr.equals("symlink") ? 1 : Integer.parseInt(MetadataHelper
                .readMetadata(metadata, "nlink"));

        Acl acl = MetadataHelper.readAcl(metadata);

        long size = Long.parseLong(MetadataHelper.readMetadata(metadata, "size"));

        String objId = MetadataHelper.readMetadata(metadata, "objectid");
        String parentOId = MetadataHelper.tryReadMetadata(metadata, "parentOid", null);

        // Each default depends on the value read just before it: mtime falls back to the current
        // time, fs-mtime to mtime, and fs-ctime to fs-mtime. Do not reorder these three reads.
        long mtime = timeStringToMillis(MetadataHelper.tryReadMetadata(metadata, "mtime", timeMillisToString(System.currentTimeMillis())));
        long fs_mtime = timeStringToMillis(MetadataHelper.tryReadMetadata(metadata, "fs-mtime", timeMillisToString(mtime)));
        long fs_ctime = timeStringToMillis(MetadataHelper.tryReadMetadata(metadata, "fs-ctime", timeMillisToString(fs_mtime)));

        // atime is the later of the two file system times. For example, fs-mtime 1000 and fs-ctime
        // 1500 give atime 1500.
        long atime = Math.max(fs_mtime, fs_ctime);

        String rdev = MetadataHelper.tryReadMetadata(metadata, "rdev", null);
        FileObjectAttributes fileAttributes = new FileObjectAttributes(objId, parentOId, acl, name, atime, fs_ctime, fs_mtime, size, nlink,
                fileType, rdev);
        if (metadata.get("setuid") != null && metadata.get("setuid").equals("1"))
            fileAttributes.setSetUid(true);

        return fileAttributes;
    }

    /**
     * Updates the object attributes with possibly new attributes after write operation
     * 
     * @param foAttributes
     * @param objectWriteResponse
     * @return
     * @throws IOException
     */
    public static FileObjectAttributes updateFileObjectAttributes(FileObjectAttributes foAttributes,
            ObjectWriteResponse objectWriteResponse) throws IOException {

        String fileTypeStr = objectWriteResponse.getSysMd("type");
        String name = objectWriteResponse.getSysMd("objname");
        String specialFileTypeStr = objectWriteResponse.getSysMd("specialtype");
        // The file type and nlink are updated only when the response carries both "type" and
        // "specialtype".
        if (fileTypeStr != null && specialFileTypeStr != null) {
            NfsFileType fileType = convertToFileType(fileTypeStr, specialFileTypeStr);
            foAttributes.setFileType(fileType);
            int nlink;
            if (fileTypeStr.equals("symlink")) {
                nlink = 1;
                foAttributes.setNlink(nlink);
            } else if (objectWriteResponse.getSysMd("nlink") != null) {
                nlink = Integer.parseInt(objectWriteResponse.getSysMd("nlink"));
                foAttributes.setNlink(nlink);
            }
        }

        Acl acl = objectWriteResponse.getAcl();
        if (acl != null) {
            foAttributes.setAcl(acl);
        }

        String sizeStr = objectWriteResponse.getSysMd("size");
        if (sizeStr != null) {
            long size = Long.parseLong(sizeStr);
            foAttributes.setSize(size);
        }

        // foAttributes is changed in place. The file type, ACL and size set above stay on the
        // passed object when this throws.
        String objId = objectWriteResponse.getSysMd("objectid");
        if (objId != null && !objId.equals(foAttributes.getOId())) {
            throw new IOException(objId + " objectWriteResponseId not matching foAttributes oid " + foAttributes.getOId());
        }

        String parentOId = objectWriteResponse.getSysMd("parentOid");
        if (parentOId != null) {
            foAttributes.setParentOId(parentOId);
        }

        String atimeStr = objectWriteResponse.getSysMd("atime");
        if (atimeStr != null) {
            long atime = timeStringToMillis(atimeStr);
            foAttributes.setAtime(atime);
        }

        String mtimeStr = objectWriteResponse.getSysMd("mtime");
        if (mtimeStr != null) {
            long mtime = timeStringToMillis(mtimeStr);
            foAttributes.setMtime(mtime);
        }

        String ctimeStr = objectWriteResponse.getSysMd("ctime");
        if (ctimeStr != null) {
            long ctime = timeStringToMillis(ctimeStr);
            foAttributes.setCtime(ctime);
        }

        // This runs after the mtime step and always calls setMtime. The value kept is fs-mtime, or
        // the response's last-modified time when fs-mtime is absent.
        String fs_mtimeStr = objectWriteResponse.getSysMd("fs-mtime");
        if (fs_mtimeStr != null) {
            long fs_mtime = timeStringToMillis(fs_mtimeStr);
            foAttributes.setMtime(fs_mtime);
        } else {
            long fs_mtime = objectWriteResponse.getLastModifiedTime();
            foAttributes.setMtime(fs_mtime);
        }

        String fs_ctimeStr = objectWriteResponse.getSysMd("fs-ctime");
        if (fs_ctimeStr != null) {
            long fs_ctime = timeStringToMillis(fs_ctimeStr);
            foAttributes.setCtime(fs_ctime);
        }

        String rdev = objectWriteResponse.getSysMd("rdev");
        if (rdev != null) {
            foAttributes.setRdev(rdev);
        }

        if (objectWriteResponse.getSysMd("setuid") != null && objectWriteResponse.getSysMd("setuid").equals("1"))
            foAttributes.setSetUid(true);

        // The debug string is built only when debug logging is on, so the extra parsing is skipped
        // otherwise.
        if (_log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            if (fileTypeStr != null) {
                sb.append(" fileTypeStr: ").append(fileTypeStr);
            }

            if (specialFileTypeStr != null) {
                sb.append(" specialFileTypeStr: ").append(specialFileTypeStr);
            }

            sb.append(" nlink: ").append(objectWriteResponse.getSysMd("nlink"));
            if (acl != null) {
                sb.append(" acl: ").append(acl);
            }

            if (objId != null) {
                sb.append(" objId: ").append(objId);
            }

            if (sizeStr != null) {
                sb.append(" size: ").append(Long.parseLong(sizeStr));
            }

            sb.append(" foAttrOid: ").append(foAttributes.getOId());
            sb.append(" fattrparentOId: ").append(foAttributes.getParentOId());
            sb.append(" parentOId: ").append(parentOId);

            if (atimeStr != null) {
                sb.append(" atime: ").append(timeStringToMillis(atimeStr));
            }

            if (mtimeStr != null) {
                sb.append(" mtime: ").append(timeStringToMillis(mtimeStr));
            }

            if (ctimeStr != null) {
                sb.append(" ctime: ").append(timeStringToMillis(ctimeStr));
            }

            if (fs_mtimeStr != null) {
                sb.append(" fs_mtimeStr: ").append(timeStringToMillis(fs_mtimeStr));
            }

            if (fs_ctimeStr != null) {
                sb.append(" fs_ctimeStr: ").append(timeStringToMillis(fs_ctimeStr));
            }

            if (rdev != null) {
                sb.append(" rdev: ").append(rdev);
            }

            _log.debug(sb.toString());
        }
        // Returns the same instance that was passed in, now updated.
        return foAttributes;
    }

    /**
     * Converts the FileObjectAttributes to Nfs3FileAttributes. Nfs3FileAttributes
     * helps in translating the object attributes into NFS like file attributes
     * 
     * @param foAttributes
     * @return
     */
    public static Nfs3FileAttributes getNfs3Attributes(FileObjectAttributes foAttributes, String tenant) {

	PosixACL posixAcl = AclHelper.convertToPosixAcl(foAttributes.getAcl());
	if (foAttributes.isSetUid()) {
            posixAcl = new PosixACL(posixAcl.owner(), posixAcl.group(), new Permissions(posixAcl.permissions().value() | 0x800));
        }
	_log.debug("Permission bits : {}", posixAcl.permissions());
	int mode = posixAcl.permissions().value();

	int uid = TenantUserGroupMapper.getInstance().getUserIdByName(tenant, posixAcl.owner());
	int gid = TenantUserGroupMapper.getInstance().getGroupIdByName(tenant, posixAcl.group());
	// fsid is always 0, as in convertToNfs3FileAttributes.
	long fsid = 0;

        Nfs3FileAttributes nfs3FileAttributes = new Nfs3FileAttributes(foAttributes.getFileType(), foAttributes.getNlink(), mode,
                uid, gid, foAttributes.getSize(), convertToRdev(foAttributes.getRdev()), fsid, getFileIdFromObjectId(foAttributes.getOId()),
                foAttributes.getMtime(), foAttributes.getAtime(), foAttributes.getCtime());
        nfs3FileAttributes.setAcl(foAttributes.getAcl());
        nfs3FileAttributes.setoId(foAttributes.getOId());
        nfs3FileAttributes.setParentOId(foAttributes.getParentOId());

        return nfs3FileAttributes;
    }

    /**
     * Converts the rdev string to Specdata3 used in the nfs3 file attributes.
     * The string rdev is represented as "major : minor"
     * If the input rdev has uneven colon separators or has values that cant be parsed
     * into integers, Specdata3 object with major and
     * minor as 0 is returned.
     * 
     * @param rdev
     * @return Specdata3
     */
    public static Nfs3FileAttributes.Specdata3 convertToRdev(String rdev) {
        // Expects "major:minor" with no spaces. For example, "8:1" gives (8, 1). Null, any count
        // of parts other than two, or a part that parseInt rejects (including " 8 : 1") gives (0,
        // 0).
        if (rdev != null) {
            String[] parts = rdev.split(":");
            if (parts.length == 2) {
                try {
                    int i1 = Integer.parseInt(parts[0]);
                    int i2 = Integer.parseInt(parts[1]);
                    return new Nfs3FileAttributes.Specdata3(i1, i2);
                } catch (NumberFormatException e) {
                    _log.warn("convertToRdev format error", e);
                }
            }
        }
        return new Nfs3FileAttributes.Specdata3(0, 0);
    }

    /**
     * The special type is consulted only for "regular" objects. An unknown type or special type
     * throws IllegalArgumentException.
     */
    private static NfsFileType convertToFileType(String fileType, String specialFileType) {
        Validate.isNotNullOrEmpty(fileType, "fileType");
        if (fileType.equals("directory")) {
            return NfsFileType.NFSDIR;
        } else if (fileType.equals("regular")) {
            if (specialFileType != null) {
                if (specialFileType.equals("block")) {
                    return NfsFileType.NFSBLK;
                } else if (specialFileType.equals("char")) {
                    return NfsFileType.NFSCHR;
                } else if (specialFileType.equals("fifo")) {
                    return NfsFileType.NFSFIFO;
                } else if (specialFileType.equals("sock")) {
                    return NfsFileType.NFSSOCK;
                } else {
                    throw new IllegalArgumentException("Unsupported specialFileType: " + specialFileType);
                }
            }
            return NfsFileType.NFSREG;

        } else if (fileType.equals("symlink")) {
            return NfsFileType.NFSLNK;
        } else {
            throw new IllegalArgumentException("Unsupported fileType: " + fileType);
        }
    }

    /**
     * Convert object identifier to a 64bit integer. Nfs3 protocol uses
     * file handles to represent file objects. file handle returned by the server
     * is opaque to the client.
     * This method converts string object id to a file id.
     * 
     * @param objId
     * @return
     */
    public static long getFileIdFromObjectId(String objId) {
        // value is decoded from objId by simply taking the last 15 characters
        String subObjId = objId.substring(objId.length() - 15);
        return Long.decode("0x" + subObjId);
    }

    /**
     * This function converts the Unix time in milliseconds returns in String format
     * 
     * @param millis
     * @return
     */
    public static String timeMillisToString(long millis) {
	String timeString = Long.toString(millis);
	return timeString;
    }

    /**
     * Returns the tenant in the input file path for e.g. from the input
     * "/tenant1/ns/bucket/path" returns "tenant1".
     * 
     * @param path
     * @return tenant
     */
    public static String getTenantFromPath(String path) {
	// The tenant is the text between the first and second slash after normalizing. For example,
	// "tenant1/ns/" becomes "/tenant1/ns" and gives "tenant1". A path with no second slash, such
	// as "tenant1", makes substring throw StringIndexOutOfBoundsException.
	String newPath = sanitize(path);
	String tenant = newPath.substring(1, newPath.indexOf("/", 1));
	return tenant;
    }

    /**
     * If you have a path till dir(or file name) /ten1/ns/bucket1/a/b/c/d/e/f.txt
     * this function will chop the path and return /ten1/ns/bucket1/
     * 
     * @param path
     * @return the path until the top level of bucket
     */
    public static String chopPathTillBucket(String path) {
	// Returns everything up to and including the third '/'. With exactly two slashes, one is
	// appended. For example, "/ten1/ns/bucket1/a/f.txt" and "/ten1/ns/bucket1" both give
	// "/ten1/ns/bucket1/". Fewer than two slashes give null.
	int index = 0;
	int occurrence = 0;
	while (index < path.length()) {
	    if (path.charAt(index) == '/') {
		++occurrence;
		if (occurrence == 3) {
                    return path.substring(0, index + 1);
                }
	    }
	    ++index;
	}
	if (occurrence == 2) {
            return path + "/";
        }
	// Invalid path
	return null;
    }

    /**
     * Receives the path as a list of strings and returns them concatenated as a
     * String path
     * 
     * @param pathAsList
     * @return path
     */
    public static String buildPathFromList(List<String> pathAsList) {
        // An empty list gives null, not "". Elements are joined with no separator, so each must
        // carry its own slashes.
        if (pathAsList.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String s : pathAsList) {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Strips at most one leading and one trailing slash. For example, "/ns/bucket/" gives
     * "ns/bucket". A lone "/" becomes "" and then substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    public static String sanitizeExportForNfsPath(String exportPath) throws IOException {
	String sanitizedPath = null;
	if (exportPath == null || exportPath.isEmpty()) {
            throw new IOException("Invalid export path : " + exportPath);
        } else {
	    if (exportPath.startsWith("/")) {
		sanitizedPath = exportPath.substring(1);
	    } else {
                sanitizedPath = exportPath;
            }
	    if (exportPath.endsWith("/")) {
                sanitizedPath = sanitizedPath.substring(0, sanitizedPath.length() - 1);
            }
	}
	return sanitizedPath;

    }

    /**
     * Guarantees a leading slash and removes only one trailing slash, so "a//" becomes "/a/". A
     * null path throws NullPointerException.
     */
    private static String sanitize(String path) {
	String newPath;
	if (!path.startsWith("/")) {
            newPath = "/" + path;
        } else {
            newPath = path;
        }
	// remove trailing /
	if (newPath.endsWith("/")) {
            newPath = newPath.substring(0, newPath.length() - 1);
        }
	return newPath;
    }

    /**
     * This function identifies if the path points to a bucket at a top level
     * and returns true or false accordingly.
     * bucket level path has two '/' characters in the path. for example
     * /tenant1/namespace/bucket1
     * 
     * @param filePath
     * @return true if bucket level path, false otherwise
     */
    public static boolean isBucketPath(String filePath) {
	// The test counts slashes after normalizing, and exactly two is required. For example,
	// "ns/bucket1/" becomes "/ns/bucket1" and is true, while "/tenant1/ns/bucket1" has three
	// slashes and is false.
	String newPath = sanitize(filePath);
	if (newPath != null && StringUtils.countMatches(newPath, "/") == 2) {
            return true;
        }
	return false;
    }

    /**
     * This function returns the last element of the path from the complete path.

     * @param completePath
     * @return : Name of the file or folder with the complete path
     */
    public static String getFileName(String completePath) {
        // The assert runs only with assertions enabled; without them, a null path throws at
        // lastIndexOf. A name with no slash, or a path ending in '/', gives "". For example,
        // "/a/b/f.txt" gives "f.txt".
        assert (completePath != null);
        String computedChildName = "";
        int lastPathElementIndex = completePath.lastIndexOf("/");
        if (lastPathElementIndex != -1) {
            computedChildName = completePath.substring(lastPathElementIndex + 1);
        }
        return computedChildName;
    }

    /**
     * Returns unsigned by treating the xid as position value. Xid is represent as a 32bit long
     * value. Since java doesn't have unsigned 32bit type, java long is used.
     * 
     * @param xid
     * @return unsigned xid (long)
     */
    public static long getUnsignedXid(int xid) {
        // Masks off sign extension. For example, xid -1 gives 4294967295 instead of -1.
        return ((long) xid) & 0xFFFFFFFFL;
    }

    /**
     * Checks if the filename contains any special characters
     * not supported by Nfs3.
     * 
     * @param fileName
     * @return true if fileName is not valid
     */
    public static boolean isInvalidFileName(String fileName) {
        // Null, empty, or longer than MAX_FILENAME_LENGTH are all invalid before the character
        // check runs.
        if (fileName == null || fileName.isEmpty()) {
            return true;
        }
        if (fileName.length() > Nfs3Constant.MAX_FILENAME_LENGTH) {
            return true;
        }
        Matcher matcher = pattern.matcher(fileName);
        return (matcher.find()) ? true : false;
    }

    public static class ExportEntryDeserializer implements KeyValueSerializers.Deserializer<ExportEntry> {
        public ExportEntryDeserializer() {
        }

        @Override
        public ExportEntry deserialize(byte[] bytes) {
            if (bytes == null) {
                return null;
            }
            // line format: export path followed by whitespace separated host entries
            String line = KeyValueSerializers.StringDeser.deserialize(bytes);
            // For example, "/ns/b host1 host2" gives the path "/ns/b" and the hosts
            // "host1;host2;", with every host followed by ';'. A line with only a path gives an
            // empty host string, and leading whitespace makes the path "".
            String[] sExportEntry = line.split("\\s+");
            String exportPath = sExportEntry[0];
            StringBuilder hostsMatch = new StringBuilder();
            for (int i = 1; i < sExportEntry.length; i++) {
                hostsMatch = hostsMatch.append(sExportEntry[i]).append(";");
            }
            int cacheSize = 512;
            // 900000000000 ns is 900 seconds, or 15 minutes.
            long expirationPeriodNano = 900000000000L;
            HostGroupsList hgl = new HostGroupsList(cacheSize, expirationPeriodNano, hostsMatch.toString());
            ExportEntry exportEntry = new ExportEntry(exportPath, hgl);

            return exportEntry;
        }
    }

    public static String generateMd5String(String key) {
        return CommonUtils.generateMd5String(key);
    }
}
