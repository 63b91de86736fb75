package com.emc.storageos.data.object.impl;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One user metadata entry of an object: its name and its value, text or binary. Two records
 * with the same name are the same entry, so a set of records holds one value per name.
 */
public class UserMetadataRecord implements Comparable<UserMetadataRecord> {
    private final String _key;
    private final String _textValue;
    private final byte[] _binaryValue;

    public UserMetadataRecord(String key, String textValue) {
        this(key, textValue, null);
    }

    public UserMetadataRecord(String key, byte[] binaryValue) {
        this(key, null, binaryValue);
    }

    public UserMetadataRecord(String key, String textValue, byte[] binaryValue) {
        if (key == null) {
            throw new IllegalArgumentException("null user metadata key");
        }
        _key = key;
        _textValue = textValue;
        _binaryValue = binaryValue == null ? null : binaryValue.clone();
    }

    public String getKey() {
        return _key;
    }

    public boolean isBinary() {
        return _binaryValue != null;
    }

    public String getTextValue() {
        return _textValue;
    }

    public byte[] getBinaryValue() {
        return _binaryValue == null ? null : _binaryValue.clone();
    }

    /**
     * The value as text; a binary value is read as UTF-8.
     */
    public String getValue() {
        if (_binaryValue != null) {
            return new String(_binaryValue, StandardCharsets.UTF_8);
        }
        return _textValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserMetadataRecord && _key.equals(((UserMetadataRecord) o)._key);
    }

    @Override
    public int hashCode() {
        return _key.hashCode();
    }

    @Override
    public int compareTo(UserMetadataRecord other) {
        return _key.compareTo(other._key);
    }

    @Override
    public String toString() {
        return _key + "=" + (_binaryValue != null ? Arrays.toString(_binaryValue) : _textValue);
    }
}
