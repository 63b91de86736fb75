/*
 * Holds the fattr3 attributes of an object, built from millisecond times, and writes them to XDR
 * in protocol order. The ACL and object ids travel with the attributes for the server's own use
 * but are never written. makeShallowCopy gives a separate holder whose fields can be reassigned
 * without touching the original. Referenced values such as rdev, the times and the ACL are shared
 * between the two.
 */
package com.emc.storageos.nfs.common.nfs.nfs3;

import com.emc.storageos.nfs.common.nfs.NfsFileType;
import com.emc.storageos.nfs.common.nfs.NfsTime;
import com.emc.storageos.nfs.common.oncrpc.XDR;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;

/**
 * fattr3, the attributes of a file, with the object ids and ACL it was built from (not sent).
 */
public class Nfs3FileAttributes {
    /**
     * type, mode, nlink, uid, gid (4 each), size, used (8 each), rdev (8), fsid, fileid (8 each),
     * atime, mtime, ctime (8 each).
     */
    public static final int SERIALIZED_SIZE = 84;

    /**
     * Must be set before serialize, which calls toValue on it.
     */
    private NfsFileType _type;
    private int _mode;
    private int _nlink;
    private int _uid;
    private int _gid;
    private long _size;
    private long _used;
    /**
     * Must be non-null when serialize runs. It is written as two 32-bit ints, 8 of the 84 bytes.
     */
    private Specdata3 _rdev;
    private long _fsid;
    private long _fileId;
    private NfsTime _atime;
    private NfsTime _mtime;
    private NfsTime _ctime;

    /**
     * The constructors leave these three null. Only their setters fill them, and serialize never
     * writes them.
     */
    private Acl _acl;
    private String _oId;
    private String _parentOId;

    /**
     * specdata3: the major and minor numbers of a device.
     */
    public static class Specdata3 {
        private final int _specdata1;
        private final int _specdata2;

        public Specdata3(int specdata1, int specdata2) {
            _specdata1 = specdata1;
            _specdata2 = specdata2;
        }

        /**
         * Reads specdata1 and then specdata2, the same order serialize writes them in.
         */
        public Specdata3(XDR xdr) {
            _specdata1 = xdr.readInt();
            _specdata2 = xdr.readInt();
        }

        public int getSpecdata1() {
            return _specdata1;
        }

        public int getSpecdata2() {
            return _specdata2;
        }

        void serialize(XDR xdr) {
            xdr.writeInt(_specdata1);
            xdr.writeInt(_specdata2);
        }

        @Override
        public String toString() {
            return "(Specdata3: specdata1:" + _specdata1 + ", specdata2:" + _specdata2 + ")";
        }
    }

    /**
     * The space used is reported as the size.
     */
    public Nfs3FileAttributes(NfsFileType type, int nlink, int mode, int uid, int gid, long size, Specdata3 rdev, long fsid,
            long fileId, long mtime, long atime, long ctime) {
        _type = type;
        _nlink = nlink;
        _mode = mode;
        _uid = uid;
        _gid = gid;
        _size = size;
        _used = size;
        _rdev = rdev;
        _fsid = fsid;
        _fileId = fileId;
        // The parameter order puts mtime before atime, unlike the wire order atime, mtime, ctime.
        // Passing the arguments in wire order would swap the two times.
        _mtime = new NfsTime(mtime);
        _atime = new NfsTime(atime);
        _ctime = new NfsTime(ctime);
    }

    /**
     * Used only by makeShallowCopy, which assigns every field itself.
     */
    private Nfs3FileAttributes() {
    }

    /**
     * A copy sharing the ACL and the time values, which are not changed in place.
     */
    public Nfs3FileAttributes makeShallowCopy() {
        Nfs3FileAttributes copy = new Nfs3FileAttributes();
        copy._type = _type;
        copy._mode = _mode;
        copy._nlink = _nlink;
        copy._uid = _uid;
        copy._gid = _gid;
        copy._size = _size;
        copy._used = _used;
        // Specdata3 has only final fields, so the shared instance cannot change under either copy.
        copy._rdev = _rdev;
        copy._fsid = _fsid;
        copy._fileId = _fileId;
        copy._atime = _atime;
        copy._mtime = _mtime;
        copy._ctime = _ctime;
        copy._acl = _acl;
        copy._oId = _oId;
        copy._parentOId = _parentOId;
        return copy;
    }

    public void serialize(XDR xdr) {
        // The write order must match fattr3, and the bytes written must add up to SERIALIZED_SIZE.
        // A field added here also needs that constant updated, because getSerializedSize returns
        // it unchanged.
        xdr.writeInt(_type.toValue());
        xdr.writeInt(_mode);
        xdr.writeInt(_nlink);
        xdr.writeInt(_uid);
        xdr.writeInt(_gid);
        xdr.writeLongAsHyper(_size);
        xdr.writeLongAsHyper(_used);
        _rdev.serialize(xdr);
        xdr.writeLongAsHyper(_fsid);
        xdr.writeLongAsHyper(_fileId);
        _atime.serialize(xdr);
        _mtime.serialize(xdr);
        _ctime.serialize(xdr);
    }

    public int getSerializedSize() {
        return SERIALIZED_SIZE;
    }

    public NfsFileType getType() {
        return _type;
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

    public long getFileId() {
        return _fileId;
    }

    public NfsTime getAtime() {
        return _atime;
    }

    public NfsTime getMtime() {
        return _mtime;
    }

    public NfsTime getCtime() {
        return _ctime;
    }

    /**
     * Replaces the NfsTime instead of changing it, so a copy from makeShallowCopy keeps its old
     * mtime.
     */
    public void setMtime(long mtime) {
        _mtime = new NfsTime(mtime);
    }

    public Acl getAcl() {
        return _acl;
    }

    public void setAcl(Acl acl) {
        _acl = acl;
    }

    public String getoId() {
        return _oId;
    }

    public void setoId(String oId) {
        _oId = oId;
    }

    public String getParentOId() {
        return _parentOId;
    }

    public void setParentOId(String parentOId) {
        _parentOId = parentOId;
    }

    @Override
    public String toString() {
        // %o prints the mode in octal. For example, mode 420 shows as 644.
        return String.format("(type:%s, mode:%o, nlink:%d, uid:%d, gid:%d, size:%d, fileId:%d, atime:%s, mtime:%s, ctime:%s)",
                _type, _mode, _nlink, _uid, _gid, _size, _fileId, _atime, _mtime, _ctime);
    }
}
