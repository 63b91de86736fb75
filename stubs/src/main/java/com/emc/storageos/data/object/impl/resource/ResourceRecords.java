// Part of the resource-table stand-in (ResourceTableRequestProcessor): the form every record kind of the
// resource service shares in the node's tables: one record per key, create refuses a key that is there,
// get/update/delete answer the kind's not-found error for a key that is not, lists go in key order from
// a token (included) and stop at a limit with the next key as the token, etags count the changes.
package com.emc.storageos.data.object.impl.resource;

import com.emc.storageos.data.object.DirectoryTableInterface;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.exception.ObjectControllerException.Error;
import com.emc.storageos.data.object.types.ByteIndexValue;
import com.emc.storageos.data.object.types.IndexKey;
import com.emc.storageos.data.object.types.IndexValue;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.util.List;
import java.util.Map;

final class ResourceRecords {

    private ResourceRecords() {
    }

    /**
     * Reads one record of a list entry; null leaves the entry out of the list.
     */
    interface Reader<T> {
        T read(SchemaKey key, ByteString value) throws IOException;
    }

    /**
     * The record under the key, or null when there is none.
     */
    static <T extends Message> T find(DirectoryTableInterface table, IndexKey key, Parser<T> parser)
            throws IOException, ObjectControllerException {
        IndexValue value = table.get(key);
        return value == null ? null : parser.parseFrom(value.serializeToByteString());
    }

    /**
     * The record under the key; the kind's not-found error when there is none.
     */
    static <T extends Message> T get(DirectoryTableInterface table, IndexKey key, Parser<T> parser, Error notFound,
            String kind, String id) throws IOException, ObjectControllerException {
        T record = find(table, key, parser);
        if (record == null) {
            throw new ObjectControllerException(notFound, "%s %s not found", kind, id);
        }
        return record;
    }

    /**
     * Writes a new record; ERROR_KEY_EXIST when the key holds one already.
     */
    static void create(DirectoryTableInterface table, IndexKey key, Message record) throws IOException, ObjectControllerException {
        table.putIfAbsent(key, value(record), null);
    }

    static void put(DirectoryTableInterface table, IndexKey key, Message record) throws IOException, ObjectControllerException {
        table.put(key, value(record), null);
    }

    static IndexValue value(Message record) {
        return new ByteIndexValue(record.toByteString());
    }

    /**
     * The etag after one more change: etags count the changes of a record from "1" at its creation.
     */
    static String nextEtag(String etag) {
        try {
            return String.valueOf(Long.parseLong(etag) + 1);
        } catch (NumberFormatException e) {
            return "1";
        }
    }

    /**
     * Adds to page the records the reader keeps, in key order, at most limit of them (0: all).
     *
     * @return the key of the first record kept out by the limit (the next page's token), or null
     */
    static <T> SchemaKey page(Map<SchemaKey, ByteString> records, int limit, Reader<T> reader, List<T> page)
            throws IOException {
        for (Map.Entry<SchemaKey, ByteString> entry : records.entrySet()) {
            T record = reader.read(entry.getKey(), entry.getValue());
            if (record == null) {
                continue;
            }
            if (limit > 0 && page.size() == limit) {
                return entry.getKey();
            }
            page.add(record);
        }
        return null;
    }
}
