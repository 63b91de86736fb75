/*
 * Maps the byte-oriented key-value interface onto a string-based file key service reached through
 * an injected FileKeyValueClient. Keys become "type:" plus the key bytes read as a
 * platform-charset string. Values travel as hex strings, encoded on put and decoded on get and
 * list. Service errors are translated into the store's own exceptions: a not-found error becomes
 * KeyNotFoundException, and other failures become OperationFailedException. The list method pages
 * with a token that gets the type prefix on the way in and loses it on the way out.
 */
package com.emc.storageos.kv;

import com.emc.storageos.data.object.directoryclient.FileKeyValueClient;
import com.emc.storageos.data.object.exception.ObjectControllerException;
import com.emc.storageos.data.object.filesvc.FileSvc.FileKeyValInfo;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.kv.KeyValueSerializers.StringDeserializer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class EngineKeyValueStore implements KeyValueStore {

	private static final Logger _log = LoggerFactory.getLogger(EngineKeyValueStore.class);
	
	/**
	 * Set by Spring field injection, and every operation needs it to have been injected first.
	 */
	@Autowired
	private FileKeyValueClient fileKeyValueClient;
	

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
        // A null or empty token or prefix is passed to the client as null rather than as a bare
        // "type:" string.
        String dbToken = null;
        String dbPrefix = null;
        if (token != null && !token.isEmpty()) {
            // Token and prefix get the same "type:" layout that generateDbKey gives stored keys,
            // so they are in the same form as the stored key ids.
            dbToken = generateDbToken(type, token);
        }
        if (prefix != null && !prefix.isEmpty()) {
            dbPrefix = generateDbToken(type, prefix);
        }
        
        String retToken = null;
        // Byte-array keys hash by identity, so this map is for iteration; a lookup with a new
        // array holding equal bytes finds nothing.
        Map<byte[], byte[]> list = new HashMap<byte[], byte[]>();
        try {
            Pair<String, List<FileKeyValInfo>> fileKeyValInfoListResultPair = fileKeyValueClient.list(dbToken, dbPrefix, limit);

            retToken = fileKeyValInfoListResultPair.getLeft();

            // The service token carries the type prefix, and stripping it lets the caller hand the
            // token straight back, since the next call adds the prefix again. Example: type
            // "ListDirCookie" and returned "ListDirCookie:abc" give "abc".
            if (retToken != null && !retToken.isEmpty()) {
                retToken = truncateDbToken(type, retToken);
                _log.debug("Return truncated from {} -> {} ", fileKeyValInfoListResultPair.getLeft(), retToken);
            }
            List<FileKeyValInfo> fileKeyValInfoList = fileKeyValInfoListResultPair.getRight();
            _log.debug("filekeyval list : {} size : {}", fileKeyValInfoList, fileKeyValInfoList!=null ? fileKeyValInfoList.size() : "0");
            if (fileKeyValInfoList != null) {
                for (FileKeyValInfo kvInfo : fileKeyValInfoList) {
                    // Entries without a value are skipped. A value that is not valid hex raises
                    // DecoderException, and the whole page is abandoned.
                    if (kvInfo.getValue() != null) {
                        // The key bytes are the service's key id exactly as returned, encoded with
                        // the platform charset.
                        list.put(kvInfo.getKeyId().getBytes(), Hex.decodeHex(kvInfo.getValue().toCharArray()));
                    }
                }
            }
        } catch (ObjectControllerException e) {
            _log.error("Unable to list {}/{}/{} due to {}", type, token, prefix, e);
            throw new OperationFailedException(e.getMessage());
        } catch (DecoderException e) {
            _log.error("Unable to list {}/{}/{} due to {}", type, token, prefix, e);
            throw new OperationFailedException(e.getMessage());
        }

        _log.debug("filekeyval token: {}, list : {} ", token, list);
        return new Pair<String, Map<byte[] , byte[]>>(retToken, list);
    }

    @Override
	public byte[] get(byte[] key)  throws KvException {
	    return get( null, key);
	}
	
	@Override
	public void put(String type, byte[] key, byte[] data)
	        throws KvException {
		
		String dbKey = generateDbKey(type, key);
		_log.debug("Inserting value for key : {}", dbKey);
		// The value is stored as hex text because the info's value is a string field; for example,
		// bytes 0x0F 0xA0 become "0fa0".
		FileKeyValInfo fileKeyValInfo = FileKeyValInfo.newBuilder()
		        .setKeyId(dbKey)
		        .setValue(Hex.encodeHexString(data))
		        .build();
		boolean isKeycreated = false;
		try {
			// Any service error here, including a not-found one, becomes OperationFailedException,
			// so put never throws KeyNotFoundException.
			fileKeyValueClient.updateFileKey(fileKeyValInfo);
		} catch (ObjectControllerException e) {
			e.printStackTrace();
			_log.error("Failed to insert key {} due to {}", dbKey, e);
			throw new OperationFailedException(e.getMessage());
		}
		_log.debug("Insert value for key : {} : {}", dbKey,  isKeycreated);
	}

	@Override
	public void remove(String type, byte[] key) throws KvException {
		String dbKey = generateDbKey(type, key);
		boolean isDeleted = false;
		try {
			// The returned flag is only logged; success is judged by the absence of an exception.
			isDeleted = fileKeyValueClient.deleteFileKey(dbKey);
		} catch (ObjectControllerException e) {
			e.printStackTrace();
			_log.error("Failed to delete key {} due to {}", dbKey, e);
			// The not-found error code is checked so that callers can tell a missing key from a
			// failed call.
			if (e.getError() == ObjectControllerException.Error.ERROR_FILEKEY_NOT_FOUND) {
				throw new KeyNotFoundException(e.getMessage());
			} else {
				throw new OperationFailedException(e.getMessage());
			}
		}
		_log.debug("Deleted dbkey {}: {}", dbKey, isDeleted);
	}

	@Override
	public byte[] get(String type, byte[] key) throws KvException {
		String dbKey = generateDbKey(type, key);
		_log.debug("Searching value for key : {}", dbKey);
		try {
			FileKeyValInfo fileKeyValInfo = fileKeyValueClient.getFileKey(dbKey);
			// A missing info or value falls through to the KeyNotFoundException at the end rather
			// than returning null.
			if (fileKeyValInfo!=null && fileKeyValInfo.getValue() != null) {
				return Hex.decodeHex(fileKeyValInfo.getValue().toCharArray());
			}
		} catch (ObjectControllerException e) {
			e.printStackTrace();
			_log.error("Failed to fetch key {} due to {}", dbKey, e);
			if (e.getError() == ObjectControllerException.Error.ERROR_FILEKEY_NOT_FOUND) {
				throw new KeyNotFoundException(e.getMessage());
			} else {
				throw new OperationFailedException(e.getMessage());
			}
		} catch (DecoderException e) {
			e.printStackTrace();
			_log.error("Failed to decode key {} due to {}", dbKey, e);
		}
		throw new KeyNotFoundException("Key not found");
	}


    /**
     * Example: type "ExportEntry" and key bytes of "a/b" give "ExportEntry:a/b". Unlike
     * DbKeyValueStore, the key text is used as is, not hex encoded.
     */
    private String generateDbKey( String type, byte[] key ) {
        StringBuilder sb = new StringBuilder();
        if (type != null) {
            sb.append(type).append(":");
        }
        sb.append(new StringDeserializer().deserialize(key));
        _log.debug("DbKey generated : ", sb.toString());
        return sb.toString();
    }
    
    /**
     * Same layout as generateDbKey, but for a token or prefix that is already text.
     */
    private String generateDbToken( String type, String key ) {
        StringBuilder sb = new StringBuilder();
        if (type != null) {
            sb.append(type).append(":");
        }
        sb.append(key);
        _log.debug("Db token generated : ", sb.toString());
        return sb.toString();
    }
    

    // Strips the "type:" prefix added by generateDbToken
    private String truncateDbToken( String type, String key ) {
        
        return key.substring( type.length() + 1 );
    }
}
