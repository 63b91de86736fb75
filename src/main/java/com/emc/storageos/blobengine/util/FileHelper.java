/*
 * Static helpers over java.io.File for creating, inspecting, joining and deleting paths given as
 * strings. Several entry points reject a null or empty path through Validate with
 * IllegalArgumentException, while parent and child return such input unchanged.
 */
package com.emc.storageos.blobengine.util;

import java.io.File;
import java.io.IOException;

public final class FileHelper {

    /**
     * Succeeds if the directory already exists or is created. A path that already exists as a
     * regular file, or any failed mkdirs, throws RuntimeException.
     */
    public static final void mkdirsNoFail(final String path) {
        Validate.isNotNullOrEmpty(path, "path");

        if (isDirectory(path)) {
            return;
        }
        boolean created = mkdirs(path);
        if (!created) {
            throw new RuntimeException("Failed to create directory for " + path);
        }
    }

    public static final boolean mkdirs(final String path) {
        Validate.isNotNullOrEmpty(path, "path");

        return new File(path).mkdirs();
    }

    /**
     * Resolves . and .. against the working directory when the path is relative; the checked
     * IOException is rethrown unchecked.
     */
    public static final String canonize(final String path) {
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static final String join(final String path, final String path2) {
        return new File(path, path2).getPath();
    }

    public static final String join(final String path, final String path2, final String path3) {
        return join(join(path, path2), path3);
    }

    /**
     * Returns null for a single-segment relative path such as "a", as File.getParent does.
     */
    public static final String parent(final String path) {
        if (path == null || path.isEmpty()) {
            return path;
        }

        return new File(path).getParent();
    }

    /**
     * Drops the first path segment: "/a/b/c" gives "/b/c" and "a/b" gives "/b", while a single
     * segment such as "/a" gives "/".
     */
    public static final String child(final String path) {
        if (path == null || path.isEmpty()) {
            return path;
        }

        int offset = path.startsWith("/") ? 1 : 0;
        int next = path.indexOf("/", offset);
        if (next == -1) {
            return "/";
        }
        return path.substring(next);
    }

    public static final boolean exists(final String path) {
        Validate.isNotNullOrEmpty(path, "path");
        return new File(path).exists();
    }

    public static final boolean isDirectory(final String path) {
        Validate.isNotNullOrEmpty(path, "path");
        return new File(path).isDirectory();
    }

    public static final boolean isFile(final String path) {
        Validate.isNotNullOrEmpty(path, "path");
        return new File(path).isFile();
    }

    public static final boolean delete(final String path) {
        Validate.isNotNullOrEmpty(path, "path");
        return delete(new File(path));
    }

    /**
     * Deletes depth first and stops at the first entry it cannot remove, so a failure can leave a
     * partly deleted tree. listFiles returning null means the directory could not be listed.
     */
    public static final boolean delete(final File path) {
        Validate.isNotNull(path, "path");

        if (path.isDirectory()) {
            final File[] files = path.listFiles();
            if (files == null) {
                return false;
            }
            for (final File file : files) {
                boolean ok = delete(file);
                if (!ok) {
                    return false;
                }
            }
        }
        return path.delete();
    }
}
