/*
 * Controls a device that is an NFS export. The static mount runs before the base class is built,
 * and reinitializeController later swaps a fresh mount into the volatile _nfs field that the
 * inherited path methods read. The tree operations walk the local view of a path with java.nio:
 * chmodRecursive adds read bits to every entry, and removeDirectory deletes every entry from the
 * deepest up. getMountPoint and getRelativePath only derive strings.
 */
package com.emc.storageos.data.object.controller.impl;

import com.emc.storageos.data.object.nfsclient.nfs.Nfs;
import com.emc.storageos.data.object.nfsclient.nfs.nfs3.Nfs3;
import com.emc.storageos.data.object.nfsclient.util.NfsFile;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A device that is an NFS export, mounted under the mount base.
 */
public class NfsExportDeviceController extends FileSystemDeviceController {
    /**
     * Passed to Nfs3 on every mount, both at construction and on remount.
     */
    private static final int MOUNT_RETRIES = 3;
    private static final Set<PosixFilePermission> READ_PERMISSIONS = EnumSet.of(PosixFilePermission.OWNER_READ,
            PosixFilePermission.GROUP_READ, PosixFilePermission.OTHERS_READ);
    private static final Set<PosixFilePermission> LIST_PERMISSIONS = EnumSet.of(PosixFilePermission.OWNER_EXECUTE,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.OTHERS_EXECUTE);

    private final String _exportPoint;
    private final String _mountBase;

    public NfsExportDeviceController(URI deviceId, String exportPoint, String mountBase) throws IOException {
        // mount is static because it runs inside the super call, before any instance field exists;
        // if it throws IOException, no controller is made.
        super(deviceId, mount(exportPoint, mountBase));
        this._exportPoint = exportPoint;
        this._mountBase = mountBase;
    }

    public String getExportPoint() {
        return _exportPoint;
    }

    public String getMountPoint() {
        // The device id's string form is appended after a slash, e.g. base /mnt and id dev1 give
        // /mnt/dev1.
        return _mountBase + "/" + _deviceId;
    }

    public long getCapacityBytes() throws IOException {
        // Asks the current mount for its file-system statistics on each call and returns their
        // _tbytes field.
        return _nfs.getNfsFsStat()._tbytes;
    }

    /**
     * The path relative to the device's root.
     */
    public String getRelativePath(String absolutePath) {
        String relative = absolutePath;
        // Strips every leading slash, not just one: ///a/b gives a/b, and inner slashes stay.
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return relative;
    }

    /**
     * Gives everyone read access to the tree at the path (directories also list access).
     */
    public void chmodRecursive(String path) throws IOException {
        List<Path> tree;
        // The whole walk is gathered inside try-with-resources, so the directory stream is closed
        // before any permission is changed.
        try (Stream<Path> walk = Files.walk(createFile(path).toLocal())) {
            tree = walk.collect(Collectors.toList());
        }
        for (Path entry : tree) {
            // The current bits are read and only added to, so write bits already set are kept.
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(entry);
            permissions.addAll(READ_PERMISSIONS);
            if (Files.isDirectory(entry)) {
                permissions.addAll(LIST_PERMISSIONS);
            }
            Files.setPosixFilePermissions(entry, permissions);
        }
    }

    /**
     * Removes the directory and everything below it.
     */
    public void removeDirectory(String path) throws IOException {
        NfsFile directory = createFile(path);
        if (!directory.exists()) {
            return;
        }
        List<Path> tree;
        try (Stream<Path> walk = Files.walk(directory.toLocal())) {
            // In reverse natural order a child sorts before its parent, e.g. a/b/c, a/b, a, so
            // each directory is already empty when Files.delete reaches it.
            tree = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path entry : tree) {
            Files.delete(entry);
        }
    }

    /**
     * Mounts the export again, after an NFS failure.
     */
    public synchronized void reinitializeController() throws IOException {
        // synchronized keeps two remounts from running at once; the write to the volatile field
        // makes the new handle visible to threads that read _nfs afterwards.
        _nfs = mount(_exportPoint, _mountBase);
    }

    private static Nfs mount(String exportPoint, String mountBase) throws IOException {
        return new Nfs3(exportPoint, mountBase, MOUNT_RETRIES);
    }
}
