package com.emc.storageos.data.object.controller.impl.file.utils;

/**
 * Paths of the repository files on a file-system device, relative to the device's root.
 */
public final class FileKeyUtils {
    private static final String SEPARATOR = "/";
    private static final String REPOS_ROOT_DIR = "repo";
    private static final String FILE_ACCESS_BLOCK_BIN_DIR = "fileaccess";

    private FileKeyUtils() {
    }

    /**
     * The directory of the repositories, or of one group of them (null: all).
     */
    public static String getReposRootDir(String group) {
        return group == null ? REPOS_ROOT_DIR : joinPath(REPOS_ROOT_DIR, group);
    }

    public static String joinPath(String parent, String child) {
        if (parent.endsWith(SEPARATOR)) {
            return parent + child;
        }
        return parent + SEPARATOR + child;
    }

    /**
     * The directory of the block bins made for file access, one file per block.
     */
    public static String getRelativePathForFileAccessBlockBinDir() {
        return joinPath(getReposRootDir(null), FILE_ACCESS_BLOCK_BIN_DIR);
    }
}
