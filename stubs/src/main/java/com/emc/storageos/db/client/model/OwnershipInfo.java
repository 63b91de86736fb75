// Stand-in for the cluster database's record of who owns one directory table (id = the directory
// id), used by OwnershipInfoClient in its DB storage mode. The fields are those of the
// OwnershipInfoRecord message that OwnershipInfoRecordEx converts it to and from.
package com.emc.storageos.db.client.model;

public class OwnershipInfo extends DataObject {

    private static final long serialVersionUID = 1L;

    private String _directoryType;
    private String _ownerIpAddress;
    private String _zkEpoch;
    private Integer _version;
    private Boolean _creationCompleted;

    public String getDirectoryType() {
        return _directoryType;
    }

    public void setDirectoryType(String directoryType) {
        _directoryType = directoryType;
    }

    public String getOwnerIpAddress() {
        return _ownerIpAddress;
    }

    public void setOwnerIpAddress(String ownerIpAddress) {
        _ownerIpAddress = ownerIpAddress;
    }

    public String getZkEpoch() {
        return _zkEpoch;
    }

    public void setZkEpoch(String zkEpoch) {
        _zkEpoch = zkEpoch;
    }

    public Integer getVersion() {
        return _version;
    }

    public void setVersion(Integer version) {
        _version = version;
    }

    public Boolean getCreationCompleted() {
        return _creationCompleted;
    }

    public void setCreationCompleted(Boolean creationCompleted) {
        _creationCompleted = creationCompleted;
    }
}
