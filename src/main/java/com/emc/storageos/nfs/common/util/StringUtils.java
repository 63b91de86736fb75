package com.emc.storageos.nfs.common.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Byte-to-text conversions for handles and owners in NLM messages and logs.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static String toHexString(byte[] bytes) {
        return Hex.encodeHexString(bytes);
    }

    /**
     * The remaining bytes in hex; the buffer's position does not move.
     */
    public static String toHexString(ByteBuffer buffer) {
        return toHexString(remaining(buffer));
    }

    public static byte[] hexStringToByteArray(String hex) throws DecoderException {
        return Hex.decodeHex(hex.toCharArray());
    }

    public static String byteArrayToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The remaining bytes as UTF-8 text; the buffer's position does not move.
     */
    public static String byteBufferToString(ByteBuffer buffer) {
        return byteArrayToString(remaining(buffer));
    }

    private static byte[] remaining(ByteBuffer buffer) {
        ByteBuffer b = buffer.duplicate();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return bytes;
    }
}
