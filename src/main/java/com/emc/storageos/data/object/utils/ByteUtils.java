/*
 * Writes and reads a 4-byte integer with the high byte first.
 */
package com.emc.storageos.data.object.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Big-endian 4-byte integers on streams (the length prefix of a frame).
 */
public class ByteUtils {

    public static void putInt(OutputStream out, int value) throws IOException {
        // Example: 0x01020304 is written as the bytes 1, 2, 3, 4.
        out.write((value >>> 24) & 0xFF);
        out.write((value >>> 16) & 0xFF);
        out.write((value >>> 8) & 0xFF);
        out.write(value & 0xFF);
    }

    public static int getInt(InputStream in) throws IOException {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int b = in.read();
            if (b < 0) {
                // A stream that ends after fewer than four bytes fails rather than returning a
                // partial value.
                throw new EOFException("stream ended inside a 4-byte integer");
            }
            // Shifting in each byte rebuilds the value; a first byte of 0x80 or more gives a
            // negative int.
            value = (value << 8) | b;
        }
        return value;
    }
}
