/*
 * Immutable record of one held lock: the owner and an owner prefix, the path and object it covers,
 * a byte range given as offset plus length, and the lock type as text. All seven fields are final
 * and set only by the constructor, so an entry cannot change once built, and toString renders
 * every field for logs.
 */
package com.emc.storageos.data.object.request.lock;

public class LockListEntry {
    private final String _lockOwner;
    private final String _lockOwnerPrefix;
    private final String _path;
    private final String _objectId;
    private final long _offset;
    private final long _length;
    /**
     * Kept as a plain string rather than LockTypes.LockType, so whatever text the constructor
     * receives is stored unchecked.
     */
    private final String _lockType;


    public String getLockOwner() {
        return _lockOwner;
    }

    public String getPath() {
        return _path;
    }

    public String getObjectId() {
        return _objectId;
    }

    public long getOffset() {
        return _offset;
    }

    public long getLength() {
        return _length;
    }


    public String getLockOwnerPrefix() {
        return _lockOwnerPrefix;
    }

    public String getLockType() {
        return _lockType;
    }

    /**
     * Values are stored exactly as given, with no null or range checks; a negative offset or
     * length is kept as is.
     */
    public LockListEntry(String lockOwner, String lockOwnerPrefix, String path, String objectId, long offset, long length, String lockType) {
        this._lockOwner = lockOwner;
        this._lockOwnerPrefix = lockOwnerPrefix;
        this._path = path;
        this._objectId = objectId;
        this._offset = offset;
        this._length = length;
        this._lockType = lockType;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LockListEntry{");
        // String fields are wrapped in single quotes and numeric ones are not, so a null string
        // prints as 'null'.
        sb.append("_lockOwner='").append(_lockOwner).append('\'');
        sb.append(", _lockOwnerPrefix='").append(_lockOwnerPrefix).append('\'');
        sb.append(", _path='").append(_path).append('\'');
        sb.append(", _objectId='").append(_objectId).append('\'');
        sb.append(", _offset=").append(_offset);
        sb.append(", _length=").append(_length);
        sb.append(", _lockType='").append(_lockType).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
