/*
 * Write-back hooks that LoadingPersistingCache calls to store or delete an entry's key.
 */
package com.emc.storageos.kv;

import java.util.concurrent.ExecutionException;

public abstract class CachePersister<K, V> {


	public abstract void persist(K key, V value) throws ExecutionException;
	
	public abstract void remove(K key) throws ExecutionException;
	
}
