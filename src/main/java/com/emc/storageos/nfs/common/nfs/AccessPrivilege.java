/*
 * Lists the access levels an option string can grant, with NONE as the unset value.
 */
package com.emc.storageos.nfs.common.nfs;

/**
 * Access privilege
 */
public enum AccessPrivilege {
    READ_ONLY,
    READ_WRITE,
    NONE
}
