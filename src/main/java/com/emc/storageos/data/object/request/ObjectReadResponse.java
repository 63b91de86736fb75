/*
 * Carries the result of one read back to its caller as a plain holder. It is built with only the
 * request id, and the reader then fills in each part through its setter. Every getter hands back
 * the same reference its setter stored.
 */
package com.emc.storageos.data.object.request;

import com.emc.storageos.data.object.impl.UserMetadataRecord;

import java.util.Map;

import javax.ws.rs.core.StreamingOutput;

/**
 * The answer to one ObjectReadRequest: the byte range actually served, the output that streams its
 * bytes, and the metadata asked for.
 */
public class ObjectReadResponse extends ObjectBaseResponse {
    /**
     * Offset and length stay 0 until their setters run, and nothing here checks them against the
     * range that was asked for.
     */
    private long _offset;
    private long _length;
    private StreamingOutput _streamingOutput;
    /**
     * Each metadata map stays null until its setter runs, so a caller must allow for null where
     * that kind of metadata was not filled in. The user metadata map holds whole records rather
     * than plain strings.
     */
    private Map<String, String> _smdMap;
    private Map<String, UserMetadataRecord> _umdMap;
    private Map<String, String> _hmdMap;

    public ObjectReadResponse(String requestId) {
        super(requestId);
    }

    public long getOffset() {
        return _offset;
    }

    public void setOffset(long offset) {
        _offset = offset;
    }

    public long getLength() {
        return _length;
    }

    public void setLength(long length) {
        _length = length;
    }

    public StreamingOutput getStreamingOutput() {
        return _streamingOutput;
    }

    /**
     * The output is only held here: no bytes flow until a caller invokes its write method.
     */
    public void setStreamingOutput(StreamingOutput streamingOutput) {
        _streamingOutput = streamingOutput;
    }

    public Map<String, String> getSmdMap() {
        return _smdMap;
    }

    public void setSmdMap(Map<String, String> smdMap) {
        _smdMap = smdMap;
    }

    public Map<String, UserMetadataRecord> getUmdMap() {
        return _umdMap;
    }

    public void setUmdMap(Map<String, UserMetadataRecord> umdMap) {
        _umdMap = umdMap;
    }

    public Map<String, String> getHmdMap() {
        return _hmdMap;
    }

    public void setHmdMap(Map<String, String> hmdMap) {
        _hmdMap = hmdMap;
    }
}
