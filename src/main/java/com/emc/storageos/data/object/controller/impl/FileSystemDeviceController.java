package com.emc.storageos.data.object.controller.impl;

import com.emc.storageos.data.object.nfsclient.nfs.Nfs;
import com.emc.storageos.data.object.nfsclient.util.NfsFile;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

/**
 * Files and directories of a file-system device, reached through its NFS handle. Paths are
 * relative to the device's root.
 */
public class FileSystemDeviceController {
    private static final String SEPARATOR = "/";

    protected final URI _deviceId;
    protected volatile Nfs _nfs;

    public FileSystemDeviceController(URI deviceId, Nfs nfs) {
        this._deviceId = deviceId;
        this._nfs = nfs;
    }

    public URI getDeviceId() {
        return _deviceId;
    }

    public Nfs getNfs() {
        return _nfs;
    }

    /**
     * A handle of the path; the file is not created.
     */
    public NfsFile createFile(String path) {
        return new NfsFile(_nfs, path);
    }

    /**
     * A handle of the path below the directory; the file is not created.
     */
    public NfsFile createFile(NfsFile directory, String relativePath) {
        return new NfsFile(_nfs, directory.getAbsolutePath() + SEPARATOR + relativePath);
    }

    /**
     * Creates the directory with its missing parents.
     *
     * @param exclusive fail when the directory is there already
     */
    public NfsFile createDirectory(String path, boolean exclusive) throws IOException {
        return mkdirs(createFile(path), exclusive);
    }

    public NfsFile createDirectory(NfsFile directory, String relativePath, boolean exclusive) throws IOException {
        return mkdirs(createFile(directory, relativePath), exclusive);
    }

    /**
     * Removes the file; a file that is not there is not an error.
     */
    public void unlink(String path) throws IOException {
        try {
            Files.delete(createFile(path).toLocal());
        } catch (NoSuchFileException e) {
            // already gone
        }
    }

    private static NfsFile mkdirs(NfsFile directory, boolean exclusive) throws IOException {
        if (exclusive && directory.exists()) {
            throw new FileAlreadyExistsException(directory.getAbsolutePath());
        }
        directory.mkdirs();
        return directory;
    }
}
