/*
 * Provides a single shared separator string of repeated equals signs.
 */
package com.emc.storageos.nfs.common.util;

public class LogHelper {

    public static final String _demarker = "==============================================================";

}
