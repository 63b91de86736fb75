package com.emc.storageos.objcontrol.object.shared.keypool;

import com.emc.storageos.data.object.HeadMetaData.HeadMetaDataHelper;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.objcontrol.object.shared.HeadMetaData.HeadMetaDataRecord;

import java.net.URI;
import java.util.Map;

/**
 * A bucket's record as the bucket table keeps it, with the readings the object layer takes of it.
 */
public class KeyPoolInfoEx {
    private final BucketInfo _bucketInfo;

    public KeyPoolInfoEx(BucketInfo bucketInfo) {
        _bucketInfo = bucketInfo;
    }

    public BucketInfo getBucketInfo() {
        return _bucketInfo;
    }

    /**
     * @return the object virtual pool of the bucket, or null when the record names none
     */
    public URI getCosId() {
        return _bucketInfo.hasCos() ? URI.create(_bucketInfo.getCos()) : null;
    }

    public URI getReplicationGroupId() {
        return _bucketInfo.hasReplicationGroup() ? URI.create(_bucketInfo.getReplicationGroup()) : null;
    }

    public String getOwnerUid() {
        return _bucketInfo.hasOwner() ? _bucketInfo.getOwner() : null;
    }

    public String getCorsConfigStr() {
        return _bucketInfo.hasCorsConfig() ? _bucketInfo.getCorsConfig() : null;
    }

    public String getExpirationPolicyString() {
        return _bucketInfo.hasExpirationPolicy() ? _bucketInfo.getExpirationPolicy() : null;
    }

    public HeadMetaDataRecord.GenericMetaDataList getGenericMDList() {
        return _bucketInfo.getGenericMDList();
    }

    /**
     * @return the metadata the bucket keeps for the head type, or null when it keeps none
     */
    public Map<String, String> getHeadMetadata(String headType) {
        for (HeadMetaDataRecord.HeadMetaData headMetaData : _bucketInfo.getGenericMDList().getHeadMetaDataList()) {
            if (headMetaData.getHeadType().equals(headType)) {
                return HeadMetaDataHelper.convertToMap(headMetaData);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "KeyPoolInfoEx[" + _bucketInfo.getId() + "]";
    }
}
