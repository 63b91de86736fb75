// Stand-in for the client of the cluster's small key-value service (vnest), for a cluster of one
// node: values are kept in memory until the process ends.
package com.emc.storageos.vnestclient;

import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.types.ByteIndexValue;
import com.emc.storageos.data.object.types.IndexValue;
import com.google.protobuf.ByteString;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ViprNestClient {

    private final Map<String, ByteString> _values = new ConcurrentHashMap<String, ByteString>();

    /**
     * An absent key throws ERROR_KEY_NOT_FOUND.
     */
    public IndexValue getKV(String key) throws ObjectControllerException {
        ByteString value = _values.get(key);
        if (value == null) {
            throw new ObjectControllerException(ObjectControllerException.Error.ERROR_KEY_NOT_FOUND,
                    "vnest key %s not found", key);
        }
        return new ByteIndexValue(value);
    }

    public void insertKV(String key, ByteString value) throws ObjectControllerException {
        _values.put(key, value);
    }
}
