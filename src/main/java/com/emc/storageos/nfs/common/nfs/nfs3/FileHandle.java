package com.emc.storageos.nfs.common.nfs.nfs3;

import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.nfs.nfs3.handler.FileHandleHelper;

import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;

/**
 * nfs_fh3: the 64-byte handle whose layout FileHandleHelper defines (object id, export id, mount
 * id), sent as a variable-length opaque.
 */
public class FileHandle {
    private byte[] _content;

    /**
     * An empty handle, to be filled by deserialize.
     */
    public FileHandle() {
        _content = null;
    }

    public FileHandle(byte[] content) {
        _content = content;
    }

    public byte[] getContent() {
        return _content;
    }

    public String getOId() {
        return FileHandleHelper.getOidFromFileHandle(_content);
    }

    /**
     * The fileid of the object: its id's last 15 hex digits, the rule of
     * Nfs3Utils.getFileIdFromObjectId.
     */
    public long getFileId() {
        String objId = getOId();
        return Long.parseLong(objId.substring(objId.length() - 15), 16);
    }

    /**
     * False when the opaque is not a handle of this server's length.
     */
    public boolean deserialize(XDR xdr) {
        int size = xdr.readInt();
        if (size != FileHandleHelper.FILEHANDLE_LENGTH || size > xdr.buffer().readableBytes()) {
            return false;
        }
        _content = xdr.readFixedOpaque(size);
        return true;
    }

    public void serialize(XDR xdr) {
        xdr.writeVariableOpaque(_content);
    }

    public int getSerializedSize() {
        return 4 + ((_content.length + 3) & ~3);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileHandle && Arrays.equals(_content, ((FileHandle) o)._content);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(_content);
    }

    @Override
    public String toString() {
        return _content == null ? "null" : Hex.encodeHexString(_content);
    }
}
