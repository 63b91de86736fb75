/*
 * Shared limits and codes for NSM version 1 messages; MAX_STR_LEN caps the names that request
 * parsers read.
 */
package com.emc.storageos.nfs.common.nsm.nsm1;

public class Nsm1Constants {
    public static final int MAX_STR_LEN = 1024;

    public static final int STATUS_SUCCESS = 0;

    public static final int STATUS_FAIL = 1;

    public static final int SERVER_NLM_STATE = 1;
}
