// Stand-in for the platform's native-call library: the effective user and group ids of this
// process, read from the owner of a file the process creates.
package com.emc.storageos.data.object.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class NativeAccess {
    private static final int[] IDS = readIds();

    private NativeAccess() {
    }

    public static int geteuid() {
        return IDS[0];
    }

    public static int getegid() {
        return IDS[1];
    }

    private static int[] readIds() {
        try {
            Path probe = Files.createTempFile("ids", null);
            try {
                return new int[] { (Integer) Files.getAttribute(probe, "unix:uid"),
                        (Integer) Files.getAttribute(probe, "unix:gid") };
            } finally {
                Files.delete(probe);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
