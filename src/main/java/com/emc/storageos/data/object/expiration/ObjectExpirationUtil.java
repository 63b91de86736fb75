package com.emc.storageos.data.object.expiration;

import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;
import com.emc.storageos.objcontrol.object.shared.policy.KeypoolExpirationPolicy;

/**
 * Applies a bucket's expiration policy to one object key.
 */
public class ObjectExpirationUtil {

    /**
     * @return the expiry of the first enabled rule whose prefix the key starts with, or null when
     *         the bucket has no policy or no rule applies
     */
    public static ObjectExpiryDetails getObjectExpirationDetails(String key, KeypoolData kpData) {
        if (key == null || kpData == null || kpData.ExpirationPolicy == null) {
            return null;
        }
        for (KeypoolExpirationPolicy.Rule rule : kpData.ExpirationPolicy.rules) {
            if (rule.enabled && key.startsWith(rule.prefix == null ? "" : rule.prefix)) {
                return new ObjectExpiryDetails(rule.date, rule.days, rule.id);
            }
        }
        return null;
    }
}
