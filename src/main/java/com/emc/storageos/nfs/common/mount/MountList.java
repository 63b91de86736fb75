package com.emc.storageos.nfs.common.mount;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MountList is maintained for the show mount table, and mount path entries.
 * 
 * 
 */
public class MountList {
    private final ConcurrentHashMap<InetAddress, ConcurrentHashMap<String, MountEntry>> _mounts;

    public MountList() {
        _mounts = new ConcurrentHashMap<InetAddress, ConcurrentHashMap<String, MountEntry>>();
    }

    /**
     * Adds a mount entry.
     * 
     * @param client
     *            The client's IP address.
     * @param path
     *            The mount entry's path.
     * @return true if the entry was newly added, false if it was already in.
     */
    public boolean add(final InetAddress client, final String path) {
        ConcurrentHashMap<String, MountEntry> map = _mounts.get(client);

        if (map == null) {
            _mounts.putIfAbsent(client, new ConcurrentHashMap<String, MountEntry>());
            map = _mounts.get(client);
        }

        MountEntry entry = map.get(path);
        if (entry == null) {
            entry = new MountEntry(client, path);
            return map.putIfAbsent(path, entry) == null;
        }

        return false;
    }

    /**
     * Removes a mount entry.
     * 
     * @param client
     *            The client's IP address.
     * @param path
     *            The mount entry's path.
     * @return true if an entry was removed.
     */
    public boolean remove(final InetAddress client, final String path) {
        final ConcurrentHashMap<String, MountEntry> map = _mounts.get(client);

        if (map != null) {
            return map.remove(path) != null;
        }

        return false;
    }

    /**
     * Removes all mount entries.
     * 
     * @param client
     *            The client's IP address.
     * @return true if the client had mount entries that were removed.
     */
    public boolean removeAll(final InetAddress client) {
        final ConcurrentHashMap<String, MountEntry> map = _mounts.remove(client);

        return map != null;
    }

    /**
     * Returns all entries.
     * 
     * @param client
     *            The client's IP address.
     * @return The all mount entries, or null if the client has none.
     */
    public List<MountEntry> getEntries(final InetAddress client) {
        final ConcurrentHashMap<String, MountEntry> map = _mounts.get(client);

        if (map != null) {
            return new ArrayList<MountEntry>(map.values());
        }

        return null;
    }

}
