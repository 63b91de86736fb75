package com.emc.storageos.data.object.impl;

import com.emc.storageos.data.object.client.Chunk;
import com.emc.storageos.data.object.client.ChunkClient;
import com.emc.storageos.data.object.client.ChunkClientReadContext;
import com.emc.storageos.data.object.common.SegmentLocationRecord.RangeInfo;
import com.emc.storageos.data.object.common.SegmentLocationRecord.SegmentLocation;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.ObjectRecords.DataIndex;
import com.emc.storageos.data.object.impl.ObjectRecords.DataRange;
import com.emc.storageos.data.object.impl.ObjectRecords.UpdateMetadataRecord;
import com.emc.storageos.data.object.utils.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the places an update record points to: the segments of its data and the repository
 * locations its spilled-over part was written to.
 *
 * A segment location names a run of bytes of a chunk, [offset, endOffset); its range info
 * names the part of that run the record means, relative to offset.
 */
public class ObjectRecordUtil {

    /**
     * Object offset of the spilled-over record's locations, which hold no object data.
     */
    private static final long NO_OBJECT_OFFSET = -1L;

    private ObjectRecordUtil() {
    }

    /**
     * Every location the record uses: each data index's segment with its object offset, then each
     * repository location of the spilled-over record with NO_OBJECT_OFFSET.
     */
    public static List<Pair<Long, SegmentLocation>> getSegmentLocations(UpdateMetadataRecord record) {
        List<Pair<Long, SegmentLocation>> locations = new ArrayList<>();
        for (DataIndex index : record.getDataIndicesList()) {
            if (index.hasSegmentLocation()) {
                locations.add(new Pair<>(index.getDataRange().getObjectOffset(), index.getSegmentLocation()));
            }
        }
        for (SegmentLocation location : record.getReposUMRLocationsList()) {
            locations.add(new Pair<>(NO_OBJECT_OFFSET, location));
        }
        return locations;
    }

    /**
     * The record with its spilled-over part read back from the repository and merged in.
     */
    public static UpdateMetadataRecord getCombinedUpdateRecord(ChunkClient chunkClient, UpdateMetadataRecord record,
            ChunkClientReadContext readContext) throws IOException, ObjectControllerException {
        if (record.getReposUMRLocationsCount() == 0) {
            return record;
        }
        ByteArrayOutputStream spilled = new ByteArrayOutputStream();
        for (SegmentLocation location : record.getReposUMRLocationsList()) {
            spilled.write(readSegment(chunkClient, location, readContext));
        }
        UpdateMetadataRecord.Builder combined = UpdateMetadataRecord.newBuilder(record);
        if (spilled.size() > 0) {
            combined.mergeFrom(spilled.toByteArray());
        }
        return combined.build();
    }

    /**
     * The bytes of the part of the location its range info names.
     */
    public static byte[] readSegment(ChunkClient chunkClient, SegmentLocation location, ChunkClientReadContext readContext)
            throws IOException, ObjectControllerException {
        long start = location.getOffset() + location.getRangeInfo().getRelativeOffset();
        long end = location.getOffset() + location.getRangeInfo().getRelativeEndOffset();
        if (end < start) {
            throw new IOException("invalid segment location " + location);
        }
        Chunk chunk = chunkClient.getChunk(location.getChunkId(), readContext);
        byte[] bytes = chunk.read(start, (int) (end - start));
        if (bytes.length != end - start) {
            throw new IOException("chunk " + location.getChunkId() + " ends before " + end);
        }
        return bytes;
    }

    /**
     * The location of the data in front of the spilled-over record in a location that holds both:
     * the data ends where the record starts.
     */
    public static SegmentLocation.Builder getDataRangeLocationBuilder(SegmentLocation umrLocation, DataRange dataRange) {
        long dataEnd = umrLocation.getRangeInfo().getRelativeOffset();
        RangeInfo.Builder rangeInfo = RangeInfo.newBuilder()
                .setRelativeOffset(dataEnd - dataRange.getObjectLength())
                .setRelativeEndOffset(dataEnd);
        return SegmentLocation.newBuilder(umrLocation).setRangeInfo(rangeInfo);
    }
}
