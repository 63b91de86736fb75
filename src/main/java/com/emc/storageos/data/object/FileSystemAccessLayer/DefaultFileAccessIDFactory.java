/*
 * Builds object IDs the same way as ConcurrentAtmosObjectIDFactory, hashing a new LocalUniqueId
 * value with KeyHash.hashSHA256, and getInstance hands out a single instance created at class
 * load.
 */
package com.emc.storageos.data.object.FileSystemAccessLayer;

import com.emc.storageos.data.object.utils.LocalUniqueId;
import com.emc.storageos.objcontrol.object.shared.KeyHash;

/**
 * implementation of <code>ObjectUUIDFactory</code>
 */
public class DefaultFileAccessIDFactory implements ObjectUUIDFactory {
	private static ObjectUUIDFactory _instance = new DefaultFileAccessIDFactory();

	public static ObjectUUIDFactory getInstance() {
		return _instance;
	}

	@Override
	public String allocateNewObjectID() {
		return KeyHash.hashSHA256(LocalUniqueId.getNewId());
	}

}
