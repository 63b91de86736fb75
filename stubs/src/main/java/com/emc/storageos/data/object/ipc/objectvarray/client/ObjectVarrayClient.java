// Stand-in for the client of the cluster's virtual-array registry (kept by the management
// service), in memory. The virtual arrays that exist at start are the bean property "virtualArrays"
// (their ids), each without a status yet, as the management service creates them.
package com.emc.storageos.data.object.ipc.objectvarray.client;

import com.emc.storageos.data.object.objectvarray.ObjectVarray.ObjectVirtualArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class ObjectVarrayClient {
    private final Map<String, ObjectVirtualArray> _vArrays = new ConcurrentSkipListMap<>();

    public void setVirtualArrays(List<String> vArrayIds) {
        for (String id : vArrayIds) {
            _vArrays.putIfAbsent(id, ObjectVirtualArray.newBuilder().setId(id).build());
        }
    }

    /**
     * Null when no such virtual array exists.
     */
    public ObjectVirtualArray get(String vArrayId) {
        return _vArrays.get(vArrayId);
    }

    public void put(String vArrayId, ObjectVirtualArray vArray) {
        _vArrays.put(vArrayId, vArray);
    }

    public List<ObjectVirtualArray> list() {
        return new ArrayList<>(_vArrays.values());
    }
}
