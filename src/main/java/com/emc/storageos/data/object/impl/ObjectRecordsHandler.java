/*
 * Static helpers that turn plain values, maps and key lists into the protobuf messages of an
 * update record and back, and render records as text. The builders set an optional field only when
 * its input is non-null or, for a priority, non-negative, so a missing input leaves the field
 * unset rather than storing a placeholder. The list-to-map conversions walk each list in order, so
 * a key that appears twice keeps its last value. Key-only entries built from key lists are the
 * removal form, while the map-based system metadata builder drops null values instead of producing
 * that form.
 */
package com.emc.storageos.data.object.impl;

import com.emc.storageos.data.object.common.LockInfoRecord;
import com.emc.storageos.data.object.common.LockInfoRecord.LockOperationType;
import com.emc.storageos.data.object.common.LockInfoRecord.LockType;
import com.emc.storageos.data.object.common.SegmentLocationRecord.SegmentLocation;
import com.emc.storageos.data.object.impl.ObjectRecords.DataIndex;
import com.emc.storageos.data.object.impl.ObjectRecords.DataRange;
import com.emc.storageos.data.object.impl.ObjectRecords.HeadSystemMetadata;
import com.emc.storageos.data.object.impl.ObjectRecords.LockIndex;
import com.emc.storageos.data.object.impl.ObjectRecords.SystemMetadata;
import com.emc.storageos.data.object.impl.ObjectRecords.UpdateMetadataRecord;
import com.emc.storageos.data.object.impl.ObjectRecords.UserMetadata;
import com.emc.storageos.data.object.impl.ObjectRecords.VersionInfo;
import com.emc.storageos.objcontrol.object.shared.VersioningStatus;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Builds and reads the object records of the object table: data ranges and indices, system, head
 * and user metadata, lock indices and version information.
 *
 * A user metadata entry, or a head system metadata entry, that carries a key and no value asks
 * an update to remove that key.
 */
public class ObjectRecordsHandler {

    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private ObjectRecordsHandler() {
    }

    public static DataRange constructDataRange(long objectOffset, long objectLength) {
        return DataRange.newBuilder().setObjectOffset(objectOffset).setObjectLength(objectLength).build();
    }

    /**
     * @param segmentLocation where the bytes are, or null while they are not written yet
     * @param segmentPriority the priority of the segment, negative for none
     */
    public static DataIndex constructDataIndex(DataRange dataRange, SegmentLocation segmentLocation, int segmentPriority) {
        // The range is always set. The location and priority stay unset unless given, so
        // hasSegmentLocation later tells an index whose bytes are placed from one that is not
        // placed yet.
        DataIndex.Builder builder = DataIndex.newBuilder().setDataRange(dataRange);
        if (segmentLocation != null) {
            builder.setSegmentLocation(segmentLocation);
        }
        // Zero is a real priority and is stored; only a negative value such as -1 leaves the field
        // unset.
        if (segmentPriority >= 0) {
            builder.setSegmentPriority(segmentPriority);
        }
        return builder.build();
    }

    public static DataIndex constructDataIndex(long objectOffset, long objectLength, SegmentLocation segmentLocation,
            int segmentPriority) {
        // Builds the range from the offset and length and delegates to the other overload. For
        // example, (4096, 1024) gives a range over object bytes 4096 to 5119.
        return constructDataIndex(constructDataRange(objectOffset, objectLength), segmentLocation, segmentPriority);
    }

    public static DataIndex.Builder constructDataIndexBuilder(DataIndex dataIndex) {
        return DataIndex.newBuilder(dataIndex);
    }

    /**
     * The indices moved by shift bytes in the object.
     */
    public static List<DataIndex> shiftDataIndicesOffset(List<DataIndex> dataIndices, long shift) {
        // The result is a new list of the same size; the input list and its messages are left as
        // they were.
        List<DataIndex> shifted = new ArrayList<>(dataIndices.size());
        for (DataIndex index : dataIndices) {
            DataRange range = index.getDataRange();
            // Each index is rebuilt from a copy of itself, so its segment location and priority
            // are kept and only the object offset moves. With shift 512, an index at 1000+200
            // becomes 1512+200; a negative shift moves it back.
            shifted.add(DataIndex.newBuilder(index)
                    .setDataRange(constructDataRange(range.getObjectOffset() + shift, range.getObjectLength())).build());
        }
        return shifted;
    }

