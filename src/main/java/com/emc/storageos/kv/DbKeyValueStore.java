/*
 * Stores byte values in the database as FileKeyValue records whose id is a URI built from an
 * optional type and the hex form of the key. The untyped put, get and remove forward to the typed
 * ones with a null type, so untyped entries share one id space. One lazily created singleton is
 * shared, and its static database client must be injected through setDbClient before any read or
 * write.
 */
package com.emc.storageos.kv;

import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.db.client.DbClient;
import com.emc.storageos.db.client.model.FileKeyValue;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DbKeyValueStore implements KeyValueStore {

	private static final Logger _log = LoggerFactory.getLogger(DbKeyValueStore.class);

	private static DbClient _dbClient;

	/**
	 * Spring does not inject static fields; the singleton is declared as a bean (factory-method
	 * getInstance) so that this sets the client every instance shares.
	 */
	@Autowired
	public void setDbClient(DbClient dbClient) {
		_dbClient = dbClient;
	}

    /**
     * The JVM initializes this holder class once, on the first call to getInstance, so every
     * caller gets the same instance.
     */
    private static class KeyValueStoreHolder {
        private static final DbKeyValueStore instance = new DbKeyValueStore();
    }

	public static DbKeyValueStore getInstance() {
		return KeyValueStoreHolder.instance;
	}

    @Override
    public void put( byte[] key, byte[] data ) throws KvException
    {
        put( null, key, data );
    }

    @Override
    public void remove( byte[] key ) throws KvException
    {
        remove( null, key );
    }

    @Override
    public Pair<String, Map<byte[] , byte[]>> list(String type, String token, String prefix, int limit) throws KvException
    {
        return null;
    }

    @Override
	public byte[] get(byte[] key)  throws KvException {
	    return get( null, key);
	}

	@Override
	public void put(String type, byte[] key, byte[] data)
	        throws KvException {
		// The record is persisted under the derived id; a later get or remove with the same type
		// and key bytes rebuilds the identical URI and so finds it.
		FileKeyValue pair = new FileKeyValue();
		URI dbKey = generateURI(type, key);
		pair.setId(dbKey);
		pair.setDataObject(data);
		_log.debug("Inserting value for key : {}", dbKey);

		_dbClient.persistObject( pair );
		_log.debug("Inserted value for key : {} successfully", dbKey);
	}

	@Override
	public void remove(String type, byte[] key) throws KvException {
		URI dbKey = generateURI(type, key);
		_log.debug("Searching value for key : {}", dbKey);
		// A null result means no record has this id, and it is reported as KeyNotFoundException
		// rather than ignored.
		FileKeyValue kv = _dbClient.queryObject(FileKeyValue.class, dbKey);
		if (kv == null) {
			throw new KeyNotFoundException(String.format("Key %s not found", dbKey ));
		}
		else {
			_log.debug("Found value for key : {}", dbKey);
			_dbClient.removeObject(kv);
		}
	}

	@Override
	public byte[] get(String type, byte[] key) throws KvException {

		URI dbKey = generateURI(type, key);
		_log.debug("Searching value for key : {}", dbKey);
		// Same lookup as remove, so a missing record gives the caller KeyNotFoundException rather
		// than a null array.
		FileKeyValue kv = _dbClient.queryObject(FileKeyValue.class, dbKey);
		if (kv == null) {
			throw new KeyNotFoundException(String.format("Key %s not found", dbKey ));
		}
		else {
			_log.debug("Found value for key : {}", dbKey);
			return kv.getDataObject();
		}

	}


    /**
     * Example: type "GSSContext" and key bytes 0x61 0x62 give "GSSContext:6162", and with a null
     * type the id is just "6162". Hex encoding keeps arbitrary key bytes within characters a URI
     * accepts.
     */
    private URI generateURI( String type, byte[] key ) {
        StringBuilder sb = new StringBuilder();
        if (type != null) {
            sb.append(type).append(":");
        }
        sb.append(Hex.encodeHex(key));

        try {
            // A type containing characters the URI parser rejects ends in
            // IllegalArgumentException, which is unchecked and so is not a KvException.
            return new URI( sb.toString() );
        }
        catch( URISyntaxException e ) {
            throw new IllegalArgumentException( String.format( "Unable to convert string %s to URI",
                    sb.toString() ), e );
        }
    }
}
