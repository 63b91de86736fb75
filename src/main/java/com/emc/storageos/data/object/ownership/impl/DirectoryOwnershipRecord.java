package com.emc.storageos.data.object.ownership.impl;

import com.emc.storageos.data.object.directoryService.DirectoryActionsInterface;
import com.emc.storageos.data.object.ownership.impl.DirectoryKey.DirectoryType;

import java.net.URI;

/**
 * Who owns one directory table, and, on the owner itself, the table.
 */
public class DirectoryOwnershipRecord {
    private final URI id;
    private final String ownerIp;
    private final int ownerPort;
    private final DirectoryActionsInterface directoryTable;

    public DirectoryOwnershipRecord(URI id, String ownerIp, int ownerPort, DirectoryActionsInterface directoryTable) {
        this.id = id;
        this.ownerIp = ownerIp;
        this.ownerPort = ownerPort;
        this.directoryTable = directoryTable;
    }

    public URI getId() {
        return id;
    }

    public String getOwnerIp() {
        return ownerIp;
    }

    public int getOwnerPort() {
        return ownerPort;
    }

    /**
     * ip:port of the owner, or null when the table has no owner.
     */
    public String getOwnerIpAndPort() {
        return ownerIp == null ? null : OwnershipUtil.getOwnerAddress(ownerIp, ownerPort);
    }

    public URI getCoS() {
        return URI.create(OwnershipUtil.getCoSFromDirectoryId(id.toString()));
    }

    public DirectoryType getType() {
        return OwnershipUtil.getDirectoryTypeFromDirectoryId(id.toString());
    }

    /**
     * The table's number among the tables of its type and cos.
     */
    public int getRemainder() {
        return (int) OwnershipUtil.getNumberFromDirectoryId(id.toString());
    }

    public int getLevel() {
        return OwnershipUtil.getLevelFromDirectoryId(id.toString());
    }

    /**
     * The table, when this node owns it; null otherwise.
     */
    public DirectoryActionsInterface getDirectoryTable() {
        return directoryTable;
    }

    @Override
    public String toString() {
        return "DirectoryOwnershipRecord{" + id + " owner " + getOwnerIpAndPort() + "}";
    }
}
