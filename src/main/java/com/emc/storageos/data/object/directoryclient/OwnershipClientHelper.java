/*
 * Checks whether a directory-table ownership record still matches the owner address and,
 * optionally, the epoch the caller expected, and logs which one differed.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.ownership.impl.OwnershipInfoRecords;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;

public class OwnershipClientHelper {

    private static final ViprLogger log = ViprLoggerFactory.getLogger(OwnershipClientHelper.class);

    @SuppressWarnings("deprecation")
    public static boolean ownershipChanged(String expectedOwner,
            String expectedZkEpoch, OwnershipInfoRecords.OwnershipInfoRecord info) {
        // The owner is compared first, so a changed owner returns true without checking the epoch;
        // a null expectedOwner throws NullPointerException here.
        if (!expectedOwner.equals(info.getOwnerIpAddress())) {
            log.info("ownership changed, expected owner {}, owner in DT {}",
                    expectedOwner, info.getOwnerIpAddress());
            return true;

        }
        // if expectedZkEpoch is null, we will not verify epoch tag
        if (expectedZkEpoch != null &&
                !expectedZkEpoch.equals(info.getZkEpoch())) {
            log.info("zkEpoch changed, expected zkEpoch {}, zkEpoch in DT {}",
                    expectedZkEpoch, info.getZkEpoch());
            return true;
        }
        // Reached only when the owner matches and the epoch either matches or was not supplied.
        return false;
    }

}
