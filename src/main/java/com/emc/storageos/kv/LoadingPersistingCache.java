/*
 * Wraps a Guava LoadingCache so that reads load misses through the given loader and writes also go
 * to a CachePersister, keeping the cache and the backing store in step. Entries expire a fixed
 * number of seconds after being written or loaded, and the cache can also be capped in size. With
 * deleteAfterExpiry set, a removal listener deletes the stored entry whenever the cache evicts it,
 * so stored entries last only as long as their cached copy.
 */
package com.emc.storageos.kv;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class LoadingPersistingCache<K, V> {

	private final LoadingCache<K, V> _cache;
	private final CachePersister<K, V> _cachePersister;
	
	public LoadingPersistingCache(CacheLoader<K, V> cacheLoader, CachePersister<K,V> cachePersister, boolean deleteAfterExpiry, long expireAfterSeconds) {
		_cachePersister = cachePersister;

		// wasEvicted is true for expiry and size eviction but false for explicit invalidation and
		// replacement, so remove and a repeated put do not cause a second store delete. Guava runs
		// the listener during routine maintenance on later cache accesses, so the store delete can
		// lag the expiry time.
		if (deleteAfterExpiry) {
			_cache = CacheBuilder.newBuilder()
					.expireAfterWrite(expireAfterSeconds, TimeUnit.SECONDS).removalListener(new RemovalListener<K, V>() {
						public void onRemoval(RemovalNotification<K, V> notification) {
							if (notification.wasEvicted()) {
								K key = notification.getKey();
								try {
									_cachePersister.remove(key);
								} catch (ExecutionException e) {
									// A delete failure is printed and otherwise dropped, so the
									// cached entry is gone even when the stored one remains.
									e.printStackTrace();
								}
							}
						}
					}).build(cacheLoader);
		} else {
			_cache = CacheBuilder.newBuilder()
					.expireAfterWrite(expireAfterSeconds, TimeUnit.SECONDS).build(cacheLoader);
		}
		
	}
	
	/**
	 * Same as the other constructor plus a size cap. With deleteAfterExpiry, an entry pushed out
	 * by the cap is also deleted from the store, not only an expired one.
	 */
	public LoadingPersistingCache(CacheLoader<K, V> cacheLoader, CachePersister<K,V> cachePersister, long maxSize, boolean deleteAfterExpiry, long expireAfterSeconds) {
		_cachePersister = cachePersister;

		if (deleteAfterExpiry) {
			_cache = CacheBuilder.newBuilder().maximumSize(maxSize)
					.expireAfterWrite(expireAfterSeconds, TimeUnit.SECONDS).removalListener(new RemovalListener<K, V>() {
						public void onRemoval(RemovalNotification<K, V> notification) {
							if (notification.wasEvicted()) {
								K key = notification.getKey();
								try {
									_cachePersister.remove(key);
								} catch (ExecutionException e) {
									e.printStackTrace();
								}
							}
						}
					}).build(cacheLoader);
		} else {
			_cache = CacheBuilder.newBuilder().maximumSize(maxSize)
					.expireAfterWrite(expireAfterSeconds, TimeUnit.SECONDS).build(cacheLoader);
		}
		
	}
	
	public V get(K key) throws ExecutionException {
		// A miss calls the loader. A KvException it throws, such as KeyNotFoundException, reaches
		// the caller wrapped in ExecutionException, and nothing is cached.
		return _cache.get(key);
	}
	
	public void put(K key, V value) throws ExecutionException {
		// The store write comes first, so if persist throws, the cache is left unchanged and never
		// holds a value the store failed to take.
		if (_cachePersister != null) {
			_cachePersister.persist(key, value);
		}
		// The entry stays cached, so with deleteAfterExpiry its expiry deletes the stored entry.
		_cache.put(key, value);
	}
	
	public void remove(K key) throws ExecutionException {
		// Both steps run only when a persister is set. The store delete comes before the
		// invalidation, so a failed delete leaves the cached entry in place; the invalidation
		// itself is an explicit removal, which the listener ignores.
		if (_cachePersister != null) {
			_cachePersister.remove(key);
			_cache.invalidate(key);
		}
	}
	
}
