package com.emc.storageos.data.object.utils;

import com.emc.storageos.data.object.impl.ObjectRecords.SystemMetadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * System metadata entries by key, where an entry put with a priority replaces one of the same key
 * put with a lower or equal priority and is kept against one of a lower priority. Keys keep the
 * order they were first put in.
 */
public class SystemMdMap {
    private final Map<String, Pair<SystemMetadata, Integer>> _entries = new LinkedHashMap<>();

    public void putMd(SystemMetadata md, int priority) {
        Pair<SystemMetadata, Integer> current = _entries.get(md.getKey());
        if (current == null || current.getRight() <= priority) {
            _entries.put(md.getKey(), new Pair<>(md, priority));
        }
    }

    public void putMd(List<SystemMetadata> mds, int priority) {
        for (SystemMetadata md : mds) {
            putMd(md, priority);
        }
    }

    public boolean containsKey(String key) {
        return _entries.containsKey(key);
    }

    public List<SystemMetadata> getMd() {
        List<SystemMetadata> mds = new ArrayList<>(_entries.size());
        for (Pair<SystemMetadata, Integer> entry : _entries.values()) {
            mds.add(entry.getLeft());
        }
        return mds;
    }
}
