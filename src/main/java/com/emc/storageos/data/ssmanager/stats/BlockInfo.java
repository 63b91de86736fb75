/*
 * Describes one free-space block (its _bnId, offset, size and free time) and lets one caller claim
 * part of it atomically. allocate sets the allocated size once by compare-and-set from zero,
 * getReminder then yields a new block for the unclaimed tail with its chunk history pruned to that
 * tail, and deallocate clears the claim. Ordering is by free time and then by location, while
 * equals and hashCode ignore the allocated size and chunk history, so a block keeps its identity
 * in hashed or sorted collections while it is being allocated.
 */
package com.emc.storageos.data.ssmanager.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class BlockInfo implements Comparable<BlockInfo> {

    /**
     * Immutable pair of a chunk id and an offset; getPrunedChunkHistory compares these offsets
     * against the start of a remainder block.
     */
    public static class ChunkHistory {
        
        private final long offset;
        private final String chunkId;
        
        public ChunkHistory(final String chunkId, final long offset) {
            this.chunkId = chunkId;
            this.offset = offset;
        }
            
        public String getChunkId() {
            return chunkId;
        }
        public long getOffset() {
            return offset;
        }  
    }
    
    public final String _bnId;
    
    public final long _offset;
    
    /**
     * Free space block size in bytes
     */
    public final long _size;
    
    /**
     * The timestamp when the block became free
     */
    public final long _freeTime;
    
    /**
     * Unmodifiable view of the list passed in, or null when none was given; getReminder keeps a
     * null history null.
     */
    private final List<ChunkHistory> chunkHistories;
    
    /**
     * If allocated {@code _allocatedSize > 0} number of bytes to be used
     * Should always be {@code _allocatedSize <= _size}
     */
    private final AtomicLong _allocatedSize = new AtomicLong(0);
    
    /**
     * Free time given to the remainder block; the current time if the free time is -1
     */
    private final long _reminderFreeTime;
    
    public BlockInfo(final String bnId, final long offset, final long size, final long freeTime) {
        this(bnId, offset, size, freeTime, null);
    }
    
    public BlockInfo(final String bnId, final long offset, final long size, final long freeTime, final List<ChunkHistory> chunkHistoryList) {
        this._bnId = bnId;
        this._offset = offset;
        this._size = size;
        this._freeTime = freeTime;
        // A free time of -1 stays in _freeTime for ordering and equality, but remainders made by
        // getReminder get the construction time instead.
        this._reminderFreeTime = (freeTime == -1) ? System.currentTimeMillis() : freeTime;
        this.chunkHistories = (chunkHistoryList != null) ? Collections.unmodifiableList(chunkHistoryList) : null;
    }
    
    /**
     * Builds a block that is already claimed: a nonzero allocatedSize makes any later allocate
     * return false until deallocate, and no chunk history is kept.
     */
    public BlockInfo(final String bnId, final long offset, final long size, final long allocatedSize, final long freeTime) {
        this._bnId = bnId;
        this._offset = offset;
        this._size = size;
        this._allocatedSize.set(allocatedSize);
        this._freeTime = freeTime;
        this._reminderFreeTime = (freeTime == -1) ? System.currentTimeMillis() : freeTime;
        this.chunkHistories = null;
    }
    
    public BlockInfo(final String bnId, final long offset, final long size) {
        // Uses the current time as the free time, so this block sorts after blocks that were freed
        // earlier.
        this(bnId, offset, size, System.currentTimeMillis());
    }
    
    public List<ChunkHistory> getChunkHistories() {
        return chunkHistories;
    }
    
    /**
     * Allocates {@code size} bytes
     * @param size requested size
     * @param lessDivider if positive and {@code size} exceeds the block, the largest multiple of it that fits is allocated instead
     * @return {@code true} if successful, otherwise {@code false}
     */
    public boolean allocate(long size, long lessDivider) {
        if (size <= 0)
            throw new IllegalStateException("Tried to allocate invalid size " + size);
        
        // Example: _size 10, size 16, lessDivider 4 gives (10/4)*4 = 8; with lessDivider 12 the
        // result is 0, so the request fails.
        if (size > this._size) {
            if (lessDivider <= 0) { //not accept less
                return false;
            }
            
            //accept as much as possible
            size = (_size/lessDivider)*lessDivider;
            if (size == 0) {
                return false;
            }
        }
        // Only the first claim on an unallocated block succeeds; a repeated or concurrent allocate
        // sees a nonzero value and returns false.
        return _allocatedSize.compareAndSet(0, size);
    }
    
    /**
     * Deallocates the block
     */
    void deallocate() {
        if (_allocatedSize.get() == 0)
            throw new IllegalStateException("Block is not allocated " + this);
        _allocatedSize.set(0);
    }
    
    boolean isAllocated() {
        return _allocatedSize.get() != 0;
    }
    
    public long getAllocatedSize () {
        return _allocatedSize.longValue();
    }
    
    /**
     * Creates a new block for the remaining unallocated space.
     * If this block is no longer needed, call {@link #deallocate()} on it.
     * @return remaining block or {@code null} if this block is full.
     */
    public BlockInfo getReminder() {
        if (_allocatedSize.get() == 0) 
            throw new IllegalStateException("Block is not allocated" + this);
        // A fully allocated block leaves no tail, so null is returned rather than an empty block.
        if (_allocatedSize.get() == _size)
            return null;
        
        List<ChunkHistory> prunedChunkHistories = getPrunedChunkHistory(_offset + _allocatedSize.get());
        
        // Example: offset 100, size 50, allocated 20 gives a tail at offset 120 of size 30,
        // carrying the remainder free time.
        return new BlockInfo(_bnId, _offset + _allocatedSize.get(), (_size-_allocatedSize.get()), _reminderFreeTime, prunedChunkHistories);
    }
    
    /**
     * Keeps the entries at or after offset, plus the last entry before offset when no entry sits
     * exactly at offset. Example, with entries in ascending order at 0, 40 and 80 and offset 60: 0
     * and then 40 are held as the earlier entry, and 80 flushes 40 first, giving [40, 80].
     */
    private List<ChunkHistory> getPrunedChunkHistory (final long offset) {
        if (chunkHistories == null)
            return null;
        
        List<ChunkHistory> prunedHistory = new ArrayList<>();
        

        Iterator<ChunkHistory> itr = this.chunkHistories.iterator();
        
        ChunkHistory chunkBeforeOffset = null;
        
        while (itr.hasNext()) {
            ChunkHistory ch = itr.next();
            
            if (ch.getOffset() < offset) {
                // The held copy is added at the next entry past offset, or at the end when no
                // later entry exists.
                chunkBeforeOffset = new ChunkHistory(ch.chunkId, ch.getOffset());
            }
            
            if (ch.getOffset() == offset) {
                prunedHistory.add(ch);
                // An exact match at offset replaces any held earlier entry, which is dropped.
                chunkBeforeOffset = null;
            }
            
            if (ch.getOffset() > offset) {
                if (chunkBeforeOffset != null) {
                    prunedHistory.add(new ChunkHistory(chunkBeforeOffset.getChunkId(), chunkBeforeOffset.getOffset()));
                    chunkBeforeOffset = null;
                }
                prunedHistory.add(ch); 
            }      
        }
        
        // When no later entry flushed it, the held earlier entry is appended last.
        if (chunkBeforeOffset != null) {
            prunedHistory.add(chunkBeforeOffset);
        }
        
        return prunedHistory;
    }
    
    private int longHash(final long l) {
        return (int)(l ^ (l>>>32));
    }
    
    @Override
    public int hashCode() {
        // Mixes the same four fields that equals compares and leaves out the mutable allocated
        // size, so the hash stays stable across allocate and deallocate.
        int hash = _bnId.hashCode(); hash = hash*31 + longHash(_freeTime); hash = hash*31+longHash(_offset); hash = hash*31+longHash(_size);

        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if(!(obj instanceof BlockInfo))
            return false;
        BlockInfo that = (BlockInfo)obj;
        
        return (this._freeTime == that._freeTime && this._bnId.equals(that._bnId) && this._offset == that._offset && this._size == that._size);
    }

    @Override
    public int compareTo(BlockInfo that) {
        if (this == that)
            return 0;
        // Earlier free times sort first; ties fall back to _bnId, then offset, then size.
        int result = Long.compare(this._freeTime, that._freeTime);
        if (result != 0) {
            return result;
        }
        
        return compareByLocation(that);
    }
    
    /**
     * Compares the three location fields; together with free time in compareTo this matches the
     * fields used by equals, so a result of 0 agrees with equals.
     */
    public int compareByLocation(BlockInfo that) {
        if (this == that)
            return 0;
        
        int result = this._bnId.compareTo(that._bnId);
        if (result != 0) {
            return result;
        }
        
        result = Long.compare(this._offset, that._offset);
        if (result != 0) {
            return result;
        }
        
        return Long.compare(this._size, that._size);
    }
    
    @Override
    public String toString() {
        return "FreedTime" + _freeTime + "FreeBlock[id " + this._bnId + ", offset " + this._offset + ", size " + _size + ", allocated " + _allocatedSize + "]";
    }
}
