/*
 * Builds a file handle from an object id, an export id and a mount id, writes it as XDR and reads
 * it back. The test then checks the raw content, the object id and the numeric file id taken from
 * that object id. deserialize answers false, without throwing, both for an opaque of the wrong
 * length and for one cut short.
 */
package com.emc.storageos.nfs.common.nfs.nfs3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.nfs3.handler.FileHandleHelper;

import org.junit.Test;

public class FileHandleTest {

    private static final String OID = "0123456789abcdef0123456789abcdef00112233445566778899aabbccddeeff";
    private static final String EXPORT_ID = "00112233445566778899aabbccddeeff";
    private static final String MOUNT_ID = "ffeeddccbbaa99887766554433221100";

    @Test
    public void handleRoundTripsAndYieldsItsObject() throws Exception {
        FileHandle handle = new FileHandle(FileHandleHelper.getFileHandle(OID, EXPORT_ID, MOUNT_ID));
        XDR xdr = new XDR();
        handle.serialize(xdr);
        xdr.writeInt(42);
        // The handle must take exactly getSerializedSize bytes. The extra word written after it
        // must still be readable as 42 at the end, which shows the reader consumed no more and no
        // less.
        assertEquals(handle.getSerializedSize() + 4, xdr.buffer().readableBytes());

        FileHandle read = new FileHandle();
        assertTrue(read.deserialize(xdr));
        assertArrayEquals(handle.getContent(), read.getContent());
        assertEquals(OID, read.getOId());
        // The last 15 hex digits of the object id.
        assertEquals(0x899aabbccddeeffL, read.getFileId());
        assertEquals(42, xdr.readInt());
    }

    @Test
    public void handleOfAnotherLengthIsRefused() {
        XDR xdr = new XDR();
        // A complete, well-formed 32-byte opaque is refused for its length alone.
        xdr.writeVariableOpaque(new byte[32]);
        assertFalse(new FileHandle().deserialize(xdr));

        XDR truncated = new XDR();
        // Declares 64 bytes, but only one more 4-byte word follows, so the read runs out of data.
        truncated.writeInt(64);
        truncated.writeInt(0);
        assertFalse(new FileHandle().deserialize(truncated));
    }
}