    public static SystemMetadata constructSystemMetadata(String key, String value) {
        return SystemMetadata.newBuilder().setKey(key).setValue(value).build();
    }

    public static List<SystemMetadata> constructSystemMetadata(Map<String, String> sysMdMap) {
        List<SystemMetadata> sysMds = new ArrayList<>();
        if (sysMdMap != null) {
            for (Map.Entry<String, String> entry : sysMdMap.entrySet()) {
                // A null value is dropped, not kept as a key-only entry, so this form cannot ask
                // for a key's removal.
                if (entry.getValue() != null) {
                    sysMds.add(constructSystemMetadata(entry.getKey(), entry.getValue()));
                }
            }
        }
        return sysMds;
    }

    /**
     * The entries as a map; a later entry of a key replaces an earlier one.
     */
    public static Map<String, String> constructSystemMetadata(List<SystemMetadata> sysMds) {
        // A HashMap, so the order of the list is not kept in the result.
        Map<String, String> sysMdMap = new HashMap<>();
        if (sysMds != null) {
            for (SystemMetadata sysMd : sysMds) {
                sysMdMap.put(sysMd.getKey(), sysMd.getValue());
            }
        }
        return sysMdMap;
    }

    /**
     * The value of the key, or null.
     */
    public static String getSmd(List<SystemMetadata> sysMds, String key) {
        String value = null;
        if (sysMds != null) {
            // The loop does not stop at the first match, so with entries a=1 then a=2 the result
            // for a is 2, the same value the map form above keeps. A key that matches no entry
            // gives null.
            for (SystemMetadata sysMd : sysMds) {
                if (sysMd.getKey().equals(key)) {
                    value = sysMd.getValue();
                }
            }
        }
        return value;
    }

    public static List<HeadSystemMetadata> constructHeadSystemMetadata(Map<String, String> headSysMdMap) {
        List<HeadSystemMetadata> headSysMds = new ArrayList<>();
        if (headSysMdMap != null) {
            for (Map.Entry<String, String> entry : headSysMdMap.entrySet()) {
                HeadSystemMetadata.Builder builder = HeadSystemMetadata.newBuilder().setKey(entry.getKey());
                // Unlike the system metadata form, a null value still yields an entry, carrying
                // only the key, which an update reads as removal of that key.
                if (entry.getValue() != null) {
                    builder.setValue(entry.getValue());
                }
                headSysMds.add(builder.build());
            }
        }
        return headSysMds;
    }

    /**
     * Entries without values: an update with them removes the keys.
     */
    public static List<HeadSystemMetadata> constructHeadSystemMetadataFromStringList(List<String> keys) {
        List<HeadSystemMetadata> headSysMds = new ArrayList<>();
        if (keys != null) {
            for (String key : keys) {
                headSysMds.add(HeadSystemMetadata.newBuilder().setKey(key).build());
            }
        }
        return headSysMds;
    }

    public static Map<String, String> constructHeadSystemMetadataMap(List<HeadSystemMetadata> headSysMds) {
        Map<String, String> headSysMdMap = new HashMap<>();
        if (headSysMds != null) {
            for (HeadSystemMetadata headSysMd : headSysMds) {
                // Each entry's getValue is taken as it is; hasValue is not checked, so key-only
                // removal entries are not told apart from valued ones here.
                headSysMdMap.put(headSysMd.getKey(), headSysMd.getValue());
            }
        }
        return headSysMdMap;
    }

    public static UserMetadata constructUserMetadata(UserMetadataRecord record) {
        UserMetadata.Builder builder = UserMetadata.newBuilder().setKey(record.getKey());
        // A binary record takes the binary field even if it also has text. copyFrom copies the
        // bytes into the message. A record with neither value gives a key-only entry, which is the
        // removal form.
        if (record.isBinary()) {
            builder.setBinaryValue(ByteString.copyFrom(record.getBinaryValue()));
        } else if (record.getTextValue() != null) {
            builder.setTextValue(record.getTextValue());
        }
        return builder.build();
    }

    public static List<UserMetadata> constructUserMetadata(Collection<UserMetadataRecord> records) {
        List<UserMetadata> userMds = new ArrayList<>();
        if (records != null) {
            for (UserMetadataRecord record : records) {
                userMds.add(constructUserMetadata(record));
            }
        }
        return userMds;
    }

