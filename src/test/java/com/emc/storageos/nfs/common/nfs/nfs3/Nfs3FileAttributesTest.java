/*
 * Checks NFSv3 attribute encoding. A directory's attributes are serialized and read back field by
 * field in fattr3 order. A shallow copy must get its own mtime. WccData writes a boolean before
 * each optional part and writes only false for a null part.
 */
package com.emc.storageos.nfs.common.nfs.nfs3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.emc.storageos.nfs.common.nfs.NfsFileType;
import com.emc.storageos.nfs.common.nfs.NfsTime;
import com.emc.storageos.nfs.common.nfs.nfs3.response.WccAttr;
import com.emc.storageos.nfs.common.nfs.nfs3.response.WccData;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import org.junit.Test;

public class Nfs3FileAttributesTest {

    /**
     * The constructor takes type, nlink, mode, uid, gid, size, rdev, fsid, fileid, then mtime
     * 1500, atime 2000 and ctime 3000. The wire order differs: mode comes before nlink, and atime
     * comes before mtime.
     */
    private static Nfs3FileAttributes directory() {
        return new Nfs3FileAttributes(NfsFileType.NFSDIR, 2, 0755, 1000, 100, 4096L, new Nfs3FileAttributes.Specdata3(8, 1), 0L,
                0x899aabbccddeeffL, 1500L, 2000L, 3000L);
    }

    @Test
    public void fattr3IsWrittenInProtocolOrder() {
        Nfs3FileAttributes attrs = directory();
        XDR xdr = new XDR();
        attrs.serialize(xdr);
        assertEquals(attrs.getSerializedSize(), xdr.buffer().readableBytes());

        assertEquals(2, xdr.readInt());                     // NF3DIR
        // The mode is the second word even though the constructor takes it third, after nlink.
        assertEquals(0755, xdr.readInt());
        assertEquals(2, xdr.readInt());                     // nlink
        assertEquals(1000, xdr.readInt());
        assertEquals(100, xdr.readInt());
        assertEquals(4096L, xdr.readHyper());               // size
        // No "used" value is passed to the constructor; it is written equal to size.
        assertEquals(4096L, xdr.readHyper());               // used
        assertEquals(8, xdr.readInt());
        assertEquals(1, xdr.readInt());
        assertEquals(0L, xdr.readHyper());                  // fsid
        assertEquals(0x899aabbccddeeffL, xdr.readHyper());  // fileid
        // atime goes out first, so the constructor's third-from-last argument, 2000, appears here
        // before mtime's 1500.
        assertEquals(new NfsTime(2000L), NfsTime.deserialize(xdr)); // atime
        NfsTime mtime = NfsTime.deserialize(xdr);
        assertEquals(1500L, mtime.getMilliSeconds());
        assertEquals(new NfsTime(3000L), NfsTime.deserialize(xdr)); // ctime
        // Nothing follows ctime, so getSerializedSize matches the fields read above.
        assertEquals(0, xdr.buffer().readableBytes());
    }

    @Test
    public void shallowCopyKeepsItsOwnMtime() {
        Nfs3FileAttributes attrs = directory();
        Nfs3FileAttributes copy = attrs.makeShallowCopy();
        // The original keeps 1500 after the copy's mtime is set, so the two do not share a mutable
        // mtime, while ctime still compares equal.
        copy.setMtime(9000L);
        assertEquals(1500L, attrs.getMtime().getMilliSeconds());
        assertEquals(9000L, copy.getMtime().getMilliSeconds());
        assertEquals(attrs.getCtime(), copy.getCtime());
    }

    @Test
    public void wccDataFlagsEachOptionalPart() {
        Nfs3FileAttributes attrs = directory();
        XDR xdr = new XDR();
        new WccData(new WccAttr(attrs.getSize(), attrs.getMtime(), attrs.getCtime()), attrs).serialize(xdr);
        new WccData(null, null).serialize(xdr);
        // Expected size, traced: 4 for the pre-op flag, then 24 for size (8) and two times, which
        // puts each time at 8 bytes. Next come 4 for the post-op flag plus the attributes, and 8
        // for the two false flags of the empty WccData.
        assertEquals(4 + 24 + 4 + attrs.getSerializedSize() + 8, xdr.buffer().readableBytes());

        assertTrue(xdr.readBoolean());
        assertEquals(4096L, xdr.readHyper());
        assertEquals(attrs.getMtime(), NfsTime.deserialize(xdr));
        assertEquals(attrs.getCtime(), NfsTime.deserialize(xdr));
        assertTrue(xdr.readBoolean());
        // Skips the post-op attributes, whose layout the first test already checks.
        xdr.readFixedOpaque(attrs.getSerializedSize());
        assertFalse(xdr.readBoolean());
        assertFalse(xdr.readBoolean());
    }
}
