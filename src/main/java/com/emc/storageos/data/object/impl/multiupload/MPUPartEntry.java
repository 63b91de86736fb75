/*
 * Represents a multipart-upload part record and turns what the inherited read machinery returns
 * into a ModifiedPart, an etag or a list of data indices. Static helpers build a part's index key
 * from object id, upload id, part number and part sequence. They also build the write delegate
 * that stores a part's bytes and etag, and derive a repository reference from a part key. The sync
 * readers call the inherited syncRead with a DirectoryClient. The async readers take the inherited
 * getAsyncReadResult with a timeout. Both kinds pass the UpdateMetadataRecord to one of three
 * private converters.
 */
package com.emc.storageos.data.object.impl.multiupload;

import com.emc.storageos.data.object.client.ChunkClient;
import com.emc.storageos.data.object.client.utils.ClientProperties;
import com.emc.storageos.data.object.common.SegmentLocationRecord;
import com.emc.storageos.data.object.common.SegmentLocationRecord.SegmentLocation;
import com.emc.storageos.data.object.common.SegmentLocationRecordHandler;
import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryService.impl.DirectoryClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.ObjectInfo;
import com.emc.storageos.data.object.impl.ObjectRecordUtil;
import com.emc.storageos.data.object.impl.ObjectRecords.DataIndex;
import com.emc.storageos.data.object.impl.ObjectRecords.DataRange;
import com.emc.storageos.data.object.impl.ObjectRecords.UpdateMetadataRecord;
import com.emc.storageos.data.object.impl.ObjectRecordsHandler;
import com.emc.storageos.data.object.impl.bufferwriter.writedelegate.UpdateFileWriteDelegate;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.ObjectIndexKey;
import com.emc.storageos.data.object.utils.MultipartUploadParams;
import com.emc.storageos.data.object.utils.ObjectMD5;
import com.emc.storageos.data.object.utils.ObjectSystemMetadata;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.data.object.utils.Timestamp;
import com.emc.storageos.data.object.utils.ViprLogger;
import com.emc.storageos.data.object.utils.ViprLoggerFactory;
import com.emc.storageos.objcontrol.object.exception.ObjectAccessException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class adds some APIs specific to ListParts
 */
public class MPUPartEntry extends SimpleUpdateObj {

    private static final ViprLogger _log = ViprLoggerFactory.getLogger(MPUPartEntry.class);

    public MPUPartEntry(DirectoryRecords.DirectoryKVEntry directoryKVEntry, URI ownerCOS,
            ChunkClient chunkClient) throws IOException {
        super(directoryKVEntry, ownerCOS, chunkClient);
    }

    public MPUPartEntry(ObjectIndexKey indexKey, IndexValue kvEntry, URI ownerCOS, ChunkClient chunkClient) throws IOException {
        super(indexKey, kvEntry, ownerCOS, chunkClient);
    }

    /**
     * Callers must use the same four values when writing and when reading a part, since they
     * together identify the part entry.
     */
    public static ObjectIndexKey buildKey(String objectId, String uploadId, int partNumber, long partSeq) {
        return ObjectIndexKey.getMPUPartKey(objectId, uploadId, partNumber, partSeq);
    }

    /**
     * Each part is written as its own data range starting at offset 0, so chunkLength is the
     * part's full size, and the only system metadata supplied is the etag.
     */
    public static UpdateFileWriteDelegate genWriteDelegate(InputStream stream,
            long chunkLength, ObjectMD5 chunkETag, ClientProperties clientProperties, ObjectInfo info)
            throws ObjectControllerException {
        DataRange ownedDataRange = ObjectRecordsHandler.constructDataRange(0, chunkLength);

        Map<String, String> inputSysMdMap = new HashMap<String, String>();
        // The "etag" key written here is the one that updateToEtag and updateToListPartsRecord
        // read back.
        inputSysMdMap.put("etag", chunkETag.getContentMD5());
        // A single Timestamp instance is passed as both mtime and atime, so the two times match
        // for a newly written part.
        Timestamp timestamp = new Timestamp();

        return new UpdateFileWriteDelegate(stream, ownedDataRange,
                /* syskeys */
                null,
                /* eTag */
                chunkETag,
                /* inputSysMdMap */
                inputSysMdMap,
                /* srtstring */
                null,
                /* md5 */
                null,
                /* fileName */
                null,
                /* mtime */
                timestamp,
                /* atime */
                timestamp,
                clientProperties,
                /* smObjectName */
                null,
                /* object info */
                info
                );
    }

    /**
     * Read a Part Entry
     * Returned a Parsed Entry that is easier to use
     * 
     * @param directoryClient
     * @return
     * @throws IOException
     * @throws ObjectAccessException
     * @throws ObjectControllerException
     */
    public MultipartUploadParams.ModifiedPart syncReadListPartsRecord(DirectoryClient directoryClient)
            throws IOException, ObjectAccessException, ObjectControllerException {
        // The whole record is read just to extract the part number, mtime, etag and size for a
        // part listing.
        ReadResult result = syncRead(directoryClient);
        UpdateMetadataRecord updateMetaRecord = result.getUpdateMetadataRecord();
        // Parse and return information that we need
        MultipartUploadParams.ModifiedPart part = (updateToListPartsRecord(updateMetaRecord));
        return part;
    }

