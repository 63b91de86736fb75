/*
 * Pins down how directory table keys sort and which keys a listing prefix covers, since listings
 * walk keys in order and stop where the prefix stops matching. Each test builds keys through the
 * factory methods of SSTableKey, SSTableTaskKey, MTTableKey, ListEntryIndexKey, MIEntryIndexKey,
 * ObjectIndexKey and other index key classes. It then checks them with two helpers: assertSorted
 * for order and covers for prefix reach. It also decodes each key's SchemaKey back through
 * TypeCoder or a createSSTableKey/create method and expects an equal key, its fields and its
 * routing key.
 */
package com.emc.storageos.data.object.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.emc.storageos.data.object.types.SchemaKeyRecords.MTStorageStatKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableBusyBlockEntryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableFreeBlockEntryKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SSTableRecordKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The orders and prefixes of the directory table keys that listings rely on.
 */
public class SchemaKeyOrderTest {

    /**
     * A prefix covers a key when both have the same schema key type and the prefix's encoded key
     * starts the key's encoded key. This is the byte-level check a prefix listing depends on.
     */
    private static boolean covers(SchemaKeyBase prefix, SchemaKeyBase key) {
        SchemaKey p = prefix.getSchemaKey();
        SchemaKey k = key.getSchemaKey();
        return p.getType() == k.getType() && k.getKey().startsWith(p.getKey());
    }

    /**
     * Passes only when the arguments are already in their natural order. Reversing first means a
     * no-op sort cannot pass by accident. The pairwise loop then checks the raw compareSchemaKey
     * order, not just compareTo.
     */
    private static void assertSorted(SchemaKeyBase... expectedOrder) {
        List<SchemaKeyBase> shuffled = new ArrayList<>(Arrays.asList(expectedOrder));
        Collections.reverse(shuffled);
        Collections.sort(shuffled);
        assertEquals(Arrays.asList(expectedOrder), shuffled);
        for (int i = 1; i < expectedOrder.length; i++) {
            assertTrue(SchemaKeyBase.compareSchemaKey(expectedOrder[i - 1].getSchemaKey(), expectedOrder[i].getSchemaKey()) < 0);
        }
    }

    @Test
    public void freeBlocksOfAPartitionListByFreedTimeAndBusyBlocksByBinThenOffset() {
        // The four-argument form sets no freed time, and it sorts ahead of the explicit −1.
        SSTableKey noFreedTime = SSTableKey.createFreeBlockEntryKey("ss1", "pd1", "bb9", 0);
        SSTableKey neverFreed = SSTableKey.createFreeBlockEntryKey("ss1", "pd1", "bb9", 5, -1L);
        SSTableKey early = SSTableKey.createFreeBlockEntryKey("ss1", "pd1", "bb9", 4096, 100);
        SSTableKey late = SSTableKey.createFreeBlockEntryKey("ss1", "pd1", "bb0", 0, 200);
        SSTableKey muchLater = SSTableKey.createFreeBlockEntryKey("ss1", "pd1", "bb0", 0, 100000);
        // Freed time decides the order before the block bin: early (bb9 at 100) precedes late (bb0
        // at 200). Freed times 200 and 100000 keep numeric order.
        assertSorted(noFreedTime, neverFreed, early, late, muchLater);

        SSTableKey partition = SSTableKey.createFreeBlockEntryListingPrefixKey("ss1", "pd1");
        for (SSTableKey key : new SSTableKey[] { noFreedTime, neverFreed, early, late, muchLater }) {
            assertTrue(key.toString(), covers(partition, key));
        }
        // pd10 and ss10 start with the prefix's text yet are not covered, so each field must end
        // before the next one begins in the encoding.
        assertFalse(covers(partition, SSTableKey.createFreeBlockEntryKey("ss1", "pd10", "bb0", 0, 1)));
        assertFalse(covers(partition, SSTableKey.createFreeBlockEntryKey("ss10", "pd1", "bb0", 0, 1)));
        assertFalse(covers(partition, SSTableKey.createBusyBlockEntryKey("ss1", "pd1", "bb0", 0)));

        // Offsets compare as numbers: 9, 10, 256 in that order, whereas as text "10" and "256"
        // would sort before "9". Bins compare before offsets, and partitions before bins.
        assertSorted(SSTableKey.createBusyBlockEntryKey("ss1", "pd1", "bb1", 9),
                SSTableKey.createBusyBlockEntryKey("ss1", "pd1", "bb1", 10),
                SSTableKey.createBusyBlockEntryKey("ss1", "pd1", "bb1", 256),
                SSTableKey.createBusyBlockEntryKey("ss1", "pd1", "bb2", 0),
                SSTableKey.createBusyBlockEntryKey("ss1", "pd2", "bb0", 0));
        assertTrue(covers(SSTableKey.createBusyBlockEntryListingPrefixKey("ss1", "pd1", "bb1"),
                SSTableKey.createBusyBlockEntryKey("ss1", "pd1", "bb1", 256)));
        assertFalse(covers(SSTableKey.createBusyBlockEntryListingPrefixKey("ss1", "pd1", "bb1"),
                SSTableKey.createBusyBlockEntryKey("ss1", "pd1", "bb10", 0)));
        // The device listing prefix takes no arguments and covers any device key.
        assertTrue(covers(SSTableKey.createDeviceEntryListingPrefixKey(), SSTableKey.createDeviceEntryKey("ss7")));
    }

