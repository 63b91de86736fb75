// Stand-in for the NFS client library's random-access file: a random-access file on the local
// folder that takes the export's place (see Nfs). Modes are those of java.io.RandomAccessFile.
package com.emc.storageos.data.object.nfsclient.util;

import com.emc.storageos.data.object.nfsclient.nfs.Nfs;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class RandomAccessNfsFile extends RandomAccessFile {

    public RandomAccessNfsFile(Nfs nfs, String path, String mode) throws FileNotFoundException {
        super(nfs.toLocalPath(path).toFile(), mode);
    }

    public RandomAccessNfsFile(NfsFile file, String mode) throws FileNotFoundException {
        super(file.toLocal().toFile(), mode);
    }
}
