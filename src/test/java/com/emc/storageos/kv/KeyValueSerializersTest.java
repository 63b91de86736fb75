/*
 * Checks the fixed-width big-endian encoding of Integer and Long values, the String round trip,
 * and how each serializer handles null and too-short input.
 */
package com.emc.storageos.kv;

import static com.emc.storageos.kv.KeyValueSerializers.IntegerDeser;
import static com.emc.storageos.kv.KeyValueSerializers.IntegerSer;
import static com.emc.storageos.kv.KeyValueSerializers.LongDeser;
import static com.emc.storageos.kv.KeyValueSerializers.LongSer;
import static com.emc.storageos.kv.KeyValueSerializers.StringDeser;
import static com.emc.storageos.kv.KeyValueSerializers.StringSer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class KeyValueSerializersTest {

    @Test
    public void valuesRoundTripThroughBigEndianBytes() {
        // ids of the user/group maps are stored as 4 big-endian bytes
        assertArrayEquals(new byte[] {0, 0, 0x01, 0x2c}, IntegerSer.serialize(300));
        // 300 is 0x12C, hence 0x01 then 0x2C in the last two bytes. The extremes and -1 check that
        // the sign bit survives both ways.
        for (int v : new int[] {0, -1, Integer.MAX_VALUE, Integer.MIN_VALUE}) {
            assertEquals(Integer.valueOf(v), IntegerDeser.deserialize(IntegerSer.serialize(v)));
        }

        // 256 is 0x100, so only the second-to-last byte is set.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0x01, 0x00}, LongSer.serialize(256L));
        for (long v : new long[] {0L, -2L, Long.MAX_VALUE, Long.MIN_VALUE}) {
            assertEquals(Long.valueOf(v), LongDeser.deserialize(LongSer.serialize(v)));
        }

        String path = "/ns1/bucket1/dir one/";
        assertEquals(path, StringDeser.deserialize(StringSer.serialize(path)));
        // The empty string also round-trips, so it is kept apart from null.
        assertEquals("", StringDeser.deserialize(StringSer.serialize("")));
    }

    @Test
    public void nullMapsToNullAndShortInputIsRejected() {
        // Null passes through as null when deserializing any type and when serializing a String.
        assertNull(IntegerDeser.deserialize(null));
        assertNull(LongDeser.deserialize(null));
        assertNull(StringDeser.deserialize(null));
        assertNull(StringSer.serialize(null));

        // One byte short of 4 and of 8 is rejected rather than read.
        assertThrows(IllegalArgumentException.class, () -> IntegerDeser.deserialize(new byte[3]));
        assertThrows(IllegalArgumentException.class, () -> LongDeser.deserialize(new byte[7]));
    }
}
