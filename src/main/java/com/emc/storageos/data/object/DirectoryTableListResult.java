package com.emc.storageos.data.object;

import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A page of a directory table listing: the entries in key order, and the key to list from next
 * (null when the listing is complete).
 */
public class DirectoryTableListResult {
    public Map<IndexKey, IndexValue> entryList = new LinkedHashMap<>();
    public IndexKey token;
}
