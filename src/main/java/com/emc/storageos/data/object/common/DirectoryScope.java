package com.emc.storageos.data.object.common;

/**
 * What a directory table is kept per: one set per virtual array (COS), or one set per virtual
 * array and replication group (COS_RG, the virtual cos of RepGroupHelper.createVirtualCosId).
 */
public enum DirectoryScope {
    COS,
    COS_RG
}
