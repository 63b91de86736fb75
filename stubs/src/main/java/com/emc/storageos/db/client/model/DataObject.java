// Stand-in for the cluster database's record model: the common base of the records that the
// stand-in DbClient keeps, one file per record. Only the id the callers use is kept here.
package com.emc.storageos.db.client.model;

import java.io.Serializable;
import java.net.URI;

public abstract class DataObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private URI _id;

    public URI getId() {
        return _id;
    }

    public void setId(URI id) {
        _id = id;
    }
}
