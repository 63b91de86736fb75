/*
 * Builds and parses the ordered byte key of an alert, keeping the creation time and id beside it
 * for routing and display.
 */
package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;

/**
 * The key of an alert: alerts sort by creation time, then id. The id routes the key.
 */
public class AlertIndexKey extends SchemaKeyBase {
    private final long creationTime;
    private final String alertId;

    private AlertIndexKey(long creationTime, String alertId) {
        // The time is written first so keys order by time. The id goes last through
        // writeStringPrefix, as the final field of every key type here does.
        super(SchemaKeyType.ALERT_KEY, OrderedKeyCodec.writer().writeLong(creationTime).writeStringPrefix(alertId).toByteString());
        this.creationTime = creationTime;
        this.alertId = alertId;
    }

    public static AlertIndexKey createIndexKey(long creationTime, String alertId) {
        return new AlertIndexKey(creationTime, alertId);
    }

    /**
     * The fields are read in the order they were written: the long, then the string. Swapping the
     * reads would misparse the bytes.
     */
    static AlertIndexKey decode(SchemaKey key) {
        OrderedKeyCodec.Reader reader = OrderedKeyCodec.reader(key.getKey());
        long creationTime = reader.readLong();
        return new AlertIndexKey(creationTime, reader.readString());
    }

    @Override
    public String getKVRoutingKey() {
        // Only the id routes the key; the creation time plays no part.
        return alertId;
    }

    @Override
    public String toString() {
        return "ALERT_KEY:" + creationTime + "/" + alertId;
    }
}
