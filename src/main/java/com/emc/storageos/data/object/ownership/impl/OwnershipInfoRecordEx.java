/*
 * Wraps one ownership record and converts it between the message form and the database form.
 * Either constructor ends with the message form, which is held unchanged; toOwnershipInfoRecord
 * returns it as is, and toOwnershipInfo builds a new database object from it on each call. Both
 * directions copy only the directory id, type, owner address, epoch, version and creation flag,
 * and only the ones present, so a field missing on one side stays missing on the other.
 */
package com.emc.storageos.data.object.ownership.impl;

import com.emc.storageos.data.object.ownership.impl.OwnershipInfoRecords.OwnershipInfoRecord;
import com.emc.storageos.db.client.model.OwnershipInfo;

import java.net.URI;

/**
 * An ownership record, convertible between its message form and its database form (whose id is
 * the directory id).
 */
public class OwnershipInfoRecordEx {

    private final OwnershipInfoRecord record;

    public OwnershipInfoRecordEx(OwnershipInfoRecord record) {
        this.record = record;
    }

    public OwnershipInfoRecordEx(OwnershipInfo ownershipInfo) {
        OwnershipInfoRecord.Builder builder = OwnershipInfoRecord.newBuilder();
        // Each null check keeps an absent database value away from the builder, so that field
        // stays unset and its has-check reports false when the record is read back.
        if (ownershipInfo.getId() != null) {
            builder.setDirectoryId(ownershipInfo.getId().toString());
        }
        if (ownershipInfo.getDirectoryType() != null) {
            builder.setDirectoryType(ownershipInfo.getDirectoryType());
        }
        if (ownershipInfo.getOwnerIpAddress() != null) {
            builder.setOwnerIpAddress(ownershipInfo.getOwnerIpAddress());
        }
        if (ownershipInfo.getZkEpoch() != null) {
            builder.setZkEpoch(ownershipInfo.getZkEpoch());
        }
        if (ownershipInfo.getVersion() != null) {
            builder.setVersion(ownershipInfo.getVersion());
        }
        if (ownershipInfo.getCreationCompleted() != null) {
            builder.setCreationCompleted(ownershipInfo.getCreationCompleted());
        }
        this.record = builder.build();
    }

    public OwnershipInfoRecord toOwnershipInfoRecord() {
        return record;
    }

    public OwnershipInfo toOwnershipInfo() {
        OwnershipInfo ownershipInfo = new OwnershipInfo();
        // The id is parsed with URI.create, so a stored directory id that is not a valid URI
        // throws IllegalArgumentException here.
        if (record.hasDirectoryId()) {
            ownershipInfo.setId(URI.create(record.getDirectoryId()));
        }
        if (record.hasDirectoryType()) {
            ownershipInfo.setDirectoryType(record.getDirectoryType());
        }
        if (record.hasOwnerIpAddress()) {
            ownershipInfo.setOwnerIpAddress(record.getOwnerIpAddress());
        }
        if (record.hasZkEpoch()) {
            ownershipInfo.setZkEpoch(record.getZkEpoch());
        }
        if (record.hasVersion()) {
            ownershipInfo.setVersion(record.getVersion());
        }
        if (record.hasCreationCompleted()) {
            ownershipInfo.setCreationCompleted(record.getCreationCompleted());
        }
        return ownershipInfo;
    }

    @Override
    public String toString() {
        return "[directory] " + record.getDirectoryId() + ", [owner] " + record.getOwnerIpAddress()
                + ", [zkEpoch] " + record.getZkEpoch() + ", [version] " + record.getVersion();
    }
}
