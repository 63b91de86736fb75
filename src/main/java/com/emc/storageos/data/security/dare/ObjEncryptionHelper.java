package com.emc.storageos.data.security.dare;

import com.emc.storageos.data.object.ObjEncryptionHelperUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Encryption of object data and user metadata at rest. An object is system-encrypted when its
 * system metadata holds a wrapped data key ("dek"), and user-encrypted when it holds the MD5 of a
 * key the user hands in ("encryption-md5"). Encryption is supported only where a key manager is
 * configured; without one, only objects that are not encrypted can be written and read.
 */
public class ObjEncryptionHelper {
    private static final String SYS_MD_KEY_DEK = "dek";
    private static final String SYS_MD_KEY_ENCRYPTION_MD5 = "encryption-md5";
    private static final String CIPHER = "AES/ECB/PKCS5Padding";

    @Autowired(required = false)
    private IKeyManager keyManager;

    /**
     * Makes this helper the one the write and upload paths find through ObjEncryptionHelperUtils.
     */
    @PostConstruct
    public void register() {
        ObjEncryptionHelperUtils.setObjEncryptionHelper(this);
    }

    public boolean isEncryptionSupported() {
        return keyManager != null;
    }

    public IKeyManager getKeyManager() throws DareException {
        if (keyManager == null) {
            throw new DareException("no key manager is configured");
        }
        return keyManager;
    }

    public ObjectEncryptType isObjectEncrypted(Map<String, String> sysMd) {
        if (sysMd == null) {
            return ObjectEncryptType.NONE;
        }
        String dek = sysMd.get(SYS_MD_KEY_DEK);
        if (dek != null && !dek.isEmpty()) {
            return ObjectEncryptType.SYSTEM;
        }
        String md5 = sysMd.get(SYS_MD_KEY_ENCRYPTION_MD5);
        if (md5 != null && !md5.isEmpty()) {
            return ObjectEncryptType.USER;
        }
        return ObjectEncryptType.NONE;
    }

    public byte[] encrypt(Key key, byte[] data) throws DareException {
        return apply(Cipher.ENCRYPT_MODE, key, data);
    }

    public byte[] decrypt(Key key, byte[] data) throws DareException {
        return apply(Cipher.DECRYPT_MODE, key, data);
    }

    private static byte[] apply(int mode, Key key, byte[] data) throws DareException {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new DareException("cipher operation failed", e);
        }
    }

    /**
     * Whether md5 is the Base64 form of the MD5 digest of the key given in Base64.
     */
    public static boolean validateMD5(String base64Key, String md5) throws NoSuchAlgorithmException {
        if (base64Key == null || md5 == null) {
            return false;
        }
        byte[] digest = MessageDigest.getInstance("MD5").digest(Base64.getDecoder().decode(base64Key));
        return MessageDigest.isEqual(Base64.getEncoder().encodeToString(digest).getBytes(StandardCharsets.US_ASCII),
                md5.getBytes(StandardCharsets.US_ASCII));
    }
}
