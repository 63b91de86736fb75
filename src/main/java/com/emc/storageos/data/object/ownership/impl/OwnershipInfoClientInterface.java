package com.emc.storageos.data.object.ownership.impl;

import com.emc.storageos.data.object.exception.ObjectControllerException;

import java.net.URI;
import java.util.List;

import org.apache.commons.lang.mutable.MutableBoolean;

/**
 * Keeps the ownership record of each directory table: which node owns it, under which epoch.
 */
public interface OwnershipInfoClientInterface {

    OwnershipInfoRecordEx insertOwnershipInfo(String rgId, URI directoryId, String directoryType, URI vPool, int level,
            OwnershipInfoRecordEx ownershipInfoEx) throws ObjectControllerException;

    void removeOwnershipInfo(URI directoryId, String directoryType, URI vPool, int level,
            OwnershipInfoRecordEx ownershipInfoEx) throws ObjectControllerException;

    /**
     * Null when the directory has no record.
     */
    OwnershipInfoRecordEx getOwnershipInfo(URI directoryId, String directoryType, URI vPool, int level)
            throws ObjectControllerException;

    List<OwnershipInfoRecordEx> getOwnershipInfoForTypes(List<String> types) throws ObjectControllerException;

    /**
     * Changes the owner only while the record still names expectedOwner (and expectedZkEpoch, when
     * given); isUpdated tells whether it did.
     */
    OwnershipInfoRecordEx updateOwnershipInfo(URI directoryId, String directoryType, URI vPool, int level,
            String expectedOwner, String expectedZkEpoch, String newOwner, String zkEpoch, Integer version,
            Boolean creationCompleted, MutableBoolean isUpdated) throws ObjectControllerException;

    OwnershipInfoRecordEx persistOwnershipInfo(URI directoryId, String directoryType, URI vPool, int level,
            OwnershipInfoRecordEx ownershipInfoEx) throws ObjectControllerException;

    List<URI> getDirectoryIdForTypes(List<String> types) throws ObjectControllerException;

    /**
     * Tells the node at nodeIp:port to reload the ownership of the directory.
     */
    void requestRefreshOwnershipInfo(URI directoryId, String nodeIp, int port, String type)
            throws ObjectControllerException;
}
