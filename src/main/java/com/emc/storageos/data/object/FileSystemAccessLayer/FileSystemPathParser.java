package com.emc.storageos.data.object.FileSystemAccessLayer;

import java.util.ArrayList;

/**
 * Splits a path into names. The part starting at the first irregular slash is kept as one final
 * element.
 */
public class FileSystemPathParser {

    /**
     * True when only slashes run from start to the end, including when start equals the length.
     */
    private static boolean appendWithSlash(String str, int start) {
        int i = start;
        while (i < str.length() && str.charAt(i) == '/') {
            ++i;
        }
        return (i == str.length());
    }

    /**
     * Returns -1 when there is no slash at or before start.
     */
    private static int getPrevSlash(String str, int start) {
        int i = start;
        while (i >= 0 && str.charAt(i) != '/') {
            --i;
        }
        return i;
    }

    /**
     * Returns the index where the unnormalized tail of the path starts,
     * or the path length if the whole path is normalized.
     */
    private static int findUnNormalizedPath(String path) {
        // If it start with '/' it's a unnormalized path for root '/' folder
        if (path.startsWith("/")) {
            return 0;
        }
        int index = path.indexOf("//");
        if (index >= 0) {
            // True if only slashes follow up to the end of the path
            boolean ret = appendWithSlash(path, index);
            if (!ret) {
                // Text follows the double slash, so the tail starts at the second slash. For
                // example, "a//b" gives 2 and the tail is "/b".
                return index + 1;
            } else {
                // Find the last slash before index
                int prevSlashIndex = getPrevSlash(path, index - 1);
                // Only slashes remain, so the tail starts at the last name. For example, "a/b//"
                // gives 2 and the tail is "b//".
                return prevSlashIndex < 0 ? 0 : (prevSlashIndex + 1);
            }

        }
        if (path.endsWith("/")) {
            // A single trailing slash keeps the last name with its slash. For example, "a/b/"
            // gives a tail of "b/", and "a/" gives 0.
            int prevSlashIndex = getPrevSlash(path, path.length() - 2);
            return prevSlashIndex < 0 ? 0 : (prevSlashIndex + 1);
        }
        return path.length();
    }

    /**
     * Examples: "a/b/c" gives [a,b,c], "a//b" gives [a,"/b"] and "/x" gives ["/x"]. Null or empty
     * input gives an empty array.
     */
    public static String[] normalizePath(String path) {
        if (path == null || path.isEmpty()) {
            return new String[0];
        }
        String NormalizedPath = null;
        String UnNormalizedPath = null;
        int UnNormalizedPathIndex = findUnNormalizedPath(path);
        if (UnNormalizedPathIndex < path.length()) {
            UnNormalizedPath = path.substring(UnNormalizedPathIndex);
        }
        // Drop the slash that separates the normalized part from the rest
        int NormalizedPathEndingIndex = UnNormalizedPathIndex - 1;
        if (NormalizedPathEndingIndex >= 0 &&
                path.charAt(NormalizedPathEndingIndex) == '/') {
            --NormalizedPathEndingIndex;
        }
        if (NormalizedPathEndingIndex >= 0) {
            NormalizedPath = path.substring(0, NormalizedPathEndingIndex + 1);
        }
        // Split the normalized path to an array
        ArrayList<String> al = new ArrayList<String>();
        if (NormalizedPath != null) {
            String[] names = NormalizedPath.split("/");
            for (String name : names) {
                al.add(name);
            }
        }
        if (UnNormalizedPath != null) {
            al.add(UnNormalizedPath);
        }
        return al.toArray(new String[al.size()]);
    }

}