    @Test
    public void storageServerKeysReadBackWithTheirFields() throws Exception {
        SSTableKey free = SSTableKey.createFreeBlockEntryKey("ss1", "pd1", "bb3", 8192, 1234);
        // Decodes the schema key back into an SSTableKey, which must equal the key it was built
        // from.
        SSTableKey read = SSTableKey.createSSTableKey(free.getSchemaKey());
        assertEquals(free, read);
        assertEquals(SSTableRecordKey.Type.FREE_BLOCK, read.getSSTableRecordKey().getType());
        // The record key's sub-key holds the free block's own fields as a serialized message,
        // parsed here to read them one by one.
        SSTableFreeBlockEntryKey fields = SSTableFreeBlockEntryKey.parseFrom(read.getSSTableRecordKey().getSubKey());
        assertEquals(1234, fields.getFreedTime());
        assertEquals("bb3", fields.getBlockBinId());
        assertEquals(8192, fields.getOffset());

        // Built with the overload that takes no freed time, the decoded record has the field unset
        // rather than holding a value.
        SSTableKey unfreed = SSTableKey.createSSTableKey(SSTableKey.createFreeBlockEntryKey("ss1", "pd1", "bb3", 8192).getSchemaKey());
        assertFalse(SSTableFreeBlockEntryKey.parseFrom(unfreed.getSSTableRecordKey().getSubKey()).hasFreedTime());

        SSTableBusyBlockEntryKey busy = SSTableBusyBlockEntryKey.parseFrom(SSTableKey
                .createSSTableKey(SSTableKey.createBusyBlockEntryKey("ss2", "pd2", "bb2", 77).getSchemaKey())
                .getSSTableRecordKey().getSubKey());
        assertEquals("ss2", busy.getDeviceId());
        assertEquals(77, busy.getOffset());

        SSTableTaskKey task = SSTableTaskKey.createRelinquishBlockTaskKey("ss1", "pd1", "bb1", 64);
        // Task keys decode through TypeCoder, not through SSTableKey.
        assertEquals(task, TypeCoder.createIndexKey(task.getSchemaKey()));
        assertTrue(covers(SSTableTaskKey.createRelinquishBlockTaskPrefixKey("ss1", "pd1"), task));
        // The block allocation prefix takes no arguments and must not reach relinquish tasks.
        assertFalse(covers(SSTableTaskKey.createBlockAllocationTaskPrefixKey(), task));
    }

