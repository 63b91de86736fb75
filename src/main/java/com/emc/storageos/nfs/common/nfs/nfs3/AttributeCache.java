/*
 * Keeps recently fetched NFSv3 file attributes in a shared Guava cache keyed by file ID, capped in
 * size and expiring a fixed time after each write. If the cache is disabled when the class loads,
 * every call does nothing and get returns null.
 */
package com.emc.storageos.nfs.common.nfs.nfs3;

import com.emc.storageos.file.service.FileServiceProperties;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class AttributeCache {
	/**
	 * Stays null unless the cache is enabled. ByteBuffer keys compare by their remaining bytes, so
	 * a buffer changed after put no longer matches its entry.
	 */
	private static Cache<ByteBuffer, Nfs3FileAttributes> _attrCache;

	static {
		if (FileServiceProperties.getEnableAttributeCache()) {
			_attrCache = CacheBuilder.newBuilder()
				.maximumSize(FileServiceProperties.getAttributeCacheMaxSize())
				.expireAfterWrite(FileServiceProperties.getCacheTimeoutMillis(),TimeUnit.MILLISECONDS)
				.build();
		}
	}


	public static void put(ByteBuffer fileId, Nfs3FileAttributes attr) {
		if (_attrCache != null) {
			_attrCache.put(fileId, attr);
		}
	}

	public static Nfs3FileAttributes get(ByteBuffer fileId) {
		if (_attrCache != null) {
			return _attrCache.getIfPresent(fileId);
		} else {
			return null;
		}
	}

	public static void invalidate(ByteBuffer fileId) {
		if (_attrCache != null) {
			_attrCache.invalidate(fileId);
		}
	}

}
