/*
 * Builds an id/name mapper from the user and group mappings that FileServiceProperties supplies at
 * construction. Refresh does nothing, so this class never reloads those maps.
 */
package com.emc.storageos.blobengine.auth;

import com.emc.storageos.file.service.FileServiceProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigBackedUserGroupMapper extends UserGroupMapper {
	@SuppressWarnings("unused")
	private static final Logger _log = LoggerFactory.getLogger(ConfigBackedUserGroupMapper.class);

	public ConfigBackedUserGroupMapper() {
		super(FileServiceProperties.getUserMappings(), FileServiceProperties.getGroupMappings());
	}

	@Override
	public void refresh() {
		// no-op
	}
}
