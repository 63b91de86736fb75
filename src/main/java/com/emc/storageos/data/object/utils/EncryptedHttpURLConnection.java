/*
 * Wraps an HTTP connection between zones so that request and reply bodies are AES-CTR encrypted.
 * The key is the SHA-256 of the left secret of the pair. The first call to getOutputStream writes
 * a fresh random IV and returns an encrypting stream. getInputStream or getResponseCode close that
 * stream to finish the request before the reply is read, and the reply's first 16 bytes are its
 * IV. Headers, status, setup and the error stream pass through the wrapped connection unchanged.
 */
package com.emc.storageos.data.object.utils;

import com.emc.storageos.data.object.buffer.BufferManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An HTTP connection to another zone whose bodies travel encrypted with the zones' shared secret:
 * AES in counter mode, keyed by the SHA-256 of the current secret (the left of the key pair), each
 * body led by its 16-byte random IV. The request body is encrypted as it is written and the reply
 * body decrypted as it is read; everything else is the wrapped connection's.
 */
public class EncryptedHttpURLConnection extends HttpURLConnection {
    /**
     * Counter mode without padding keeps each encrypted body as long as the plain one, plus the
     * IV.
     */
    private static final String CIPHER = "AES/CTR/NoPadding";
    /**
     * One AES block, the IV size that counter mode requires.
     */
    private static final int IV_LENGTH = 16;

    private final HttpURLConnection connection;
    /**
     * Both zones hash the same secret, so both derive the same 32-byte AES key.
     */
    private final SecretKeySpec key;
    private final BufferManager bufferManager;
    private OutputStream outputStream;
    private InputStream inputStream;

    public EncryptedHttpURLConnection(HttpURLConnection connection, Pair<String, String> zoneSecretKey) {
        this(connection, zoneSecretKey, null);
    }

    public EncryptedHttpURLConnection(HttpURLConnection connection, Pair<String, String> zoneSecretKey,
            BufferManager bufferManager) {
        // The superclass needs a URL; all real work goes through the wrapped connection.
        super(connection.getURL());
        this.connection = connection;
        this.key = new SecretKeySpec(digest(zoneSecretKey.getLeft()), "AES");
        this.bufferManager = bufferManager;
    }

    private static byte[] digest(String secret) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide SHA-256, so its absence is treated as an unchecked
            // state error.
            throw new IllegalStateException(e);
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws IOException {
        try {
            // A new cipher for each body, since each body has its own IV and mode.
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(mode, key, new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot set up the zone cipher", e);
        }
    }

    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        // The IV is written only on the first call, and later calls return the same stream, so a
        // body never gets two IVs.
        if (outputStream == null) {
            OutputStream raw = connection.getOutputStream();
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV for each request keeps the counter-mode keystream from repeating under
            // the same key.
            new SecureRandom().nextBytes(iv);
            // The IV is sent in clear ahead of the ciphertext so the receiver can build its
            // decrypting cipher.
            raw.write(iv);
            outputStream = new CipherOutputStream(raw, cipher(Cipher.ENCRYPT_MODE, iv));
        }
        return outputStream;
    }

    @Override
    public synchronized InputStream getInputStream() throws IOException {
        if (inputStream == null) {
            if (outputStream != null) {
                // the last block of the request is written out on close
                outputStream.close();
            }
            // The wrapped connection sends the request on this call, which is why the request
            // stream is closed first.
            InputStream raw = connection.getInputStream();
            byte[] iv = new byte[IV_LENGTH];
            int read = 0;
            // A read may return fewer bytes than asked, so this loops until all 16 IV bytes are
            // in.
            while (read < IV_LENGTH) {
                int n = raw.read(iv, read, IV_LENGTH - read);
                if (n < 0) {
                    throw new IOException("reply body shorter than its IV");
                }
                read += n;
            }
            inputStream = new CipherInputStream(raw, cipher(Cipher.DECRYPT_MODE, iv));
        }
        return inputStream;
    }

    @Override
    public int getResponseCode() throws IOException {
        // Closing here lets a caller that reads only the status still send the whole request body.
        if (outputStream != null) {
            outputStream.close();
        }
        return connection.getResponseCode();
    }

    @Override
    public void connect() throws IOException {
        connection.connect();
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return connection.usingProxy();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        connection.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        connection.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return connection.getRequestProperty(key);
    }

    @Override
    public void setDoInput(boolean doInput) {
        connection.setDoInput(doInput);
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        connection.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
    }

    @Override
    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    @Override
    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public InputStream getErrorStream() {
        // The error body is returned as received, not decrypted.
        return connection.getErrorStream();
    }

    @Override
    public String toString() {
        return "encrypted " + connection.toString();
    }
}
