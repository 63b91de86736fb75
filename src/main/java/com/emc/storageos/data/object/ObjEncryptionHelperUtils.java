package com.emc.storageos.data.object;

import com.emc.storageos.data.security.dare.ObjEncryptionHelper;

/**
 * Hands the encryption helper to the classes that are built per request and not wired by Spring.
 * The helper registers itself when its bean starts; where none is configured, callers get null.
 */
public class ObjEncryptionHelperUtils {
    private static volatile ObjEncryptionHelper objEncryptionHelper;

    public static ObjEncryptionHelper getObjEncryptionHelper() {
        return objEncryptionHelper;
    }

    public static void setObjEncryptionHelper(ObjEncryptionHelper helper) {
        objEncryptionHelper = helper;
    }
}
