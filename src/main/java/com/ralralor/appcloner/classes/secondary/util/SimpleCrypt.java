package com.ralralor.appcloner.classes.secondary.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the legacy app-data format: AES keyed with the key string's bytes, so a 16-character
 * key gives AES-128.
 */
public class SimpleCrypt {
    private static final String TAG = SimpleCrypt.class.getSimpleName();

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private final SecretKeySpec mKey;

    public SimpleCrypt(String key) {
        // The key string's UTF-8 bytes become the AES key unchanged, so their count must be 16, 24
        // or 32. Any other length fails in init and reaches the caller as an IOException.
        mKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }

    public InputStream decrypt(InputStream inputStream) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, mKey);
            // Bytes are decrypted only as the returned stream is read, and closing it also closes
            // inputStream.
            return new CipherInputStream(inputStream, cipher);
        } catch (GeneralSecurityException e) {
            // Callers handle a bad file and a bad key the same way.
            throw new IOException(e);
        }
    }
}
