/*
 * Writes and deletes cache entries in the DbKeyValueStore singleton under one fixed type, turning
 * key and value into bytes with the given serializers.
 */
package com.emc.storageos.kv;

import java.util.concurrent.ExecutionException;

import com.emc.storageos.kv.KeyValueSerializers.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbCachePersister<K, V> extends CachePersister<K, V> {

    private static final Logger _log = LoggerFactory.getLogger(DbCachePersister.class);
	
	/**
	 * May be null, in which case entries use the untyped key form, the same form the two-argument
	 * DbCacheLoader constructor reads.
	 */
	private final String _type;
	private final Serializer<K> _keySerializer;
	private final Serializer<V> _valueSerializer;
	
	
	public DbCachePersister(String type, Serializer<K> keySer, Serializer<V> valSer) {
		_type = type;
		_keySerializer = keySer;
		_valueSerializer = valSer;
	}


	@Override
	public void persist(K key, V value) throws ExecutionException {
		// Catching Throwable means a serializer failure, an uninjected database client or a store
		// error all reach the caller as one ExecutionException carrying the cause.
		try {
			DbKeyValueStore.getInstance().put(_type, _keySerializer.serialize(key), _valueSerializer.serialize(value));
		} catch (Throwable e) {
			throw new ExecutionException(String.format("Error while peristing key %s value %s to DbKeyValueStore", key, value), e);
		}
	}


	@Override
	public void remove(K key) throws ExecutionException {
		// Removing a key that is not stored fails too: the store throws KeyNotFoundException,
		// which is wrapped here like any other error.
		try {
			DbKeyValueStore.getInstance().remove(_type, _keySerializer.serialize(key));
		} catch (Throwable e) {
			throw new ExecutionException(String.format("Error while removing key %s  from DbKeyValueStore", key), e);
		}
	}

}
