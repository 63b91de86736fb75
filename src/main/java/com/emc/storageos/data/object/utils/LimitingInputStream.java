package com.emc.storageos.data.object.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes from the stream below, then reports end of stream. The
 * stream below is not closed, so the bytes after the limit stay readable.
 */
public class LimitingInputStream extends FilterInputStream {
    private long _left;

    public LimitingInputStream(InputStream in, long limit) {
        super(in);
        _left = limit;
    }

    @Override
    public int read() throws IOException {
        if (_left <= 0) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            _left--;
        }
        return b;
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        if (_left <= 0) {
            return -1;
        }
        int n = in.read(buf, off, (int) Math.min(len, _left));
        if (n > 0) {
            _left -= n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = in.skip(Math.min(n, _left));
        _left -= skipped;
        return skipped;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(in.available(), _left);
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void close() {
    }
}
