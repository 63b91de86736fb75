package com.emc.storageos.nfs.common.rpcsec_gss.utils.asn1;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads DER (ITU-T X.690) elements one after the other from a buffer: identifier octet (tags up
 * to 30), definite length, content. Constructed elements are entered with a parser of their own.
 */
public class DerParser {
    public static final int INTEGER = 0x02;
    public static final int OBJECT_IDENTIFIER = 0x06;
    public static final int GENERAL_STRING = 0x1b;
    public static final int SEQUENCE = 0x30;

    private final ByteBuffer _buffer;

    public DerParser(byte[] data) throws DerException {
        this(ByteBuffer.wrap(data));
    }

    /**
     * Parses the remaining bytes of the buffer; the buffer's own position does not move.
     */
    public DerParser(ByteBuffer buffer) throws DerException {
        if (buffer == null || !buffer.hasRemaining()) {
            throw new DerException("No DER data");
        }
        _buffer = buffer.slice();
    }

    public boolean hasMore() {
        return _buffer.hasRemaining();
    }

    /**
     * The identifier octet of the next element, without consuming it.
     */
    public int peekTag() throws DerException {
        if (!_buffer.hasRemaining()) {
            throw new DerException("End of DER data");
        }
        return _buffer.get(_buffer.position()) & 0xff;
    }

    /**
     * The content of the next element, which must have the given identifier octet.
     */
    public ByteBuffer readElement(int expectedTag) throws DerException {
        int tag = peekTag();
        if (tag != expectedTag) {
            throw new DerException(String.format("Expected DER tag 0x%02x but found 0x%02x", expectedTag, tag));
        }
        _buffer.get();
        int length = readLength();
        if (length > _buffer.remaining()) {
            throw new DerException("DER length " + length + " exceeds the " + _buffer.remaining() + " bytes left");
        }
        ByteBuffer content = _buffer.slice();
        content.limit(length);
        _buffer.position(_buffer.position() + length);
        return content;
    }

    /**
     * A parser over the content of the next element, a constructed one with the given identifier.
     */
    public DerParser enter(int expectedTag) throws DerException {
        return new DerParser(readElement(expectedTag));
    }

    public int readInteger() throws DerException {
        ByteBuffer content = readElement(INTEGER);
        if (content.remaining() < 1 || content.remaining() > 4) {
            throw new DerException("Unsupported DER INTEGER length " + content.remaining());
        }
        int value = content.get();
        while (content.hasRemaining()) {
            value = (value << 8) | (content.get() & 0xff);
        }
        return value;
    }

    public String readGeneralString() throws DerException {
        ByteBuffer content = readElement(GENERAL_STRING);
        byte[] bytes = new byte[content.remaining()];
        content.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The bytes after the elements read so far.
     */
    public ByteBuffer remaining() {
        return _buffer.slice();
    }

    private int readLength() throws DerException {
        if (!_buffer.hasRemaining()) {
            throw new DerException("End of DER data in a length");
        }
        int first = _buffer.get() & 0xff;
        if (first < 0x80) {
            return first;
        }
        int octets = first & 0x7f;
        if (octets == 0 || octets > 4 || octets > _buffer.remaining()) {
            throw new DerException("Unsupported DER length form 0x" + Integer.toHexString(first));
        }
        long length = 0;
        for (int i = 0; i < octets; i++) {
            length = (length << 8) | (_buffer.get() & 0xff);
        }
        if (length > Integer.MAX_VALUE) {
            throw new DerException("DER length too large: " + length);
        }
        return (int) length;
    }
}