    /**
     * Entries without values: an update with them removes the keys.
     */
    public static List<UserMetadata> constructUserMetadata(List<String> keys) {
        List<UserMetadata> userMds = new ArrayList<>();
        if (keys != null) {
            for (String key : keys) {
                // Key-only entries like these are the removal form that
                // constructUserMetadata(UserMetadataRecord) also yields for a record without a
                // value.
                userMds.add(UserMetadata.newBuilder().setKey(key).build());
            }
        }
        return userMds;
    }

    public static List<UserMetadata> convertUserMetadataMapToList(Map<String, String> userMdMap) {
        List<UserMetadata> userMds = new ArrayList<>();
        if (userMdMap != null) {
            for (Map.Entry<String, String> entry : userMdMap.entrySet()) {
                UserMetadata.Builder builder = UserMetadata.newBuilder().setKey(entry.getKey());
                // A non-null value is always stored as text, never as binary. A null value gives a
                // key-only removal entry.
                if (entry.getValue() != null) {
                    builder.setTextValue(entry.getValue());
                }
                userMds.add(builder.build());
            }
        }
        return userMds;
    }

    public static UserMetadataRecord constructUserMetadataRecord(UserMetadata userMd) {
        // The reverse of constructUserMetadata: binary is checked first, then text. A key-only
        // entry becomes a record with a null text value whose isBinary is false.
        if (userMd.hasBinaryValue()) {
            return new UserMetadataRecord(userMd.getKey(), userMd.getBinaryValue().toByteArray());
        }
        return new UserMetadataRecord(userMd.getKey(), userMd.hasTextValue() ? userMd.getTextValue() : null);
    }

    public static Map<String, UserMetadataRecord> constructUserMetadataRecord(List<UserMetadata> userMds) {
        // The LinkedHashMap keeps each key at the place where it first appeared in the list, while
        // a repeated key takes its later value.
        Map<String, UserMetadataRecord> records = new LinkedHashMap<>();
        if (userMds != null) {
            for (UserMetadata userMd : userMds) {
                records.put(userMd.getKey(), constructUserMetadataRecord(userMd));
            }
        }
        return records;
    }

    /**
     * The values as text; a binary value is read as UTF-8.
     */
    public static Map<String, String> constructUserMetadataMap(List<UserMetadata> userMds) {
        // The HashMap drops the list order, and a repeated key keeps its last value.
        Map<String, String> userMdMap = new HashMap<>();
        if (userMds != null) {
            for (UserMetadata userMd : userMds) {
                userMdMap.put(userMd.getKey(), userMd.hasBinaryValue()
                        ? userMd.getBinaryValue().toString(StandardCharsets.UTF_8) : userMd.getTextValue());
            }
        }
        return userMdMap;
    }

    /**
     * The version information of a write: what it does to the object and the bucket's versioning.
     */
    public static VersionInfo constructVersionInfo(VersionInfo.OperationType operationType, VersioningStatus versioningStatus) {
        VersionInfo.Builder builder = VersionInfo.newBuilder().setOperationType(operationType);
        // The status is stored as its enum name string; a null status leaves the field unset.
        if (versioningStatus != null) {
            builder.setVersioningStatus(versioningStatus.name());
        }
        return builder.build();
    }

    /**
     * The version information of an update of the given version.
     */
    public static VersionInfo constructUpdateVersionInfo(long versionId) {
        // Only the operation type and the version id are set; no versioning status is stored.
        return VersionInfo.newBuilder().setOperationType(VersionInfo.OperationType.UPDATE).setVersionId(versionId).build();
    }

    public static LockIndex constructLockIndex(long offset, long length, String owner, String ownerPrefix, LockType lockType,
            LockOperationType lockOperationType, boolean isBlocking) {
        // The types are stored as their numbers, so here lockType and lockOperationType must not
        // be null, unlike in constructLockInfo. The lock range reuses DataRange with the lock's
        // offset and length.
        LockIndex.Builder builder = LockIndex.newBuilder()
                .setLockRange(constructDataRange(offset, length))
                .setLockType(lockType.getNumber())
                .setLockOperationType(lockOperationType.getNumber())
                .setIsBlocking(isBlocking);
        if (owner != null) {
            builder.setOwner(owner);
        }
        if (ownerPrefix != null) {
            builder.setOwnerPrefix(ownerPrefix);
        }
        return builder.build();
    }

