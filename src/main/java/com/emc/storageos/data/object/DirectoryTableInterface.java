package com.emc.storageos.data.object;

import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.file.directoryTable.DirTableOperation;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.utils.Pair;

import java.io.IOException;
import java.net.URI;
import java.util.List;

/**
 * One directory table: a sorted key/value table of a cos, type and level. Every entry carries a
 * tag that changes on each write; a write or remove given a non-empty tag applies only while the
 * entry still has that tag.
 */
public interface DirectoryTableInterface {

    URI getDirectoryId();

    URI getCos();

    int getLevel();

    boolean isStopServing();

    boolean isInitializationFailed();

    /**
     * The value of the key, or null.
     */
    IndexValue get(IndexKey key) throws IOException, ObjectControllerException;

    /**
     * The tag and value of the key, or null.
     */
    Pair<String, IndexValue> getTag(IndexKey key) throws IOException, ObjectControllerException;

    /**
     * Writes the entry whatever the key holds.
     */
    void put(IndexKey key, IndexValue value, String requestId) throws IOException, ObjectControllerException;

    void put(IndexKey key, IndexValue value, String tag, String requestId) throws IOException, ObjectControllerException;

    /**
     * Writes the entry unless the key is there already.
     *
     * @throws ObjectControllerException ERROR_KEY_EXIST when it is
     */
    void putIfAbsent(IndexKey key, IndexValue value, String requestId) throws IOException, ObjectControllerException;

    void remove(IndexKey key) throws IOException, ObjectControllerException;

    void remove(IndexKey key, String tag) throws IOException, ObjectControllerException;

    /**
     * Applies every operation, or none of them when one fails.
     */
    void batchExec(List<DirTableOperation> operations, String requestId) throws IOException, ObjectControllerException;

    /**
     * The entries under prefix (every entry when null), from token on (token included), at most
     * maxKeys of them (0: all). The result's token is the first key left out, null when none is.
     */
    DirectoryTableListResult list(IndexKey prefix, IndexKey token, int maxKeys, String requestId)
            throws IOException, ObjectControllerException;

    DirectoryTableListResult list(IndexKey prefix, int maxKeys) throws IOException, ObjectControllerException;
}
