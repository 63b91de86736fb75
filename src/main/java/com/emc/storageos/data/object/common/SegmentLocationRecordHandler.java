/*
 * Renders segment locations as short text for log lines. A single location shows its chunk id, its
 * half-open byte range and, when present, its relative range. A list shows those renderings joined
 * inside brackets.
 */
package com.emc.storageos.data.object.common;

import com.emc.storageos.data.object.common.SegmentLocationRecord.SegmentLocation;

import java.util.List;

/**
 * Readable forms of segment locations, for logs.
 */
public class SegmentLocationRecordHandler {

    /**
     * "chunk[offset, endOffset)", followed by the relative range when the location has one.
     */
    public static String printSegmentLocation(SegmentLocation location) {
        // A null location prints as "null" instead of failing, so log calls need no null check.
        if (location == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(location.getChunkId()).append('[').append(location.getOffset()).append(", ")
                .append(location.getEndOffset()).append(')');
        if (location.hasRangeInfo()) {
            sb.append(" rel[").append(location.getRangeInfo().getRelativeOffset()).append(", ")
                    .append(location.getRangeInfo().getRelativeEndOffset()).append(')');
        }
        return sb.toString();
    }

    public static String printSegmentLocations(List<SegmentLocation> locations) {
        if (locations == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (SegmentLocation location : locations) {
            // A length above 1 means an entry already follows the opening bracket, so the
            // separator goes before every entry but the first; an empty list prints "[]".
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(printSegmentLocation(location));
        }
        return sb.append(']').toString();
    }
}
