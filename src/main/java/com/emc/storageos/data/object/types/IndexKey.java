package com.emc.storageos.data.object.types;

import com.google.protobuf.ByteString;

/**
 * A key of a directory table. Keys are ordered by their serialized schema key (see SchemaKeyBase).
 */
public interface IndexKey {
    ByteString serializeToByteString();
}
