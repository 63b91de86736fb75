// Stand-in for the NFS v3 client library: "mounts" an export (host:/path) by taking the local
// folder /path in its place, trying as often as the retries allow while the folder is missing.
package com.emc.storageos.data.object.nfsclient.nfs.nfs3;

import com.emc.storageos.data.object.nfsclient.nfs.Nfs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Nfs3 extends Nfs {
    private static final long RETRY_SLEEP_MILLIS = 1000;

    private final String _export;
    private final String _mountBase;

    public Nfs3(String export, String mountBase, int retries) throws IOException {
        super(exportFolder(export, retries));
        this._export = export;
        this._mountBase = mountBase;
    }

    public String getExport() {
        return _export;
    }

    public String getMountBase() {
        return _mountBase;
    }

    private static Path exportFolder(String export, int retries) throws IOException {
        int colon = export.indexOf(':');
        Path folder = Paths.get(colon >= 0 ? export.substring(colon + 1) : export);
        for (int attempt = 0; !Files.isDirectory(folder); attempt++) {
            if (attempt >= retries) {
                throw new IOException("cannot mount export " + export);
            }
            try {
                Thread.sleep(RETRY_SLEEP_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted while mounting export " + export, e);
            }
        }
        return folder;
    }
}
