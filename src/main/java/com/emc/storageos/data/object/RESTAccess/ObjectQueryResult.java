/*
 * Holds one page of object query results: the matched entries plus continuation values for the
 * next page. Each entry pairs an object name and id with up to three typed metadata maps, which
 * are held as a list of QueryResult.QueryMetadata. Entries are built either from separate system,
 * head and user maps or from a ready-made metadata list. getMd then finds a map by its query type.
 */
package com.emc.storageos.data.object.RESTAccess;

import com.emc.storageos.data.object.types.SchemaKeyRecords;
import com.emc.storageos.data.object.utils.ObjectQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ObjectQueryResult {
    public List<ObjectQueryEntry> entryList = new ArrayList<ObjectQueryEntry>();
    /**
     * Continuation values start as null, which leaves the caller to decide whether more results
     * follow.
     */
    public String token = null;
    public SchemaKeyRecords.SchemaKey schemaToken = null;

    public static class ObjectQueryEntry {
        public String objectName;
        public String objectId;
        public List<QueryResult.QueryMetadata> queryMds;
        public SchemaKeyRecords.SchemaKey indexKey;

        public ObjectQueryEntry(String objectName, String objectId, Map<String, String> sysMd,
                Map<String, String> headMd, Map<String, String> userMd) {
            this.objectName = objectName;
            this.objectId = objectId;

            // Only non-null, non-empty maps get a slot, added in the order system, head, user; for
            // example an object with only user metadata ends up with a one-element list.
            List<QueryResult.QueryMetadata> queryMds = new ArrayList<QueryResult.QueryMetadata>();
            if (sysMd != null && !sysMd.isEmpty()) {
                queryMds.add(new QueryResult.QueryMetadata(ObjectQuery.ObjectQueryType.SYSMD, sysMd));
            }
            if (headMd != null && !headMd.isEmpty()) {
                queryMds.add(new QueryResult.QueryMetadata(ObjectQuery.ObjectQueryType.HEADMD, headMd));
            }
            if (userMd != null && !userMd.isEmpty()) {
                queryMds.add(new QueryResult.QueryMetadata(ObjectQuery.ObjectQueryType.USERMD, userMd));
            }
            this.queryMds = queryMds;

        }

        public ObjectQueryEntry(String objectName, String objectId, List<QueryResult.QueryMetadata> queryMds) {
            this.objectName = objectName;
            this.objectId = objectId;

            // The list is copied, so later changes to the caller's list do not reach this entry; a
            // null list throws NullPointerException here.
            this.queryMds = new ArrayList<QueryResult.QueryMetadata>(queryMds);
        }

        /**
         * Returns the map of the first metadata element with the given type, or null when none
         * matches. Because empty maps are never stored by the first constructor, an absent type
         * and an empty map both come back as null.
         */
        public Map<String, String> getMd(ObjectQuery.ObjectQueryType type) {
            Map<String, String> md = null;
            if (queryMds == null || queryMds.isEmpty()) {
                return md;
            }
            for (QueryResult.QueryMetadata queryMd : queryMds) {
                if (type == queryMd.type) {
                    md = queryMd.mdMap;
                    break;
                }
            }
            return md;
        }

    };
}
