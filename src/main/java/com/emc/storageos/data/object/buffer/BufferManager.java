package com.emc.storageos.data.object.buffer;

/**
 * The pool of write buffers of a node. Geo connections are handed one so their bodies can be
 * staged in pooled buffers; every caller in this tree passes none, and the connection then works
 * on its own streams.
 */
public class BufferManager {
}
