// Stand-in for the coordinator's record of one running service of the cluster. The stand-in
// CoordinatorClient is given these as bean properties; the callers read the id, whose second
// "-"-separated field is the node's address (e.g. "ssm-127.0.0.1").
package com.emc.storageos.coordinator.common;

public class Service {

    private String _name;
    private String _version;
    private String _id;

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getVersion() {
        return _version;
    }

    public void setVersion(String version) {
        _version = version;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }
}
