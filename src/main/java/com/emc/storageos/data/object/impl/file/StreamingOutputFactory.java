/*
 * createOutput reads the object size from the query entry. The returned output's write takes items
 * from the ByteRangeIndicesMap until a terminator and hands each one to writeItem. writeItem walks
 * the item's data indices in order, zero-fills the gaps and copies the covered slice of each
 * segment read from the chunks. One chunk read context serves the whole output, and the map is
 * stopped whenever write leaves.
 */
package com.emc.storageos.data.object.impl.file;

import com.emc.storageos.data.object.client.ChunkClient;
import com.emc.storageos.data.object.client.ChunkClientReadContext;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.ObjectQueryEntry;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.ObjectInfo;
import com.emc.storageos.data.object.impl.ObjectRecordUtil;
import com.emc.storageos.data.object.impl.ObjectRecords.DataIndex;
import com.emc.storageos.data.object.impl.ObjectRecords.SystemMetadata;
import com.emc.storageos.data.object.impl.file.ByteRangeIndicesMap.ByteRangeItem;
import com.emc.storageos.data.object.request.ObjectReadRequest;
import com.emc.storageos.objcontrol.object.shared.keypool.KeypoolData;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Makes the output that streams the bytes of a read: for each byte range of the read, in order,
 * the bytes its data indices point to, read from the chunks, with zeros where the object has no
 * data (a sparse file), cut to the size of the object.
 */
public class StreamingOutputFactory {

    /**
     * How long write waits for the next item before take gives up with an IOException: one minute.
     */
    private static final long ITEM_TIMEOUT_MILLIS = 60 * 1000L;
    /**
     * Largest zero buffer that writeZeros allocates, 64 KiB, so a large hole is written in pieces
     * instead of as one huge array.
     */
    private static final int ZERO_BLOCK = 64 * 1024;

    @Autowired
    private ChunkClient chunkClient;

    public StreamingOutput createOutput(final ObjectInfo objectInfo, ObjectReadRequest readReq, KeypoolData kpData,
            final ByteRangeIndicesMap byteRangeIndicesMap, ObjectQueryEntry entry) {
        final long objectSize = sizeOf(entry);
        final ChunkClientReadContext readContext = new ChunkClientReadContext(objectInfo.getCoS(), 0);
        return new StreamingOutput() {
            @Override
            public void write(OutputStream output) throws IOException, WebApplicationException {
                try {
                    while (true) {
                        ByteRangeItem item = byteRangeIndicesMap.take(ITEM_TIMEOUT_MILLIS);
                        if (item.terminator) {
                            if (item.failed) {
                                throw new IOException("read of " + objectInfo.getId() + " failed");
                            }
                            break;
                        }
                        // item.end is Long.MAX_VALUE for a range with no length, so it is cut to
                        // the object size here; an item starting past the size then writes
                        // nothing.
                        writeItem(output, item, Math.min(item.end, objectSize), readContext);
                    }
                } finally {
                    // however the read ends, the background fetch of later pages ends with it
                    byteRangeIndicesMap.stop();
                }
                // Reached only when a terminator without failure ends the loop; an exception
                // leaves before the flush.
                output.flush();
            }
        };
    }

    private void writeItem(OutputStream output, ByteRangeItem item, long end, ChunkClientReadContext readContext) throws IOException {
        long cursor = item.offset;
        for (DataIndex index : item.dataIndices) {
            long start = index.getDataRange().getObjectOffset();
            long indexEnd = start + index.getDataRange().getObjectLength();
            if (indexEnd <= cursor || start >= end) {
                continue;
            }
            // Zeros fill the hole from cursor up to the index; when indices overlap, start is
            // below cursor, the count is negative and nothing is written. Example: item [0,100)
            // with one index [20,50) writes 20 zeros, bytes 0 to 30 of the segment, then 50 zeros
            // at the end.
            writeZeros(output, start - cursor);
            cursor = Math.max(cursor, start);
            byte[] bytes;
            try {
                bytes = ObjectRecordUtil.readSegment(chunkClient, index.getSegmentLocation(), readContext);
            } catch (ObjectControllerException e) {
                throw new IOException(e.getMessage(), e);
            }
            long stop = Math.min(indexEnd, end);
            // The segment's first byte is taken as object byte start, so the copy begins at cursor
            // - start and runs to stop.
            output.write(bytes, (int) (cursor - start), (int) (stop - cursor));
            cursor = stop;
        }
        writeZeros(output, end - cursor);
    }

    private static void writeZeros(OutputStream output, long count) throws IOException {
        byte[] zeros = new byte[(int) Math.min(ZERO_BLOCK, Math.max(0, count))];
        while (count > 0) {
            int size = (int) Math.min(zeros.length, count);
            output.write(zeros, 0, size);
            count -= size;
        }
    }

    /**
     * With no size entry the size is Long.MAX_VALUE and items are not cut; a non-numeric value
     * makes parseLong throw NumberFormatException.
     */
    private static long sizeOf(ObjectQueryEntry entry) {
        for (SystemMetadata sysMd : entry.getSysMdList()) {
            if ("size".equals(sysMd.getKey())) {
                return Long.parseLong(sysMd.getValue());
            }
        }
        return Long.MAX_VALUE;
    }
}