    @Test
    public void keysAndListingPrefixesReadBackWithTheSameRouting() throws Exception {
        // Later asserts index this array: 7 is the audit key, 8 the file key-value key, 9 and 10
        // the two owner keys, and 11 the individual MTTableKey.
        SchemaKeyBase[] keys = { NamespaceIndexKey.createIndexKey("ns1"), RGIndexKey.createIndexKey("rg1"),
                RGUpdateIndexKey.createUpdateKey("up1"), ConfigIndexKey.createIndexKey("cfg"), AuthProviderIndexKey.createIndexKey("ap"),
                UserIndexKey.createIndexKey("alice", "ns1"), AlertIndexKey.createIndexKey(42, "a1"), AuditIndexKey.createIndexKey("au", 7),
                FileKeyValIndexKey.createIndexKey("fk"), (SchemaKeyBase) DTOwnerIndexKey.createDTOwnerKey("OBJECT_DIRECTORY", "dt1"),
                (SchemaKeyBase) DTOwnerIndexKey.createDTOwnerKey("OBJECT_DIRECTORY", ""),
                MTTableKey.createIndividualKey(URI.create("urn:dt:1"), MTStorageStatKey.State.Completed, 3),
                MTTableKey.createIndividualDtPrefix(URI.create("urn:dt:1"), null), MTTableKey.createIndividualListPrefix(),
                MTTableKey.createBandwidthKey("node", 9), MTTableKey.createBandwidthListPrefix("node"),
                MTTableKey.createAggregateKey(5), MTTableKey.createAggregateBandwidthListPrefix() };
        // Each key, listing prefixes included, must decode to an equal key that routes the same
        // way, or a read would go to a different table than the write.
        for (SchemaKeyBase key : keys) {
            SchemaKeyBase read = TypeCoder.createIndexKey(key.getSchemaKey());
            assertEquals(key.toString(), key, read);
            assertEquals(key.toString(), key.getKVRoutingKey(), read.getKVRoutingKey());
        }

        // The cast depends on index 11 being the individual key built with Completed and 3.
        MTTableKey stat = (MTTableKey) TypeCoder.createIndexKey(keys[11].getSchemaKey());
        assertEquals("urn:dt:1", stat.getDtId());
        assertEquals(MTStorageStatKey.State.Completed, stat.getstatState());
        assertEquals(3, stat.getCollectorVersion());
        assertEquals("fk", FileKeyValIndexKey.createIndexKey(keys[8].getSchemaKey()).getKey().getKeyId());
        // a listing prefix and its keys route to the same table
        assertEquals(MTTableKey.createBandwidthListPrefix("node").getKVRoutingKey(), MTTableKey.createBandwidthKey("node", 1).getKVRoutingKey());
        assertTrue(covers(MTTableKey.createIndividualDtPrefix(URI.create("urn:dt:1"), null), (MTTableKey) keys[11]));
        // The prefix for urn:dt:10 does not cover urn:dt:1's key, so the id field is closed off in
        // the encoding, as the device fields are.
        assertFalse(covers(MTTableKey.createIndividualDtPrefix(URI.create("urn:dt:10"), null), (MTTableKey) keys[11]));
        assertTrue(covers(keys[10], keys[9]));

        // Plain text order within a key: "a" before its extension "ab", and "ab" before "b".
        assertSorted(FileKeyValIndexKey.createIndexKey("a"), FileKeyValIndexKey.createIndexKey("ab"), FileKeyValIndexKey.createIndexKey("b"));
        // Bandwidth times keep signed numeric order: −5 sorts first, and 2 sorts before 1 << 40
        // (1,099,511,627,776).
        assertSorted(MTTableKey.createBandwidthKey("node", -5), MTTableKey.createBandwidthKey("node", 2),
                MTTableKey.createBandwidthKey("node", 1L << 40));
        // The number compares before the string, so 9 with "z" precedes 10 with "a".
        assertSorted(AlertIndexKey.createIndexKey(9, "z"), AlertIndexKey.createIndexKey(10, "a"));
        // userKeyCompare is zero for the same id and time, and negative when this key's time of 6
        // is below the stored 7.
        assertTrue(AuditIndexKey.createIndexKey("au", 7).userKeyCompare(keys[7].getSchemaKey()) == 0);
        assertTrue(AuditIndexKey.createIndexKey("au", 6).userKeyCompare(keys[7].getSchemaKey()) < 0);
    }

