package com.emc.storageos.data.object.types;

import com.google.protobuf.ByteString;

/**
 * A value stored under an IndexKey in a directory table.
 */
public interface IndexValue {
    ByteString serializeToByteString();

    byte[] serialize();
}
