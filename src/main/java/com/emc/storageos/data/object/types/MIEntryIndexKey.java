/*
 * Builds and parses the ordered-byte keys of metadata-index entries. Every factory fills an
 * MIEntryKey record, and the private constructor passes it to encode. encode writes keypool,
 * metadata type, metadata key and value type, then the typed value, and then the object or version
 * only when asked. create walks the same layout back through an OrderedKeyCodec reader, and it
 * tells whether a value is present by whether bytes remain after the value type, so encode and
 * create must keep the field order in step.
 */
package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.MIEntryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SecondaryIndexMetadataType;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SecondaryIndexValueType;

/**
 * Keys of the metadata index of a keypool: one entry per object (and version) carrying a value of
 * an indexed metadata key. Entries sort by keypool, metadata type, metadata key, value type, then
 * value — strings as strings, integers and decimals numerically — then object id and version, so
 * a range of values lists in order. A key without object id lists every object with the value;
 * the object ids "MIN" and "MAX" stand for before and after every object id. The keypool routes
 * the key.
 */
public class MIEntryIndexKey extends SchemaKeyBase {
    /**
     * The object id MIN writes nothing after the value, so the key is a byte prefix of, and sorts
     * before, every entry with that value; it decodes again with a null object id.
     */
    private static final String MIN_ID = "MIN";
    private static final String MAX_ID = "MAX";
    /**
     * Written in place of an object id for MAX. UTF-8 never produces the byte 0xFF and the codec
     * only writes it after a 0x00 escape, so every encoded object id starts with a smaller byte
     * and this marker sorts after all of them.
     */
    private static final int AFTER_EVERY_ID = 0xFF;

    private final String keypoolId;
    private final MIEntryKey entryKey;
    private final String objectId;
    private final String versionId;

    /**
     * With withValue false the key stops at the value type, the form of a prefix over every value;
     * encode then ignores objectId and versionId, though the fields still keep them.
     */
    private MIEntryIndexKey(String keypoolId, MIEntryKey entryKey, boolean withValue, String objectId, String versionId) {
        super(SchemaKeyType.MI_ENTRY_KEY, encode(keypoolId, entryKey, withValue, objectId, versionId));
        this.keypoolId = keypoolId;
        this.entryKey = entryKey;
        this.objectId = objectId;
        this.versionId = versionId;
    }

    private static com.google.protobuf.ByteString encode(String keypoolId, MIEntryKey key, boolean withValue, String objectId,
            String versionId) {
        OrderedKeyCodec.Writer writer = OrderedKeyCodec.writer().writeString(keypoolId).writeByte(key.getMetadataType().getNumber())
                .writeString(key.getMetadataKey()).writeByte(key.getValueType().getNumber());
        // Without a value no terminator or value bytes follow the value type, so this key is a
        // byte prefix of every valued key of that metadata key and value type.
        if (!withValue) {
            return writer.toByteString();
        }
        // Integers and datetimes share the long encoding, whose flipped sign bit makes -3
        // (0x7FFF...FD) sort before 5 (0x8000...05). Decimals use the double encoding. Every other
        // value type, STRING_TYPE included, is written as a terminated string.
        switch (key.getValueType()) {
            case INTEGER_TYPE:
            case DATETIME_TYPE:
                writer.writeLong(key.getIntegerValue());
                break;
            case DECIMAL_TYPE:
                writer.writeDouble(key.getDecimalValue());
                break;
            default:
                writer.writeString(key.getStringValue());
        }
        // A null object id and MIN give the same bytes, both ending at the value, so a lookup
        // without object id covers every object with this value.
        if (objectId == null || MIN_ID.equals(objectId)) {
            return writer.toByteString();
        }
        if (MAX_ID.equals(objectId)) {
            return writer.writeByte(AFTER_EVERY_ID).toByteString();
        }
        writer.writeString(objectId);
        // The version follows the terminated object id, so the versions of one object sort
        // together, and a null version leaves a key that prefixes every version of that object.
        if (versionId != null) {
            writer.writeString(versionId);
        }
        return writer.toByteString();
    }

    private static MIEntryKey.Builder entry(SecondaryIndexMetadataType mdType, String mdKey, SecondaryIndexValueType valueType) {
        return MIEntryKey.newBuilder().setMetadataType(mdType).setMetadataKey(mdKey).setValueType(valueType);
    }

