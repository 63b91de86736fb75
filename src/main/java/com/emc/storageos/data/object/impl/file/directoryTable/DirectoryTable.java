/*
 * Wraps a table store and passes every read and write straight to it, adding only three volatile
 * flags that other threads set. setInitialized records the result of the initialization task, and
 * stopServing marks the table as stopped. None of the delegating methods consults the flags;
 * checkStatus is the separate gate that reports them as exceptions.
 */
package com.emc.storageos.data.object.impl.file.directoryTable;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.DirectoryTableListResult;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.utils.Pair;

import java.io.IOException;
import java.net.URI;
import java.util.List;

/**
 * A directory table this node serves: the table's store, and whether the table may serve
 * requests (it has been initialized and not stopped).
 */
public class DirectoryTable implements DirectoryTableInterface {
    private final DirectoryTableInterface store;
    /**
     * Before setInitialized runs, both initialized and initializationFailed are false, which
     * checkStatus reports as not initialized yet; after it, exactly one of them is true.
     */
    private volatile boolean initialized;
    private volatile boolean initializationFailed;
    /**
     * Only ever set to true; nothing in this class clears it.
     */
    private volatile boolean stopServing;

    public DirectoryTable(DirectoryTableInterface store) {
        this.store = store;
    }

    /**
     * @throws ObjectControllerException when the table may not serve a request (read or write)
     *             now
     */
    public void checkStatus(boolean write) throws ObjectControllerException {
        // Stopped is checked first, so a stopped table reports stopping even if its initialization
        // failed; the write flag only changes the message.
        if (stopServing) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_STOP_SERVING_FOR_FAILOVER,
                    "directory table %s stopped serving", getDirectoryId());
        }
        if (initializationFailed) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_INITIALIZE_FAILED,
                    "directory table %s failed to initialize", getDirectoryId());
        }
        if (!initialized) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_DIRECTORYTABLE_NOT_INITIALIZED,
                    "directory table %s is not initialized yet (%s)", getDirectoryId(), write ? "write" : "read");
        }
    }

    /**
     * Package-private and called with the result of the initialization callback; a later call
     * overwrites the earlier result.
     */
    void setInitialized(boolean success) {
        initialized = success;
        initializationFailed = !success;
    }

    void stopServing() {
        stopServing = true;
    }

    @Override
    public URI getDirectoryId() {
        // Id, cos and level come from the store, so the messages of checkStatus name the store's
        // directory.
        return store.getDirectoryId();
    }

    @Override
    public URI getCos() {
        return store.getCos();
    }

    @Override
    public int getLevel() {
        return store.getLevel();
    }

    /**
     * Reports the flags directly, without the checks of checkStatus.
     */
    @Override
    public boolean isStopServing() {
        return stopServing;
    }

    @Override
    public boolean isInitializationFailed() {
        return initializationFailed;
    }

    @Override
    public IndexValue get(IndexKey key) throws IOException, ObjectControllerException {
        return store.get(key);
    }

    @Override
    public Pair<String, IndexValue> getTag(IndexKey key) throws IOException, ObjectControllerException {
        return store.getTag(key);
    }

    @Override
    public void put(IndexKey key, IndexValue value, String requestId) throws IOException, ObjectControllerException {
        store.put(key, value, requestId);
    }

    @Override
    public void put(IndexKey key, IndexValue value, String tag, String requestId) throws IOException, ObjectControllerException {
        store.put(key, value, tag, requestId);
    }

    @Override
    public void putIfAbsent(IndexKey key, IndexValue value, String requestId) throws IOException, ObjectControllerException {
        store.putIfAbsent(key, value, requestId);
    }

    @Override
    public void remove(IndexKey key) throws IOException, ObjectControllerException {
        store.remove(key);
    }

    @Override
    public void remove(IndexKey key, String tag) throws IOException, ObjectControllerException {
        store.remove(key, tag);
    }

    /**
     * Passes the whole list to the store in one call, in the given order, with one request id for
     * all operations.
     */
    @Override
    public void batchExec(List<DirTableOperation> operations, String requestId) throws IOException, ObjectControllerException {
        store.batchExec(operations, requestId);
    }

    @Override
    public DirectoryTableListResult list(IndexKey prefix, IndexKey token, int maxKeys, String requestId)
            throws IOException, ObjectControllerException {
        return store.list(prefix, token, maxKeys, requestId);
    }

    @Override
    public DirectoryTableListResult list(IndexKey prefix, int maxKeys) throws IOException, ObjectControllerException {
        return store.list(prefix, maxKeys);
    }
}
