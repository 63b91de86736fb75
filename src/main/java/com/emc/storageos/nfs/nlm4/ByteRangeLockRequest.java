package com.emc.storageos.nfs.nlm4;

import com.emc.storageos.nfs.common.util.StringUtils;

import java.nio.ByteBuffer;
import java.util.Comparator;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class represents one request for a byte-range lock. BRLComparator orders requests by their start offset.
 */
public class ByteRangeLockRequest {

    private static final Logger _log = LoggerFactory.getLogger(ByteRangeLockRequest.class);
    /**
     * Orders by start offset only. Requests with equal offsets compare as 0 even when their
     * lengths or modes differ, so this ordering is not consistent with equals.
     */
    public static final ByteRangeLockComparator BRLComparator = new ByteRangeLockComparator();

    private final ByteBuffer _fileHandle;

    private final ByteBuffer _requester;
    private final String _requesterHost;
    private final int _requesterState;

    private final long _offset;
    private final long _length;
    private final boolean _exclusive;
    private final boolean _shouldBlock;
    private final ByteBuffer _requesterCookie;
    private final ByteBuffer _requesterFileHandle;

    /**
     * Builds a shared, non-blocking request with no cookie.
     */
    public ByteRangeLockRequest(ByteBuffer fileHandle,
            ByteBuffer requester,
            String requesterHost,
            int requesterState,
            long offset,
            long length) {
        this(fileHandle, requester, requesterHost, requesterState, offset, length, false, false, null, null);
    }

    /**
     * Builds a non-blocking request with no cookie.
     */
    public ByteRangeLockRequest(ByteBuffer fileHandle,
            ByteBuffer requester,
            String requesterHost,
            int requesterState,
            long offset,
            long length,
            boolean exclusive) {
        this(fileHandle, requester, requesterHost, requesterState, offset, length, exclusive, false, null, null);
    }

    public ByteRangeLockRequest(ByteBuffer fileHandle,
            ByteBuffer requester,
            String requesterHost,
            int requesterState,
            long offset,
            long length,
            boolean exclusive,
            boolean shouldBlock,
            ByteBuffer requesterCookie,
            ByteBuffer requesterFileHandle) {
        _fileHandle = fileHandle;
        _requester = requester;
        _requesterHost = requesterHost;
        _requesterState = requesterState;
        _offset = offset;
        _length = length;
        _exclusive = exclusive;
        _shouldBlock = shouldBlock;
        _requesterCookie = requesterCookie;
        _requesterFileHandle = requesterFileHandle;
    }

    /*
     * Copy constructor.
     */
    public ByteRangeLockRequest(ByteRangeLockRequest lock) {
        // References are copied, so both requests share the same ByteBuffers.
        this(lock._fileHandle, lock._requester, lock._requesterHost, lock._requesterState, lock._offset, lock._length,
                lock._exclusive, lock._shouldBlock, lock._requesterCookie, lock._requesterFileHandle);
    }

    public ByteBuffer getFileHandle() {
        return _fileHandle;
    }

    public ByteBuffer getRequester() {
        return _requester;
    }

    public String getRequesterHost() {
        return _requesterHost;
    }

    public int getRequesterState() {
        return _requesterState;
    }

    public long getOffset() {
        return _offset;
    }

    public long getLength() {
        return _length;
    }

    public boolean isExclusive() {
        return _exclusive;
    }

    /**
     * Returns the same flag as isShouldBlock.
     */
    public boolean isBlock() {
        return _shouldBlock;
    }

    public boolean isShouldBlock() {
        return _shouldBlock;
    }

    public ByteBuffer getRequesterCookie() {
        return _requesterCookie;
    }

    /**
     * The file handle as the requester sent it, which a GRANTED message echoes. getFileHandle is
     * the lock manager's key and may differ from it.
     */
    public ByteBuffer getRequesterFileHandle() {
        return _requesterFileHandle;
    }
    
    /**
     * Two locks conflict when their ranges overlap and at least one of them is exclusive.
     *
     * @param other the lock to check against
     * @return true if the locks conflict
     */
    public boolean conflictsWith(ByteRangeLockRequest other) {
        // Overlap alone is not enough: two shared locks on the same bytes never conflict.
        boolean conflict = isOverlapping(other) && (_exclusive || other._exclusive);
        if (conflict) {
            _log.debug("Locks {} and {} have a conflict", this, other);
        } else {
            _log.debug("Locks {} and {} don't conflict conflict", this, other);
        }
        return conflict;
    }

    /**
     * When used for releasing a lock, the mode should not matter. Overlap works fine.
     *
     * @param other the lock to check against
     * @return true if the ranges overlap
     */
    public boolean isOverlapping(ByteRangeLockRequest other) {
        // as it is a byte based, we are interested in & if the ranges
        // have any byte in common, this takes care of the cases where
        // ranges are completely contained in other
        if( other._offset == _offset) {
            // share the same start offset
            return true;
        } else if (other._offset < _offset) {
            // other starts first and reaches this range
            if( (other._offset + other._length) > _offset) {
                // Ranges that only touch do not count. Other at offset 0 with length 10 ends before 10,
                // so a lock starting at 10 does not overlap it.
                return true;
            }
        }
        else if (other._offset > _offset) {
            // this starts first and reaches the other range
            if ((_offset + _length) > other._offset) {
                return true;
            }
        }
        // Reached only when neither range reaches the other. For example, this at 0 with length 10
        // and other at 11 share no byte.
        return false;
    }

    /**
     * Identity for a held lock is the file, requester, offset and length. Mode, host, state and
     * cookie are ignored, so a shared lock and an exclusive lock on one range match.
     */
    public boolean matches(ByteRangeLockRequest other) {
        // Simple equality
        return _fileHandle.compareTo(other._fileHandle) == 0 &&
                _requester.compareTo(other._requester) == 0 &&
                _offset == other._offset &&
                _length == other._length;
    }

    protected static class ByteRangeLockComparator implements Comparator<ByteRangeLockRequest> {
        @Override
        public int compare(ByteRangeLockRequest o1, ByteRangeLockRequest o2) {
            return Long.compare(o1._offset, o2._offset);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" filehandle:").append(StringUtils.toHexString(_fileHandle));
        sb.append(" requester: ").append(StringUtils.byteBufferToString(_requester));
        sb.append(" exclusive: ").append(_exclusive);
        sb.append(" offset: ").append(_offset);
        sb.append(" length: ").append(_length);
        // The end is printed as offset + length: offset 100 with length 50 prints [100,150].
        sb.append(" range: [").append(_offset).append(",").append(_offset + _length).append("]");
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof ByteRangeLockRequest) {
            ByteRangeLockRequest other = (ByteRangeLockRequest)obj;
            // This is stricter than matches, because the exclusive flag must also agree.
            return matches(other) && _exclusive == other._exclusive;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(_fileHandle, _requester, _offset, _length, _exclusive);
    }
}
