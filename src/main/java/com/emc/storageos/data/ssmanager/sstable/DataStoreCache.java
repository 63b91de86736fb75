/*
 * Keeps a concurrent map from device ID to its SSInfoValue record, plus a loaded flag;
 * SSTableInitializationCallback fills the map while paging through SS records and sets the flag
 * once every page is cached.
 */
package com.emc.storageos.data.ssmanager.sstable;

import com.emc.storageos.data.ssmanager.sstable.records.SSTableRecord;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataStoreCache {
	private boolean initialized = false;
	private ConcurrentHashMap<String, SSTableRecord.SSInfoValue> dataStores = new ConcurrentHashMap<>();
	
	public void add(String dataStoreId, SSTableRecord.SSInfoValue dataStoreInfo) {
		dataStores.put(dataStoreId, dataStoreInfo);
	}
	
	public SSTableRecord.SSInfoValue get(String dataStoreId) {
		return dataStores.get(dataStoreId);
	}
	
	/**
	 * The iterator is weakly consistent, so adds made while iterating neither throw nor are sure
	 * to appear.
	 */
	public Iterator<Map.Entry<String, SSTableRecord.SSInfoValue>> getCacheIterator() {
		return dataStores.entrySet().iterator();
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
}
