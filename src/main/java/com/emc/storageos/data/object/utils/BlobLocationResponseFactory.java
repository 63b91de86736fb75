/*
 * Builds a BlobLocationResponse from an object's data index records. For each record it takes the
 * chunk id from the segment location, fetches the chunk through the given ChunkClient using a read
 * context built once in the constructor from the cos URI, turns the record's data range into an
 * inclusive Range, and gathers one address per segment across every copy of the chunk. With no
 * records it returns one placeholder entry instead.
 */
package com.emc.storageos.data.object.utils;

import com.emc.storageos.data.object.client.Chunk;
import com.emc.storageos.data.object.client.ChunkClient;
import com.emc.storageos.data.object.client.ChunkClientReadContext;
import com.emc.storageos.data.object.common.SegmentLocationRecord;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.ObjectRecords;
import com.emc.storageos.data.object.utils.rangeMap.Range;
import com.emc.storageos.data.protocol.client_cm.ClientCmMessages;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class BlobLocationResponseFactory {

    private static final ViprLogger _log = ViprLoggerFactory.getLogger(BlobLocationResponse.class);
    private final static String DEFAULT_IP = "0.0.0.0";
    private BlobLocationResponse blobLocationResponse;
    private ChunkClientReadContext _chunkClientReadContext;
    /**
     * Placeholder range 0..-1 matches getRange's inclusive end for zero bytes: offset 0 and length
     * 0 give end 0 + 0 - 1 = -1.
     */
    private static Range<Long, Long>  fakeRange = new Range<Long, Long>(0l, -1l);
    /**
     * Holds only DEFAULT_IP; this one static set is placed in every response built from null or
     * empty input.
     */
    private static Set<String> fakeIPs = new HashSet<String>(Arrays.asList(DEFAULT_IP));

    public BlobLocationResponseFactory(URI cos) {
        this._chunkClientReadContext = new ChunkClientReadContext(cos, 0);
    }

    public BlobLocationResponse createBlobLocationResponse(List<ObjectRecords.DataIndex> dataIndices,
                                                            ChunkClient _chunkClientImpl, SSAddressResolver _sSAddressResolver)
                                                                throws ObjectControllerException {
        TreeMap<Range<Long, Long>, Set<String>> _locationInfo = new TreeMap<Range<Long, Long>, Set<String>>();

        // Null and empty input both take this branch, so the resulting map always has at least one
        // entry.
        if (dataIndices == null || dataIndices.isEmpty()) {
            _locationInfo.put(fakeRange, fakeIPs);
        } else {
            for (ObjectRecords.DataIndex dataIndex : dataIndices) {
                // Get SegmentLocation
                SegmentLocationRecord.SegmentLocation dataSegmentLocation = dataIndex.getSegmentLocation();
                String chunkId = dataSegmentLocation.getChunkId();

                // One chunk lookup per index record; nothing here catches an exception from the
                // lookup, so one failing chunk fails the whole response.
                Chunk chunk = _chunkClientImpl.getChunk(chunkId, _chunkClientReadContext);
                ClientCmMessages.ChunkInfo chunkInfo = chunk.getChunkInfo();

                // Set Range info
                Range<Long, Long> range = getRange(dataIndex);
                _log.info("Start Offset is {} and End Offset is {} and chunkid is {}", range.start, range.end, chunkId);

                // Get all IPs of the SS
                Set<String> ipList = new HashSet<String>();

                // Get segmentinfo which contains ssId
                List<ClientCmMessages.Copy> copies = chunkInfo.getCopiesList();

                // Addresses from all copies go into one set, so a server holding segments of
                // several copies appears once.
                for (ClientCmMessages.Copy copy : copies) {
                    List<ClientCmMessages.SegmentInfo> segmentInfoList = copy.getSegmentsList();
                    for (ClientCmMessages.SegmentInfo segmentInfo : segmentInfoList) {
                        String ssid = null;
                        ClientCmMessages.LocationType locationType = segmentInfo.getLocationType();
                        switch (locationType) {
                            // NFS segments are recorded under DEFAULT_IP rather than a resolved
                            // address.
                            case NFS:
                                ssid = DEFAULT_IP;
                                break;
                            case STORAGE_SERVER:
                                ssid = segmentInfo.getSsLocation().getSsId();
                                // The storage-server id is replaced by the address the resolver
                                // returns, and that address is what goes into the set.
                                ssid = _sSAddressResolver.getIpAddress(ssid);
                                break;
                            // This continue applies to the inner for loop, not the switch, so
                            // segments of any other location type are skipped before the add
                            // below.
                            default:
                                // ignore other location types
                                continue;
                        }
                        _log.debug("DeviceID {}", ssid);
                        ipList.add(ssid);
                    }
                }
                // TreeMap put replaces on an equal key, so if two records give ranges that Range
                // orders as equal, the later record's address set wins.
                _locationInfo.put(range, ipList);
            }
        }
        _log.debug("Location Info {}", _locationInfo);
        blobLocationResponse = new BlobLocationResponse(_locationInfo);

        return blobLocationResponse;
    }

    /**
     * End is inclusive: offset 100 and length 50 give the range 100..149.
     */
    private Range<Long, Long> getRange(ObjectRecords.DataIndex di) {
        return new Range<Long, Long>(di.getDataRange().getObjectOffset(),
                di.getDataRange().getObjectOffset() + di.getDataRange().getObjectLength() - 1);
    }
}
