/*
 * Groups the pieces of a byte-range lock request: the lock mode (shared or exclusive), the
 * operation kind (lock, unlock, cancel, test), the granted or denied outcome, and the owner
 * identity. LockOperationInfo bundles these with a cookie and an offset/length range into one
 * immutable description; its six-argument constructor delegates to the seven-argument one with
 * blocking set to false.
 */
package com.emc.storageos.data.object.request.lock;

public class LockTypes {

    public enum LockType {
        SHARED,
        EXCLUSIVE
    }

    public enum LockOperationStatus {
        GRANTED,
        DENIED
    }

    public static class LockOwnerInfo {
        /**
         * Public final fields read directly with no getters; both are fixed at construction.
         */
        public final String _owner;

        public final String _ownerPrefix;


        public LockOwnerInfo(String owner, String ownerPrefix) {
            this._owner = owner;
            this._ownerPrefix = ownerPrefix;
        }
    }

    public enum LockOperationType {
        LOCK,
        UNLOCK,
        CANCEL,
        TEST
    }

    public static class LockOperationInfo {
        private final LockOperationType _lockOperationType;

        private final LockOwnerInfo _ownerInfo;

        private final LockType _lockType;

        private final String _cookie;

        /**
         * The range is a start offset and a length, not an end offset.
         */
        private final long _offset;
        private final long _length;

        public LockOperationType getLockOperationType() {
            return _lockOperationType;
        }

        public LockOwnerInfo getOwnerInfo() {
            return _ownerInfo;
        }

        public LockType getLockType() {
            return _lockType;
        }

        public String getCookie() {
            return _cookie;
        }

        public long getOffset() {
            return _offset;
        }

        public long getLength() {
            return _length;
        }

        public boolean isBlocking() { return _isBlocking; }

        /**
         * Final like the other fields; set by both constructors, false when the six-argument form
         * is used.
         */
        private final boolean _isBlocking;

        public LockOperationInfo(LockOperationType lockOperationType, LockOwnerInfo ownerInfo, LockType lockType, String cookie,
                                 long offset, long length) {
            this(lockOperationType, ownerInfo, lockType, cookie,
            offset, length, false);
        }

        public LockOperationInfo(LockOperationType lockOperationType, LockOwnerInfo ownerInfo, LockType lockType, String cookie,
                                 long offset, long length, boolean isBlocking) {
            this._lockOperationType = lockOperationType;
            this._ownerInfo = ownerInfo;
            this._lockType = lockType;
            this._cookie = cookie;
            this._offset = offset;
            this._length = length;
            this._isBlocking = isBlocking;
        }

        @Override
        public String toString() {
            // Leaves out _isBlocking, and _ownerInfo prints in Object's default form because
            // LockOwnerInfo does not override toString.
            final StringBuilder sb = new StringBuilder("LockOperationInfo{");
            sb.append("_lockOperationType=").append(_lockOperationType);
            sb.append(", _ownerInfo=").append(_ownerInfo);
            sb.append(", _lockType=").append(_lockType);
            sb.append(", _cookie='").append(_cookie).append('\'');
            sb.append(", _offset=").append(_offset);
            sb.append(", _length=").append(_length);
            sb.append('}');
            return sb.toString();
        }
    }
}
