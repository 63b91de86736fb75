/*
 * Holds the block-reallocation switch, injected from ssmProperties at startup; the setter can
 * replace it later, and every SSTable receives this shared instance.
 */
package com.emc.storageos.data.ssmanager.sstable;

import org.springframework.beans.factory.annotation.Value;

public class SSTableProperties {
    @Value("#{ssmProperties['object.ssm.isBlockReallocationEnabled']}") private boolean isBlockReallocationEnabled;

	public void setBlockReallocationEnabled(boolean isEnabled) {
		isBlockReallocationEnabled = isEnabled;
	}

	public boolean isBlockReallocationEnabled() {
		return isBlockReallocationEnabled;
	}
}
