/*
 * Pins how FileSystemPathParser.normalizePath splits a path: clean slash-separated paths give one
 * name per segment, and null or empty input gives no names.
 */
package com.emc.storageos.data.object.FileSystemAccessLayer;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class FileSystemPathParserTest {

    private static void assertNames(String path, String... names) {
        assertArrayEquals(path, names, FileSystemPathParser.normalizePath(path));
    }

    @Test
    public void regularPathSplitsIntoNames() {
        assertNames("a/b/c", "a", "b", "c");
        assertNames("a", "a");
        assertNames(null);
        assertNames("");
    }

    @Test
    public void irregularTailIsKeptWholeAsTheLastName() {
        // Once an empty segment, a trailing slash or a leading slash appears, the rest is kept
        // whole, slashes included, as the last name. For example, a//b/c gives a, then /b/c, and
        // /x/y stays one name.
        assertNames("a//b/c", "a", "/b/c");
        assertNames("a/b/", "a", "b/");
        assertNames("a/", "a/");
        assertNames("a/b//", "a", "b//");
        assertNames("/x/y", "/x/y");
    }
}
