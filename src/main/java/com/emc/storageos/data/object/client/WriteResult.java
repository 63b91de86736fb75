package com.emc.storageos.data.object.client;

import com.emc.storageos.data.object.common.SegmentLocationRecord.SegmentLocation;

import java.util.Collections;
import java.util.List;

/**
 * Where a write put its bytes, in write order, and how many of them are billed.
 */
public class WriteResult {
    private final List<SegmentLocation> _segmentLocations;
    private final long _billableSize;

    public WriteResult(List<SegmentLocation> segmentLocations, long billableSize) {
        _segmentLocations = segmentLocations == null ? Collections.<SegmentLocation>emptyList() : segmentLocations;
        _billableSize = billableSize;
    }

    public List<SegmentLocation> getSegmentLocationList() {
        return _segmentLocations;
    }

    public long getBillableSize() {
        return _billableSize;
    }
}
