package com.emc.storageos.data.object.utils;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The ETag of an object's content: the MD5 of the bytes written, in lower-case hex. It may carry
 * the MD5 the client sent with the content, which the computed one must then match.
 */
public class ObjectMD5 {
    private final String _contentMD5;
    private final MessageDigest _digest;
    private String _etag;
    private boolean _partialUpdateMD5;

    /**
     * @param contentMD5 the MD5 the client sent, in hex, or null
     */
    public ObjectMD5(String contentMD5) {
        _contentMD5 = contentMD5;
        try {
            _digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    /**
     * @throws DecoderException when the given MD5 is not hex
     */
    public static ObjectMD5 newObjectMD5FromContentMD5(String contentMD5) throws DecoderException {
        if (contentMD5 == null) {
            return new ObjectMD5(null);
        }
        Hex.decodeHex(contentMD5.toCharArray());
        return new ObjectMD5(contentMD5.toLowerCase());
    }

    /**
     * The ETag given for an update of part of an object: its update sequence number.
     */
    public static String convertSequence2Str(long sequence) {
        return String.valueOf(sequence);
    }

    public void updateData(ByteBuffer data) {
        if (_etag != null) {
            throw new IllegalStateException("ETag already computed");
        }
        _digest.update(data);
    }

    /**
     * Ends the digest; later calls return the same ETag.
     */
    public String computeETag() {
        if (_etag == null) {
            _etag = Hex.encodeHexString(_digest.digest());
        }
        return _etag;
    }

    /**
     * @return the computed ETag, or the client's MD5 while none is computed
     */
    public String getETag() {
        return _etag != null ? _etag : _contentMD5;
    }

    public String getContentMD5() {
        return _contentMD5;
    }

    /**
     * @return true when the client sent no MD5 or it equals the computed ETag
     */
    public boolean matchContentMD5() {
        return _contentMD5 == null || _contentMD5.equalsIgnoreCase(computeETag());
    }

    public void setIsPartialUpdateMD5(Boolean partial) {
        _partialUpdateMD5 = Boolean.TRUE.equals(partial);
    }

    public boolean isPartialUpdateMD5() {
        return _partialUpdateMD5;
    }

    @Override
    public String toString() {
        return "ObjectMD5[content=" + _contentMD5 + ", etag=" + _etag + "]";
    }
}
