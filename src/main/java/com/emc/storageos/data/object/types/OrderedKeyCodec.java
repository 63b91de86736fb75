package com.emc.storageos.data.object.types;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Order-preserving encoding of key components into the bytes of a SchemaKey. Encoded keys
 * compare, as unsigned bytes, in the order of their components:
 * - a string is its UTF-8 bytes with 0x00 escaped as 0x00 0xFF, closed by 0x00 0x01, so "ab"
 *   sorts before "abc" and the encoding of leading components is a byte prefix of the whole key;
 * - a long is 8 bytes big-endian with the sign bit flipped, so negative numbers sort first;
 * - a double is the 8 bytes of its bits, the sign bit flipped for positive numbers and every
 *   bit flipped for negative ones, so doubles sort numerically;
 * - a byte (a record kind) is itself.
 * A string prefix (writeStringPrefix) leaves out the terminator, so it matches every longer
 * string starting with it.
 */
public final class OrderedKeyCodec {
    private static final int ESCAPE = 0x00;
    private static final int ESCAPED_ZERO = 0xFF;
    private static final int TERMINATOR = 0x01;

    private OrderedKeyCodec() {
    }

    public static Writer writer() {
        return new Writer();
    }

    public static Reader reader(ByteString bytes) {
        return new Reader(bytes.toByteArray());
    }

    public static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Writer writeByte(int b) {
            out.write(b & 0xFF);
            return this;
        }

        public Writer writeString(String s) {
            writeStringPrefix(s);
            out.write(ESCAPE);
            out.write(TERMINATOR);
            return this;
        }

        public Writer writeStringPrefix(String s) {
            byte[] bytes = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
            for (byte b : bytes) {
                out.write(b);
                if (b == ESCAPE) {
                    out.write(ESCAPED_ZERO);
                }
            }
            return this;
        }

        public Writer writeLong(long v) {
            long u = v ^ Long.MIN_VALUE;
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) (u >>> shift) & 0xFF);
            }
            return this;
        }

        public Writer writeDouble(double v) {
            long bits = Double.doubleToLongBits(v);
            return writeLong(bits < 0 ? ~bits ^ Long.MIN_VALUE : bits);
        }

        public ByteString toByteString() {
            return ByteString.copyFrom(out.toByteArray());
        }
    }

    public static final class Reader {
        private final byte[] bytes;
        private int pos;

        private Reader(byte[] bytes) {
            this.bytes = bytes;
        }

        public boolean hasMore() {
            return pos < bytes.length;
        }

        public int peekByte() {
            checkAvailable(1);
            return bytes[pos] & 0xFF;
        }

        public int readByte() {
            checkAvailable(1);
            return bytes[pos++] & 0xFF;
        }

        /**
         * Reads a terminated string; a string at the end of the key without terminator (a prefix)
         * is read up to the end.
         */
        public String readString() {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            while (pos < bytes.length) {
                int b = bytes[pos++] & 0xFF;
                if (b == ESCAPE) {
                    checkAvailable(1);
                    int next = bytes[pos++] & 0xFF;
                    if (next == TERMINATOR) {
                        break;
                    }
                    s.write(ESCAPE);
                } else {
                    s.write(b);
                }
            }
            return new String(s.toByteArray(), StandardCharsets.UTF_8);
        }

        public long readLong() {
            checkAvailable(8);
            long u = 0;
            for (int i = 0; i < 8; i++) {
                u = (u << 8) | (bytes[pos++] & 0xFF);
            }
            return u ^ Long.MIN_VALUE;
        }

        public double readDouble() {
            long u = readLong();
            return Double.longBitsToDouble(u < 0 ? ~(u ^ Long.MIN_VALUE) : u);
        }

        private void checkAvailable(int n) {
            if (pos + n > bytes.length) {
                throw new IllegalArgumentException("truncated key at byte " + pos);
            }
        }
    }
}
