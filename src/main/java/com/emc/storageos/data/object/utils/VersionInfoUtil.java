package com.emc.storageos.data.object.utils;

import com.emc.storageos.data.object.impl.ObjectRecords;

/**
 * Version ids of objects. A version is named by the id its version info carries, or, where it
 * carries none, by the time the table committed it. In responses and requests a version id is
 * written as 16 hex digits, so that the order of the strings is the order of the ids.
 */
public class VersionInfoUtil {

    public static long extractVersionId(ObjectRecords.VersionInfo versionInfo, long mtime) {
        if (versionInfo != null && versionInfo.hasVersionId()) {
            return versionInfo.getVersionId();
        }
        return mtime;
    }

    public static String toVersionStringInResponse(long versionId) {
        return FormatUtil.convertLongToHexString(versionId);
    }

    /**
     * @throws NumberFormatException when the text is not a version string
     */
    public static long stringToVersionId(String versionString) {
        return Long.parseUnsignedLong(versionString, 16);
    }
}
