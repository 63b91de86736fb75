package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;

/**
 * Keys of the object tables besides the object records: the update records of an object (by
 * sequence number), the multipart-upload record of a keypool (by upload id) and the parts of an
 * upload (by part number, then sequence). The object id (the keypool for an upload record) routes
 * the key; a part key without sequence lists every sequence of the part.
 */
public class ObjectIndexKey extends SchemaKeyBase {
    private static final int OBJECT_UPDATE = 0;
    private static final int MPU_LIST = 1;
    private static final int MPU_PART = 2;

    private final int kind;
    private final String id;
    private final String uploadId;
    private final int partNum;
    private final Long seq;

    private ObjectIndexKey(int kind, String id, String uploadId, int partNum, Long seq) {
        super(SchemaKeyType.OBJECT_TABLE_KEY, encode(kind, id, uploadId, partNum, seq));
        this.kind = kind;
        this.id = id;
        this.uploadId = uploadId;
        this.partNum = partNum;
        this.seq = seq;
    }

    private static com.google.protobuf.ByteString encode(int kind, String id, String uploadId, int partNum, Long seq) {
        OrderedKeyCodec.Writer writer = OrderedKeyCodec.writer().writeByte(kind).writeString(id);
        if (kind != OBJECT_UPDATE) {
            writer.writeString(uploadId);
        }
        if (kind == MPU_PART) {
            writer.writeLong(partNum);
        }
        if (seq != null) {
            writer.writeLong(seq);
        }
        return writer.toByteString();
    }

    /**
     * The key a schema key holds.
     *
     * @throws IllegalArgumentException when it is not an object table key
     */
    public static ObjectIndexKey create(SchemaKey key) {
        if (key.getType() != SchemaKeyType.OBJECT_TABLE_KEY) {
            throw new IllegalArgumentException("not an object table key: " + key.getType());
        }
        OrderedKeyCodec.Reader reader = OrderedKeyCodec.reader(key.getKey());
        int kind = reader.readByte();
        String id = reader.readString();
        String uploadId = kind == OBJECT_UPDATE ? null : reader.readString();
        int partNum = kind == MPU_PART ? (int) reader.readLong() : 0;
        Long seq = reader.hasMore() ? reader.readLong() : null;
        return new ObjectIndexKey(kind, id, uploadId, partNum, seq);
    }

    public static ObjectIndexKey getObjectUpdateKey(String objectId, long seq) {
        return new ObjectIndexKey(OBJECT_UPDATE, objectId, null, 0, seq);
    }

    public static ObjectIndexKey getMPUListKey(String keypoolId, String uploadId) {
        return new ObjectIndexKey(MPU_LIST, keypoolId, uploadId, 0, null);
    }

    public static ObjectIndexKey getMPUPartKey(String objectId, String uploadId, int partNum, Long partSeq) {
        return new ObjectIndexKey(MPU_PART, objectId, uploadId, partNum, partSeq);
    }

    public String getKeypoolId() {
        return kind == MPU_LIST ? id : null;
    }

    public String getObjectId() {
        return kind == MPU_LIST ? null : id;
    }

    public String getUploadId() {
        return uploadId;
    }

    public int getPartNum() {
        return partNum;
    }

    public long getPartSeq() {
        return seq == null ? 0 : seq;
    }

    public boolean isMPUListKey() {
        return kind == MPU_LIST;
    }

    public boolean isMPUPartKey() {
        return kind == MPU_PART;
    }

    @Override
    public String getKVRoutingKey() {
        return id;
    }

    @Override
    public String toString() {
        return "OBJECT_TABLE_KEY:" + kind + "/" + id + "/" + uploadId + "/" + partNum + "/" + seq;
    }
}
