/*
 * Decodes sattr3. Each attribute comes after a boolean, or for the two times a time_how. Only
 * attributes that are present get stored and recorded in the field set. Callers choose what to
 * apply by checking getUpdateFields, because unset numbers stay 0 and unset times stay null.
 */
package com.emc.storageos.nfs.common.nfs.nfs3.request;

import com.emc.storageos.nfs.common.nfs.NfsTime;
import com.emc.storageos.nfs.common.oncrpc.XDR;

import java.util.EnumSet;

/**
 * sattr3: the attributes a request sets. Each is optional; getUpdateFields tells which are set.
 * A time set to the server's time (time_how 1) takes the time of decoding.
 */
public class SetAttr3 {
    // time_how
    private static final int DONT_CHANGE = 0;
    private static final int SET_TO_SERVER_TIME = 1;
    private static final int SET_TO_CLIENT_TIME = 2;

    public static enum SetAttrField {
        MODE, UID, GID, SIZE, ATIME, MTIME
    }

    private int _mode;
    private int _uid;
    private int _gid;
    private long _size;
    private NfsTime _atime;
    private NfsTime _mtime;
    /**
     * Starts empty, and each present attribute adds its constant. A new SetAttr3 therefore reports
     * nothing to update until deserialize runs.
     */
    private final EnumSet<SetAttrField> _updateFields = EnumSet.noneOf(SetAttrField.class);

    public SetAttr3() {
    }

    /**
     * The reads follow sattr3 order: mode, uid, gid, size, atime, then mtime.
     */
    public void deserialize(XDR xdr) {
        if (xdr.readBoolean()) {
            _mode = xdr.readInt();
            _updateFields.add(SetAttrField.MODE);
        }
        if (xdr.readBoolean()) {
            _uid = xdr.readInt();
            _updateFields.add(SetAttrField.UID);
        }
        if (xdr.readBoolean()) {
            _gid = xdr.readInt();
            _updateFields.add(SetAttrField.GID);
        }
        if (xdr.readBoolean()) {
            _size = xdr.readHyper();
            _updateFields.add(SetAttrField.SIZE);
        }
        // readTime returns null only for DONT_CHANGE, so null marks an absent time.
        _atime = readTime(xdr);
        if (_atime != null) {
            _updateFields.add(SetAttrField.ATIME);
        }
        _mtime = readTime(xdr);
        if (_mtime != null) {
            _updateFields.add(SetAttrField.MTIME);
        }
    }

    private static NfsTime readTime(XDR xdr) {
        int how = xdr.readInt();
        switch (how) {
            case DONT_CHANGE:
                return null;
            case SET_TO_SERVER_TIME:
                // Takes the server clock at the moment of decoding, stored to millisecond
                // precision.
                return new NfsTime(System.currentTimeMillis());
            case SET_TO_CLIENT_TIME:
                return NfsTime.deserialize(xdr);
            default:
                // An unknown time_how, for example 3, throws and stops decoding midway through the
                // attributes.
                throw new IllegalArgumentException("Invalid time_how " + how);
        }
    }

    public EnumSet<SetAttrField> getUpdateFields() {
        // Returns the live set, not a copy, so changing it changes what this object reports.
        return _updateFields;
    }

    public int getMode() {
        return _mode;
    }

    public int getUid() {
        return _uid;
    }

    public int getGid() {
        return _gid;
    }

    public long getSize() {
        return _size;
    }

    public NfsTime getAtime() {
        return _atime;
    }

    public NfsTime getMtime() {
        return _mtime;
    }

    @Override
    public String toString() {
        return " attr:" + _updateFields + " mode:" + Integer.toOctalString(_mode) + " uid:" + _uid + " gid:" + _gid + " size:" + _size
                + " atime:" + _atime + " mtime:" + _mtime;
    }
}
