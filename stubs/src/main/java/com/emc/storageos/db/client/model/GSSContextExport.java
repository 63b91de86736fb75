// Stand-in for the cluster database's record of an exported RPCSEC_GSS context, the shape in which
// GSSStoreRTImpl hands a stored context to RPCGSSContextFactory.
package com.emc.storageos.db.client.model;

public class GSSContextExport extends DataObject {

    private static final long serialVersionUID = 1L;

    private byte[] _handle;
    private byte[] _exportToken;
    private int _sequenceNumber;
    private byte[] _sequenceWindow;

    public void setHandle(byte[] handle) {
        _handle = handle;
    }

    public byte[] getExportToken() {
        return _exportToken;
    }

    public void setExportToken(byte[] exportToken) {
        _exportToken = exportToken;
    }

    public int getSequenceNumber() {
        return _sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        _sequenceNumber = sequenceNumber;
    }

    public byte[] getSequenceWindow() {
        return _sequenceWindow;
    }

    public void setSequenceWindow(byte[] sequenceWindow) {
        _sequenceWindow = sequenceWindow;
    }
}
