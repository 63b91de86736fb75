/*
 * Translates numeric user and group ids to names and back through two bidirectional maps, which
 * subclasses supply along with their own refresh behaviour. Id-to-name lookups return null when an
 * id is unmapped. Name-to-id lookups lowercase the name first and fall back to a default id of
 * 50000. Every miss logs a warning.
 */
package com.emc.storageos.blobengine.auth;

import com.google.common.collect.BiMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UserGroupMapper {
	private static final Logger _log = LoggerFactory.getLogger(UserGroupMapper.class);

	protected final BiMap<Integer, String> _userMap;
	protected final BiMap<Integer, String> _groupMap;

	/**
	 * getUserIdByName returns this for any name not in _userMap, so all unknown users share one
	 * id.
	 */
	private static int DEFAULT_USER_ID = 50000;
	private static int DEFAULT_GROUP_ID = 50000;

	public UserGroupMapper(BiMap<Integer, String> userMap, BiMap<Integer, String> groupMap) {
		_userMap = userMap;
		_groupMap = groupMap;
	}

	public abstract void refresh();


	/**
	 * An unmapped id yields null, not a default name.
	 */
	public String getUsernameById(int id) {
		String name = _userMap.get(id);
		if(null == name) {
			_log.warn("Could not map user id {} to name.", id);
		}

		_log.debug("Mapping id {} to user {}", id, name);
		return name;
	}

	public String getGroupnameById(int id) {
		String name = _groupMap.get(id);
		if(null == name) {
			_log.warn("Could not map group id {} to name.", id);
		}

		_log.debug("Mapping id {} to group {}", id, name);
		return name;
	}

	public int getUserIdByName(String name) {
		// Only the argument is lowercased, so a mixed-case name stored in the map can never match
		// here. A null name throws NullPointerException.
		Integer id = _userMap.inverse().get(name.toLowerCase());
		if(null == id) {
			_log.warn("Could not map user name {} to id. Returning DEFAULT_USER_ID {}", name, DEFAULT_USER_ID);
			id = DEFAULT_USER_ID;
		}

		_log.debug("Mapping user name {} to {}", name, id);
		return id;
	}

	public int getGroupIdByName(String name) {
		Integer id = _groupMap.inverse().get(name.toLowerCase());
		if(null == id) {
			_log.warn("Could not map group name {} to id. Returning DEFAULT_GROUP_ID {}", name, DEFAULT_GROUP_ID);
			id = DEFAULT_GROUP_ID;
		}

		_log.debug("Mapping group name {} to {}", name, id);
		return id;
	}

	@SuppressWarnings("unused")
	private String printMap(BiMap<Integer, String> map) {
		StringBuilder sb = new StringBuilder();
		String delim = "==============================";
		sb.append(delim).append("\n");

		for(Integer key : map.keySet()) {
			sb.append(key).append(":").append(map.get(key)).append("\n");
		}
		sb.append(delim).append("\n");
		return sb.toString();
	}
}
