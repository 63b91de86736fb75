/*
 * Formats values as text: a byte range as "offset+length", and byte arrays and longs as lower-case
 * hex.
 */
package com.emc.storageos.data.object.utils;

public class FormatUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * A byte range of an object: offset and length.
     */
    public static class ByteRange {
        private final long _offset;
        private final long _length;

        public ByteRange(long offset, long length) {
            _offset = offset;
            _length = length;
        }

        public long getOffset() {
            return _offset;
        }

        public long getLength() {
            return _length;
        }

        @Override
        public String toString() {
            return _offset + "+" + _length;
        }
    }

    /**
     * Two lower-case hex digits per byte.
     */
    public static String convertBytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives its high nibble, then its low one; masking with 0xF drops the sign
            // bits that shifting a negative byte brings in, so byte -1 (0xFF) gives "ff".
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }

    /**
     * Sixteen lower-case hex digits, zero-padded.
     */
    public static String convertLongToHexString(long value) {
        // A negative value prints as its two's-complement bits, so -1 gives sixteen f's.
        return String.format("%016x", value);
    }
}
