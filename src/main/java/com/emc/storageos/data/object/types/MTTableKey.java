/*
 * Builds and parses the ordered-byte keys of metering records. encode writes a kind byte, then the
 * table or node id when there is one, then the state byte for per-table storage statistics, and
 * last the version unless the key is a listing prefix. createMTTableKey reads the same layout
 * according to the kind and treats a key that ends before the version as a prefix with version 0.
 * Each version getter returns the same field, named for the kind it serves.
 */
package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.MTStorageStatKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;

import java.net.URI;

/**
 * Keys of the metering table. Four kinds of records, each sorted by version:
 * - individual storage statistics of a directory table: (table id, state, collector version);
 * - aggregated storage statistics: (aggregator version);
 * - bandwidth statistics of a node: (node id, version);
 * - aggregated bandwidth statistics: (aggregator version).
 * The kind routes the key, so all records of a kind are in one table and list together.
 */
public class MTTableKey extends SchemaKeyBase {
    /**
     * These kind values are the first key byte, so each kind's records form one contiguous range
     * and also name the routing key.
     */
    private static final int INDIVIDUAL = 0;
    private static final int AGGREGATE_STORAGE = 1;
    private static final int BANDWIDTH = 2;
    private static final int AGGREGATE_BANDWIDTH = 3;

    private final int kind;
    private final String id;
    private final MTStorageStatKey.State state;
    private final long version;

    /**
     * With prefix true the version is left out of the bytes but kept in the field; every prefix
     * factory passes 0.
     */
    private MTTableKey(int kind, String id, MTStorageStatKey.State state, long version, boolean prefix) {
        super(SchemaKeyType.MT_RECORD, encode(kind, id, state, version, prefix));
        this.kind = kind;
        this.id = id;
        this.state = state;
        this.version = version;
    }

    private static com.google.protobuf.ByteString encode(int kind, String id, MTStorageStatKey.State state, long version,
            boolean prefix) {
        OrderedKeyCodec.Writer writer = OrderedKeyCodec.writer().writeByte(kind);
        // Ids and states are written only when set, so a null leaves a shorter prefix:
        // createBandwidthListPrefix(null) holds just the kind byte and matches every node.
        if (id != null) {
            writer.writeString(id);
        }
        if (state != null) {
            writer.writeByte(state.getNumber());
        }
        if (!prefix) {
            // The version is written last as a flipped-sign big-endian long, so records of one
            // table, state or node list in version order; version 7 becomes 0x80 00 00 00 00 00 00
            // 07.
            writer.writeLong(version);
        }
        return writer.toByteString();
    }

    public static MTTableKey createIndividualKey(URI dtId, MTStorageStatKey.State state, long collectorVersion) {
        return new MTTableKey(INDIVIDUAL, dtId.toString(), state, collectorVersion, false);
    }

    /**
     * The statistics of one table, in one state or (state null) in every state.
     */
    public static MTTableKey createIndividualDtPrefix(URI dtId, MTStorageStatKey.State state) {
        // The id is written with its terminator, so the prefix for table t1 does not also match
        // table t10.
        return new MTTableKey(INDIVIDUAL, dtId.toString(), state, 0, true);
    }

    public static MTTableKey createIndividualListPrefix() {
        return new MTTableKey(INDIVIDUAL, null, null, 0, true);
    }

    public static MTTableKey createAggregateKey(long aggregatorVersion) {
        return new MTTableKey(AGGREGATE_STORAGE, null, null, aggregatorVersion, false);
    }

    public static MTTableKey createAggregateStorageListPrefix() {
        return new MTTableKey(AGGREGATE_STORAGE, null, null, 0, true);
    }

    public static MTTableKey createBandwidthKey(String nodeId, long version) {
        return new MTTableKey(BANDWIDTH, nodeId, null, version, false);
    }

    public static MTTableKey createBandwidthListPrefix(String nodeId) {
        return new MTTableKey(BANDWIDTH, nodeId, null, 0, true);
    }

    public static MTTableKey createAggregatedBandwidthKey(long aggregatorVersion) {
        return new MTTableKey(AGGREGATE_BANDWIDTH, null, null, aggregatorVersion, false);
    }

    public static MTTableKey createAggregateBandwidthListPrefix() {
        return new MTTableKey(AGGREGATE_BANDWIDTH, null, null, 0, true);
    }

    /**
     * The key, or the listing prefix, a schema key holds.
     *
     * @throws IllegalArgumentException when the schema key is not a metering key
     */
    public static MTTableKey createMTTableKey(SchemaKey key) {
        if (key.getType() != SchemaKeyType.MT_RECORD) {
            throw new IllegalArgumentException("not a metering key: " + key.getType());
        }
        OrderedKeyCodec.Reader reader = OrderedKeyCodec.reader(key.getKey());
        int kind = reader.readByte();
        String id = null;
        MTStorageStatKey.State state = null;
        switch (kind) {
            case INDIVIDUAL:
                // Each field is read only when bytes remain, mirroring how encode skips null
                // fields for prefixes.
                id = reader.hasMore() ? reader.readString() : null;
                state = reader.hasMore() ? MTStorageStatKey.State.forNumber(reader.readByte()) : null;
                break;
            case BANDWIDTH:
                id = reader.hasMore() ? reader.readString() : null;
                break;
            case AGGREGATE_STORAGE:
            case AGGREGATE_BANDWIDTH:
                break;
            default:
                throw new IllegalArgumentException("unknown metering key kind " + kind);
        }
        // Nothing left after the fields means no version was written, which is how encode marks a
        // prefix.
        if (!reader.hasMore()) {
            return new MTTableKey(kind, id, state, 0, true);
        }
        return new MTTableKey(kind, id, state, reader.readLong(), false);
    }

    public long getCollectorVersion() {
        return version;
    }

    public String getDtId() {
        return id;
    }

    public MTStorageStatKey.State getstatState() {
        return state;
    }

    public long getStorageAggregatorVersion() {
        return version;
    }

    public long getBandwidthAggregatorVersion() {
        return version;
    }

    public long getBandwidthVersion() {
        return version;
    }

    @Override
    public String getKVRoutingKey() {
        // The routing key is the kind alone, e.g. MT2 for the bandwidth records of any node.
        return "MT" + kind;
    }

    @Override
    public String toString() {
        return "MT_RECORD:" + kind + "/" + id + "/" + state + "/" + version;
    }
}
