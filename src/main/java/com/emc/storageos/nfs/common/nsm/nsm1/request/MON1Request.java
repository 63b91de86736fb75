/*
 * Parses an NSM monitor request from XDR in wire order: two names, each capped at MAX_STR_LEN
 * characters, three callback integers, and a 16-byte opaque. Any failure aborts construction,
 * leaving the stream partly consumed.
 */
package com.emc.storageos.nfs.common.nsm.nsm1.request;

import com.emc.storageos.nfs.common.nsm.nsm1.Nsm1Constants;
import com.emc.storageos.nfs.common.oncrpc.XDR;

public class MON1Request {
    private final String _monName;

    private final String _myName;

    private final int _myProg;

    private final int _myVers;

    private final int _myProc;

    private final byte[] _priv;

    public String getMonName() {
        return _monName;
    }

    public String getMyName() {
        return _myName;
    }

    public int getMyProg() {
        return _myProg;
    }

    public int getMyVers() {
        return _myVers;
    }

    public int getMyProc() {
        return _myProc;
    }

    public byte[] getPriv() {
        return _priv;
    }

    public MON1Request(XDR xdr) {
        _monName = xdr.readString();

        // The check runs after the whole string has been read, so an oversized name is already
        // consumed from the stream when IllegalArgumentException is thrown.
        if (_monName.length() > Nsm1Constants.MAX_STR_LEN) {
            throw new IllegalArgumentException("mon_name length cannot exceed " + Nsm1Constants.MAX_STR_LEN);
        }

        _myName = xdr.readString();

        if (_myName.length() > Nsm1Constants.MAX_STR_LEN) {
            throw new IllegalArgumentException("my_name length cannot exceed " + Nsm1Constants.MAX_STR_LEN);
        }

        // Program, version and procedure numbers are stored as read, with no range checks.
        _myProg = xdr.readInt();

        _myVers = xdr.readInt();

        _myProc = xdr.readInt();

        // Exactly 16 bytes read as fixed-length XDR opaque, which carries no length prefix.
        _priv = xdr.readFixedOpaque(16);
    }
}
