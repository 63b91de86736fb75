/*
 * Mutable holder for one file's metadata: object id, parent object id, ACL, name, access, change
 * and modification times, size, link count, NFS file type, rdev string and set-uid flag. The
 * constructor fills every field except the set-uid flag. Each field also has its own getter and
 * setter, so a record can be built once and then adjusted field by field.
 */
package com.emc.storageos.nfs.common.engine;

import com.emc.storageos.nfs.common.nfs.NfsFileType;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;

public class FileObjectAttributes {

    private Acl _acl;
    private String _oId;
    private String _parentOId;
    private long _atime;
    private long _ctime;
    private long _mtime;
    private long _size;
    private int _nlink;
    private NfsFileType _fileType;
    private String _rdev;
    private boolean _setUid;
    private String _name;

    public boolean isSetUid() {
        return _setUid;
    }

    public void setSetUid(boolean setUid) {
        _setUid = setUid;
    }

    public String getParentOId() {
        return _parentOId;
    }

    public void setParentOId(String parentOId) {
        _parentOId = parentOId;
    }

    public void setOId(String oId) {
        _oId = oId;
    }

    public Acl getAcl() {
        return _acl;
    }

    public void setAcl(Acl acl) {
        _acl = acl;
    }

    public long getAtime() {
        return _atime;
    }

    public void setAtime(long atime) {
        _atime = atime;
    }

    public long getCtime() {
        return _ctime;
    }

    public void setCtime(long ctime) {
        _ctime = ctime;
    }

    public long getMtime() {
        return _mtime;
    }

    public void setMtime(long mtime) {
        _mtime = mtime;
    }

    public long getSize() {
        return _size;
    }

    public void setSize(long size) {
        _size = size;
    }

    public NfsFileType getFileType() {
        return _fileType;
    }

    public void setFileType(NfsFileType fileType) {
        _fileType = fileType;
    }

    public int getNlink() {
        return _nlink;
    }

    public void setNlink(int nlink) {
        _nlink = nlink;
    }

    public String getRdev() {
        return _rdev;
    }

    public void setRdev(String rdev) {
        _rdev = rdev;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getOId() {
        return _oId;
    }

    /**
     * The set-uid flag is not a parameter, so it stays false until setSetUid is called.
     */
    public FileObjectAttributes(String oId, String parentOId, Acl acl, String name, long atime, long ctime,
                    long mtime, long size, int nlink, NfsFileType fileType, String rdev) {
        _oId = oId;
        _parentOId = parentOId;
        _acl = acl;
        _name = name;
        _atime = atime;
        _ctime = ctime;
        _mtime = mtime;
        _size = size;
        _nlink = nlink;
        _fileType = fileType;
        _rdev = rdev;

    }

    /**
     * The answer comes from the file type alone, so a null file type reads as not a directory.
     */
    public boolean isDirectory() {
        return _fileType == NfsFileType.NFSDIR;
    }

}
