/*
 * Turns a key string into a fixed-length hex digest, looking up each half-byte of the digest in a
 * sixteen-character table.
 */
package com.emc.storageos.objcontrol.object.shared;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KeyHash {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * The SHA-256 of the UTF-8 bytes of the key, as 64 lower-case hex digits.
     */
    public static String hashSHA256(String key) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // b >> 4 sign-extends negative bytes, so & 0xF keeps just the high nibble: byte -1
            // (0xFF) becomes "ff" and byte 10 becomes "0a".
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }
}
