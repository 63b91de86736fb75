/*
 * Holds one page of named query results plus a continuation token, and defines the typed metadata
 * container that ObjectQueryResult also uses. Entries compare and hash by name alone. As a result,
 * a set of entries keeps at most one per name, whatever metadata each carries.
 */
package com.emc.storageos.data.object.RESTAccess;

import com.emc.storageos.data.object.utils.ObjectQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryResult {
    public List<QueryEntry> entryList = new ArrayList<QueryEntry>();
    public String token = null;

    public static class QueryEntry {
        public String name;
        public List<QueryMetadata> queryMds;

        public QueryEntry(String name, List<QueryMetadata> queryMds) {
            this.name = name;
            this.queryMds = queryMds;
        }

        @Override
        public boolean equals(Object o1) {
            if (this == o1) {
                return true;
            }
            if (o1 instanceof QueryEntry) {
                QueryEntry entry = (QueryEntry) o1;
                // Metadata is ignored, so two entries with the same name but different metadata
                // are equal; name must be non-null or this throws.
                if (name.equals(entry.name)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Matches equals by hashing only the name, keeping hash-based collections consistent
            // with it.
            return name.hashCode();
        }
    };

    public static class QueryMetadata {
        public ObjectQuery.ObjectQueryType type;
        public Map<String, String> mdMap;

        public QueryMetadata(ObjectQuery.ObjectQueryType type, Map<String, String> mdMap) {
            this.type = type;
            this.mdMap = mdMap;
        }
    }
}
