/*
 * Merges the responses of several directory list tasks into one paged DirectoryListResult.
 * waitAndHandleListTasks waits on each task, keeps the smallest continuation token, drops entries
 * whose schema key was already seen, and collects prefix groups in a map sorted by schema key. It
 * then sorts all entries and cuts the page at the token and the max-keys limit.
 * addPrefixGroupsToResult and countBeforeToken do the cutting, and KVEntryList makes contains and
 * remove match entries by schema key.
 */
package com.emc.storageos.data.object.directoryclient;

import com.emc.storageos.data.object.directoryService.DirectoryRecords;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryKVEntry;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListKVRequest;
import com.emc.storageos.data.object.directoryService.DirectoryRecords.DirectoryListKVResponse;
import com.emc.storageos.data.object.directoryService.DirectoryRecordsHandler;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.impl.DirectoryListResult;
import com.emc.storageos.data.object.types.SchemaKeyBase;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.TypeCoder;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryClientUtils {
    private static final Logger log = LoggerFactory.getLogger(DirectoryClientUtils.class);

    /**
     * Waits for each task in turn, then returns one sorted page holding at most req.getMaxKeys()
     * items, counting entries and prefix groups together, plus a continuation token. An empty task
     * list throws ERROR_INTERNAL.
     */
    public static DirectoryListResult waitAndHandleListTasks(List<ListKVTask> listTasks, DirectoryListKVRequest req)
            throws ObjectControllerException {
        if (listTasks.size() == 0) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_INTERNAL,
                    "no directory for this listKV request");
        }

        // Smallest token across responses. A task that stopped early may still hold keys above its
        // own token, so the merged page has to stop at the smallest token or those keys would be
        // skipped.
        SchemaKey nextSchemaToken = null;
        // A KVEntryList, so that contains and remove match on schema key, which the prefix-group
        // merge below relies on.
        List<DirectoryKVEntry> entryList = new KVEntryList(); // list of DirectoryKVEntry
        // Groups keyed by their prefix entry and compared by schema key only, so the same prefix
        // returned by several tasks collects into one list.
        SortedMap<DirectoryKVEntry, List<DirectoryKVEntry>> prefixGroupMap = new TreeMap<>(new Comparator<DirectoryKVEntry>() {
            @Override
            public int compare(DirectoryKVEntry d1, DirectoryKVEntry d2) {
                return SchemaKeyBase.compareSchemaKey(d1.getSchemaKey(), d2.getSchemaKey());
            }
        });
        // Each task gets its own 60 s wait and the waits run one after another, so the total wait
        // grows with the number of tasks.
        long waitTaskMillis = 60 * 1000;
        // Schema keys already taken, used to drop duplicates that more than one task returned.
        Set<SchemaKey> keyMap = new HashSet<SchemaKey>();
        for (ListKVTask task : listTasks) {
            DirectoryListKVResponse resp = task.waitFinish(waitTaskMillis);
            if (resp.hasSchemaToken() &&
                    (nextSchemaToken == null ||
                     SchemaKeyBase.compareSchemaKey(resp.getSchemaToken(), nextSchemaToken) < 0)) {
                nextSchemaToken = resp.getSchemaToken();
            }

            // The decoded prefix and token are used only by the debug log below.
            SchemaKeyBase prefix_k = req.hasSchemaListPrefix() ?
                    TypeCoder.createIndexKey(req.getSchemaListPrefix()) : null;
            SchemaKeyBase token_k = req.hasSchemaToken() ?
                    TypeCoder.createIndexKey(req.getSchemaToken()) : null;
            log.debug("get listkv response {}, for request {}, prefix {} token {}",
                    resp, req, prefix_k, token_k);
            for (DirectoryKVEntry entry : resp.getEntriesList()) {
                if (!keyMap.contains(entry.getSchemaKey())) {
                    entryList.add(entry);
                    keyMap.add(entry.getSchemaKey());
                } else {
                    log.debug("not adding dup entry {}", entry);
                }
            }

            // Each prefix group takes one slot in entryList as its prefix entry, like a key.
            // Entries of groups sharing a prefix are appended without deduplication.
            for (DirectoryRecords.ListPrefixGroup prefixGrp : resp.getPrefixGroupsList()) {
                if (!entryList.contains(prefixGrp.getPrefix())) {
                    entryList.add(prefixGrp.getPrefix());
                }
                List<DirectoryKVEntry> tmpList = prefixGroupMap.get(prefixGrp.getPrefix());
                if (tmpList == null) {
                    tmpList = new ArrayList<>();
                    prefixGroupMap.put(prefixGrp.getPrefix(), tmpList);
                }
                tmpList.addAll(prefixGrp.getEntriesList());
            }
        }
        // Sorting by schema key puts the entries of all tasks into one order, which the max-keys
        // cut and countBeforeToken depend on.
        Collections.sort(entryList, new Comparator<DirectoryKVEntry>() {
            @Override
            public int compare(DirectoryKVEntry d1, DirectoryKVEntry d2) {
                return SchemaKeyBase.compareSchemaKey(d1.getSchemaKey(), d2.getSchemaKey());
            }
        });

        DirectoryListResult result = new DirectoryListResult();
        result.useSchemaKey = true;
        result.schemaPrefix = req.hasSchemaListPrefix() ? req.getSchemaListPrefix() : null;

        // When more entries than maxKeys exist, the first entry past the limit becomes the token
        // unless a smaller one is already set. Example: keys a,b,c,d,e, maxKeys 3, no task token,
        // and b is a prefix group. The token becomes d, b moves out as a group (groups 1), and the
        // entries are cut to min(3-1, 2), which is a,c: two entries plus one group.
        if ((req.hasMaxKeys() && req.getMaxKeys() > 0) && (entryList.size() > req.getMaxKeys())) {
            if (nextSchemaToken == null || SchemaKeyBase.compareSchemaKey(entryList.get(req.getMaxKeys()).getSchemaKey(), nextSchemaToken) < 0) {
                nextSchemaToken = entryList.get(req.getMaxKeys()).getSchemaKey();
            }
            int groups = addPrefixGroupsToResult(result, entryList, nextSchemaToken, prefixGroupMap);
            result.entryList = entryList.subList(0, Math.min(req.getMaxKeys() - groups,
                    countBeforeToken(entryList, nextSchemaToken)));
        } else {
            addPrefixGroupsToResult(result, entryList, nextSchemaToken, prefixGroupMap);
            // With no usable limit, all entries below the token are kept, and with no token
            // everything merged is returned; result.entryList is a subList view of entryList.
            result.entryList = entryList.subList(0, countBeforeToken(entryList, nextSchemaToken));
        }
        // Null only when no task returned a token and the max-keys cut did not apply.
        result.schemaToken = nextSchemaToken;

        if (log.isTraceEnabled()) {
            log.trace("result size {} entryList {}, next token {} req {}",
                    result.entryList.size(), entryList, nextSchemaToken, req);
        } else {
            log.debug("result size {} next token {} req {}",
                    result.entryList.size(), nextSchemaToken, req);
        }
        return result;
    }

    /**
     * Counts the leading entries strictly below the token, which is the cut point because the list
     * is sorted; a null token counts the whole list.
     */
    private static int countBeforeToken(List<DirectoryKVEntry> entryList, SchemaKey token) {
        int count = 0;
        while (count < entryList.size() && (token == null ||
                SchemaKeyBase.compareSchemaKey(entryList.get(count).getSchemaKey(), token) < 0)) {
            count++;
        }
        return count;
    }

    /**
     * Removes prefixes below the token from entryList so each is counted once, as a group, and
     * returns how many were removed. Groups at or after the token are dropped from the map, which
     * is then stored in result itself. An empty map leaves result.prefixGroups untouched and
     * returns 0.
     */
    public static int addPrefixGroupsToResult(DirectoryListResult result,
            List<DirectoryKVEntry> entryList, SchemaKey token, SortedMap<DirectoryKVEntry, List<DirectoryKVEntry>> prefixGroupsFromDT) {
        int groupsAdded = 0;
        if (!prefixGroupsFromDT.isEmpty()) {
            for (DirectoryKVEntry prefix : prefixGroupsFromDT.keySet()) {
                if (token == null || SchemaKeyBase.compareSchemaKey(prefix.getSchemaKey(), token) < 0) {
                    // Matches by schema key when entryList is a KVEntryList; a plain list would
                    // fall back to equals.
                    entryList.remove(prefix);
                    groupsAdded += 1;
                }
            }
            if (token != null) {
                // Probe entry carrying only the token key. The comparator reads only the schema
                // key, so the empty value does not matter, and a group whose prefix equals the
                // token is cleared as well.
                DirectoryKVEntry tokenEntry = DirectoryRecordsHandler.constructKVEntry(token, ByteString.EMPTY);
                prefixGroupsFromDT.tailMap(tokenEntry).clear();
            }
            result.prefixGroups = prefixGroupsFromDT;
        }
        return groupsAdded;
    }

    /**
     * ArrayList whose contains and remove compare schema keys instead of whole entries, so a
     * prefix entry with a different value still matches; each lookup is a linear scan.
     */
    private static class KVEntryList extends ArrayList<DirectoryKVEntry> {
        private int _indexOf(SchemaKey key) {
            for (int i = 0; i < size(); i++) {
                if (SchemaKeyBase.compareSchemaKey(get(i).getSchemaKey(), key) == 0) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public boolean contains(Object o) {
            // Casts without checking, so an argument that is not a DirectoryKVEntry throws
            // ClassCastException.
            return _indexOf(((DirectoryKVEntry) o).getSchemaKey()) >= 0;
        }

        @Override
        public boolean remove(Object o) {
            int index = _indexOf(((DirectoryKVEntry) o).getSchemaKey());
            if (index >= 0) {
                // The int argument selects ArrayList.remove(int), removal by index, not this
                // method.
                remove(index);
                return true;
            } else {
                return false;
            }
        }
    }
}
