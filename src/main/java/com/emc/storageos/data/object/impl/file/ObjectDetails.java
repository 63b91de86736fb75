/*
 * Holds the details of one object write: the write result, object id and name, last-modified time,
 * previous size and sequence number, each with a plain getter and setter.
 */
package com.emc.storageos.data.object.impl.file;

import com.emc.storageos.data.object.client.WriteResult;

public class ObjectDetails {
    private WriteResult _writeResult;
    private String _objectId;
    private String _objectName;
    /**
     * The long fields start at 0 until set, and the setters store any value without checking it.
     */
    private long _mtime;
    private long prevSize;
    private long sequenceNumber;
    
    //getter and setter for lastModified time
    public long getLastModifiedTime() {
        return _mtime;
    }

    public void setLastModifiedTime(long _mtime) {
        this._mtime = _mtime;
    }

    public WriteResult getWriteResult() {
        return _writeResult;
    }
    
    public void setWriteResult(WriteResult _writeResult) {
        this._writeResult = _writeResult;
    }
    
    public String getObjectId() {
        return _objectId;
    }

    public void setObjectId(String objectId) {
        this._objectId = objectId;
    }

    public String getObjectName() {
        return _objectName;
    }
    
    public void setObjectName(String objectName) {
        this._objectName = objectName;
    }

    public long getPrevSize() {
		return prevSize;
	}
    
    public void setPrevSize(long prevSize) {
		this.prevSize = prevSize;
	}

    public long getSequenceNumber()
    {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber)
    {
        this.sequenceNumber = sequenceNumber;
    }
}
