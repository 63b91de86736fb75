/*
 * Loads a cache entry on a miss from whichever KeyValueStore it is given: it serializes the key,
 * reads the bytes under the optional type and deserializes the value. It is the store-agnostic
 * counterpart of DbCacheLoader and pairs with a KeyValueCachePersister built on the same store and
 * type.
 */
package com.emc.storageos.kv;

import com.emc.storageos.kv.KeyValueSerializers.Deserializer;
import com.emc.storageos.kv.KeyValueSerializers.Serializer;
import com.google.common.cache.CacheLoader;

public class KeyValueCacheLoader<K, V> extends CacheLoader<K, V> {

	
	private final KeyValueStore _keyValueStore;
	private final String _type;
	private final Serializer<K> _keySerializer;
	private final Deserializer<V> _valueDeserializer;
	
	public KeyValueCacheLoader( KeyValueStore keyValueStore, String type, Serializer<K> keySer, Deserializer<V> valDeser) {
		_keyValueStore = keyValueStore;
		_type = type;
		_keySerializer = keySer;
		_valueDeserializer = valDeser;
	}
	
	public KeyValueCacheLoader( KeyValueStore keyValueStore, Serializer<K> keySer, Deserializer<V> valDeser) {
		_keyValueStore = keyValueStore;
		_type = null;
		_keySerializer = keySer;
		_valueDeserializer = valDeser;
	}

	/**
	 * A missing key makes the store throw KeyNotFoundException, which Guava hands to the cache's
	 * caller wrapped in ExecutionException. If the deserializer returns null, Guava rejects the
	 * load with InvalidCacheLoadException.
	 */
	@Override
	public V load(K key) throws KeyValueStore.KvException {
		byte[] obj = null;
		if (_type == null) {
			obj = _keyValueStore.get( _keySerializer.serialize(key));
		} else {
			obj = _keyValueStore.get( _type, _keySerializer.serialize(key));
		}
		return _valueDeserializer.deserialize(obj);
	}

}
