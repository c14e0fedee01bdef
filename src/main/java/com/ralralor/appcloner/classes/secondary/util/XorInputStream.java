package com.ralralor.appcloner.classes.secondary.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a stream written by XorOutputStream: byte n is XORed with key[n % key.length].
 */
public class XorInputStream extends FilterInputStream {
    private static final String TAG = XorInputStream.class.getSimpleName();

    private final byte[] mKey;
    // Counted across all reads and skips so the key lines up with the writer's.
    private long mPosition;

    public XorInputStream(InputStream in, byte[] key) {
        super(in);
        // The key must not be empty: each byte takes position % key.length, which would divide by
        // zero.
        mKey = key;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b == -1) {
            return -1;
        }
        // b is 0..255, but a negative key byte is sign-extended; & 0xff brings the result back to
        // 0..255, so -1 still means end of stream only.
        return (b ^ mKey[(int) (mPosition++ % mKey.length)]) & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // At end of stream n is -1, so the loop does nothing and -1 is passed on.
        int n = in.read(b, off, len);
        for (int i = 0; i < n; i++) {
            b[off + i] ^= mKey[(int) (mPosition++ % mKey.length)];
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = in.skip(n);
        // Skipped bytes still use up key positions: with a 4-byte key, skipping 6 makes the next
        // byte use key[2].
        mPosition += skipped;
        return skipped;
    }

    // A reset of the wrapped stream would put the key out of line.
    @Override
    public boolean markSupported() {
        return false;
    }
}
