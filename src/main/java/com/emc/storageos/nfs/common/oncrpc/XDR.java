package com.emc.storageos.nfs.common.oncrpc;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;

/**
 * External Data Representation (RFC 4506) over a netty ByteBuf. Writes append at the writer index
 * and reads consume from the reader index, so after writing, the readable bytes are exactly what
 * was written. Opaques and strings are padded to a multiple of 4 bytes.
 */
public final class XDR {
    private static final int DEFAULT_INITIAL_CAPACITY = 256;
    private static final byte[] PADDING = new byte[3];

    private final ByteBuf _buf;

    /**
     * The xid of the call held in this buffer, kept for the client path that matches replies.
     */
    private int _xid;

    public XDR() {
        this(DEFAULT_INITIAL_CAPACITY);
    }

    public XDR(int initialCapacity) {
        _buf = Unpooled.buffer(initialCapacity);
    }

    /**
     * Reads from a copy-free wrap of the array.
     */
    public XDR(byte[] data) {
        _buf = Unpooled.wrappedBuffer(data);
    }

    /**
     * Reads from (and writes to) the given buffer itself, so reads advance its reader index.
     */
    public XDR(ByteBuf buf) {
        _buf = buf;
    }

    public ByteBuf buffer() {
        return _buf;
    }

    public int getXid() {
        return _xid;
    }

    public void setXid(int xid) {
        _xid = xid;
    }

    public int readInt() {
        return _buf.readInt();
    }

    public void writeInt(int v) {
        _buf.writeInt(v);
    }

    public boolean readBoolean() {
        return _buf.readInt() != 0;
    }

    public void writeBoolean(boolean v) {
        _buf.writeInt(v ? 1 : 0);
    }

    public long readHyper() {
        return _buf.readLong();
    }

    public void writeLongAsHyper(long v) {
        _buf.writeLong(v);
    }

    /**
     * Reads size bytes and skips the padding that follows them.
     */
    public byte[] readFixedOpaque(int size) {
        byte[] r = new byte[size];
        _buf.readBytes(r);
        _buf.skipBytes(pad(size));
        return r;
    }

    public void writeFixedOpaque(byte[] src) {
        _buf.writeBytes(src);
        _buf.writeBytes(PADDING, 0, pad(src.length));
    }

    public byte[] readVariableOpaque() {
        int size = readInt();
        if (size < 0 || size > _buf.readableBytes()) {
            throw new IllegalArgumentException("Invalid opaque length " + size);
        }
        return readFixedOpaque(size);
    }

    public void writeVariableOpaque(byte[] src) {
        writeInt(src.length);
        writeFixedOpaque(src);
    }

    public String readString() {
        return new String(readVariableOpaque(), StandardCharsets.UTF_8);
    }

    public void writeString(String s) {
        writeVariableOpaque(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A copy of the readable bytes. The reader index does not move.
     */
    public byte[] getBytes() {
        byte[] r = new byte[_buf.readableBytes()];
        _buf.getBytes(_buf.readerIndex(), r);
        return r;
    }

    /**
     * A read-only view of the readable bytes, with its own indexes.
     */
    @SuppressWarnings("deprecation")
    public XDR asReadOnlyWrap() {
        XDR x = new XDR(Unpooled.unmodifiableBuffer(_buf.duplicate()));
        x._xid = _xid;
        return x;
    }

    /**
     * The message as one last (or not last) record-marking fragment for a TCP stream.
     */
    public static ByteBuf writeMessageTcp(XDR request, boolean last) {
        ByteBuf data = request.buffer().duplicate();
        int mark = last ? (data.readableBytes() | 0x80000000) : data.readableBytes();
        return Unpooled.wrappedBuffer(Unpooled.buffer(4).writeInt(mark), data);
    }

    private static int pad(int size) {
        return (4 - (size & 3)) & 3;
    }

    @Override
    public String toString() {
        return "XDR xid:" + _xid + " readable:" + _buf.readableBytes();
    }
}
