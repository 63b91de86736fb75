/*
 * Reads two upgrade-complete flags that Spring injects from the cf configuration map and reports
 * them as booleans. A flag that was never injected reads as false, and upgradeCompleted is true
 * when either flag is set.
 */
package com.emc.storageos.data.object.utils;

import com.emc.storageos.data.config.ConfigValue;

import org.springframework.beans.factory.annotation.Value;

/**
 * Upgrade Helper contains information needed for customized upgrade procedure
 */
public class UpgradeHelper {
    @Value("#{cf['com.emc.ecs.upgrade.2_1_upgrade_complete']}")
    private ConfigValue upgradeTo21Completed;

    @Value("#{cf['com.emc.ecs.upgrade.2_2_upgrade_complete']}")
    private ConfigValue upgradeTo22Completed;

    public UpgradeHelper() {
    }

    public boolean upgradeTo21Completed() {
        return upgradeTo21Completed != null ? upgradeTo21Completed.asBoolean() : false;
    }

    public boolean upgradeTo22Completed() {
        return upgradeTo22Completed != null ? upgradeTo22Completed.asBoolean() : false;
    }

    public boolean upgradeCompleted() {
        // Either flag is enough, so a system marked only by the second flag still reports
        // completion.
        return upgradeTo21Completed() || upgradeTo22Completed();
    }
}
