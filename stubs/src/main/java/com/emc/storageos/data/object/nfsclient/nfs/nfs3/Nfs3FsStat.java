// Stand-in for the NFS v3 client library's FSSTAT result: the size of the export's file system.
package com.emc.storageos.data.object.nfsclient.nfs.nfs3;

public class Nfs3FsStat {
    /**
     * Total bytes of the file system.
     */
    public final long _tbytes;

    public Nfs3FsStat(long tbytes) {
        this._tbytes = tbytes;
    }
}
