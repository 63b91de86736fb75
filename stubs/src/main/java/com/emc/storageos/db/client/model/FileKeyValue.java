// Stand-in for the cluster database's key-value record of the file service
// (id = "<type>:<hex of key>", data = the value bytes), used by DbKeyValueStore and ExportUtility.
package com.emc.storageos.db.client.model;

public class FileKeyValue extends DataObject {

    private static final long serialVersionUID = 1L;

    private byte[] _dataObject;

    public byte[] getDataObject() {
        return _dataObject;
    }

    public void setDataObject(byte[] dataObject) {
        _dataObject = dataObject;
    }
}
