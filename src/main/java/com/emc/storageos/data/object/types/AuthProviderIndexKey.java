/*
 * Builds an authentication provider key from its id, or rebuilds one from the bytes of a schema
 * key.
 */
package com.emc.storageos.data.object.types;

import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKey;
import com.emc.storageos.data.object.types.SchemaKeyRecords.SchemaKeyType;

/**
 * The key of a authentication provider, by its id.
 */
public class AuthProviderIndexKey extends IdIndexKey {

    private AuthProviderIndexKey(String id) {
        super(SchemaKeyType.AUTH_PROVIDER_KEY, id);
    }

    public static AuthProviderIndexKey createIndexKey(String id) {
        return new AuthProviderIndexKey(id);
    }

    /**
     * Reads back the single string that IdIndexKey wrote. The key's type is not checked here.
     */
    static AuthProviderIndexKey decode(SchemaKey key) {
        return new AuthProviderIndexKey(OrderedKeyCodec.reader(key.getKey()).readString());
    }
}
