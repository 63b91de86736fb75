package com.emc.storageos.data.api.service.impl.resource.utils;

import com.emc.storageos.data.api.service.impl.resource.ApiUserContext;
import com.emc.storageos.data.object.directoryclient.BucketClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.ipc.protocol.bucket.Bucket.BucketInfo;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.objcontrol.object.shared.keypool.KeyPoolInfoEx;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.util.Base64;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reads bucket records from the bucket table, unchecked, for the services that account for
 * buckets rather than serve requests in them.
 */
public class KeyPoolInfoAccess {

    @Autowired
    private BucketClient bucketClient;

    /**
     * @return the bucket's record, or null when there is no such bucket
     */
    public KeyPoolInfoEx getKeyPoolInfo(URI keyPoolId) throws ObjectControllerException {
        BucketInfo bucketInfo = bucketClient.getBucketInfo(keyPoolId);
        return bucketInfo == null ? null : new KeyPoolInfoEx(bucketInfo);
    }

    /**
     * One page of the namespace's buckets. The marker is the one a previous page returned ("" or
     * null for the first page); the returned one is null after the last page.
     */
    public Pair<String, List<BucketInfo>> listBuckets(String namespace, String marker, String prefix, int limit,
            ApiUserContext userContext) throws ObjectControllerException {
        SchemaKey token = null;
        if (marker != null && !marker.isEmpty()) {
            try {
                token = SchemaKey.parseFrom(Base64.getUrlDecoder().decode(marker));
            } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
                throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INVALID_ARGUMENT,
                        "invalid marker %s listing buckets of namespace %s", marker, namespace);
            }
        }
        Pair<SchemaKey, List<BucketInfo>> page = bucketClient.listBuckets(namespace, token, prefix, limit, userContext);
        String nextMarker = page.getLeft() == null ? null : Base64.getUrlEncoder().encodeToString(page.getLeft().toByteArray());
        return new Pair<>(nextMarker, page.getRight());
    }
}
