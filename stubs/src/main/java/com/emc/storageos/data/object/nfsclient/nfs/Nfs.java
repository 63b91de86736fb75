// Stand-in for the NFS client library's handle of one mounted export: it works on a local folder
// that takes the export's place. Paths are paths inside the export ("/" is its root). Switching
// to other credentials (enableSudo) has no effect on a local folder; the ids are only kept.
package com.emc.storageos.data.object.nfsclient.nfs;

import com.emc.storageos.data.object.nfsclient.nfs.nfs3.Nfs3Exception;
import com.emc.storageos.data.object.nfsclient.nfs.nfs3.Nfs3FsStat;

import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class Nfs {
    private final Path _root;
    private volatile int[] _sudoIds;

    protected Nfs(Path root) {
        this._root = root;
    }

    /**
     * Acts as the given user and group until disableSudo.
     */
    public void enableSudo(int uid, int gid) {
        _sudoIds = new int[] { uid, gid };
    }

    public void disableSudo() {
        _sudoIds = null;
    }

    /**
     * Size figures of the export's file system.
     */
    public Nfs3FsStat getNfsFsStat() throws IOException {
        try {
            return new Nfs3FsStat(Files.getFileStore(_root).getTotalSpace());
        } catch (IOException e) {
            throw translate(e);
        }
    }

    /**
     * The local file that holds a path of the export.
     */
    public Path toLocalPath(String path) {
        String relative = path;
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return relative.isEmpty() ? _root : _root.resolve(relative);
    }

    /**
     * An exhausted file system or quota is reported with its NFS error.
     */
    public static IOException translate(IOException e) {
        String reason = e instanceof FileSystemException ? ((FileSystemException) e).getReason() : e.getMessage();
        if (reason != null && reason.contains("No space left on device")) {
            return new Nfs3Exception(Nfs3Exception.NfsErrorCode.NFS3ERR_NOSPC, reason, e);
        }
        if (reason != null && reason.contains("Disk quota exceeded")) {
            return new Nfs3Exception(Nfs3Exception.NfsErrorCode.NFS3ERR_DQUOT, reason, e);
        }
        return e;
    }
}
