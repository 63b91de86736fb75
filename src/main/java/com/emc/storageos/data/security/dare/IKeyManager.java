package com.emc.storageos.data.security.dare;

import java.security.Key;
import java.util.Map;

/**
 * Manages the data encryption keys of objects. Given an object's system metadata it returns the
 * object's key: the stored one, unwrapped, or a new one whose wrapped form it puts into the map.
 */
public interface IKeyManager {
    Key manageDEK(Map<String, String> sysMd) throws DareException;
}
