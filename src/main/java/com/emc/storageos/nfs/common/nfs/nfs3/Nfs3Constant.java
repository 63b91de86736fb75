package com.emc.storageos.nfs.common.nfs.nfs3;

/**
 * Constants of NFS v3, program 100003 (RFC 1813).
 */
public class Nfs3Constant {

    public static final int PROGRAM = 100003;
    public static final int VERSION = 3;

    /**
     * The longest file name accepted, the name_max that PATHCONF reports.
     */
    public static final int MAX_FILENAME_LENGTH = 8000;

    /**
     * The write verifier of this server instance: it changes on every start, so clients resend
     * what an earlier instance had not committed.
     */
    public static final long WRITE_COMMIT_VERF = System.currentTimeMillis();

    public static enum NFSPROC3 {
        NULL(0),
        GETATTR(1),
        SETATTR(2),
        LOOKUP(3),
        ACCESS(4),
        READLINK(5),
        READ(6),
        WRITE(7),
        CREATE(8),
        MKDIR(9),
        SYMLINK(10),
        MKNOD(11),
        REMOVE(12),
        RMDIR(13),
        RENAME(14),
        LINK(15),
        READDIR(16),
        READDIRPLUS(17),
        FSSTAT(18),
        FSINFO(19),
        PATHCONF(20),
        COMMIT(21);

        private final int _value;

        private NFSPROC3(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Returns null for a number with no procedure.
         */
        public static NFSPROC3 fromValue(int value) {
            if (value < 0 || value >= values().length) {
                return null;
            }
            return values()[value];
        }
    }

    public static enum WriteStableHow {
        UNSTABLE(0),
        DATA_SYNC(1),
        FILE_SYNC(2);

        private final int _value;

        private WriteStableHow(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Returns null for a number with no value.
         */
        public static WriteStableHow fromValue(int value) {
            if (value < 0 || value >= values().length) {
                return null;
            }
            return values()[value];
        }
    }
}
