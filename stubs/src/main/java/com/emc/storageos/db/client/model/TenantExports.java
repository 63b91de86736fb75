// Stand-in for the cluster database's record of one tenant's NFS export entries
// (id = the tenant), written and read by ExportUtility.
package com.emc.storageos.db.client.model;

public class TenantExports extends DataObject {

    private static final long serialVersionUID = 1L;

    private StringSet _exports = new StringSet();

    public StringSet getExports() {
        return _exports;
    }

    public void setExports(StringSet exports) {
        _exports = exports;
    }
}
