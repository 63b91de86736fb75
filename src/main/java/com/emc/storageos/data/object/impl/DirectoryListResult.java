package com.emc.storageos.data.object.impl;

import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryKVEntry;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;

import java.util.List;
import java.util.SortedMap;

/**
 * One page of a directory listing, merged over the tables it spans: the entries in key order,
 * the groups of entries under a common prefix, and the key to list from next (null when the
 * listing is complete).
 */
public class DirectoryListResult {
    public boolean useSchemaKey;
    public SchemaKey schemaPrefix;
    public SchemaKey schemaToken;
    public String token;
    public List<DirectoryKVEntry> entryList;
    public SortedMap<DirectoryKVEntry, List<DirectoryKVEntry>> prefixGroups;

    @Override
    public String toString() {
        return "DirectoryListResult{" + (entryList == null ? 0 : entryList.size()) + " entries, token " + schemaToken + "}";
    }
}
