package com.emc.storageos.nfs.common.nfs;

/**
 * ftype3 of NFS v3: the wire values of the file types.
 */
public enum NfsFileType {
    NFSREG(1),    // a regular file
    NFSDIR(2),    // a directory
    NFSBLK(3),    // a block special device file
    NFSCHR(4),    // a character special device
    NFSLNK(5),    // a symbolic link
    NFSSOCK(6),   // a socket
    NFSFIFO(7);   // a named pipe

    private final int _value;

    private NfsFileType(int value) {
        _value = value;
    }

    public int toValue() {
        return _value;
    }

    /**
     * Returns null for a number with no type.
     */
    public static NfsFileType fromValue(int value) {
        for (NfsFileType t : values()) {
            if (t._value == value) {
                return t;
            }
        }
        return null;
    }
}
