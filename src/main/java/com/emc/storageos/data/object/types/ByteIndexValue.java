/*
 * Wraps a value's bytes so that it can be stored and compared by content.
 */
package com.emc.storageos.data.object.types;

import com.google.protobuf.ByteString;

/**
 * A directory table value held as raw bytes, usually a serialized protobuf record.
 */
public class ByteIndexValue implements IndexValue {
    private final ByteString value;

    public ByteIndexValue(ByteString value) {
        // Null becomes the empty ByteString, so serialize, equals and hashCode never meet null.
        this.value = value == null ? ByteString.EMPTY : value;
    }

    @Override
    public ByteString serializeToByteString() {
        return value;
    }

    @Override
    public byte[] serialize() {
        return value.toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        // Two values are equal when their bytes match, whatever record they encode.
        return o instanceof ByteIndexValue && ((ByteIndexValue) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "ByteIndexValue(" + value.size() + " bytes)";
    }
}
