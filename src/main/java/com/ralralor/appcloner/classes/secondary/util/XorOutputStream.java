package com.ralralor.appcloner.classes.secondary.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes byte n of the stream XORed with key[n % key.length]; XorInputStream with the same key
 * reads it back.
 */
public class XorOutputStream extends FilterOutputStream {
    private static final String TAG = XorOutputStream.class.getSimpleName();

    private final byte[] mKey;
    // Counted across all writes so the key lines up however the bytes are split into calls.
    private long mPosition;

    public XorOutputStream(OutputStream out, byte[] key) {
        super(out);
        mKey = key;
    }

    @Override
    public void write(int b) throws IOException {
        // OutputStream.write keeps only the low 8 bits, and the sign-extended key byte leaves
        // those bits correct.
        out.write(b ^ mKey[(int) (mPosition++ % mKey.length)]);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Encodes into a copy so the caller's buffer stays as it was.
        byte[] buffer = new byte[len];
        for (int i = 0; i < len; i++) {
            buffer[i] = (byte) (b[off + i] ^ mKey[(int) (mPosition++ % mKey.length)]);
        }
        // One write per call. With len 0 an empty array is written and the position stays the
        // same.
        out.write(buffer);
    }
}
