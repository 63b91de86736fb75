package com.emc.storageos.data.object.zkstore;

/**
 * A store of configuration tables kept in the coordinator's ZooKeeper. Callers hold it by this
 * type and reach its tables through the implementation.
 */
public interface ZkKVStore {
}
