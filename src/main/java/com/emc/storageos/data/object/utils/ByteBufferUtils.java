package com.emc.storageos.data.object.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferUtils {

    /**
     * Reads up to length bytes of the stream into the buffer at its position, and moves the
     * position past them. Stops early only at the end of the stream.
     *
     * @return the number of bytes read, or -1 when the stream had already ended
     */
    public static int readInputStreamToByteBuffer(InputStream in, ByteBuffer buffer, int length) throws IOException {
        int wanted = Math.min(length, buffer.remaining());
        byte[] chunk = buffer.hasArray() ? null : new byte[Math.min(wanted, 64 * 1024)];
        int total = 0;
        while (total < wanted) {
            int n;
            if (chunk == null) {
                n = in.read(buffer.array(), buffer.arrayOffset() + buffer.position(), wanted - total);
                if (n > 0) {
                    buffer.position(buffer.position() + n);
                }
            } else {
                n = in.read(chunk, 0, Math.min(chunk.length, wanted - total));
                if (n > 0) {
                    buffer.put(chunk, 0, n);
                }
            }
            if (n < 0) {
                return total == 0 ? -1 : total;
            }
            total += n;
        }
        return total;
    }
}
