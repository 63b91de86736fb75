/*
 * Read-only view of where a blob's data lives: a map from byte ranges to the set of addresses
 * holding them, ordered by Range as the TreeMap key. toString joins each range and its address set
 * with no separator.
 */
package com.emc.storageos.data.object.utils;

import com.emc.storageos.data.object.utils.rangeMap.Range;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BlobLocationResponse {

    private TreeMap<Range<Long, Long>, Set<String>> _locationInfo = new TreeMap<Range<Long, Long>, Set<String>>();

    /**
     * Keeps the caller's map itself rather than a copy, so later changes to that map show through
     * entrySet.
     */
    public BlobLocationResponse(TreeMap<Range<Long, Long>, Set<String>> _locationInfo) {
        this._locationInfo = _locationInfo;
    }

    public Set<Map.Entry<Range<Long, Long>, Set<String>>> entrySet() {
        return _locationInfo.entrySet();
    }

    @Override
    public String toString() {
        StringBuilder _locationStr = new StringBuilder();
        for (Map.Entry<Range<Long, Long>, Set<String>> _location: _locationInfo.entrySet()) {
            _locationStr.append(_location.getKey());
            _locationStr.append(_location.getValue());
        }

        return _locationStr.toString();
    }
}
