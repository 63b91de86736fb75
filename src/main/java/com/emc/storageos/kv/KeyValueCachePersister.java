/*
 * Writes and deletes cache entries in a given KeyValueStore under one fixed type, as the
 * store-agnostic counterpart of DbCachePersister.
 */
package com.emc.storageos.kv;

import java.util.concurrent.ExecutionException;

import com.emc.storageos.kv.KeyValueSerializers.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyValueCachePersister<K, V> extends CachePersister<K, V> {

    private static final Logger _log = LoggerFactory.getLogger(KeyValueCachePersister.class);
	
	private final KeyValueStore _keyValueStore;
	/**
	 * There is no untyped constructor, but passing null here makes both shown stores use the
	 * untyped key form.
	 */
	private final String _type;
	private final Serializer<K> _keySerializer;
	private final Serializer<V> _valueSerializer;
	
	
	public KeyValueCachePersister(KeyValueStore keyValueStore, String type, Serializer<K> keySer, Serializer<V> valSer) {
		_keyValueStore = keyValueStore;
		_type = type;
		_keySerializer = keySer;
		_valueSerializer = valSer;
	}


	@Override
	public void persist(K key, V value) throws ExecutionException {
		// Every failure, including serializer errors and KvException from the store, is wrapped in
		// ExecutionException with the original as its cause. Callers inspect getCause to tell a
		// missing key from a failed call.
		try {
			_keyValueStore.put(_type, _keySerializer.serialize(key), _valueSerializer.serialize(value));
		} catch (Throwable e) {
			throw new ExecutionException(String.format("Error while peristing key %s value %s to DbKeyValueStore", key, value), e);
		}
	}


	@Override
	public void remove(K key) throws ExecutionException {
		// With both shown stores, removing a key that is not stored surfaces as an
		// ExecutionException whose cause is KeyNotFoundException.
		try {
			_keyValueStore.remove(_type, _keySerializer.serialize(key));
		} catch (Throwable e) {
			throw new ExecutionException(String.format("Error while removing key %s  from DbKeyValueStore", key), e);
		}
	}

}
