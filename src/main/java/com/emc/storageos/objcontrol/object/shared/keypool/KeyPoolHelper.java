package com.emc.storageos.objcontrol.object.shared.keypool;

import com.emc.storageos.objcontrol.object.shared.cors.KeypoolCorsConfig;
import com.emc.storageos.objcontrol.object.shared.policy.KeypoolExpirationPolicy;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Names and settings of buckets (keypools). A bucket's id is "namespace.bucket".
 */
public class KeyPoolHelper {
    private static final String NS_BUCKET_SEPARATOR = ".";

    public static URI generateKeyPoolUid(String namespace, String keyPoolName) {
        try {
            return new URI(null, null, namespace + NS_BUCKET_SEPARATOR + keyPoolName, null);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("invalid bucket name " + namespace + NS_BUCKET_SEPARATOR + keyPoolName, e);
        }
    }

    /**
     * @return the bucket's CORS configuration, or null when it has none
     */
    public static KeypoolCorsConfig getCorsConfig(KeyPoolInfoEx keyPoolInfo) {
        return KeypoolCorsConfig.unmarshal(keyPoolInfo.getCorsConfigStr());
    }

    /**
     * @return the bucket's expiration policy, or null when it has none
     */
    public static KeypoolExpirationPolicy getExpirationPolicy(KeyPoolInfoEx keyPoolInfo) {
        return KeypoolExpirationPolicy.unmarshal(keyPoolInfo.getExpirationPolicyString());
    }
}
