/*
 * Contract for a byte-array key-value store used by the cache loaders, persisters and the lister.
 * Each operation has an untyped form and a form scoped by a type string. Failures are reported
 * through the KvException hierarchy, which separates missing keys from other failures.
 */
package com.emc.storageos.kv;

import com.emc.storageos.data.object.utils.Pair;

import java.util.Map;

public interface KeyValueStore {

    public void put( String type, byte[] key, byte[] data ) throws KvException;

    public byte[] get( String type, byte[] key ) throws KvException;

    public void put( byte[] key, byte[] data ) throws KvException;

    public byte[] get( byte[] key ) throws KvException;

    public void remove( String type, byte[] key ) throws KvException;

    public void remove( byte[] key ) throws KvException;

    /**
     * Gives the next-page token on the left and the raw entries on the right; in
     * EngineKeyValueStore, the token and prefix are passed without the type, which the store adds.
     */
    public Pair<String, Map<byte[], byte[]>> list( String type, String token, String prefix, int limit ) throws KvException;

    public class KvException extends Exception {
        public KvException( String message ) {
            super( message );
        }
    }

    /**
     * Thrown for a key with no stored entry, so callers can handle it apart from
     * OperationFailedException.
     */
    public class KeyNotFoundException extends KvException {
        public KeyNotFoundException( String message ) {
            super( message );
        }
    }

    public class OperationFailedException extends KvException {
        public OperationFailedException( String message ) {
            super( message );
        }
    }
    
    /**
     * Type names passed as the type argument, each becoming the "type:" prefix of the stored ids.
     */
    public class DbType {
        public static String ExportPathIds = "ExportPathIds";
        public static String TenantUserGroupMap = "TenantUserGroupMap";
        public static String GSSContext = "GSSContext";
        public static String ListDirCookie = "ListDirCookie";
        public static String ExportEntry = "ExportEntry";
    }
}
