/*
 * Decodes and encodes the body of an AUTH_SYS credential; Credentials reads and writes the flavor
 * word in front of it. read fills the fields from the wire, rejecting a machine name over 255
 * bytes or a gid count outside 0 to 16. write does not reuse the length that read stored; it
 * computes the body length again from the current fields.
 */
package com.emc.storageos.nfs.common.oncrpc.security;

import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.nio.charset.StandardCharsets;

/**
 * AUTH_SYS credential (RFC 5531 appendix A): stamp, machine name, uid, gid and up to 16 more gids.
 */
public class CredentialsSys extends Credentials {
    private static final int MAX_GIDS = 16;
    private static final int MAX_MACHINE_NAME = 255;

    private int _stamp;
    private String _hostName = "";
    private int _uid;
    private int _gid;
    private int[] _auxGIDs = new int[0];

    public CredentialsSys() {
        super(AuthFlavor.AUTH_SYS);
    }

    public int getUID() {
        return _uid;
    }

    public int getGID() {
        return _gid;
    }

    @Override
    public void read(XDR xdr) {
        // The length word is stored as given and never checked against the bytes the fields below
        // actually take.
        mCredentialsLength = xdr.readInt();
        _stamp = xdr.readInt();
        byte[] name = xdr.readVariableOpaque();
        if (name.length > MAX_MACHINE_NAME) {
            throw new IllegalArgumentException("AUTH_SYS machine name too long: " + name.length);
        }
        _hostName = new String(name, StandardCharsets.UTF_8);
        _uid = xdr.readInt();
        _gid = xdr.readInt();
        int length = xdr.readInt();
        // The count is checked before the array is allocated, so a corrupt count cannot cause a
        // large allocation or a NegativeArraySizeException.
        if (length < 0 || length > MAX_GIDS) {
            throw new IllegalArgumentException("AUTH_SYS gid count out of range: " + length);
        }
        _auxGIDs = new int[length];
        for (int i = 0; i < length; i++) {
            _auxGIDs[i] = xdr.readInt();
        }
    }

    @Override
    public void write(XDR xdr) {
        byte[] name = _hostName.getBytes(StandardCharsets.UTF_8);
        // stamp, name length, padded name, uid, gid, gid count, gids
        mCredentialsLength = 4 + 4 + ((name.length + 3) & ~3) + 4 + 4 + 4 + 4 * _auxGIDs.length;
        // For a 5-byte name and two gids, the name pads to 8, giving 4+4+8+4+4+4+8 = 36, the
        // number of bytes the writes below produce.
        xdr.writeInt(mCredentialsLength);
        xdr.writeInt(_stamp);
        xdr.writeVariableOpaque(name);
        xdr.writeInt(_uid);
        xdr.writeInt(_gid);
        xdr.writeInt(_auxGIDs.length);
        for (int gid : _auxGIDs) {
            xdr.writeInt(gid);
        }
    }

    @Override
    public String toString() {
        return "(AUTH_SYS uid:" + _uid + " gid:" + _gid + " host:" + _hostName + ")";
    }
}
