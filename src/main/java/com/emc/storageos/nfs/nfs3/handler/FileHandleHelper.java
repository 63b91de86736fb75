/*
 * Builds and splits the fixed 64-byte NFS file handle, with each field supplied and returned as a
 * hex string. Bytes 0 to 31 hold the object id, bytes 32 to 47 the export id, and bytes 48 to 63
 * the mount id. A child handle reuses its parent's export and mount bytes.
 */
package com.emc.storageos.nfs.nfs3.handler;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;

public class FileHandleHelper {

    public static int FILEHANDLE_LENGTH = 64;

    /**
     * Fields are written in the order object, export, mount with no length prefixes, so the hex
     * inputs must decode to 32, 16 and 16 bytes; for example, a 64-character object id gives 32
     * bytes. More than 64 bytes in total makes put throw, and fewer leaves a short array that only
     * the assert catches, and only when assertions are enabled.
     */
    public static byte[] getFileHandle(String objectId, String exportId, String mountId) throws Exception {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(FILEHANDLE_LENGTH);
        addToFileHandle(byteBuffer, objectId);
        addToFileHandle(byteBuffer, exportId);
        addToFileHandle(byteBuffer, mountId);

        byteBuffer.flip();
        byte[] fhBytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(fhBytes);

        assert (fhBytes.length) == FILEHANDLE_LENGTH;
        return fhBytes;
    }

    private static ByteBuffer addToFileHandle(ByteBuffer fh, String objectId) throws Exception {
        // Hex.decodeHex throws on an odd-length or non-hex string, and that exception passes out
        // through the declared Exception.
        byte[] oidBytes = (Hex.decodeHex(objectId.toCharArray()));
        fh.put(oidBytes);
        return fh;
    }

    public static String getOidFromFileHandle(byte[] fileHandle) {
        assert fileHandle.length == FILEHANDLE_LENGTH;
        byte[] temp = Arrays.copyOfRange(fileHandle, 0, 32);
        return Hex.encodeHexString(temp);
    }

    public static String getExportIdFromFileHandle(byte[] fileHandle) {
        assert fileHandle.length == FILEHANDLE_LENGTH;
        byte[] temp = Arrays.copyOfRange(fileHandle, 32, 48);
        return Hex.encodeHexString(temp);
    }
    
    public static String getMountIdFromFileHandle(byte[] fileHandle) {
        assert fileHandle.length == FILEHANDLE_LENGTH;
        byte[] temp = Arrays.copyOfRange(fileHandle, 48, 64);
        return Hex.encodeHexString(temp);
    }
    
    /**
     * Creates a new file handle for the given object id using the provided parent file handle.
     * Only exportId and mountId from the parent file handle are used to create this file handle.
     */
    public static byte[] getFileHandle(String objectId, byte[] fileHandle) throws Exception {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(FILEHANDLE_LENGTH);
        addToFileHandle(byteBuffer, objectId);
        // Copies parent bytes 32 to 63, which are the export and mount ids, after the new 32-byte
        // object id; put throws if the parent array is shorter than 64 bytes.
        byteBuffer.put(fileHandle, 32, 32);
        
        byteBuffer.flip();
        byte[] fhBytes = new byte[byteBuffer.remaining()];
        byteBuffer.get(fhBytes);

        assert (fhBytes.length) == FILEHANDLE_LENGTH;
        return fhBytes;
    }

}
