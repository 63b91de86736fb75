/*
 * Pages through the entries of one type in a KeyValueStore and returns them as typed keys and
 * values, together with the token for the next page. The store does the paging and filtering; this
 * class only deserializes each raw key and value pair.
 */
package com.emc.storageos.kv;

import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.kv.KeyValueSerializers.Deserializer;
import com.emc.storageos.kv.KeyValueSerializers.Serializer;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyValueLister<K, V> {

    private static final Logger _log = LoggerFactory.getLogger(KeyValueCachePersister.class);

    private final KeyValueStore _keyValueStore;
    /**
     * Required: list throws when it is null, since the store lists by type.
     */
    private final String _type;
    private final Serializer<K> _keySerializer;
    private final Deserializer<K> _keyDeserializer;
    private final Deserializer<V> _valueDeserializer;


    public KeyValueLister( KeyValueStore keyValueStore, String type, Serializer<K> keySer,
                          Deserializer<K> keyDeser, Deserializer<V> valDeser ) {
        _keyValueStore = keyValueStore;
        _type = type;
        _keySerializer = keySer;
        _keyDeserializer = keyDeser;
        _valueDeserializer = valDeser;
    }


    /**
     * The token and prefix go to the store unchanged, and the returned token is whatever the store
     * gives back, which may be null.
     */
    public Pair<String, Map<K, V>> list( String token, String prefix, int limit ) throws Exception {
        Pair<String, Map<byte[], byte[]>> objMapResult = null;
        Map<byte[], byte[]> objMap = null;
        String retToken = "";
        if (_type == null) {
            throw new Exception("Dbtype should not be null");
        } else {
            objMapResult = _keyValueStore.list(_type, token, prefix, limit);
            objMap = objMapResult.getRight();
            retToken = objMapResult.getLeft();
        }
        Map<K, V> kvmap = new HashMap<K, V>();
        if (objMap != null) {
            // If two raw keys deserialize to equal keys, only one pair survives, and which one
            // depends on the map's iteration order.
            for (Map.Entry<byte[], byte[]> entry : objMap.entrySet()) {
                kvmap.put(_keyDeserializer.deserialize(entry.getKey()), _valueDeserializer.deserialize(entry.getValue()));

            }
        }
        // The left side is the store's token and the right side the deserialized map, which is
        // empty when the store returned no map.
        return new Pair(retToken, kvmap);
    }

}