    @Test
    public void objectListingsSortByNameAndIndexedValuesNumerically() throws Exception {
        // Within kp1 the order is "a", "a/b", "ab", "b", since '/' sorts before 'b'. All of kp1
        // sorts before kp10.
        assertSorted(ListEntryIndexKey.createKPKey("kp1", "a"), ListEntryIndexKey.createKPKey("kp1", "a/b"),
                ListEntryIndexKey.createKPKey("kp1", "ab"), ListEntryIndexKey.createKPKey("kp1", "b"),
                ListEntryIndexKey.createKPKey("kp10", "a"));
        // The child name is left open at its end, so an object key covers longer names that start
        // with it, unlike the kp field.
        assertTrue(covers(ListEntryIndexKey.createKPKey("kp1", "a"), ListEntryIndexKey.createKPKey("kp1", "ab")));
        assertFalse(covers(ListEntryIndexKey.createKPKey("kp1", "ab"), ListEntryIndexKey.createKPKey("kp1", "b")));
        assertTrue(covers(ListEntryIndexKey.createKPPrefixKey("kp1"), ListEntryIndexKey.createKPKey("kp1", "z")));
        assertFalse(covers(ListEntryIndexKey.createKPPrefixKey("kp1"), ListEntryIndexKey.createKPKey("kp10", "z")));
        ListEntryIndexKey entry = ListEntryIndexKey.create(ListEntryIndexKey.createKPKey("kp1", "dir/obj").getSchemaKey());
        assertEquals("dir/obj", entry.getKey().getChild());
        // Object listing keys route by their kp id.
        assertEquals("kp1", entry.getKVRoutingKey());

        SchemaKeyRecords.SecondaryIndexMetadataType user = SchemaKeyRecords.SecondaryIndexMetadataType.USER;
        // Decimal values sort numerically across sign and magnitude: −2.5, −1, 0, 1.5, 1e10.
        assertSorted(MIEntryIndexKey.createDecimalIndexKey("kp", user, "size", -2.5, "o1", null),
                MIEntryIndexKey.createDecimalIndexKey("kp", user, "size", -1, "o1", null),
                MIEntryIndexKey.createDecimalIndexKey("kp", user, "size", 0, "o1", null),
                MIEntryIndexKey.createDecimalIndexKey("kp", user, "size", 1.5, "o1", null),
                MIEntryIndexKey.createDecimalIndexKey("kp", user, "size", 1e10, "o1", null));
        MIEntryIndexKey value = MIEntryIndexKey.createIntegerIndexKey("kp", user, "n", 5, "obj", "v1");
        // The value compares before the object id. Keys built with "MIN" and "MAX" in the object
        // id position bracket the key with object "obj" for value 5, and value 6 follows all
        // three.
        assertSorted(MIEntryIndexKey.createIndexKeyOfType("kp", user, "n", "5", SchemaKeyRecords.SecondaryIndexValueType.INTEGER_TYPE,
                "MIN", null), value, MIEntryIndexKey.createIndexKeyOfType("kp", user, "n", "5",
                        SchemaKeyRecords.SecondaryIndexValueType.INTEGER_TYPE, "MAX", null),
                MIEntryIndexKey.createIntegerIndexKey("kp", user, "n", 6, "a", null));
        MIEntryIndexKey read = (MIEntryIndexKey) TypeCoder.createIndexKey(value.getSchemaKey());
        assertEquals(value, read);
        assertEquals("obj", read.getObjectId());
        assertEquals(5, read.getMIEntryKey().getIntegerValue());
        // The prefix by kp, metadata type, name and value type covers the integer key of any
        // value.
        assertTrue(covers(MIEntryIndexKey.createPrefixKey("kp", user, "n", SchemaKeyRecords.SecondaryIndexValueType.INTEGER_TYPE), value));

        ObjectIndexKey part = ObjectIndexKey.getMPUPartKey("obj", "up", 2, 7L);
        assertEquals(part, TypeCoder.createIndexKey(part.getSchemaKey()));
        // A null part version builds a prefix covering every version of part 2.
        assertTrue(covers(ObjectIndexKey.getMPUPartKey("obj", "up", 2, null), part));
        // Part numbers sort numerically, so part 2 comes before part 10 whatever the versions.
        assertSorted(ObjectIndexKey.getMPUPartKey("obj", "up", 2, 7L), ObjectIndexKey.getMPUPartKey("obj", "up", 10, 1L));
    }
}
