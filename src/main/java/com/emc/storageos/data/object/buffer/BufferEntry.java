package com.emc.storageos.data.object.buffer;

import java.nio.ByteBuffer;

/**
 * One buffer of a write: the bytes a write delegate fills between the buffer's position and its
 * limit before they are sent to storage.
 */
public class BufferEntry {
    private final ByteBuffer _buffer;

    public BufferEntry(int capacity) {
        this(ByteBuffer.allocate(capacity));
    }

    public BufferEntry(ByteBuffer buffer) {
        _buffer = buffer;
    }

    public ByteBuffer get() {
        return _buffer;
    }

    /**
     * The room left in the buffer.
     */
    public int length() {
        return _buffer.remaining();
    }

    public void write(byte[] bytes, int offset, int length) {
        _buffer.put(bytes, offset, length);
    }

    /**
     * The bytes written so far.
     */
    public byte[] toByteArray() {
        ByteBuffer written = _buffer.duplicate();
        written.flip();
        byte[] bytes = new byte[written.remaining()];
        written.get(bytes);
        return bytes;
    }
}
