package com.emc.storageos.data.object.impl.file.directoryTable;

import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;

/**
 * One write of a batch on a directory table: put or remove a key, optionally only while the
 * entry has the given tag.
 */
public class DirTableOperation {

    public enum Type {
        PUT_KEY,
        REMOVE_KEY
    }

    private final Type type;
    private final IndexKey key;
    private final IndexValue value;
    private final String tag;

    public DirTableOperation(Type type, IndexKey key) {
        this(type, key, null, null);
    }

    public DirTableOperation(Type type, IndexKey key, IndexValue value) {
        this(type, key, value, null);
    }

    public DirTableOperation(Type type, IndexKey key, IndexValue value, String tag) {
        this.type = type;
        this.key = key;
        this.value = value;
        this.tag = tag;
    }

    public Type getType() {
        return type;
    }

    public IndexKey getKey() {
        return key;
    }

    public IndexValue getValue() {
        return value;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return type + " " + key;
    }
}