    public static LockInfoRecord.LockInfo constructLockInfo(long offset, long length, String owner, String ownerPrefix,
            LockType lockType, LockOperationType lockOperationType, boolean isBlocking, String cookie) {
        // Offset, length and the blocking flag are always set. Every other argument is optional
        // and is left unset when null, and here the types are stored as enums.
        LockInfoRecord.LockInfo.Builder builder = LockInfoRecord.LockInfo.newBuilder()
                .setOffset(offset)
                .setLength(length)
                .setIsBlocking(isBlocking);
        if (owner != null) {
            builder.setOwner(owner);
        }
        if (ownerPrefix != null) {
            builder.setOwnerPrefix(ownerPrefix);
        }
        if (lockType != null) {
            builder.setLockType(lockType);
        }
        if (lockOperationType != null) {
            builder.setLockOperationType(lockOperationType);
        }
        if (cookie != null) {
            builder.setCookie(cookie);
        }
        return builder.build();
    }

    public static String printDataIndices(List<DataIndex> dataIndices) {
        StringBuilder text = new StringBuilder("[");
        if (dataIndices != null) {
            for (DataIndex index : dataIndices) {
                // A length above 1 means an entry already follows the opening bracket, so the
                // separator goes only between entries. Two indices print as [{0+10}, {10+5}], and
                // a null or empty list prints as [].
                if (text.length() > 1) {
                    text.append(", ");
                }
                text.append(printDataIndex(index));
            }
        }
        return text.append(']').toString();
    }

    private static String printDataIndex(DataIndex index) {
        StringBuilder text = new StringBuilder();
        // The form is {offset+length}, and a placed index adds its chunk id, the chunk range and
        // the relative range, as in {0+10 @id[4096, 8192) rel[0, 10)}.
        text.append('{').append(index.getDataRange().getObjectOffset()).append('+').append(index.getDataRange().getObjectLength());
        if (index.hasSegmentLocation()) {
            SegmentLocation location = index.getSegmentLocation();
            text.append(" @").append(location.getChunkId()).append('[').append(location.getOffset()).append(", ")
                    .append(location.getEndOffset()).append(") rel[").append(location.getRangeInfo().getRelativeOffset())
                    .append(", ").append(location.getRangeInfo().getRelativeEndOffset()).append(')');
        }
        return text.append('}').toString();
    }

    /**
     * The record as text; the encoded data range and version information of its system metadata
     * are shown decoded.
     */
    public static String printUpdateMetadataRecord(UpdateMetadataRecord record) throws InvalidProtocolBufferException {
        StringBuilder text = new StringBuilder("UMR{");
        text.append("dataIndices=").append(printDataIndices(record.getDataIndicesList()));
        // +more is printed when the record's flag for more data indices is set.
        if (record.getHasMoreDataIndices()) {
            text.append("+more");
        }
        text.append(", sysMd={");
        // first keeps the separator off the front of the list, as in printDataIndices.
        boolean first = true;
        for (SystemMetadata sysMd : record.getSysMdList()) {
            if (!first) {
                text.append(", ");
            }
            first = false;
            text.append(sysMd.getKey()).append('=');
            if ("data-range".equals(sysMd.getKey())) {
                // These two values hold Base64-encoded messages that are decoded and parsed here.
                // A value that does not parse throws InvalidProtocolBufferException out of this
                // method.
                DataRange range = DataRange.parseFrom(Base64.decodeBase64(sysMd.getValue()));
                text.append(range.getObjectOffset()).append('+').append(range.getObjectLength());
            } else if ("version-info".equals(sysMd.getKey())) {
                VersionInfo versionInfo = VersionInfo.parseFrom(Base64.decodeBase64(sysMd.getValue()));
                text.append(versionInfo.getOperationType()).append('/').append(versionInfo.getVersioningStatus())
                        .append('/').append(versionInfo.getVersionId());
            } else if ("dek".equals(sysMd.getKey()) || "encryption-key".equals(sysMd.getKey())) {
                // The values of these two keys are printed as four asterisks instead of their
                // text.
                text.append("****");
            } else {
                text.append(sysMd.getValue());
            }
        }
        text.append('}');
        if (record.getHasMoreSysMd()) {
            text.append("+more");
        }
        // The remaining lists are shown only by their counts.
        text.append(", headSysMd=").append(record.getHeadSysMdCount());
        text.append(", userMd=").append(record.getUserMdCount());
        text.append(", lockIndices=").append(record.getLockIndicesCount());
        text.append(", reposUMRLocations=").append(record.getReposUMRLocationsCount());
        return text.append('}').toString();
    }
}
