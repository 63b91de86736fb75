// Stand-in for the NFS client library's file handle: a path inside an export, on the local
// folder that takes the export's place (see Nfs).
package com.emc.storageos.data.object.nfsclient.util;

import com.emc.storageos.data.object.nfsclient.nfs.Nfs;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class NfsFile {
    private final Nfs _nfs;
    private final String _path;

    public NfsFile(Nfs nfs, String path) {
        this._nfs = nfs;
        this._path = path;
    }

    public Nfs getNfs() {
        return _nfs;
    }

    public String getPath() {
        return _path;
    }

    /**
     * The path from the export's root, starting with "/".
     */
    public String getAbsolutePath() {
        return _path.startsWith("/") ? _path : "/" + _path;
    }

    public String getName() {
        return toLocal().getFileName().toString();
    }

    public boolean exists() {
        return Files.exists(toLocal());
    }

    public long length() throws IOException {
        return Files.size(toLocal());
    }

    /**
     * Creates the file; false when it is there already.
     */
    public boolean createNewFile() throws IOException {
        try {
            Files.createFile(toLocal());
            return true;
        } catch (FileAlreadyExistsException e) {
            return false;
        } catch (IOException e) {
            throw Nfs.translate(e);
        }
    }

    public void mkdirs() throws IOException {
        try {
            Files.createDirectories(toLocal());
        } catch (IOException e) {
            throw Nfs.translate(e);
        }
    }

    public void changeOwner(int uid, int gid) throws IOException {
        Files.setAttribute(toLocal(), "unix:uid", uid);
        Files.setAttribute(toLocal(), "unix:gid", gid);
    }

    /**
     * Moves the file to another path of the same export, replacing what is there.
     */
    public void rename(String destinationPath) throws IOException {
        Files.move(toLocal(), _nfs.toLocalPath(destinationPath), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    public Path toLocal() {
        return _nfs.toLocalPath(_path);
    }

    @Override
    public String toString() {
        return getAbsolutePath();
    }
}
