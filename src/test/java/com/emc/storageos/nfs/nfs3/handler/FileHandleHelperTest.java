/*
 * Checks the byte layout of file handles built from hex-string ids. A handle made from an object
 * id, an export id and a mount id has FILEHANDLE_LENGTH bytes, and each id reads back from it. A
 * child handle made from a new object id and a parent handle keeps the parent's export and mount
 * ids. A non-hex id or an over-long id throws.
 */
package com.emc.storageos.nfs.nfs3.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.emc.storageos.utils.CommonUtils;

import java.nio.BufferOverflowException;
import java.util.Arrays;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

public class FileHandleHelperTest {

    /**
     * 64 hex characters, so 32 bytes of object id.
     */
    private static final String OID = "0123456789abcdef0123456789abcdef00112233445566778899aabbccddeeff";
    /**
     * An MD5 hex string of the export path: 32 hex characters, so 16 bytes.
     */
    private static final String EXPORT_ID = CommonUtils.generateMd5String("/ns1/b1/");
    /**
     * 32 hex characters, so 16 bytes.
     */
    private static final String MOUNT_ID = "ffeeddccbbaa99887766554433221100";

    @Test
    public void handleIsOidThenExportIdThenMountId() throws Exception {
        byte[] fh = FileHandleHelper.getFileHandle(OID, EXPORT_ID, MOUNT_ID);
        assertEquals(FileHandleHelper.FILEHANDLE_LENGTH, fh.length);
        // The export id sits right after the 32-byte object id, at bytes 32 to 47. With the
        // 16-byte mount id after it, the handle is 32 + 16 + 16 = 64 bytes, the length asserted
        // for the child handle.
        assertArrayEquals(Hex.decodeHex(EXPORT_ID.toCharArray()), Arrays.copyOfRange(fh, 32, 48));
        assertEquals(OID, FileHandleHelper.getOidFromFileHandle(fh));
        assertEquals(EXPORT_ID, FileHandleHelper.getExportIdFromFileHandle(fh));
        assertEquals(MOUNT_ID, FileHandleHelper.getMountIdFromFileHandle(fh));
    }

    @Test
    public void childHandleKeepsTheParentsExportAndMount() throws Exception {
        byte[] parent = FileHandleHelper.getFileHandle(OID, EXPORT_ID, MOUNT_ID);
        // Swapping the two 32-character halves of OID gives a different object id of the same
        // length.
        String childOid = OID.substring(32) + OID.substring(0, 32);
        byte[] child = FileHandleHelper.getFileHandle(childOid, parent);
        assertEquals(64, child.length);
        assertEquals(childOid, FileHandleHelper.getOidFromFileHandle(child));
        assertEquals(EXPORT_ID, FileHandleHelper.getExportIdFromFileHandle(child));
        assertEquals(MOUNT_ID, FileHandleHelper.getMountIdFromFileHandle(child));
    }

    @Test
    public void idsThatAreNotHexOrTooLongAreRejected() {
        // "xyz" is not hex, so decoding the export id fails with commons-codec's DecoderException.
        assertThrows(DecoderException.class, () -> FileHandleHelper.getFileHandle(OID, "xyz", MOUNT_ID));
        // OID + "00" decodes to 33 bytes, one more than the object-id slot, so writing it
        // overflows the handle buffer.
        assertThrows(BufferOverflowException.class, () -> FileHandleHelper.getFileHandle(OID + "00", EXPORT_ID, MOUNT_ID));
    }
}