    public MultipartUploadParams.ModifiedPart getAsyncReadListPartsRecord(long timeout) 
            throws IOException, ObjectAccessException, ObjectControllerException {
        ReadResult result = getAsyncReadResult(timeout);
        UpdateMetadataRecord updateMetaRecord = result.getUpdateMetadataRecord();
        // Parse and return information that we need
        MultipartUploadParams.ModifiedPart part = (updateToListPartsRecord(updateMetaRecord));
        return part;
    }

    public String syncReadETag(DirectoryClient directoryClient) throws IOException, ObjectAccessException, ObjectControllerException {
        ReadResult result = syncRead(directoryClient);
        UpdateMetadataRecord updateMetaRecord = result.getUpdateMetadataRecord();
        return updateToEtag(updateMetaRecord);
    }

    public List<DataIndex> syncReadDataIndices(DirectoryClient directoryClient) throws IOException, ObjectAccessException, ObjectControllerException {
        ReadResult result = syncRead(directoryClient);
        return readResultToDataIndices(result);
    }

    public List<DataIndex> getAsynReadDataIndices(long timeout) throws IOException, ObjectAccessException, ObjectControllerException {
        ReadResult result = getAsyncReadResult(timeout);
        return readResultToDataIndices(result);
    }

    public String getAsyncReadEtag(long timeout) throws IOException, ObjectAccessException, ObjectControllerException {
        UpdateMetadataRecord updateMetaRecord = getAsyncReadResult(timeout).getUpdateMetadataRecord();
        // Parse and return information that we need
        return updateToEtag(updateMetaRecord);
    }

    /**
     * Part size is the end of the last data range, offset plus length, which relies on the indices
     * being ordered by offset. Example: last range at offset 5242880 with length 1048576 gives
     * 6291456; a record with no indices gives 0. The part number comes from the inherited key, not
     * from the record.
     */
    private MultipartUploadParams.ModifiedPart updateToListPartsRecord(UpdateMetadataRecord updateMetaRecord) throws ObjectControllerException {
        Map<String, String> smdMap = ObjectRecordsHandler.constructSystemMetadata(updateMetaRecord.getSysMdList());

        String etag = smdMap.get("etag");
        String mtimeStr = smdMap.get("mtime");
        Date mtime = new Date(ObjectSystemMetadata.mtimeStringToMillis(mtimeStr));

        long partSize = 0;
        if (updateMetaRecord.getDataIndicesCount() > 0) {
            DataIndex i = updateMetaRecord.getDataIndices(updateMetaRecord.getDataIndicesCount() - 1);
            DataRange range = i.getDataRange();
            partSize = range.getObjectOffset() + range.getObjectLength();
        }
        MultipartUploadParams.ModifiedPart part = new MultipartUploadParams.ModifiedPart(key.getPartNum(), mtime, etag, partSize);
        return part;
    }

    private String updateToEtag(UpdateMetadataRecord updateMetaRecord) {
        Map<String, String> smdMap = ObjectRecordsHandler.constructSystemMetadata(updateMetaRecord.getSysMdList());
        // Map.get gives null when the record carries no etag entry, and that null is returned as
        // is.
        String etag = smdMap.get("etag");
        return etag;
    }

    /**
     * Reads index 0 with no count check, so the record is expected to hold at least one data
     * index. Only the first index is rebuilt; the rest are copied unchanged. Example: with three
     * indices the result is the rebuilt first index followed by the original second and third.
     */
    private List<DataIndex> readResultToDataIndices(ReadResult result) throws ObjectControllerException {
        List<DataIndex> finalIndexList = new LinkedList<DataIndex>();

        UpdateMetadataRecord record = result.getUpdateMetadataRecord();
        // first index
        DataIndex.Builder idxBuilder = ObjectRecordsHandler.constructDataIndexBuilder(record.getDataIndices(0));

        // check for segment location in first index
        if (!idxBuilder.hasSegmentLocation()) {
            // if not found, grab from segment location
            SegmentLocation segLoc = record.getReposUMRLocationsList().get(0);
            SegmentLocationRecord.SegmentLocation.Builder segLocBuilder =
                    ObjectRecordUtil.getDataRangeLocationBuilder(segLoc, idxBuilder.getDataRange());
            idxBuilder.setSegmentLocation(segLocBuilder.build());
            _log.debug("Segment location not found in index; setting to {}", SegmentLocationRecordHandler.printSegmentLocation(idxBuilder.getSegmentLocation()));            
        } else {
            _log.trace("Segment location found in index - {}", SegmentLocationRecordHandler.printSegmentLocation(idxBuilder.getSegmentLocation()));
        }
        finalIndexList.add(idxBuilder.build());

        // add the rest
        if (record.getDataIndicesCount() > 1) {
            // subList starts at 1 to skip the already added first index, and adding at position 1
            // appends after it because the list holds only that entry.
            List<DataIndex> l = record.getDataIndicesList().subList(1, record.getDataIndicesList().size());
            finalIndexList.addAll(1, l);
        }

        return finalIndexList;
    }

    /**
     * The version string joins upload id, part number and part sequence with hyphens. For example,
     * upload u1, part 3, sequence 7 gives "u1-3-7", paired with the object id. A key that is not a
     * part key raises ERROR_INTERNAL.
     */
    public static Pair<String, String> getObjectIdVersionForRepositoryReference(ObjectIndexKey idx) throws ObjectControllerException {
        if (idx.isMPUPartKey()) {
            String version = String.format("%s-%d-%d", idx.getUploadId(), idx.getPartNum(), idx.getPartSeq());
            return new Pair(idx.getObjectId(), version);
        } else {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL, "ObjectIdnexKey is not MPU Part Key: {}", new Object[] {idx});
        }
    }
}