    /**
     * The key a schema key holds.
     *
     * @throws IllegalArgumentException when it is not a complete metadata-index key
     */
    public static MIEntryIndexKey create(SchemaKey key) {
        if (key.getType() != SchemaKeyType.MI_ENTRY_KEY) {
            throw new IllegalArgumentException("not a metadata index key: " + key.getType());
        }
        OrderedKeyCodec.Reader reader = OrderedKeyCodec.reader(key.getKey());
        String keypoolId = reader.readString();
        SecondaryIndexMetadataType mdType = SecondaryIndexMetadataType.forNumber(reader.readByte());
        String mdKey = reader.readString();
        SecondaryIndexValueType valueType = SecondaryIndexValueType.forNumber(reader.readByte());
        MIEntryKey.Builder entry = entry(mdType, mdKey, valueType);
        // No bytes after the value type means a key written with withValue false; it decodes with
        // no value and with null object and version.
        if (!reader.hasMore()) {
            return new MIEntryIndexKey(keypoolId, entry.build(), false, null, null);
        }
        // The value is read back with the same type choice as encode, so a value type that encode
        // wrote as a string is read as a string.
        switch (valueType) {
            case INTEGER_TYPE:
            case DATETIME_TYPE:
                entry.setIntegerValue(reader.readLong());
                break;
            case DECIMAL_TYPE:
                entry.setDecimalValue(reader.readDouble());
                break;
            default:
                entry.setStringValue(reader.readString());
        }
        String objectId = null;
        String versionId = null;
        // The 0xFF marker can only stand where an object id would start, so peeking at it before
        // readString tells a MAX bound from a real object id; when nothing follows the value, both
        // ids stay null.
        if (reader.hasMore() && reader.peekByte() == AFTER_EVERY_ID) {
            objectId = MAX_ID;
        } else if (reader.hasMore()) {
            objectId = reader.readString();
            // A version is present only when bytes remain after the object id's terminator.
            versionId = reader.hasMore() ? reader.readString() : null;
        }
        return new MIEntryIndexKey(keypoolId, entry.build(), true, objectId, versionId);
    }

    public static MIEntryIndexKey createStringIndexKey(String keypoolId, SecondaryIndexMetadataType mdType, String mdKey,
            String value, String objectId, String versionId) {
        return new MIEntryIndexKey(keypoolId, entry(mdType, mdKey, SecondaryIndexValueType.STRING_TYPE).setStringValue(value).build(),
                true, objectId, versionId);
    }

    public static MIEntryIndexKey createIntegerIndexKey(String keypoolId, SecondaryIndexMetadataType mdType, String mdKey, long value,
            String objectId, String versionId) {
        return new MIEntryIndexKey(keypoolId, entry(mdType, mdKey, SecondaryIndexValueType.INTEGER_TYPE).setIntegerValue(value).build(),
                true, objectId, versionId);
    }

    public static MIEntryIndexKey createDecimalIndexKey(String keypoolId, SecondaryIndexMetadataType mdType, String mdKey, double value,
            String objectId, String versionId) {
        return new MIEntryIndexKey(keypoolId, entry(mdType, mdKey, SecondaryIndexValueType.DECIMAL_TYPE).setDecimalValue(value).build(),
                true, objectId, versionId);
    }

    /**
     * The key of a value given as text, read as the value type says.
     *
     * @throws NumberFormatException when the text is not a number of the type
     */
    public static MIEntryIndexKey createIndexKeyOfType(String keypoolId, SecondaryIndexMetadataType mdType, String mdKey, String value,
            SecondaryIndexValueType valueType, String objectId, String versionId) {
        // Parses the text in the value type's number format. INTEGER_TYPE and DATETIME_TYPE go
        // through Long.parseLong, so "42" gives 42 and "4.2" throws. DECIMAL_TYPE goes through
        // Double.parseDouble. Any other type keeps the text unparsed as a string value.
        switch (valueType) {
            case INTEGER_TYPE:
            case DATETIME_TYPE:
                return new MIEntryIndexKey(keypoolId, entry(mdType, mdKey, valueType).setIntegerValue(Long.parseLong(value)).build(), true,
                        objectId, versionId);
            case DECIMAL_TYPE:
                return createDecimalIndexKey(keypoolId, mdType, mdKey, Double.parseDouble(value), objectId, versionId);
            default:
                return createStringIndexKey(keypoolId, mdType, mdKey, value, objectId, versionId);
        }
    }

    /**
     * Every indexed value of the metadata key.
     */
    public static MIEntryIndexKey createPrefixKey(String keypoolId, SecondaryIndexMetadataType mdType, String mdKey,
            SecondaryIndexValueType valueType) {
        // Carries no value, so encode stops after the value type.
        return new MIEntryIndexKey(keypoolId, entry(mdType, mdKey, valueType).build(), false, null, null);
    }

    public MIEntryKey getMIEntryKey() {
        return entryKey;
    }

    /**
     * The same as getMIEntryKey.
     */
    public MIEntryKey getMIEntryIndexKey() {
        return entryKey;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getVersionId() {
        return versionId;
    }

    @Override
    public String getKVRoutingKey() {
        // Routing by keypool alone keeps every entry of a keypool, whatever its metadata key or
        // value, under one routing key, so a range listing touches just one.
        return keypoolId;
    }

    @Override
    public String toString() {
        // Omits the value and the value type, so keys that differ only in value print alike.
        return "MI_ENTRY_KEY:" + keypoolId + "/" + entryKey.getMetadataKey() + "/" + objectId + "/" + versionId;
    }
}
