/*
 * Loads a cache entry on a miss by serializing the key, reading its bytes from the DbKeyValueStore
 * singleton and deserializing them into the value.
 */
package com.emc.storageos.kv;

import com.emc.storageos.kv.KeyValueSerializers.Deserializer;
import com.emc.storageos.kv.KeyValueSerializers.Serializer;
import com.google.common.cache.CacheLoader;

public class DbCacheLoader<K, V> extends CacheLoader<K, V> {

	
	private final String _type;
	private final Serializer<K> _keySerializer;
	private final Deserializer<V> _valueDeserializer;
	
	public DbCacheLoader(String type, Serializer<K> keySer, Deserializer<V> valDeser) {
		_type = type;
		_keySerializer = keySer;
		_valueDeserializer = valDeser;
	}
	
	/**
	 * Without a type, the key is read in the untyped form, with no "type:" prefix, so it only
	 * matches entries that were written the same way.
	 */
	public DbCacheLoader(Serializer<K> keySer, Deserializer<V> valDeser) {
		_type = null;
		_keySerializer = keySer;
		_valueDeserializer = valDeser;
	}

	/**
	 * A missing key makes the store throw KeyNotFoundException, which the Guava cache passes to
	 * its caller wrapped in ExecutionException.
	 */
	@Override
	public V load(K key) throws Exception {
		byte[] obj = null;
		if (_type == null) {
			obj = DbKeyValueStore.getInstance().get(_keySerializer.serialize(key));
		} else {
			obj = DbKeyValueStore.getInstance().get(_type, _keySerializer.serialize(key));
		}
		return _valueDeserializer.deserialize(obj);
	}

}
